/*
 * Personal-center screen that shows the stored user name, company and avatar, and routes taps on
 * its rows to other screens or actions. onCreateView inflates the layout and lets xUtils fill the
 * @ViewInject fields before the listeners are attached. onStart refreshes the displayed values
 * from SharedPreferences on every start. onClick dispatches by view id, and two rows start
 * activities for a result that onActivityResult handles. Logging out posts a request to the
 * server; on success it clears the stored user fields, disconnects ConnectionClient and opens
 * LoginActivity. Lifecycle events are also passed to VdsAgent.
 */
package com.zaltanix.ship.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.activity.AboutUsActivity;
import com.zaltanix.ship.activity.EquipStatusActivity;
import com.zaltanix.ship.activity.LogActivity;
import com.zaltanix.ship.activity.LoginActivity;
import com.zaltanix.ship.activity.NotifySettingActivity;
import com.zaltanix.ship.activity.PersonalInfoActivity;
import com.zaltanix.ship.activity.ResetPwdActivity;
import com.zaltanix.ship.activity.TrackingSettingActivity;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SimpleCallback;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GlideUtils;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.util.log.LogUtil;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@Instrumented
public class PersonalFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PersonalFragment";

    @ViewInject(R.id.fragment_head_image)
    private ImageView headImage;
    @ViewInject(R.id.fragment_user_name)
    private TextView userName;
    @ViewInject(R.id.fragment_user_position)
    private TextView userPosition;
    @ViewInject(R.id.fragment_equip_status)
    private LinearLayout equipStatus;
    @ViewInject(R.id.fragment_personal_info)
    private LinearLayout personalInfo;
    @ViewInject(R.id.fragment_about_us)
    private LinearLayout aboutUs;
    @ViewInject(R.id.fragment_check_update)
    private LinearLayout checkUpdate;
    @ViewInject(R.id.fragment_exit)
    private LinearLayout exit;
    @ViewInject(R.id.fragment_reset_password)
    private LinearLayout fragmentResetPwd;
    @ViewInject(R.id.fragment_notify_setting)
    private LinearLayout notifySetting;
    @ViewInject(R.id.fragment_dark_mode)
    private LinearLayout darkMode;
    @ViewInject(R.id.fragment_dark_mode_switch)
    private Switch darkModeSwitcher;
    @ViewInject(R.id.fragment_tracking)
    private LinearLayout fragmentTracking;
    @ViewInject(R.id.fragment_clear_voyage)
    private LinearLayout fragmentClearVoyage;
    @ViewInject(R.id.fragment_clear_report)
    private LinearLayout fragmentClearReport;
    /**
     * Request codes matched in onActivityResult; the two values must stay distinct.
     */
    private static final int OPEN_LOG_CODE = 0x02;
    private static final int RESET_PWD_CODE = 0x01;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_personal, container, false);
        // Must run before the listener calls below, because it assigns the @ViewInject fields they
        // use. Without it, each of those fields would still be null.
        x.view().inject(this, view);
        equipStatus.setOnClickListener(this);
        personalInfo.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        checkUpdate.setOnClickListener(this);
        headImage.setOnClickListener(this);
        fragmentTracking.setOnClickListener(this);
        fragmentClearVoyage.setOnClickListener(this);
        fragmentClearReport.setOnClickListener(this);
        fragmentResetPwd.setOnClickListener(this);
        notifySetting.setOnClickListener(this);
        exit.setOnClickListener(this);
        //获取夜间模式的模式
        boolean mode = SharedPreferencesUtils.getBoolean(getActivity(), "dark_mode", false);
        // The saved state is applied before the listener is attached, so restoring it neither
        // rewrites the preference nor calls setDarkMode again.
        if (mode) {
            darkModeSwitcher.setChecked(true);
        }
        darkModeSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                VdsAgent.onCheckedChanged(this, compoundButton, b);
                // The choice is saved first so it persists, then applied to the current activity.
                SharedPreferencesUtils.setBoolean(getActivity(), "dark_mode", b);
                AndroidUtil.setDarkMode(getActivity(), b);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a name, company or avatar changed on another screen shows up
        // when the user returns here.
        setData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled, and only its first grant result is checked. A denial
        // just shows a toast.
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                VdsAgent.showToast(Toast.makeText(getActivity(), R.string.fragment_personal_storage_permission_fail, Toast.LENGTH_SHORT));
            }
        }
    }

    private void setData() {
        userName.setText(SharedPreferencesUtils.getString(getActivity(), "user_name", ""));
        userPosition.setText(SharedPreferencesUtils.getString(getActivity(), "company_name", ""));
        // A null default means no avatar is stored; in that case headImage is left unchanged.
        String headImageUrl = SharedPreferencesUtils.getString(getActivity(), "user_head_image", null);
        if (AndroidUtil.isNotEmpty(headImageUrl)) {
            GlideUtils.loadFilletImage(getActivity(), headImageUrl, 10, headImage);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. A successful password reset goes through the
        // same logout path as the exit row, but without the confirmation dialog.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESET_PWD_CODE:
                    exit();
                    break;
                case OPEN_LOG_CODE:
                    // Log display is switched on before LogActivity opens. In this fragment,
                    // AboutUsActivity returning RESULT_OK is the only way to reach that screen.
                    LogUtil.setShow(true);
                    startActivity(new Intent(getActivity(), LogActivity.class));
                    break;
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            //设备状态
            case R.id.fragment_equip_status:
                startActivity(new Intent(getActivity(), EquipStatusActivity.class));
                break;
            case R.id.fragment_tracking:
                startActivity(new Intent(getActivity(), TrackingSettingActivity.class));
                break;
            //个人信息
            case R.id.fragment_personal_info:
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
                break;
            //关于我们
            case R.id.fragment_about_us:
                // Opened for a result so that AboutUsActivity can unlock the log screen through
                // OPEN_LOG_CODE.
                startActivityForResult(new Intent(getActivity(), AboutUsActivity.class), OPEN_LOG_CODE);
                break;
            //退出登录
            case R.id.fragment_exit:
                // Logging out needs a normal network because exit() must reach the server.
                // Offline, a toast is shown and nothing changes.
                if (!NetWorkUtil.isNetworkNormal(getActivity())) {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.logout, Toast.LENGTH_LONG));
                    return;
                }
                // exit() runs only from the dialog's success callback; the error callback is
                // empty, so that path does nothing.
                Utils.showExitAlert(getActivity(), new SimpleCallback() {
                    @Override
                    public void success(String result) {
                        exit();
                    }

                    @Override
                    public void error() {

                    }
                });
                break;
            //检测更新
            case R.id.fragment_check_update:
                if (!NetWorkUtil.isNetworkNormal(getActivity())) {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.check_update, Toast.LENGTH_LONG));
                    return;
                }
                PackageManager pkgMgr = getActivity().getPackageManager();
                // Checks the write-storage permission but never requests it. Without the
                // permission, the update is refused with a toast.
                int res = pkgMgr.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getActivity().getPackageName());
                if (res == PackageManager.PERMISSION_GRANTED) {
                    // A second network check, this time through AndroidUtil, after the NetWorkUtil
                    // check above. Either check failing stops the update, each with its own toast.
                    if (AndroidUtil.isNetWorkAvailable(getActivity())) {
                        // From Android O the user must allow installs from this app, so the
                        // current answer is passed to appUpdate. Older versions have no such
                        // per-app setting, so true is passed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean canRequestPackageInstalls = getActivity().getPackageManager().canRequestPackageInstalls();
                            Utils.appUpdate(getContext(), canRequestPackageInstalls);
                        } else {
                            Utils.appUpdate(getContext(), true);
                        }
                    } else {
                        VdsAgent.showToast(Toast.makeText(getActivity(), R.string.toast_connect_network, Toast.LENGTH_SHORT));
                    }
                } else {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.fragment_personal_storage_permission_fail, Toast.LENGTH_SHORT));
                }
                break;
            case R.id.fragment_reset_password:
                // Checks run in order: no network shows the generic toast first, then the
                // isSatNetwork case gets its own message. Only when both pass does
                // ResetPwdActivity open.
                if (!AndroidUtil.isNetWorkAvailable(getActivity())) {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.toast_connect_network, Toast.LENGTH_SHORT));
                } else if (NetWorkUtil.isSatNetwork(getContext())) {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.reset_pwd_toast_net_sat, Toast.LENGTH_SHORT));
                } else {
                    // Started for a result so that a successful reset can trigger logout in
                    // onActivityResult.
                    startActivityForResult(new Intent(getActivity(), ResetPwdActivity.class), RESET_PWD_CODE);
                }
                break;
            case R.id.fragment_notify_setting:
                // Same gate as the reset-password row, with a different message for the
                // isSatNetwork case.
                if (!AndroidUtil.isNetWorkAvailable(getContext())) {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.toast_connect_network, Toast.LENGTH_SHORT));
                } else if (NetWorkUtil.isSatNetwork(getContext())) {
                    VdsAgent.showToast(Toast.makeText(getActivity(), R.string.reset_pwd_toast_net_notify_setting, Toast.LENGTH_SHORT));
                } else {
                    startActivity(new Intent(getActivity(), NotifySettingActivity.class));
                }

                break;
        }
    }

    /**
     * Sends the logout request and clears the local session only on success. If the network is not
     * normal at call time, or the request errors or is cancelled, nothing happens and the user
     * stays signed in.
     */
    private void exit() {
        // The application context is captured as final for use inside the asynchronous callback.
        final Context context = MyApplication.getContext();
        if (NetWorkUtil.isNetworkNormal(context)) {
            // The request value is the stored user id followed by "|1"; for a user id of 42 it is
            // "42|1".
            String token = SharedPreferencesUtils.getString(getContext(), "user_id") + "|1";
            // "000014" is passed to BaseRequestParams unchanged.
            BaseRequestParams params = BaseRequestParams.getRequestParams("000014");
            params.addBodyParameter("v", token);
            HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // Only these three keys are cleared; company_name and user_head_image stay in
                    // preferences.
                    SharedPreferencesUtils.setString(context, "user_id", null);
                    SharedPreferencesUtils.setString(context, "user_position", null);
                    SharedPreferencesUtils.setString(context, "user_name", null);
                    // LoginActivity is started before the host activity finishes, so the login
                    // screen replaces it.
                    login();
                    getActivity().finish();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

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

    private void login() {
        // The ConnectionClient link is closed before the login screen opens, so the next sign-in
        // starts from a disconnected client.
        ConnectionClient.getInstance().disConnect();
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Same VdsAgent forwarding as BaseFragment, repeated here because this class extends Fragment
     * directly.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
