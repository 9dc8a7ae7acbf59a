/*
 * Reads a tracking interval from a text field and, if it is valid, posts it as a byte message on
 * the default EventBus. On button press, a toast warns when the current network is not SAT_CONBOX,
 * but the value is still processed. Input must be numeric and at least 10. The value is wrapped in
 * a TrackingSettingReport, turned into bytes by GenerateByteUtil, and posted inside a ByteMessage
 * whose first argument is null.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.iridium.mo.control.TrackingSettingReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.NetWorkUtil;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ViewInject;

public class TrackingSettingActivity extends BaseAppCompatActivity implements View.OnClickListener {

    @ViewInject(R.id.tracking_setting_edit)
    private EditText editText;

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getView() {
        return R.layout.activity_tracking_setting;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLayout() {
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.tracking_setting_button:
                // Warning only: there is no return here, so the setting below is still posted on
                // any network.
                if (NetWorkUtil.getCurrentNetWork(TrackingSettingActivity.this) != NetWorkUtil.SAT_CONBOX) {
                    VdsAgent.showToast(Toast.makeText(TrackingSettingActivity.this, R.string.text_status_disconnect, Toast.LENGTH_SHORT));
                }

                String value = editText.getText().toString();
                // Non-numeric input falls through silently, with no toast and nothing posted.
                if (AndroidUtil.isNumber(value)) {
                    int time = Integer.valueOf(value);
                    // Values below 10 are rejected, so 9 is refused while 10 is sent.
                    if (time < 10) {
                        VdsAgent.showToast(Toast.makeText(TrackingSettingActivity.this, R.string.text_tracking_min, Toast.LENGTH_SHORT));
                        return;
                    }
                    TrackingSettingReport reportDTO = new TrackingSettingReport(time);
                    EventBus.getDefault().post(new ByteMessage(null, GenerateByteUtil.getBytes(reportDTO)));
                    VdsAgent.showToast(Toast.makeText(TrackingSettingActivity.this, "设置成功", Toast.LENGTH_SHORT));
                }

                break;
        }
    }
}
