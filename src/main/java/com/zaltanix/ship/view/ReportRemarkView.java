/*
 * Wraps an inflated remark editor with a live character counter: an EditText capped by a length
 * filter, a count of its current length and a "/max" label. Attributes supply the limit and hint
 * before the layout is inflated. xUtils injection then binds the three child views, setMaxLength()
 * applies the limit to both filter and label, and a TextWatcher refreshes the count after each
 * edit.
 */
package com.zaltanix.ship.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltanix.ship.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 用于编辑备注信息的View
 */

public class ReportRemarkView extends LinearLayout {
    private static final int DEFAULT_LENGTH = 30;
    /**
     * Bound by x.view().inject in initView and null until then.
     */
    @ViewInject(R.id.view_edit_text)    private EditText editText;
    @ViewInject(R.id.view_current_length)   private TextView currentLength;
    @ViewInject(R.id.view_total_length)    private TextView totalLength;
    private int maxLength;
    private String hint;

    public ReportRemarkView(Context context) {
        super(context);
        // This constructor reads no attributes, so maxLength falls back to the default length.
        this.maxLength = DEFAULT_LENGTH;
        initView(context);
    }

    public ReportRemarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initView, which applies maxLength and hint.
        initTypedArray(context,attrs);
        initView(context);
    }

    public ReportRemarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypedArray(context,attrs);
        initView(context);
    }

    public ReportRemarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTypedArray(context, attrs);
        initView(context);
    }

    private void initView(Context context){
        // Inflated with this as root and attached, so the layout's children become children of
        // this LinearLayout.
        View root = LayoutInflater.from(context).inflate(R.layout.view_edit_remark,this,true);
        //初始化注解
        x.view().inject(this,root);
        //根据变量初始化Text
        setMaxLength(maxLength);
        currentLength.setText("0");
        // A null or empty hint attribute falls back to the default remark hint string.
        editText.setHint(!TextUtils.isEmpty(hint)?hint:context.getString(R.string.text_report_remark));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    currentLength.setText("0");
                } else {
                    // Shows the edited text's character count, for example 12 after typing twelve
                    // characters. The length filter keeps it from exceeding maxLength.
                    currentLength.setText(String.valueOf(editable.length()));
                }
            }
        });

    }

    private void initTypedArray(Context context,AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.ReportRemarkView);
        // Index 1 is the limit and index 0 the hint. Without attributes the limit is
        // DEFAULT_LENGTH (30) and the hint is null.
        this.maxLength = typedArray.getInt(1,DEFAULT_LENGTH);
        this.hint = typedArray.getString(0);
        typedArray.recycle();
    }

    /**
     * 设置最大长度
     * @param maxLength int
     */
    public void setMaxLength(int maxLength){
        this.maxLength = maxLength;
        // Replaces any earlier filters, so input, including text passed to setText, is cut at
        // maxLength. The label then reads, for example, "/30". This needs the views bound in
        // initView.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
        totalLength.setText("/" + this.maxLength);
    }

    public String getText(){
        return editText.getText().toString();
    }

    public void setText(String text){
        editText.setText(text);
    }
}
