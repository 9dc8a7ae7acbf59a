/*
 * Drives the first step of password recovery: the user enters a phone number, requests an SMS
 * code, types the 4-character code and has the server check it before ForgetPwdSetActivity opens
 * with the phone and code as extras. Two text watchers copy the fields into phone and code and
 * enable the buttons only when the phone passes AndroidUtil.isPhoneNumber and the code has four
 * characters. Requesting a code starts a 60-second countdown that holds the get-code button
 * disabled. The server may answer with an image code instead; a dialog then asks the user to
 * retype it, and a matching entry calls getCode again with that code.
 */
package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.model.request.GetAuthCodeResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.view.ImageCodeView;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 修改手机短信登录密码消息处理
 */
public class ForgetPwdCodeActivity extends BaseAppCompatActivity {

    private static final String TAG = "ForgetPwdCodeActivity";
    /**
     * Built on the first image code and reused for every later one.
     */
    private Dialog dialog = null;

    @ViewInject(R.id.forget_pwd_account)
    private EditText editPhone;
    @ViewInject(R.id.forget_pwd_auth_code)
    private EditText editCode;
    @ViewInject(R.id.forget_pwd_next_step)
    private Button btnNext;
    @ViewInject(R.id.forget_pwd_get_code)
    private Button btnGetCode;
    /**
     * Latest text of the phone field, read by getCode, refreshImageCode, checkCode and the
     * countdown's onFinish.
     */
    private String phone = "";
    private String code = "";
    /**
     * Last image code from the server; the dialog input is compared against it.
     */
    private String imageCode = "";
    /**
     * Non-null only while a countdown runs; the phone watcher and the callbacks check it before
     * re-enabling the get-code button.
     */
    private CountDownTimer timer = null;

    @Override
    protected int getView() {
        return R.layout.activity_forget_pwd_code;
    }

