/*
 * Implements a report form field for picking a date and time, shown as "yyyy-MM-dd HH:mm" and
 * reported as "id,epochSeconds". Every constructor runs createView, which inflates the layout,
 * builds a picker limited to seven days before through seven days after creation, injects the
 * views and wires the tap handler. The picked time lands in selectTime, through the picker
 * callback or through setValue, and getValue and check then read it. setName supplies the id and
 * label used by getValue and by the error toast.
 */
package com.zaltanix.ship.view.report;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 时间选择
 */

public class TimeSelectView extends AbstractReportView {

    /**
     * Holds the chosen time as whole epoch seconds in text form. It stays empty until a time is
     * picked or setValue receives a number.
     */
    private String selectTime = "";

    @ViewInject(R.id.txt_name)
    private TextView textName;

    @ViewInject(R.id.txt_time)
    private TextView time;

    private boolean required;

    private String name;

    /**
     * Set only by setName. It forms the prefix of getValue.
     */
    private int id;

    /**
     * Toggled by setEditable. When it is false, taps on the time text do not open the picker.
     */
    private boolean enable = true;

    //选择时间的控件
    private TimePickerView pvTime;

    private Context mContext;

    public TimeSelectView(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public TimeSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public TimeSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    public TimeSelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        createView();
    }

    private void createView() {
        LayoutInflater.from(mContext).inflate(R.layout.view_time_select, this);

        Date date = new Date();

        // Builds the picker before injection. The callback reads the time view only when a
        // selection fires, by which point injection has already run.
        initTimePicker(AndroidUtil.dayAddition(date, -7),AndroidUtil.dayAddition(date, +7));

        // Must come before setOnClickListener below, and before any setName call, because the
        // annotated TextView fields stay null until injection.
        x.view().inject(this);

        time.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Drops rapid repeated taps so the picker is not shown twice.
                if (AndroidUtil.isFastDoubleClick()) {
                    return;
                }
                if (enable) {
                    pvTime.show();
                }
            }
        });
    }

    public void setName(String name, int id) {
        this.id = id;
        this.name = name;
        textName.setText(name);
    }

    //时间选择器
    private void initTimePicker(Date startTime, Date endTime) {//选择器初始化时出现的时间
        // Starts the picker at the start of the range, seven days before creation, rather than at
        // the current time.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(startTime);
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(startTime);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(endTime);
        //时间选择器
        pvTime = new TimePickerView.Builder(mContext, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                if (date != null) {
                    // Converts milliseconds to seconds by integer division, so 90500 ms becomes
                    // "90".
                    selectTime = date.getTime() / 1000 + "";
                    time.setText(DateUtil.DateToFormatStr(date, "yyyy-MM-dd HH:mm"));
                }
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .isCenterLabel(false)
                .setDividerColor(Color.DKGRAY)
                .setContentSize(21)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setBackgroundId(0x00FFFFFF)
                .setDecorView(null)
                .build();
    }

    @Override
    public String getValue() {
        // With id 5 and selectTime "90" this returns "5,90". Before any selection it returns "5,".
        return id + "," + selectTime;
    }

    @Override
    public boolean check() {
        if (required) {
            // Shows the field name in the formatted error and fails validation only when the field
            // is required.
            if (!AndroidUtil.isNotEmpty(selectTime)) {
                Toast toast = Toast.makeText(mContext, String.format(mContext.getString(R.string.write_report_error_text_empty),name), Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                return false;
            }
        }
        return true;
    }

    @Override
    public void setEditable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void setCondition(int condition, boolean required, String errorWords) {
        // Only the required flag is stored. check reads it.
        this.required = required;
    }

    @Override
    public void setValue(String newValue, int id) {
        // Non-numeric input leaves the previous value and text unchanged. Seconds are scaled to
        // milliseconds, so "60" displays the time 60000 ms after the epoch.
        if(AndroidUtil.isNumber(newValue)){
            long sec= Long.valueOf(newValue);
            selectTime =newValue;
            time.setText(DateUtil.DateToFormatStr(new Date(sec*1000), "yyyy-MM-dd HH:mm"));
        }
    }

}
