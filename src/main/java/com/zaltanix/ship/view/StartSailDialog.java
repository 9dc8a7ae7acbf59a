/*
 * A dialog that asks for a date and a 24-hour time and hands the chosen moment to a listener as
 * seconds since the epoch. Its views are inflated and bound in onCreate, so methods touching them
 * only work once the dialog has been created by show() or create(); the name setters check for
 * null and otherwise do nothing. Confirm builds a Calendar from both pickers, reports it unless
 * the click counts as a fast repeat, and dismisses; cancel only dismisses. Each picker's inner
 * NumberPickers are found and given fixed layout params to shrink them.
 */
package com.zaltanix.ship.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StartSailDialog extends Dialog implements View.OnClickListener{
    private DatePicker date_picker;
    private TimePicker time_picker;
    private TextView btn_start_sail_y,btn_start_sail_n;
    private Context mContext = null;

    //选择开航时间
    private TextView txt_dialog_title;
    /**
     * Receives the confirmed time in seconds. It may stay null, in which case confirm only
     * dismisses.
     */
    private onConfirmClickListener onConfirmClickListener;
    public StartSailDialog(Context context) {
        super(context,R.style.dialog_report);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_start_sail, null);
        this.setContentView(view);
        txt_dialog_title=(TextView)view.findViewById(R.id.txt_dialog_title);
        date_picker=(DatePicker)view.findViewById(R.id.date_picker);
        time_picker=(TimePicker)view.findViewById(R.id.time_picker);
        btn_start_sail_y=(TextView)view.findViewById(R.id.btn_start_sail_y);
        btn_start_sail_n=(TextView)view.findViewById(R.id.btn_start_sail_n);

       time_picker.setIs24HourView(true);//设置24小时式
       resizePicker(date_picker);
       resizePicker(time_picker);

        btn_start_sail_y.setOnClickListener(this);
        btn_start_sail_n.setOnClickListener(this);
    }

    /**
     * Like setMaxDate and setDialogTitle, this needs onCreate to have run, since date_picker is
     * bound there.
     */
    public void setMinDate(long minDate){
        date_picker.setMinDate(minDate);
    }

    public void setMaxDate(long maxDate){
        date_picker.setMaxDate(maxDate);
    }

    /**
     * 标题名称
     */
    public void setTitleName(String titleString)
    {
        if(titleString!=null&&txt_dialog_title!=null)
        {
            txt_dialog_title.setText(titleString);
        }

    }

    /**
     * 按钮名称
     */
    public void setConfirmBtnName(String confirmBtnName)
    {
        if(confirmBtnName!=null&&btn_start_sail_y!=null)
        {
            btn_start_sail_y.setText(confirmBtnName);
        }
    }

    public void setCancelBtnName(String cancelBtnName)
    {
        if(cancelBtnName!=null&&btn_start_sail_n!=null)
        {
            btn_start_sail_n.setText(cancelBtnName);
        }

    }

    public interface onConfirmClickListener {
        void getClickTime(long clickTime);
    }
    public void setOnConfirmClickListener(StartSailDialog.onConfirmClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }
    @RequiresApi(api = 23)
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.btn_start_sail_n:
                dismiss();
                break;
            case R.id.btn_start_sail_y:
                // A click judged a fast repeat skips the callback but still dismisses below.
                if(!AndroidUtil.isFastDoubleClick())
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, date_picker.getYear());
                    // DatePicker months are 0-based like Calendar.MONTH, so the value passes
                    // straight through.
                    calendar.set(Calendar.MONTH, date_picker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, date_picker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, time_picker.getCurrentMinute());
                    // SECOND and MILLISECOND keep the current clock values from getInstance(), so
                    // picking 08:30 at a moment whose seconds read 42 yields 08:30:42. Dividing by
                    // 1000 then drops the milliseconds.
                    if (onConfirmClickListener != null) {
                        onConfirmClickListener.getClickTime(calendar.getTimeInMillis()/1000);
                    }
                }

                dismiss();

                break;
        }

    }
    //调整datepicker的大小
    private void resizePicker(FrameLayout tp){
        List<NumberPicker> npList = findNumberPicker(tp);
        for(NumberPicker numberPicker : npList){
            resizeNumberPicker(numberPicker);
        }
    }

    /**
     * 得到viewGroup里面的numberpicker组件
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup){
        // Searches depth-first, descending only into LinearLayout children. NumberPickers directly
        // in viewGroup are collected, but the first nested LinearLayout that yields any pickers is
        // returned at once, dropping those gathered so far. A null group gives an empty list.
        List<NumberPicker> npList = new ArrayList<NumberPicker>();
        View child = null;
        if(null != viewGroup){
            for(int i = 0; i < viewGroup.getChildCount(); i++){
                child = viewGroup.getChildAt(i);
                if(child instanceof NumberPicker){
                    npList.add((NumberPicker)child);
                }
                else if(child instanceof LinearLayout){
                    List<NumberPicker> result = findNumberPicker((ViewGroup)child);
                    if(result.size()>0){
                        return result;
                    }
                }
            }
        }
        return npList;
    }
    /**
     * 调整numberpicker大小
     */
    private void resizeNumberPicker(NumberPicker np){
        // Width is a fixed 100 px, with 3 px side margins and 5 px top and bottom margins. The new
        // LinearLayout params replace whatever the picker had.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(3,5,3,5);
        np.setLayoutParams(params);
    }
    public void setDialogTitle(String title){
        txt_dialog_title.setText(title);
    }
    public void setDialogTitle(int resourceId){
        // Resolves the string through the context passed to the constructor.
        setDialogTitle(mContext.getString(resourceId));
    }

}
