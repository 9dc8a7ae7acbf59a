/*
 * A report field that picks one entry from a list using an OptionsPickerView wheel. initPicker
 * puts a "please select" entry at index 0, so picker positions equal the caller's indices plus
 * one. selectTag holds the picker position, getValue converts it back to the caller's index, and
 * check rejects the field while the placeholder is shown. Taps and setValue have no effect until
 * setOptions has built the list and picker.
 */
package com.zaltanix.ship.view.report;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OptionsView extends AbstractReportView {

    private Context mContext;
    @ViewInject(R.id.content)
    private TextView content;
    @ViewInject(R.id.name)
    private TextView textName;
    private String name;
    private int id;
    private OptionsPickerView pickerView;
    private List<String> strings;
    /**
     * This is the picker position, placeholder included; 0 means nothing has been chosen.
     */
    private int selectTag;

    public OptionsView(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public OptionsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public OptionsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    public OptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        createView();
    }

    private void createView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_report_options,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        addView(view);
        x.view().inject(this,view);


        content.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The tap is ignored until the picker exists. setSelectOptions scrolls the wheel
                // to the current choice after show.
                if (!AndroidUtil.isFastDoubleClick()) {
                    if (pickerView != null) {
                        pickerView.show();
                        pickerView.setSelectOptions(selectTag);
                    }
                }
            }
        });
    }

    @Override
    public String getValue() {
        // Example: position 3 gives "id,2". Position 0 also gives "id,0", the same as the first
        // real option, so only check tells the two apart.
        return id +","+(selectTag >0?selectTag-1:"0");
    }

    @Override
    public boolean check() {
        // With no options, check fails without a toast.
        if (strings == null || strings.size() <= 0) {
            return false;
        }
        // The decision rests on the shown text: if it equals the placeholder label, a toast names
        // the field and check fails.
        boolean equals = content.getText().toString().equals(strings.get(0));
        if (equals) {
            Toast toast = Toast.makeText(mContext, String.format(mContext.getString(R.string.write_report_error_options), name), Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
        }
        return !equals;
    }

    @Override
    public void setEditable(boolean isEnable) {
        content.setEnabled(isEnable);
    }

    @Override
    public void setCondition(int length,boolean required,String condition){

    }

    @Override
    public void setValue(String content,int id) {
        // The shown option becomes the selection, so a modified report keeps it. Nothing happens
        // before setOptions or when the index is out of range.
        if(AndroidUtil.isNumber(content)){
            int value = Integer.valueOf(content);
            // index 0 is the "please select" entry, so options are shifted by one
            if(strings != null && value + 1 < strings.size()){
                selectTag = value + 1;
                this.content.setText(strings.get(value + 1) + "");
            }
        }
    }

    public void setName(String name,int id) {
        this.id = id;
        this.name = name;
        this.textName.setText(name);
    }

    public void setOptions(int index,String... opts) {
        setOptions(index, Arrays.asList(opts));
    }

    public void setOptions(int index,List<String> list) {
        initPicker(index,list);
    }

    

    private void initPicker(int index,List<String> list) {
        // Each call rebuilds both the list and the picker. With index -1, selectTag keeps its
        // previous value.
        strings = new ArrayList<>();
        strings.add(0, mContext.getString(R.string.write_report_option_select));
        strings.addAll(list);

        pickerView = new OptionsPickerView.Builder(mContext, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int i, int i1, int i2, View view) {
                // Only the first wheel is used; i is the position including the placeholder.
                selectTag = i;
                content.setText(strings.get(i));
            }
        }).build();
        pickerView.setPicker(strings);
        // Example: index 2 with options "A","B","C" makes a list of 4, so selectTag is 3 and "C"
        // is shown. Index 3 fails 4 < 4 and is ignored.
        if (index != -1 && index + 1 < strings.size()) {
            selectTag = index + 1;
            content.setText(strings.get(selectTag));
        }
    }
}
