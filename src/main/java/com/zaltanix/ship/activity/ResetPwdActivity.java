package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
 * Screen for changing the logged-in user's password. MyTextWatcher copies the three text fields
 * into oldPwd, newPwd and confirmPwd, and validation and submission read only those copies.
 */
public class ResetPwdActivity extends BaseAppCompatActivity {
    /**
     * old password
     */
    @ViewInject(R.id.reset_pwd_old)
    private EditText editOld;
    /**
     * new password
     */
    @ViewInject(R.id.reset_pwd_new)
    private EditText editNew;
    /**
     * confirm password
     */
    @ViewInject(R.id.reset_pwd_confirm)
    private EditText editConfirm;
    /**
     * Is the new password displayed in clear text
     */
    private boolean isNewShow;
    /**
     * Is the confirm password displayed in clear text
     */
    private boolean isConfirmShow;
    /**
     * new password switch button
     */
    @ViewInject(R.id.reset_pwd_new_toggle)
    private TextView btnNewToggle;
    /**
     * confirm password switch button
     */
    @ViewInject(R.id.reset_pwd_confirm_toggle)
    private TextView btnConfirmToggle;
    /**
     * submit button
     */
    @ViewInject(R.id.reset_pwd_submit)
    private Button btnSubmit;
    /**
     * user ID
     */
    private String userId;
    /**
     * old password
     */
    private String oldPwd = "";
    /**
     * New password
     */
    private String newPwd = "";
    /**
     * confirm password
     */
    private String confirmPwd = "";

    @Override
    protected int getView() {
        return R.layout.activity_reset_pwd;
    }

    @Override
    protected void initLayout() {
        // Set listener
        editOld.addTextChangedListener(new MyTextWatcher(editOld));
        // Each field gets its own watcher, which routes by the view's ID, so these fields' IDs
        // must match the cases in MyTextWatcher.
        editNew.addTextChangedListener(new MyTextWatcher(editNew));
        editConfirm.addTextChangedListener(new MyTextWatcher(editConfirm));
    }

    /**
     * userId falls back to "" when no "user_id" is stored, and the request is still sent with an
     * empty first field.
     */
    @Override
    protected void initData() {
        // userId
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
    }

