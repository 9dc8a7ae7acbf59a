/*
 * Shows the satellite device's status. If there is no satellite connection, a disconnected panel
 * is shown. Otherwise the info panel is shown, an equip_status preference is stored and
 * EquipStatusTimer.queryStatus is called. EquipStatusResponse events arriving on the main thread
 * fill the text fields. Registration with EventBus follows the visible lifetime: it is dropped in
 * onStop and restored in onStart.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.timer.EquipStatusTimer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;

public class EquipStatusActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.text_status_gps)
    private TextView textGps;

    @ViewInject(R.id.text_status_imei)
    private TextView textImei;

    @ViewInject(R.id.text_status_net_state)
    private TextView textNetStatus;

    @ViewInject(R.id.text_status_power)
    private TextView textPower;

    @ViewInject(R.id.text_status_signal)
    private TextView textSignal;

    @ViewInject(R.id.equip_status_disconnect)
    private LinearLayout linearEquipDisconnect;

    @ViewInject(R.id.equip_status_info)
    private LinearLayout linearEquipInfo;

    @Override
    protected int getView() {
        return R.layout.activity_equip_status;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLayout() {
        // Registering here, in onCreate, means the activity already listens before the status
        // query below runs.
        EventBus.getDefault().register(this);
        boolean isSatConnect = NetWorkUtil.isSatNetwork(this);
        if (!isSatConnect) {
            linearEquipInfo.setVisibility(View.GONE);
            linearEquipDisconnect.setVisibility(View.VISIBLE);
        } else {
            linearEquipDisconnect.setVisibility(View.GONE);
            linearEquipInfo.setVisibility(View.VISIBLE);
            // The value is written before queryStatus is called.
            SharedPreferencesUtils.setInteger(MyApplication.getContext(), "equip_status", 2);
            EquipStatusTimer.queryStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateStatus(EquipStatusResponse response) {
        setStatus(response);
    }

    @SuppressWarnings({"ResultOfObjectAllocationIgnored", "ResultOfMethodCallIgnored"})
    private void setStatus(EquipStatusResponse response) {
        // A null response is ignored, so the fields keep their last values.
        if (response != null) {
            // Net status 1 shows "registered" and any other value shows "unregistered". GPS status
            // 1 shows "located". Power state 0 shows "power supply" and any other value shows
            // "battery".
            textNetStatus.setText(response.getNetStatus() == 1 ? R.string.text_status_register : R.string.text_status_unregister);
            textSignal.setText(String.valueOf(response.getSignalIntensity()));
            textGps.setText(response.getGpsStatus() == 1 ? R.string.text_status_locate : R.string.text_status_un_locate);
            textPower.setText(response.getPowerSupplyState() == 0 ? R.string.text_status_power_supply : R.string.text_status_battery);
            // An empty IMEI clears the field instead of showing stale text.
            textImei.setText(AndroidUtil.isNotEmpty(response.getImei1()) ? response.getImei1() : "");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check is needed because initLayout has already registered this activity before the
        // first onStart, and EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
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
}
