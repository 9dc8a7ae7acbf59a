/*
 * Dialog for entering a longitude or latitude as whole degrees, minutes and a hemisphere. On
 * confirm, annotation rules on the view holder are validated, then degree ranges are checked by
 * hand. The result goes to the OnLocationInput listener as degrees times 600000, signed by
 * hemisphere, together with display text. The constructor builds and injects the views, fills the
 * spinner for the chosen type, caps the degree field, and shows any non-zero current value. A
 * failed validation shows a message, calls the listener's cancel, and leaves the dialog open.
 */
package com.zaltanix.ship.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.DecimalMax;
import com.mobsandgeeks.saripaar.annotation.DecimalMin;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.text.DecimalFormat;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 经纬度输入对话框
 */
public class LocationInputDialog extends Dialog implements Validator.ValidationListener, View.OnClickListener {

    /**
     * The inputType values, also passed back as the type argument of onConfirm.
     */
    public static final int LONGITUDE = 0;
    public static final int LATITUDE = 1;

    /**
     * Position 0 means a positive value and position 1 a negative one; the spinner position
     * indexes these arrays and picks the sign.
     */
    private static final String[] LONGITUDE_TYPE = new String[]{"E", "W"};
    private static final String[] LATITUDE_TYPE = new String[]{"N", "S"};

    /**
     * Fields are filled by view injection, and their annotations are the rules the Validator
     * checks on confirm.
     */
    private class ViewHolder {
        // 度数
        @NotEmpty
        @ViewInject(R.id.location_input_degree)
        private CommonEditText txtDegree;
        // 分数
        @NotEmpty
        @DecimalMin(value = 0, messageResId = R.string.error_location_minute)
        @DecimalMax(value = 60, messageResId = R.string.error_location_minute)
        @Pattern(regex = "\\d+(.\\d{1,3})?"
                , messageResId = R.string.error_location_minute)
        @ViewInject(R.id.location_input_minute)
        private CommonEditText txtMinute;
        // E W N S
        @ViewInject(R.id.location_input_spinner)
        private Spinner spiType;
        // 取消
        @ViewInject(R.id.location_input_cancel)
        private TextView btnCancel;
        // 确认
        @ViewInject(R.id.location_input_confirm)
        private TextView btnConfirm;
        // 错误信息提示
        @ViewInject(R.id.location_input_alert)
        private TextView txtAlert;
    }

    /**
     * While null, a successful validation does nothing and the dialog stays open.
     */
    private OnLocationInput onLocationInput = null;

    private ViewHolder viewHolder = new ViewHolder();

    private Validator validator;

    private int inputType = LONGITUDE;

    /**
     * currentValue is in stored units, degrees times 600000, and 0 leaves both fields blank.
     */
    public LocationInputDialog(@NonNull Context context, int themeResId,
                               int inputType, double currentValue) {
        super(context, themeResId);
        this.inputType = inputType;
        setDialog(currentValue);
    }

    /**
     * 初始化对话框(非公开方法)
     */
    private void setDialog(double currentValue) {
        // The validator is created before the views are injected; it checks fields only on
        // confirm, by which time they are filled.
        validator = new Validator(viewHolder);
        validator.setValidationListener(this);
        // 绑定视图
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getView();
        setContentView(view);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        // Fills the ViewHolder fields from the inflated layout; every later line relies on them.
        x.view().inject(viewHolder, view);
        ArrayAdapter typeAdapter = new ArrayAdapter<>(getContext(),
                R.layout.view_location_spinner,
                inputType == LONGITUDE ? LONGITUDE_TYPE : LATITUDE_TYPE);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.spiType.setAdapter(typeAdapter);
        // 事件
        viewHolder.btnConfirm.setOnClickListener(this);
        viewHolder.btnCancel.setOnClickListener(this);
        // 判断经度和纬度
        if (inputType == LATITUDE)
            viewHolder.txtDegree.setMaxNumber(90);
        else
            viewHolder.txtDegree.setMaxNumber(180);
        // 初始值
        showInit(currentValue);
    }

    // 初始
    private void showInit(double currentValue) {
        if (currentValue != 0) {
            // The inverse of the stored conversion: 72900000 gives 121.5 degrees, shown as degree
            // "121" and minute "30.00".
            double location = currentValue / 600000d;
            double de = Math.abs(location);
            double mi = de % 1 * 60;
            final String degree = String.valueOf((int) de);
            final DecimalFormat df = new DecimalFormat("#0.00");
            final String minute = df.format(mi);
            viewHolder.txtDegree.setText(degree);
            viewHolder.txtMinute.setText(minute);
            // 正负值
            if (currentValue < 0) {
                // A negative value selects W or S; a positive one keeps the default position 0.
                viewHolder.spiType.setSelection(1);
            }
        }
    }

