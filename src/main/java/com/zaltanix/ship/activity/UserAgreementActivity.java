/*
 * Loads the user agreement into a WebView. It picks the Chinese page when the default locale's
 * language-country tag contains "zh" and the English page otherwise; back finishes the page.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.webkit.WebView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.constant.HttpConstant;

import java.util.Locale;

import org.xutils.view.annotation.ViewInject;

/**
 * Shows the user agreement page, in Chinese or English by locale.
 */
public class UserAgreementActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.user_agreement_web)
    private WebView webView;

    @Override
    protected int getView() {
        return R.layout.activity_user_agreement;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
        Locale locale = Locale.getDefault();
        // Example: "zh-CN" or "zh-TW" picks the Chinese URL, while "en-US" or "fr-FR" picks the
        // English one. Either URL goes through Constant.address before loading.
        String lan = locale.getLanguage() + "-" + locale.getCountry();
        webView.loadUrl(Constant.address(lan.contains("zh") ? HttpConstant.USER_AGREEMENT_URL : HttpConstant.USER_AGREEMENT_URL_EN));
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
