/*
 * Handles sign-in. doLogin checks the network and the input, then posts a "|"-joined login string
 * built by getLogin. loginCallback parses the reply and, on success, stores the profile fields in
 * shared preferences, sets the database tag and creates the connection client. It then opens
 * SyncDataActivity or MainActivity depending on how old the newest local message is. Each outcome
 * re-enables the login button and dismisses the loading dialog held in a field. The account saved
 * on the last attempt is loaded in initLayout and compared in doLogin, so switching accounts
 * resets the stored message update time.
 */
package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.request.LoginResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.OSUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private final static String TAG = "LoginActivity";
    @ViewInject(R.id.login_button)
    private Button buttonLogin;

    @ViewInject(R.id.login_account)
    private EditText editAccount;

    @ViewInject(R.id.login_password)
    private EditText editPassword;

    /**
     * Reloaded at every doLogin call and defaults to true when nothing is stored. It is stored as
     * false only after a successful login.
     */
    private boolean isFirstLogin = false;

    @Override
    protected int getView() {
        return R.layout.activity_login;
    }

    @Override
    protected void initLayout() {
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
        //初始焦点到账号
        AndroidUtil.showInput(editAccount);
        //键盘绑定点击
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action calls doLogin directly, without the isFastDoubleClick
                // check used for button taps. Returning false leaves the default editor handling
                // in place.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                }
                return false;
            }
        });

        //默认查看是否有上次登录账号
        lastUserAccount = SharedPreferencesUtils.getString(this, "user_account", "");
        if(!TextUtils.isEmpty(lastUserAccount)) {
            editAccount.setText(lastUserAccount);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // Every button on this screen is ignored while isFastDoubleClick reports a rapid repeat.
        if (!AndroidUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.login_button://登录
                    doLogin();
                    break;
                case R.id.login_forget_pwd: //忘记密码
                    startActivity(new Intent(this, ForgetPwdPhoneActivity.class));
                    break;
                case R.id.login_unavailable: //登录不可用
                    startActivity(new Intent(this, LoginUnavailableActivity.class));
                    break;
                case R.id.user_agreement: //用户协议
                    startActivity(new Intent(this, UserAgreementActivity.class));
                    break;
            }
        }
    }

    /**
     * Holds the loading dialog created for the current request. Every callback and catch path
     * dismisses it when it is not null.
     */
    private Dialog dialog = null;
    /**
     * Set to true when a request is sent and cleared in onError and loginCallback.
     */
    private boolean isLogin = false;

    /**
     * Filled in initLayout from "user_account"; stays null when nothing was stored.
     */
    private String lastUserAccount = null;
    /**
     * 登录方法
     */
    public void doLogin() {
        isFirstLogin = SharedPreferencesUtils.getBoolean(this, "is_first_login", true);
        //判断是否在卫星网络且是首次登录，是则提示先在wifi环境下登录
        if(NetWorkUtil.isSatNetwork(this) && isFirstLogin) {
            Toast.makeText(this, R.string.toast_first_sat_login, Toast.LENGTH_SHORT).show();
            return;
        }
        String account = editAccount.getText().toString();
        String password = editPassword.getText().toString();
        if (AndroidUtil.isEmpty(account)) { //账号为空
            Toast.makeText(LoginActivity.this, R.string.toast_none_account_input,
                    Toast.LENGTH_SHORT).show();
        } else if (AndroidUtil.isEmpty(password)) {//密码为空
            Toast.makeText(LoginActivity.this, R.string.toast_none_password_input,
                    Toast.LENGTH_SHORT).show();
        } else { //登录
            // A different account, or the first one when nothing was stored, sets
            // "last_message_update_time" back to 0.
            if(!account.equals(lastUserAccount)) {
                //账号变更清空消息同步时间
                SharedPreferencesUtils.setLong(this, "last_message_update_time", 0);
            }
            // The account is saved before the request runs, so even a failed attempt prefills it
            // the next time.
            SharedPreferencesUtils.setString(this, "user_account", account);
            if(!NetWorkUtil.isSatNetwork(this)) {
                // The button stays disabled until a callback or the catch block turns it back on,
                // which blocks repeated submissions.
                buttonLogin.setEnabled(false);
                dialog = Utils.showLoadingView(this, getString(R.string.text_login_text_2));
                isLogin = true;
                try {
                    BaseRequestParams params = BaseRequestParams.getNewRequestParams("800306");
                    params.addBodyParameter("v", getLogin(account, password));
                    HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {

                        @Override
                        public void onSuccess(String s) {
                            buttonLogin.setEnabled(true);
                            // loginCallback dismisses the loading dialog on every path, so it is
                            // not closed here.
                            loginCallback(s);
                        }

                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            Toast.makeText(LoginActivity.this, R.string.toast_login_fail,
                                    Toast.LENGTH_SHORT).show();
                            buttonLogin.setEnabled(true);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            isLogin = false;
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                            Toast.makeText(LoginActivity.this, R.string.toast_login_fail,
                                    Toast.LENGTH_SHORT).show();
                            buttonLogin.setEnabled(true);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onFinished() {

                        }
                    });

                } catch (Exception e) {
                    // This catch covers exceptions thrown while building or posting the request
                    // itself.
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, R.string.toast_login_fail,
                            Toast.LENGTH_SHORT).show();
                    buttonLogin.setEnabled(true);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * 返回登录信息
     */
    public String getLogin(String account, String password) {
        // Produces 16 fields in a fixed order: account, password, phone model, "Android", OS
        // release, manufacturer, app version name, push id, six empty fields, "1" and "zh". For
        // example, account "user1" with password "pw" and no stored push id begins with
        // "user1|pw|" and ends with "||||||||1|zh".
        StringBuilder builder = new StringBuilder();
        builder.append(account).append("|");
        builder.append(password).append("|");
        builder.append(OSUtil.getPhoneModal()).append("|");
        builder.append("Android").append("|");
        builder.append(Build.VERSION.RELEASE).append("|");
        builder.append(Build.MANUFACTURER).append("|");
        builder.append(AndroidUtil.getAppVersionName(this)).append("|");
        builder.append(SharedPreferencesUtils.getString(this, "push_id", "")).append("|");
        builder.append("|");
        builder.append("|");
        builder.append("|");
        builder.append("|");
        builder.append("|");
        builder.append("|");
        builder.append("1").append("|");
        builder.append("zh");
        return builder.toString();
    }

    /**
     * 登录回调方法
     */
    private void loginCallback(String response) {
        // Success requires an empty error code, or "0" together with user info. An empty code with
        // no user info shows the server's error message. Code "11" gets the no-such-account toast,
        // and other codes show the server's message. An unparsable reply gets the generic failure
        // toast.
        isLogin = false;
        LoginResponse loginResponse = GsonUtil.getObject(response, LoginResponse.class);
        if (loginResponse != null) {
            if (AndroidUtil.isEmpty(loginResponse.getErrorCode()) ||
                    ("0".equals(loginResponse.getErrorCode()) &&
                            loginResponse.getUserInfo() != null)) { // 登录成功
                LoginResponse.UserInfo user = loginResponse.getUserInfo();

                if (user != null) {
                    // The tag is set before the DbMessage query below, so that query runs under
                    // this user's tag.
                    DBHelper.setTag(user.getId()); // 数据库管理设定标识，用来区分多个用户
                    SharedPreferencesUtils.setString(this, "user_id", user.getId());
                    // Optional text fields are stored as an empty string when missing, while the
                    // mobile and ship fields are stored exactly as received.
                    SharedPreferencesUtils.setString(this, "user_name",
                            AndroidUtil.isNotEmpty(user.getName()) ? user.getName() : "");
                    SharedPreferencesUtils.setString(this, "user_position",
                            AndroidUtil.isNotEmpty(user.getPosition()) ? user.getPosition() : "");
                    SharedPreferencesUtils.setString(this, "user_department",
                            AndroidUtil.isNotEmpty(user.getDepartment()) ? user.getDepartment() : "");
                    SharedPreferencesUtils.setString(this, "company_id",
                            AndroidUtil.isNotEmpty(user.getCompanyId()) ? user.getCompanyId() : "");
                    SharedPreferencesUtils.setString(this, "company_name",
                            AndroidUtil.isNotEmpty(user.getCompanyName()) ? user.getCompanyName() : "");
                    SharedPreferencesUtils.setString(this, "user_mail",
                            AndroidUtil.isNotEmpty(user.getMail()) ? user.getMail() : "");
                    SharedPreferencesUtils.setString(this, "user_mobile",
                            user.getMobile());
                    SharedPreferencesUtils.setString(this, "c",
                            user.getMobile());
                    SharedPreferencesUtils.setString(this, "ship_name",
                            user.getShipName());
                    SharedPreferencesUtils.setString(this, "ship_mmsi",
                            user.getShipMMSI());
                    SharedPreferencesUtils.setString(this, "c",
                            user.getCompanyIdC());
                    SharedPreferencesUtils.setString(this, "user_head_image",
                            AndroidUtil.isNotEmpty(user.getHeadImage()) ? user.getHeadImage() : "");

                    DbMessage message = null;
                    try {
                        // Sorting update_time in descending order and taking the first row gives
                        // the newest message. A DbException leaves message null.
                        message = DBHelper.getDbManager().selector(DbMessage.class)
                                .orderBy("update_time", true)
                                .findFirst();
                    } catch ( DbException e) {
                        e.printStackTrace();
                    }
                    // With no messages, time is 0, the difference below is far over a day, and
                    // data sync runs.
                    long time = message != null ? message.getUpdateTime().getTime() : 0L;
                    //接收消息
                    ConnectionClient.getInstance();
                    // Clearing the flag allows later attempts on a satellite network to pass the
                    // first-login check.
                    SharedPreferencesUtils.setBoolean(this, "is_first_login", false);
                    //判断时间，24小时，否，则同步联系人，是，则直接进入主页面
                    if(Math.abs(System.currentTimeMillis() - time) >= 1000 * 60 * 60 * 24) {
                        startActivity(new Intent(this, SyncDataActivity.class));
                    } else {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    // Finishing removes the login screen from the back stack once the next screen
                    // has started.
                    finish();
                } else {
                    Toast.makeText(this, loginResponse.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            } else if("11".equals(loginResponse.getErrorCode())) { //附加的无此用户
                Toast.makeText(this, R.string.toast_none_account,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, loginResponse.getErrorMessage(),
                        Toast.LENGTH_SHORT).show();
            }
            // Runs after every parsed reply, success or not, so the dialog and button are always
            // reset.
            if (dialog != null) {
                dialog.dismiss();
            }
            buttonLogin.setEnabled(true);
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            buttonLogin.setEnabled(true);
            Toast.makeText(this, R.string.toast_login_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
