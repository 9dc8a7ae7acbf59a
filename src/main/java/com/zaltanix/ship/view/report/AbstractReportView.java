/*
 * Defines the contract shared by the report field views: each is a LinearLayout that can be filled
 * from a stored value, read back as a string, validated, locked against editing and given input
 * conditions. Subclasses decide how much of each contract they honour.
 */
package com.zaltanix.ship.view.report;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The four constructors only pass their arguments to the matching LinearLayout constructors, so
 * subclasses can be built from code or XML.
 */
public abstract class AbstractReportView extends LinearLayout {


    public AbstractReportView(Context context) {
        super(context);
    }

    public AbstractReportView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractReportView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractReportView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 获取值
     *
     * @return 值
     */
    public abstract String getValue();

    /**
     * 设置值
     *
     * @param value 值
     * @param id
     */
    public abstract void setValue(String value,int id);

    /**
     * 检查是否填写正确
     *
     * @return
     */
    public abstract boolean check();

    /**
     * 设置是否可编辑
     *
     * @param isEnable 是否可以编辑
     */
    public abstract void setEditable(boolean isEnable);

    /**
     * 设置检查条件
     */
    public abstract void setCondition(int length,boolean required,String regex);

}
