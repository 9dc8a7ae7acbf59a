/*
 * Shows a fixed help layout for users who cannot log in. It loads no data, and its only behaviour
 * is closing the page when the back button is clicked.
 */
package com.zaltanix.ship.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;

/**
 * Static help page for users who cannot log in.
 */
public class LoginUnavailableActivity extends BaseAppCompatActivity {

    @Override
    protected int getView() {
        return R.layout.activity_login_unavailable;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {

    }

    /**
     * Every click goes to VdsAgent first; only the back button id then acts, by finishing the
     * page, and other ids do nothing.
     */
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
