/*
 * Numeric text field that corrects its own input after every edit, using two limits read from XML
 * attributes or set through setters. When the text is a number above maxNumber, it is replaced by
 * maxNumber. When it has more decimal digits than decimalLength, it is cut down, without rounding,
 * to that many digits. Each replacement moves the cursor to the end and runs the watcher again,
 * and the second pass finds the text within limits.
 */
package com.zaltanix.ship.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;

import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class CommonEditText extends AppCompatEditText implements TextWatcher {
    /**
     * -1 means no upper limit; this is also the value used when the attribute is absent.
     */
    private float maxNumber;
    /**
     * 0 disables decimal truncation.
     */
    private int decimalLength;

    public CommonEditText(Context context) {
        super(context);
        initTypedArray(context, null);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypedArray(context, attrs);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypedArray(context, attrs);
    }

    private void initTypedArray(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.CommonEditText);
        maxNumber = attributes.getFloat(R.styleable.CommonEditText_maxNumber, -1);
        decimalLength = attributes.getInt(R.styleable.CommonEditText_decimalLength, 0);
        attributes.recycle();
        // The view watches its own text, so setter changes take effect only at the next edit.
        addTextChangedListener(this);
    }

    public float getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(float maxNumber) {
        this.maxNumber = maxNumber;
    }

    public int getDecimalLength() {
        return decimalLength;
    }

    public void setDecimalLength(int decimalLength) {
        this.decimalLength = decimalLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.i("CommonEditText", "afterTextChanged: " + s.toString());
        if (AndroidUtil.isNumber(s.toString())) {
            if (maxNumber != -1 && Double.valueOf(s.toString()) > maxNumber) {
                String value;
                // A whole maximum is printed without a fraction: 180f gives "180", while 90.5f
                // gives "90.5".
                if (maxNumber % 1 == 0)
                    value = String.valueOf((int) maxNumber);
                else
                    value = String.valueOf(maxNumber);
                // setText re-enters afterTextChanged; the new text equals maxNumber, is not
                // greater, and so ends the loop.
                setText(value);
                setSelection(value.length());
                // Skips the decimal check because the clamped value is already final.
                return;
            }
            if (decimalLength != 0) {
                // Decimal digits are counted as length minus dot index minus 1: "12.3456" has its
                // dot at 2, giving 7 - 2 - 1 = 4.
                int decLen = s.toString().indexOf(".");
                if (decLen >= 0 && s.toString().length() - decLen - 1 > decimalLength) {
                    final StringBuilder builder = new StringBuilder();
                    builder.append("#0.");
                    for (int i = 0; i < decimalLength; i++) {
                        builder.append("0");
                    }
                    // The pattern gets exactly decimalLength zeros after the dot; with 2 it is
                    // "#0.00", so "12.3456" becomes "12.34" under DOWN rounding.
                    final DecimalFormat df = new DecimalFormat(builder.toString());
                    df.setRoundingMode(RoundingMode.DOWN);
                    final String value = df.format(Double.valueOf(s.toString()));
                    setText(value);
                    setSelection(value.length());
                }
            }
        }
    }
}
