/*
 * Collects a position as degree and minute text fields for latitude and longitude, plus a
 * south/north and east/west choice, and hands it to a listener as two formatted strings. onCreate
 * builds the views and defaults the choice to S and E. Taps on the direction labels update two
 * flags that submission later reads. Submission rejects empty fields, and rejects a minute value
 * that is above zero or unparsable when the degrees are exactly 90 or 180. It then reports
 * longitude first, latitude second, and dismisses.
 */
package com.zaltanix.ship.view.report;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.view.CommonEditText;

public class LocationDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept for inflating the layout, resolving colours and building toasts.
     */
    private Context context = null;
    private CommonEditText et_sn_1, et_sn_2, et_ew_1, et_ew_2;
    private TextView btn_s,btn_n, btn_e, btn_w;
    private Button rl_start;
    private RelativeLayout rl_out;

    /**
     * flg_SN true means S and false means N; flg_EW true means E and false means W. Only
     * selectDirection changes them.
     */
    private boolean flg_SN, flg_EW;
    /**
     * Stays null until setOnConfirmListener is called; submission then just dismisses without
     * reporting anything.
     */
    private OnConfirmListener listener = null;

    public LocationDialog(Context context) {
        super(context,R.style.dialog_location);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Inflated without a parent and used as the whole content. rl_out is the outer area, and a
        // click on it dismisses the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_location, null);
        setContentView(view);
        rl_out = (RelativeLayout) view.findViewById(R.id.rl_out);
        et_sn_1 = (CommonEditText) view.findViewById(R.id.et_sn_1);
        et_sn_2 = (CommonEditText) view.findViewById(R.id.et_sn_2);
        et_ew_1 = (CommonEditText) view.findViewById(R.id.et_ew_1);
        et_ew_2 = (CommonEditText) view.findViewById(R.id.et_ew_2);
        btn_s = (TextView) view.findViewById(R.id.btn_s);
        btn_n = (TextView) view.findViewById(R.id.btn_n);
        btn_e = (TextView) view.findViewById(R.id.btn_e);
        btn_w = (TextView) view.findViewById(R.id.btn_w);
        rl_start = (Button) view.findViewById(R.id.rl_start);
        rl_out.setOnClickListener(this);
        rl_start.setOnClickListener(this);
        btn_s.setOnClickListener(this);
        btn_n.setOnClickListener(this);
        btn_e.setOnClickListener(this);
        btn_w.setOnClickListener(this);
        // These calls must come after the views are looked up, because selectDirection recolours
        // the buttons; they make S and E the defaults.
        selectDirection("s");
        selectDirection("e");
    }

    /**
     * 选择方向
     *
     * @param position s→南 n→北 e→东 w→西
     */
    private void selectDirection(String position) {
        // Each branch recolours both buttons of its pair so that only the chosen one shows the
        // primary colour. A letter other than s, n, e or w changes nothing.
        if (position.equals("s")) {
            flg_SN = true;
            btn_s.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            btn_n.setTextColor(context.getResources().getColor(R.color.color_light_gray));
        } else if (position.equals("n")) {
            flg_SN = false;
            btn_s.setTextColor(context.getResources().getColor(R.color.color_light_gray));
            btn_n.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else if (position.equals("e")) {
            flg_EW = true;
            btn_e.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            btn_w.setTextColor(context.getResources().getColor(R.color.color_light_gray));
        } else if (position.equals("w")) {
            flg_EW = false;
            btn_e.setTextColor(context.getResources().getColor(R.color.color_light_gray));
            btn_w.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * The getters trim, so submission treats text made only of spaces as empty.
     */
    public String getET_SN_1() {
        return et_sn_1.getText().toString().trim();
    }

    public String getET_SN_2() {
        return et_sn_2.getText().toString().trim();
    }

    public String getET_EW_1() {
        return et_ew_1.getText().toString().trim();
    }

    public String getET_EW_2() {
        return et_ew_2.getText().toString().trim();
    }

    public boolean getSelect_SN() {
        return flg_SN;
    }

    public boolean getSelect_EW() {
        return flg_EW;
    }

    private void submission() {
        String s_SN_1 = getET_SN_1();
        String s_SN_2 = getET_SN_2();
        String s_EW_1 = getET_EW_1();
        String s_EW_2 = getET_EW_2();
        String s_SN = getSelect_SN() ? "S" : "N";
        String s_EW = getSelect_EW() ? "E" : "W";


        if("".equals(s_SN_1)||"".equals(s_SN_2)||"".equals(s_EW_1)||"".equals(s_EW_2)){
            Toast toast = Toast.makeText(context,R.string.location_is_empty,Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
            return;
        }
        // Only the exact text "90" triggers this test. "90" with minutes "0" passes, while "90"
        // with minutes "5" or "x" is rejected; other degree values skip it.
        if("90".equals(s_SN_1)&&isAboveZeroOrInvalid(s_SN_2)){
            Toast toast = Toast.makeText(context, R.string.location_sn_max_vaule,Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
            return;
        }

        if("180".equals(s_EW_1)&&isAboveZeroOrInvalid(s_EW_2)){
            Toast toast = Toast.makeText(context, R.string.location_ew_max_vaule,Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
            return;
        }
        if(listener != null){
            // Example: degrees "120", minutes "30", east gives "120°30′E". The longitude string
            // goes first, matching onConfirm(lon, lat).
            listener.onConfirm(s_EW_1 + "°" + s_EW_2 + "\u2032" + s_EW ,s_SN_1 + "°" + s_SN_2 + "\u2032" + s_SN );
        }
        dismiss();

    }

    /**
     * Returns true for any positive number and also for text that Double cannot parse, so both
     * cases block submission.
     */
    private static boolean isAboveZeroOrInvalid(String value) {
        try {
            return Double.valueOf(value) > 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO analytics agent before handling it.
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.rl_out:
                dismiss();
                break;
            case R.id.btn_s:
                selectDirection("s");
                break;
            case R.id.btn_n:
                selectDirection("n");
                break;
            case R.id.btn_e:
                selectDirection("e");
                break;
            case R.id.btn_w:
                selectDirection("w");
                break;
            case R.id.rl_start:
                // isFastDoubleClick drops a quick second tap, so one confirmation cannot submit
                // twice.
                if (!AndroidUtil.isFastDoubleClick()) {
                    submission();
                }

                break;
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener){
        this.listener = listener;
    }

    public void setValue(String lat ,String lon){
    }

    /**
     * Arguments arrive in the order longitude, then latitude.
     */
    interface OnConfirmListener{
        void onConfirm(String lon, String lat);
    }
}