    /**
     * 加载视图
     *
     * @return View instance
     */
    private View getView() {
        return View.inflate(getContext(), R.layout.layout_select_input_location, null);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            //输入确定
            case R.id.location_input_confirm:
                // Runs the annotation rules and then calls either onValidationSucceeded or
                // onValidationFailed.
                validator.validate();
                break;
            //输入取消
            case R.id.location_input_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onValidationSucceeded() {
        if (onLocationInput != null) {
            final String degree = viewHolder.txtDegree.getText().toString();
            final String minute = viewHolder.txtMinute.getText().toString();
            final Double deValue;
            try {
                // NotEmpty alone can let non-numeric text such as "." through, so a failed parse
                // shows the degree error instead.
                deValue = Double.valueOf(degree);
            } catch (NumberFormatException e) {
                viewHolder.txtAlert.setText(getContext().getString(inputType == LATITUDE ?
                        R.string.error_location_lat_degree : R.string.error_location_lon_degree));
                return;
            }
            final Double miValue = Double.valueOf(minute);
            if (inputType == LONGITUDE) {
                // Longitude must be 0 to 180, and exactly 180 is allowed only with zero minutes,
                // so 180°0.5′ is rejected.
                if ((0 > deValue) || (180 < deValue)) {
                    viewHolder.txtAlert.setText(getContext().getString(R.string.error_location_lon_degree));
                    return;
                }
                if ((deValue == 180) && (miValue > 0)) {
                    viewHolder.txtAlert.setText(getContext().getString(R.string.location_ew_max_vaule));
                    return;
                }
            }
            if (inputType == LATITUDE) {
                // Latitude follows the same rule with 90 as the limit.
                if ((0 > deValue) || (90 < deValue)) {
                    viewHolder.txtAlert.setText(getContext().getString(R.string.error_location_lat_degree));
                    return;
                }
                if ((deValue == 90) && (miValue > 0)) {
                    viewHolder.txtAlert.setText(getContext().getString(R.string.location_sn_max_vaule));
                    return;
                }
            }
            final String minuteStr = viewHolder.txtMinute.getText().toString();
            final int selectedPos = viewHolder.spiType.getSelectedItemPosition();
            // 换算成存储量
            double location = 600000 * (Double.valueOf(degree)
                    + Double.valueOf(minuteStr) / 60)
                    * (selectedPos == 0 ? 1 : -1);
            // 显示量
            final String show = degree + "°"
                    + minuteStr + "′"
                    + (inputType == LONGITUDE ?
                    LONGITUDE_TYPE[selectedPos] :
                    LATITUDE_TYPE[selectedPos]);
            onLocationInput.onConfirm(location, inputType, show);
            dismiss();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // 错误提示
        final String degree = viewHolder.txtDegree.getText().toString();
        final String minute = viewHolder.txtMinute.getText().toString();
        // The specific message appears only when both fields are empty. Otherwise the first
        // validation error is shown.
        if (AndroidUtil.isEmpty(degree) && AndroidUtil.isEmpty(minute)) {
            if (inputType == LONGITUDE)
                viewHolder.txtAlert.setText(getContext().getString(R.string.location_ew_is_empty));
            if (inputType == LATITUDE)
                viewHolder.txtAlert.setText(getContext().getString(R.string.location_sn_is_empty));
        } else if (!errors.isEmpty()) {
            // Only the first line of the first error's message is shown.
            viewHolder.txtAlert.setText(errors.get(0).getCollatedErrorMessage(getContext()).split("\n")[0]);
        }
        // The listener's cancel runs on every failed validation, while the dialog stays open for
        // correction.
        if (onLocationInput != null)
            onLocationInput.cancel();
    }

    // 自定义回调
    public void setOnLocationInputListener(OnLocationInput onLocationInput) {
        // Must be set before confirm can report a value and close the dialog.
        this.onLocationInput = onLocationInput;
    }

    /**
     * The cancel button only dismisses the dialog; the listener's cancel is called only when
     * validation fails.
     */
    public interface OnLocationInput {
        void onConfirm(double location, int type, String show);

        void cancel();
    }
}
