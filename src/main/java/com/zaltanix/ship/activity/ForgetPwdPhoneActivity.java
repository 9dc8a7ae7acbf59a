/*
 * Drives the first step of password recovery: the user enters a phone number, asks the server for
 * a verification code, then enters the code and has the server check it before moving on. Two text
 * watchers keep the shared phone and code fields current and switch the buttons on and off. A
 * successful code request starts a 60-second timer that relabels the get-code button and keeps it
 * disabled; onDestroy cancels that timer. A successful check opens ForgetPwdSetActivity with the
 * phone and code and finishes this screen.
 */
package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.view.ImageCodeView;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;

/**
 * 忘记密码-输入手机号/验证码
 */
public class ForgetPwdPhoneActivity extends BaseAppCompatActivity {

    private static final String TAG = "ForgetPwdPhoneActivity";

    @ViewInject(R.id.forget_pwd_get_code)
    private Button btnGetCode;
    @ViewInject(R.id.forget_pwd_next_step)
    private Button btnNext;
    @ViewInject(R.id.forget_pwd_account)
    private EditText editPhone;
    @ViewInject(R.id.forget_pwd_auth_code)
    private EditText editCode;
    private ImageCodeHolder imageCodeHolder;

    private Dialog dialog = null;
    /**
     * Mirrors the phone field text; it starts empty, so getCode returns early until a number has
     * been entered or passed in.
     */
    private String phone = "";
    private String code = "";
    /**
     * Non-null while a countdown is running and set back to null in onFinish; the phone watcher
     * reads it to decide whether the get-code button may be enabled.
     */
    private CountDownTimer timer = null;

    @Override
    protected void initLayout() {
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected void initData() {
        // A caller may pass the number in; when present it prefills the field and a code is
        // requested right away.
        String phone = getIntent().getStringExtra("phone_number");
        if (AndroidUtil.isNotEmpty(phone)) {
            this.phone = phone;
            editPhone.setText(this.phone);
            getCode();
        }
        // Registered after the prefill, so the prefilled text does not pass through this watcher.
        editPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A valid number enables the button only when no countdown is running, so typing
                // during the 60 seconds cannot re-enable it early.
                if (AndroidUtil.isPhoneNumber(s.toString())) {
                    if (timer == null) {
                        btnGetCode.setEnabled(true);
                    }
                } else {
                    btnGetCode.setEnabled(false);
                }
                // Stored even when invalid; getCode itself only rejects an empty value.
                ForgetPwdPhoneActivity.this.phone = s.toString();
            }
        });
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The next button needs a valid phone and exactly four characters of code, e.g.
                // "123" or "12345" leave it disabled and "1234" enables it.
                if (AndroidUtil.isPhoneNumber(ForgetPwdPhoneActivity.this.phone) && s.length() == 4) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
                code = s.toString();
            }
        });
    }


    /**
     * 获取验证码
     */
    public void getCode() {
        // An empty phone makes this a silent no-op, with no toast.
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        int netWork = NetWorkUtil.getCurrentNetWork(this);
        // No network and the two satellite network types are all treated as unusable and show the
        // same toast.
        if (netWork == NetWorkUtil.NONE_NETWORK) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        } else if (netWork == NetWorkUtil.SAT_VL200 || netWork == NetWorkUtil.SAT_CONBOX) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }

        BaseRequestParams params = BaseRequestParams.getNewRequestParams("80030B");
        // The phone number travels alone as body parameter "v".
        params.addBodyParameter("v", phone);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                // Only error code "0" counts as success; the button is disabled before the
                // countdown starts relabelling it.
                if (response != null && response.getErrorCode().equals("0")) {
                    btnGetCode.setEnabled(false);
                    countDown();
                    Toast.makeText(ForgetPwdPhoneActivity.this, R.string.forget_pwd_toast_code_success, Toast.LENGTH_SHORT).show();
                } else if (response != null) {
                    // Any other code shows the server's own message.
                    Toast.makeText(ForgetPwdPhoneActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // A body that GsonUtil could not turn into a BaseResponse falls through to the
                    // generic error toast.
                    Toast.makeText(ForgetPwdPhoneActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Transport failures get a separate code-request failure message.
                Toast.makeText(ForgetPwdPhoneActivity.this, R.string.forget_pwd_toast_code_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * 验证获取的验证码
     */
    public void checkCode() {
        // Same network gate as getCode; unlike getCode there is no empty check on phone or code
        // here.
        int netWork = NetWorkUtil.getCurrentNetWork(this);
        if (netWork == NetWorkUtil.NONE_NETWORK) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        } else if (netWork == NetWorkUtil.SAT_VL200 || netWork == NetWorkUtil.SAT_CONBOX) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Phone and code are joined with "|", e.g. "5550001" and "1234" give "5550001|1234".
        String account = phone + "|" + code;
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800308");
        params.addBodyParameter("v", account);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                if (response != null) {
                    // Here an empty error code is also treated as success, unlike getCode, which
                    // requires "0".
                    if (AndroidUtil.isEmpty(response.getErrorCode()) || "0".equals(response.getErrorCode())) {
                        Intent intent = new Intent(ForgetPwdPhoneActivity.this, ForgetPwdSetActivity.class);
                        // These extra keys are the ones ForgetPwdSetActivity.initData reads back.
                        intent.putExtra("forget_pwd_account", phone);
                        intent.putExtra("forget_pwd_code", code);
                        startActivity(intent);
                        // Finishing removes this step, so going back from the next screen does not
                        // return here.
                        finish();
                    } else {
                        Toast.makeText(ForgetPwdPhoneActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ForgetPwdPhoneActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                Toast.makeText(ForgetPwdPhoneActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * 获取验证码计时器
     */
    private void countDown() {
        // The null check keeps a second successful request from starting a second timer.
        if (timer == null) {
            // Runs for 60000 ms in total with a tick every 1000 ms.
            timer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the fraction, e.g. 42500 ms left shows "42".
                    String time = String.valueOf(millisUntilFinished / 1000);
                    btnGetCode.setText(String.format(getString(R.string.forget_pwd_text_time_left), time));
                }

                @Override
                public void onFinish() {
                    // Cleared first so the phone watcher may enable the button again from now on.
                    timer = null;
                    btnGetCode.setText(R.string.button_get_auth_code);
                    // The button is left disabled unless the phone field currently holds a valid
                    // number.
                    btnGetCode.setEnabled(false);
                    if (AndroidUtil.isPhoneNumber(phone)) {
                        btnGetCode.setEnabled(true);
                    }
                }
            }.start();
        }
    }

    /**
     * Dispatches the back, get-code and next buttons by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.forget_pwd_get_code:    //获取验证码
                getCode();
                break;
            case R.id.forget_pwd_next_step:
                checkCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_forget_pwd_phone;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from touching the button after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


    private class ImageCodeHolder {

        @ViewInject(R.id.image_code_input)
        EditText editImage;
        @ViewInject(R.id.image_code_view)
        ImageCodeView imageCodeView;
        @ViewInject(R.id.image_code_refresh)
        ImageView btnRefresh;
        @ViewInject(R.id.image_code_error)
        TextView txtError;
    }
}
