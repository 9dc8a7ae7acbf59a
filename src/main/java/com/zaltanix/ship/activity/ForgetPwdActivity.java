/*
 * First step of password recovery. The account entered when the next button is tapped is checked.
 * A numeric account opens ForgetPwdPhoneActivity with the number as the "phone_number" extra. A
 * mail address shows a result dialog whose OK button closes this screen. Any other input shows an
 * error toast.
 */
package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.util.AndroidUtil;

import org.xutils.view.annotation.ViewInject;

public class ForgetPwdActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.forget_pwd_account)
    private EditText editText;

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.forget_pwd_next_step:
                // The field text is passed unmodified, including any surrounding spaces.
                check(editText.getText().toString());
                break;
        }
    }

    /**
     * 判断输入的是邮箱格式还是手机格式
     * @param inputAccount 输入的账号
     */
    public void check(String inputAccount) {
        // The number test runs first, so input accepted by both tests goes to the phone flow.
        if (AndroidUtil.isNumber(inputAccount)) {
            Intent intent = new Intent(this, ForgetPwdPhoneActivity.class);
            intent.putExtra("phone_number", inputAccount);
            startActivity(intent);
        } else if (AndroidUtil.isMail(inputAccount)) {
            showMailResult();
        } else {
            Toast toast = Toast.makeText(this, R.string.toast_reset_wrong_input, Toast.LENGTH_SHORT);
            VdsAgent.showToast(toast);
        }
    }

    /**
     * 显示邮件结果
     */
    @SuppressWarnings({"RedundantCast", "deprecation"})
    private void showMailResult() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(this, R.layout.layout_send_mail_result, null);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        View btnOK = view.findViewById(R.id.btn_result);
        // The dialog is shown before its size is changed. The width set below is applied through
        // setAttributes on the window afterwards.
        VdsAgent.showDialog(dialog);
        // The dialog cannot be cancelled, so the OK button is the only way to close it.
        dialog.setCancelable(false);
        Window w = dialog.getWindow();
        Display d = getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams lp = w.getAttributes();
        Point p = new Point();
        d.getSize(p);
        // The width is the screen width minus 80 dp. For example, on a 1080 px wide screen where
        // 80 dp converts to 240 px, the dialog is 840 px wide.
        lp.width = p.x - AndroidUtil.dip2px(this, 80);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The dialog is dismissed before the activity finishes, so no open dialog remains
                // on a finished activity.
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected int getView() {
        return R.layout.activity_forget_pwd;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLayout() {

    }
}
