/*
 * Shows the app version and lets two quick taps on the logo close the screen with RESULT_OK, which
 * the caller can read as a request for log mode. Back, by contrast, closes it with
 * RESULT_CANCELED. Layout and view injection come from BaseAppCompatActivity. Equipment status
 * events are accepted, but nothing is done with them.
 */
package com.zaltanix.ship.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.util.AndroidUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ViewInject;

public class AboutUsActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.about_us_version_name)
    private TextView versionName;

    /**
     * Time of the previous logo tap in milliseconds, used to judge whether the next tap is quick
     * enough to count.
     */
    private long lastClickTime;

    /**
     * Number of quick logo taps in the current run; it starts again at 1 whenever the gap is too
     * long.
     */
    private int clickTimes;

    @Override
    protected int getView() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLayout() {
        versionName.setText("v" + AndroidUtil.getAppVersionName(this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateStatus(EquipStatusResponse response) {
        setStatus(response);
    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.about_us_logo:
                // two quick taps on the logo within 300 ms enter log mode
                long newTime = System.currentTimeMillis();
                // A gap of exactly 300 ms still counts as quick. Example: taps at 1000 and 1200 ms
                // give a gap of 200, so clickTimes becomes 2 and the screen closes. Taps at 1000
                // and 1400 ms reset the count to 1.
                if (newTime - lastClickTime > 300) {
                    lastClickTime = newTime;
                    clickTimes = 1;
                } else {
                    lastClickTime = newTime;
                    clickTimes++;
                    if (clickTimes == 2) {
                        Toast toast = Toast.makeText(this, "进入日志模式", Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                        // RESULT_OK is set before finish so the caller receives it as the result
                        // of this screen.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
        }
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ResultOfObjectAllocationIgnored"})
    private void setStatus(EquipStatusResponse response) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The result is set after super.onBackPressed so that back always reports RESULT_CANCELED,
        // unlike the logo path.
        setResult(Activity.RESULT_CANCELED);
    }
}
