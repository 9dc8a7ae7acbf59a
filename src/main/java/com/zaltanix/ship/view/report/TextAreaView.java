/*
 * A multi-line free-text report field with a live character counter shown as the current count and
 * "/max". setMaxLength installs a length filter and refreshes both counter labels. The view
 * registers itself as its own TextWatcher, so afterTextChanged keeps the current count in step
 * with typing. check always passes and setCondition does nothing, so the maximum length, 100
 * unless setMaxLength is called again, is the only input limit.
 */
package com.zaltanix.ship.view.report;

import android.content.Context;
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
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.EmojiFilter;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TextAreaView extends AbstractReportView implements TextWatcher {
    /**
     * This cap is applied in createView.
     */
    private static final int DEFAULT_LENGTH = 100;
    @ViewInject(R.id.view_edit_text)
    private EditText editText;

    @ViewInject(R.id.view_current_length)
    private TextView currentLength;
    @ViewInject(R.id.view_total_length)
    private TextView totalLength;

    private int maxLength;
    private int id;

    private Context mContext;

    public TextAreaView(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public TextAreaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public TextAreaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    public TextAreaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        createView();
    }

    private void createView() {

        View view = LayoutInflater.from(mContext).inflate(R.layout.view_report_text_area, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        addView(view);
        x.view().inject(this, view);

        // Must follow the injection, because setMaxLength writes to editText and both counter
        // labels.
        setMaxLength(DEFAULT_LENGTH);
        editText.addTextChangedListener(this);
    }

    @Override
    public String getValue() {
        // Same "id,text" form as MyEditView, with emoji and the separators '|' and ',' stripped.
        return id + "," + EmojiFilter.filterEmoji(editText.getText().toString()).replace("|", "").replace(",", "");
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public void setEditable(boolean isEnable) {
        editText.setEnabled(isEnable);
    }

    @Override
    public void setCondition(int length,boolean required,String condition){

    }

    @Override
    public void setValue(String content,int id) {
        // The id is ignored and empty content is skipped. setText fires afterTextChanged, so the
        // counter follows the restored text.
        if (AndroidUtil.isNotEmpty(content)) {
            editText.setText(content);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String content = editable.toString();
        // Empty text shows "0".
        if (TextUtils.isEmpty(content)) {
            currentLength.setText("0");
        } else {
            currentLength.setText(String.valueOf(content.length()));
        }
    }

    /**
     * Stores the item id and shows the name as hint of the text area.
     * @param id
     */
    public void setName(String name, String hint,int id) {
        this.id = id;
        editText.setHint(name);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Replaces any earlier filters. Example: setMaxLength(200) shows "/200" beside the current
        // count.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
        String content = editText.getText().toString();
        String max = "/" + this.maxLength;
        totalLength.setText(max);
        // The count is computed here as well, because setting a filter does not change the text
        // and so never reaches afterTextChanged.
        int currentLen = 0;
        if (AndroidUtil.isNotEmpty(content)) {
            currentLen = content.length();
        }
        currentLength.setText(String.valueOf(currentLen));
    }
}