    @Override
    protected void initLayout() {
        Window window = getWindow();
        // This flag is needed for setStatusBarColor on the next line to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected void initData() {
        editPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (AndroidUtil.isPhoneNumber(s.toString())) {
                    // During a countdown the button stays disabled even for a valid number.
                    if (timer == null)
                        btnGetCode.setEnabled(true);
                    // Checks the code too, so fixing the phone after the code was typed can still
                    // enable the next button.
                    if (code.length() == 4) {
                        btnNext.setEnabled(true);
                    }
                } else {
                    btnGetCode.setEnabled(false);
                    btnNext.setEnabled(false);
                }
                phone = s.toString();
            }
        });

        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the stored phone, so with a valid phone "1234" enables the next button and
                // "123" disables it.
                if (AndroidUtil.isPhoneNumber(phone) && s.length() == 4) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
                code = s.toString();
            }
        });
    }

    /**
     * strCode is null when the user taps the button and carries the image code after a match in
     * the dialog. Without a network, or on SAT_CONBOX, only a toast is shown and nothing is sent.
     */
    public void getCode(String strCode) {
        if (!AndroidUtil.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
        } else if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
        } else {
            // The countdown starts before the request, so the button stays locked while the
            // request is pending; countDown does nothing if a timer is already running.
            btnGetCode.setEnabled(false);
            countDown();
            RequestParams params = new RequestParams(HttpConstant.getAuthCode(phone, strCode));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: 获取验证码-" + result);
                    GetAuthCodeResponse outCode = GsonUtil.getObject(result, GetAuthCodeResponse.class);
                    if (outCode != null) {
                        // Checked in order: a non-empty code means the server wants image
                        // verification, an empty error code means the SMS was sent, anything else
                        // is an error.
                        if (AndroidUtil.isNotEmpty(outCode.getCode())) {
                            //输出图片验证码
                            imageCode = outCode.getCode();
                            showImageCodeDialog();
                        } else if (AndroidUtil.isEmpty(outCode.getErrorCode())) {
                            //验证码发送成功
                            Toast.makeText(ForgetPwdCodeActivity.this, R.string.forget_pwd_toast_code_success, Toast.LENGTH_SHORT).show();

                        } else {
                            // Only for error code "18" is the countdown stopped and the button
                            // restored, so the user can retry at once; other errors leave the
                            // countdown running.
                            if ("18".equals(outCode.getErrorCode())) {
                                timer.cancel();
                                timer = null;
                                btnGetCode.setText(R.string.button_get_auth_code);
                                if (AndroidUtil.isPhoneNumber(phone))
                                    btnGetCode.setEnabled(true);
                            }
                            //验证码发送失败
                            Toast.makeText(ForgetPwdCodeActivity.this, outCode.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ForgetPwdCodeActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A request failure also leaves the countdown running.
                    Toast.makeText(ForgetPwdCodeActivity.this, R.string.forget_pwd_toast_code_fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Asks for a new image code for the current phone; unlike getCode it checks only for
     * SAT_CONBOX and starts no countdown.
     */
    public void refreshImageCode() {
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams(HttpConstant.getRefreshImageCode(phone));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: 获取验证码-" + result);
                    GetAuthCodeResponse outCode = GsonUtil.getObject(result, GetAuthCodeResponse.class);
                    if (outCode != null) {
                        // While the dialog is open, showImageCodeDialog only swaps the image.
                        if (AndroidUtil.isNotEmpty(outCode.getCode())) {
                            //输出图片验证码
                            imageCode = outCode.getCode();
                            showImageCodeDialog();
                        } else if (AndroidUtil.isEmpty(outCode.getErrorCode())) {
                            Toast.makeText(ForgetPwdCodeActivity.this, R.string.forget_pwd_toast_code_fail, Toast.LENGTH_SHORT).show();

                        } else {
                            //验证码发送失败
                            Toast.makeText(ForgetPwdCodeActivity.this, outCode.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ForgetPwdCodeActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(ForgetPwdCodeActivity.this, R.string.forget_pwd_toast_code_fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    public void checkCode() {
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
        } else {
            // Phone and code are joined with a bar, so phone 123 and code 4567 give "123|4567".
            String param = phone + "|" + code;
            RequestParams params = new RequestParams(HttpConstant.getUrl("000057", param));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: 校验验证码-" + result);
                    BaseResponse outCode = GsonUtil.getObject(result, BaseResponse.class);
                    if (outCode != null) {
                        // An empty error code means the code was accepted.
                        if (AndroidUtil.isEmpty(outCode.getErrorCode())) {
                            //验证成功，跳转至下一页，并将手机号和验证码传过去
                            Intent intent = new Intent(ForgetPwdCodeActivity.this, ForgetPwdSetActivity.class);
                            intent.putExtra("forget_pwd_account", phone);
                            intent.putExtra("forget_pwd_code", code);
                            startActivity(intent);
                            // Finishing here keeps this page out of the back stack once the set
                            // page opens.
                            finish();
                        } else {
                            //验证码验证失败
                            Toast.makeText(ForgetPwdCodeActivity.this, outCode.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ForgetPwdCodeActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(ForgetPwdCodeActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Runs 60 s with a tick each second; onTick shows whole seconds by integer division, so 59400
     * ms left shows 59.
     */
    private void countDown() {
        if (timer == null) {
            timer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    btnGetCode.setText(String.format(getString(R.string.forget_pwd_text_time_left), String.valueOf(millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    // Clearing the field lets the phone watcher enable the button again.
                    timer = null;
                    btnGetCode.setText(R.string.button_get_auth_code);
                    if (AndroidUtil.isPhoneNumber(phone))
                        btnGetCode.setEnabled(true);
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks from touching the views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds the dialog and its holder once. When it is already visible only the image is
     * replaced; otherwise it is shown with the error label hidden and the input cleared. Any
     * exception is printed and swallowed.
     */
    private void showImageCodeDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                imageCodeHolder.imageCodeView.setCode(imageCode);
            } else {
                if (dialog == null) {
                    dialog = new Dialog(ForgetPwdCodeActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View imageView = View.inflate(ForgetPwdCodeActivity.this, R.layout.layout_image_code, null);
                    imageCodeHolder = new ImageCodeHolder();
                    // Fills the holder's annotated fields from the inflated layout; the listeners
                    // below depend on them.
                    x.view().inject(imageCodeHolder, imageView);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
                    imageCodeHolder.editImage.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String codeStr = s.toString();
                            // Input is judged only once its length equals the image code's: for a
                            // 4-character code, 3 characters hide the error and 4 wrong ones show
                            // it. String.equals makes the match case-sensitive.
                            if (codeStr.length() == imageCode.length()) {
                                if (codeStr.equals(imageCode)) {
                                    dialog.dismiss();
                                    // Dismissed first, because getCode may get another image code
                                    // back and show the dialog again.
                                    getCode(imageCode);
                                } else {
                                    imageCodeHolder.txtError.setVisibility(View.VISIBLE);
                                }
                            } else {
                                imageCodeHolder.txtError.setVisibility(View.GONE);
                            }
                        }
                    });
                    dialog.setContentView(imageView);
                    imageCodeHolder.imageCodeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the image and the refresh icon both fetch a new image code.
                            refreshImageCode();
                        }
                    });

                    imageCodeHolder.btnRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshImageCode();
                        }
                    });
                }
                dialog.show();
                imageCodeHolder.imageCodeView.setCode(imageCode);
                imageCodeHolder.txtError.setVisibility(View.GONE);
                imageCodeHolder.editImage.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes clicks by view id; the get-code button passes null so no image code goes with the
     * first request.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.forget_pwd_get_code:
                getCode(null);
                break;

            case R.id.forget_pwd_next_step:
                checkCode();
                break;

            default:
                break;
        }
    }


    /**
     * Null until the dialog is first built; xUtils injects its views.
     */
    private ImageCodeHolder imageCodeHolder;

    /**
     * Holds the views of layout_image_code, matched by the ids in the annotations.
     */
    private class ImageCodeHolder {
        @ViewInject(R.id.image_code_view)
        ImageCodeView imageCodeView;
        @ViewInject(R.id.image_code_input)
        EditText editImage;
        @ViewInject(R.id.image_code_error)
        TextView txtError;
        @ViewInject(R.id.image_code_refresh)
        ImageView btnRefresh;
    }
}
