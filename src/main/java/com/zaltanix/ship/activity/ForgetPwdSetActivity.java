/*
 * Second step of password recovery: collects a new password twice and submits it with the phone
 * number and verification code passed on by ForgetPwdPhoneActivity. submit runs checkSubmit, shows
 * a loading dialog and posts one "|"-joined value; every callback dismisses the dialog. On success
 * the phone number is saved under "user_account" in shared preferences and the screen closes.
 */
package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;

/**
 * 忘记密码-设置新密码
 */
public class ForgetPwdSetActivity extends BaseAppCompatActivity {

    private static final String TAG = "ForgetPwdSetActivity";

    @ViewInject(R.id.forget_pwd_new)
    private EditText editNew;
    @ViewInject(R.id.forget_pwd_submit)
    private Button btnSubmit;
    @ViewInject(R.id.forget_pwd_confirm)
    private EditText editConfirm;

    /**
     * Filled by checkSubmit from the two input fields and read by submit when it builds the
     * request.
     */
    private String newPwd = "";
    private String confirmPwd = "";
    /**
     * Both come from intent extras and are null when the screen is started without them.
     */
    private String phone;
    private String code;
    private Dialog dialog = null;


    @Override
    protected void initLayout() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected void initData() {
        // Keys match those set in ForgetPwdPhoneActivity.checkCode.
        phone = getIntent().getStringExtra("forget_pwd_account");
        code = getIntent().getStringExtra("forget_pwd_code");
    }


    /**
     * 重置密码
     */
    private void submit() {
        // A failed check returns before any dialog is shown or request sent.
        if (!checkSubmit()) {
            return;
        }
        // Kept in a field so the asynchronous callbacks can dismiss it.
        dialog = Utils.showLoadingView(this, getResources().getString(R.string.loading));
        // Four values joined with "|", e.g. "5550001|1234|abc123|abc123".
        String pwd = phone + "|" + code + "|" + newPwd + "|" + confirmPwd;
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800309");
        params.addBodyParameter("v", pwd);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // onFinished dismisses again after this; calling dismiss on a dialog that is no
                // longer showing has no effect.
                if (dialog != null) {
                    dialog.dismiss();
                }
                Log.i(TAG, "onSuccess: 设置密码-" + result);
                BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                if (response != null) {
                    // Only error code "0" is treated as success here.
                    if (response.getErrorCode().equals("0")) {
                        // Saving the phone under "user_account" leaves it stored in shared
                        // preferences after this screen closes.
                        SharedPreferencesUtils.setString(ForgetPwdSetActivity.this,
                                "user_account", phone);
                        Toast.makeText(ForgetPwdSetActivity.this, R.string.forget_pwd_toast_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ForgetPwdSetActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ForgetPwdSetActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(ForgetPwdSetActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFinished() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * 检查输入的密码是否有效
     *
     * @return ： 检查结果
     */
    private boolean checkSubmit() {
        // The field texts are stored in the same members that submit joins into the request.
        newPwd = editConfirm.getText().toString();
        confirmPwd = editNew.getText().toString();

        // The network check runs before any password check, so offline users see only the network
        // toast.
        if (!AndroidUtil.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return false;
        }
        // A password must have at least six characters, e.g. "abc12" is rejected and "abc123"
        // passes; both fields use the same hint toast.
        if (AndroidUtil.isEmpty(newPwd) || newPwd.length() < 6) {
            Toast.makeText(this, R.string.forget_pwd_hint_pwd, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (AndroidUtil.isEmpty(confirmPwd) || confirmPwd.length() < 6) {
            Toast.makeText(this, R.string.forget_pwd_hint_pwd, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Two entries that each pass the length check but differ get their own mismatch toast.
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(this, R.string.reset_pwd_toast_diff_pwd, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.forget_pwd_submit:
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_forget_set_pwd;
    }
}
