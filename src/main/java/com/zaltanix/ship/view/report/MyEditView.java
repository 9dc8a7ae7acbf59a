/*
 * A labelled single-line report field. setName sets the label, the optional hint and the item id.
 * setCondition caps the length and stores the required flag and the pattern that check tests
 * against the raw text. check shows a toast naming the field when the field is empty but required,
 * or when the text does not match the pattern. getValue returns the id with the cleaned text.
 */
package com.zaltanix.ship.view.report;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.EmojiFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyEditView extends AbstractReportView {

    @ViewInject(R.id.txt_name)
    private TextView textName;

    @ViewInject(R.id.et_context)
    private EditText textContent;

    private int id;
    private String name;
    private String regex;
    private boolean required;
    private Context mContext;

    public MyEditView(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public MyEditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public MyEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    public MyEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        createView();
    }

    private void createView() {
        // Inflated straight into this view, so the plain inject(this) call finds the injected ids
        // among this view's own children.
        LayoutInflater.from(mContext).inflate(R.layout.view_my_edit, this);
        x.view().inject(this);
    }

    public void setName(String name, String hint,int id) {
        this.id = id;
        this.name = name;
        textName.setText(name);
        // An empty hint leaves the layout's own hint in place.
        if (AndroidUtil.isNotEmpty(hint)){
            textContent.setHint(hint);
        }
    }

    @Override
    public String getValue() {
        // Emoji, '|' and ',' (the report's separators) are stripped from the returned value, while
        // check tests the raw text. Example: id 5 with "a,b" gives "5,ab".
        return id + "," + EmojiFilter.filterEmoji(textContent.getText().toString()).replace("|", "").replace(",", "");
    }

    @Override
    public boolean check() {
        String content = textContent.getText().toString();
        //条件要求 不能为空
        if (required && AndroidUtil.isEmpty(content)) {
            Toast toast = Toast.makeText(mContext, String.format(mContext.getString(R.string.write_report_error_text_empty), name), Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
            return false;
        }
        //格式化要求
        if (AndroidUtil.isNotEmpty(regex) && AndroidUtil.isNotEmpty(content)) {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(content);
            //匹配
            if (!m.matches()) {
                //格式不匹配
                Toast toast = Toast.makeText(mContext, String.format(mContext.getString(R.string.write_report_error_text), name), Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                return false;
            }
        }
        return true;
    }

    @Override
    public void setEditable(boolean isEnable) {
        textContent.setEnabled(isEnable);
    }

    @Override
    public void setCondition(int length, boolean required, String condition) {
        // Replaces any filters already set; the cap limits how many characters can be typed.
        textContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        this.required = required;
        this.regex = condition;
    }

    @Override
    public void setValue(String content ,int id){
        // The id is ignored, and empty content leaves the current text as it is.
        if(AndroidUtil.isNotEmpty(content)){
            this.textContent.setText(content);
        }
    }
}
