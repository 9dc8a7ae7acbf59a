/*
 * Shows two notification switches and keeps them in step with both the local DbNotifySetting rows
 * and the server. On open, the switches first take the stored values. A server fetch then
 * overwrites both rows and both switches if it returns a setting. A user toggle sends the new
 * value to the server and stores it locally only on success; on failure a toast appears and the
 * switch is flipped back. The updating flag lets changes made by the code pass through the same
 * listener without sending a request.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.db.DbNotifySetting;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.model.request.NotifySettingResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

/**
 * Notification switches, stored in DbNotifySetting rows 0 (messages) and 1 (port-call notices).
 */
public class NotifySettingActivity extends BaseAppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * 船岸信息提醒开关
     */
    @ViewInject(R.id.notify_setting_message)
    private Switch switchMessage;
    /**
     * 船岸通知提醒开关
     */
    @ViewInject(R.id.notify_setting_port_call)
    private Switch switchPortCall;
    /**
     * user ID
     */
    private String userId;
    /**
     * Set while the code changes a switch, so no request is sent
     */
    private boolean updating;

    @Override
    protected int getView() {
        return R.layout.activity_notify_setting;
    }

    @Override
    protected void initLayout() {
        switchMessage.setOnCheckedChangeListener(this);
        switchPortCall.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData() {
        // Defaults to an empty string and is sent as-is in both requests.
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        check(switchMessage, isOpen(0));
        check(switchPortCall, isOpen(1));
        BaseRequestParams params = BaseRequestParams.getRequestParams(HttpConstant.GET_NOTIFY_SETTING);
        params.addBodyParameter("v", userId);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                NotifySettingResponse response = GsonUtil.getObject(result, NotifySettingResponse.class);
                if (response != null && response.getSetting() != null) {
                    // Only the string "1" means on, so a null or any other value turns the switch
                    // off.
                    boolean message = "1".equals(response.getSetting().getNotifyMessage());
                    boolean portCall = "1".equals(response.getSetting().getNotifyPortCall());
                    save(0, message);
                    save(1, portCall);
                    check(switchMessage, message);
                    check(switchPortCall, portCall);
                }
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

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
        }
    }

    @Override
    @Instrumented
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        VdsAgent.onCheckedChanged(this, button, isChecked);
        if (!updating) {
            // Any switch other than switchMessage maps to type 1, matching the row ids used by
            // isOpen and save.
            setNotify(button, button == switchMessage ? 0 : 1, isChecked);
        }
    }

    /**
     * setChecked calls onCheckedChanged synchronously, and only when the state really changes. The
     * flag is raised for exactly that call, so the change sends no request.
     */
    private void check(CompoundButton view, boolean checked) {
        updating = true;
        view.setChecked(checked);
        updating = false;
    }

    /**
     * Sends v = userId|type|0 or 1; on failure the switch goes back.
     */
    private void setNotify(final CompoundButton view, final int type, final boolean open) {
        BaseRequestParams params = BaseRequestParams.getRequestParams(HttpConstant.SET_NOTIFY_SETTING);
        // Example: userId "42" turning the port-call switch on sends "42|1|1".
        params.addBodyParameter("v", userId + "|" + type + "|" + (open ? 1 : 0));
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                // An empty or "0" error code counts as success; a response that fails to parse
                // counts as failure.
                if (response != null && (AndroidUtil.isEmpty(response.getErrorCode()) || "0".equals(response.getErrorCode()))) {
                    save(type, open);
                } else {
                    fail(view, open, response == null ? null : response.getErrorMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                fail(view, open, null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void fail(CompoundButton view, boolean open, String message) {
        // An empty or absent server message falls back to the generic network toast.
        VdsAgent.showToast(AndroidUtil.isEmpty(message)
                ? Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT)
                : Toast.makeText(this, message, Toast.LENGTH_SHORT));
        // Reverting through check keeps the flip from sending another request, and the local row
        // is left untouched.
        check(view, !open);
    }

    /**
     * A missing row counts as on.
     */
    private boolean isOpen(int id) {
        try {
            DbNotifySetting setting = DBHelper.getDbManager().findById(DbNotifySetting.class, id);
            // A read error is treated the same way, so a switch defaults to on.
            return setting == null || setting.isOpen();
        } catch (DbException e) {
            e.printStackTrace();
            return true;
        }
    }

    private void save(int id, boolean open) {
        // A new object with only id and open set replaces the row with that id, or inserts one.
        DbNotifySetting setting = new DbNotifySetting();
        setting.setId(id);
        setting.setOpen(open);
        try {
            DBHelper.getDbManager().saveOrUpdate(setting);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