    /**
     * Click listener
     * @param v View
     */
    @Instrumented
    public void onClick(View v){
        // Reports the click to the GrowingIO agent before it is handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            // new password switch button
            case R.id.reset_pwd_new_toggle:
                // Whether the new password is displayed in clear text
                if (isNewShow){
                    // hide
                    editNew.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // While the text is shown, this branch hides it and labels the button with the
                    // "visible" string, which is the action the next tap will take.
                    btnNewToggle.setText(R.string.reset_pwd_btn_visible);
                }else{
                    // show
                    editNew.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    btnNewToggle.setText(R.string.reset_pwd_btn_hide);
                }
                // Move the pointer to the end of the text
                editNew.setSelection(newPwd.length());
                // The branch above reads the old state, so the flag is flipped only after the
                // transformation and label have changed. The caret position above is valid because
                // newPwd always holds the field's current text.
                isNewShow = !isNewShow;
                break;
            // confirm password switch button
            case R.id.reset_pwd_confirm_toggle:
                // Whether the confirm password is displayed in clear text
                if (isConfirmShow){
                    // hide
                    editConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    btnConfirmToggle.setText(R.string.reset_pwd_btn_visible);
                }else{
                    // show
                    editConfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    btnConfirmToggle.setText(R.string.reset_pwd_btn_hide);
                }
                // Move the pointer to the end of the text
                editConfirm.setSelection(confirmPwd.length());
                // Same order as for the new password: change the display, place the caret, then
                // flip the flag.
                isConfirmShow = !isConfirmShow;
                break;
            // submit button
            case R.id.reset_pwd_submit:
                submit();
                break;
            // Finishing without setResult leaves the caller with RESULT_CANCELED, unlike the
            // success path.
            case R.id.app_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * submit
     */
    public void submit(){
        // Check whether the data is correct
        if (checkSubmit()){
            // Show loading dialog
            final Dialog dialog = Utils.showLoadingView(this, getString(R.string.reset_pwd_text_loading));
            // Get parameters
            String data = userId + "|" + oldPwd + "|" + newPwd + "|" + confirmPwd;
            // Request parameters
            BaseRequestParams params = BaseRequestParams.getNewRequestParams("800307");
            // The server gets a single field joined in fixed order, userId|old|new|confirm. For
            // example, user "42", old "abc" and new and confirm "secret1" give
            // "42|abc|secret1|secret1".
            params.addBodyParameter("v", data);
            // send a request
            HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                    // A null parse result is reported with the generic failure toast.
                    if (response != null){
                        // An empty error code counts as success just like "0". Any other code
                        // shows the server's message and keeps the screen open.
                        if (AndroidUtil.isEmpty(response.getErrorCode()) || "0".equals(response.getErrorCode())){
                            // success
                            VdsAgent.showToast(Toast.makeText(ResetPwdActivity.this, R.string.reset_pwd_toast_success, Toast.LENGTH_SHORT));
                            // close interface
                            Intent intent = new Intent();
                            // RESULT_OK tells the starting activity that the change went through.
                            // The intent carries no extras.
                            setResult(RESULT_OK, intent);
                            finish();
                        }else{
                            // failed, return reason
                            VdsAgent.showToast(Toast.makeText(ResetPwdActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT));
                        }
                    }else {
                        // request fails
                        VdsAgent.showToast(Toast.makeText(ResetPwdActivity.this, R.string.reset_pwd_toast_fail, Toast.LENGTH_SHORT));
                    }
                    // close load dialog
                    dialog.dismiss();
                }

                // Errors show the generic failure toast and close the dialog.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    VdsAgent.showToast(Toast.makeText(ResetPwdActivity.this, R.string.reset_pwd_toast_fail, Toast.LENGTH_SHORT));
                    // close load dialog
                    dialog.dismiss();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // close load dialog
                    dialog.dismiss();
                }

                // onFinished follows success, error and cancel alike, so the dialog can be
                // dismissed twice. Dismissing an already dismissed Dialog does nothing.
                @Override
                public void onFinished() {
                    // close load dialog
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Check whether the data is correct
     * @return boolean
     */
    private boolean checkSubmit(){
        // Check network
        if (!AndroidUtil.isNetWorkAvailable(this)){
            // Checks run in this order and stop at the first failure, so each attempt shows only
            // one toast.
            VdsAgent.showToast(Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT));
            return false;
        }
        // check old password
        if (AndroidUtil.isEmpty(oldPwd)){
            VdsAgent.showToast(Toast.makeText(this, R.string.reset_pwd_hint_old, Toast.LENGTH_SHORT));
            return false;
        }
        // Check out the new password
        if (AndroidUtil.isEmpty(newPwd) || newPwd.length() < 6){
            // The new password needs at least 6 characters, and an empty value fails the same way.
            VdsAgent.showToast(Toast.makeText(this, R.string.reset_pwd_hint_new, Toast.LENGTH_SHORT));
            return false;
        }
        // Check the confirm password
        if (AndroidUtil.isEmpty(confirmPwd) || confirmPwd.length() < 6){
            // The confirm field reuses the new password's hint text, so a short confirm value
            // shows the same message.
            VdsAgent.showToast(Toast.makeText(this, R.string.reset_pwd_hint_new, Toast.LENGTH_SHORT));
            return false;
        }
        // Check whether the two passwords are the same
        if (!newPwd.equals(confirmPwd)){
            // This is reached only when both values already have 6 or more characters, so a
            // mismatch is the only error left.
            VdsAgent.showToast(Toast.makeText(this, R.string.reset_pwd_toast_diff_pwd, Toast.LENGTH_SHORT));
            return false;
        }
        return true;
    }

    /**
     * One class serves all three fields. It writes the text of the field it was built with into
     * the matching copy.
     */
    class MyTextWatcher implements TextWatcher{
        private View view;

        public MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // A view with any other ID is ignored, so a new field needs its own case here.
            switch (view.getId()){
                // old password
                case R.id.reset_pwd_old:
                    oldPwd = s.toString();
                    break;
                // new password
                case R.id.reset_pwd_new:
                    newPwd = s.toString();
                    break;
                // confirm password
                case R.id.reset_pwd_confirm:
                    confirmPwd = s.toString();
                    break;
                default:
                    break;
            }
        }
    }
}
