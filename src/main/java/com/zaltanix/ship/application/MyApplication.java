/*
 * Sets up process-wide services when the app starts and keeps the application context in a static
 * field for code that has no Context of its own. onCreate clears the stored user id after a
 * version change, tags the database with any saved user id, configures xUtils HTTPS and registers
 * the network-change receiver. It then starts analytics and crash reporting, connects Huawei push
 * on EMUI devices and installs the foreground callbacks. getWifiList relies on onCreate having set
 * the context, and its scan results arrive in a static receiver. When no list is saved yet and a
 * scan is non-empty, the receiver stores the networks as JSON in shared preferences and appends
 * them to a local log file.
 */
package com.zaltanix.ship.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.zaltanix.ship.R;
import com.zaltanix.ship.communication.SSLSocketClient;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.WifiContent;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.NetworkChange;
import com.zaltanix.ship.util.OSUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.local_log.LocalLogUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xutils.x;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    private static Context context;

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";

    public static WifiManager mWifiMangaer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //判断版本号是否升级，如果升级则清楚更新之前的缓存
        if (!AndroidUtil.getAppVersionName(this).equals(SharedPreferencesUtils.getString(this, "last_version_name", "0"))) {
            SharedPreferencesUtils.setString(this, "user_id", null);
            SharedPreferencesUtils.setString(this, "last_version_name", AndroidUtil.getAppVersionName(this));
        }

        //判断是否上个版本就有缓存，有的话删除
        if (!AndroidUtil.getAppVersionName(this).equals(SharedPreferencesUtils.getString(this, "last_version_name", "0"))) {
            SharedPreferencesUtils.setString(this, "user_id", "");
            SharedPreferencesUtils.setString(this, "last_version_name", AndroidUtil.getAppVersionName(this));
        }

        // The user id is read with an empty default, and only a non-empty id reaches
        // DBHelper.setTag, so after the reset above no tag is set here.
        String userId = SharedPreferencesUtils.getString(this, "user_id", "");
        // The preference calls above use this rather than the static field; getContext() returns
        // null until this line has run.
        context = getApplicationContext();
        if (AndroidUtil.isNotEmpty(userId)) {
            DBHelper.setTag(userId);
        }

        initXUtil();
        //注册广播监听网络状态的改变
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The singleton receiver is registered on the application and is not unregistered in this
        // class, so it keeps receiving connectivity broadcasts for the life of the process.
        registerReceiver(NetworkChange.getInstance(), intentFilter);

        //初始化GIO
        GrowingIO.startWithConfiguration(this, new Configuration()
                .useID()
                .setDebugMode(false)
                .trackAllFragments()
                .setChannel("测试")
        );

        // The app id comes from a string resource, and the third argument turns on the crash
        // reporter's debug mode.
        CrashReport.initCrashReport(context, getString(R.string.bugly_app_id), true);

        //华为推送初始化
        if (OSUtil.isEMUI()) {
            HMSAgent.init(this);
            HMSAgent.connect(this, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                }
            });
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rtnCode) {
                    Log.i(TAG, "HuaWeiToken: " + rtnCode);
                }
            });
        }
        ForegroundCallbacks.init(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private void initXUtil() {
        // The hostname verifier from SSLSocketClient is applied both as the JDK default for
        // HttpsURLConnection and on xUtils, so requests made through either path use it.
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketClient.getHostnameVerifier()); //解决因https证书的域名与访问的域名不一致问题
        x.Ext.init(this);
        x.Ext.setDefaultHostnameVerifier(SSLSocketClient.getHostnameVerifier()); //解决因https证书的域名与访问的域名不一致问题
        x.Ext.setDebug(true); // 输出debug日志

    }

    /**
     * Returns null if called before onCreate has stored the context.
     */
    public static Context getContext() {
        return context;
    }


    //wifi___________________________________________________________________________________________________________________
    public static void getWifiList() {
        mWifiMangaer = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getContext().registerReceiver(mBroadcastReceiver, mIntentFilter);//注册广播的接受者
        mWifiMangaer.startScan();
    }

    private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (mWifiMangaer != null) {
                    //Wifi扫描结果->wifi列表
                    List<ScanResult> scanResultsList = mWifiMangaer.getScanResults();
                    Gson gson = new Gson();
                    // Gson returns null for a null string, so a missing or empty saved list sends
                    // control into the first branch, which stores a new list.
                    List<WifiContent> wifiListTem = gson.fromJson(SharedPreferencesUtils.getString(MyApplication.getContext(), "wifi_list"), new TypeToken<ArrayList<WifiContent>>() {
                    }.getType());
                    if ((wifiListTem == null) || (wifiListTem.size() <= 0)) {
                        if ((scanResultsList != null) && (scanResultsList.size() > 0)) {
                            List<WifiContent> wifiList = new ArrayList<>();
                            for (ScanResult s : scanResultsList) {
                                WifiContent wifiContent = new WifiContent();
                                wifiContent.setSSID(s.SSID);
                                wifiContent.setBSSID(s.BSSID);
                                // The signal level is kept as a string, so a level of -65 is
                                // stored as "-65".
                                wifiContent.setLEVEL(s.level + "");

                                wifiList.add(wifiContent);
                            }
                            SharedPreferencesUtils.setString(MyApplication.getContext(), "wifi_list", gson.toJson(wifiList));

                            // The log file is named from getNowTime; one header is written first,
                            // then one numbered entry per network starting at 1, e.g. "1.
                            // SSID:...".
                            LocalLogUtil.setWrite("loongshiplog", AndroidUtil.getNowTime() + ".txt", "WL ：time: " + AndroidUtil.getNowTime2() + "\nwifiList: ");
                            for(int i = 0; i < wifiList.size(); i ++) {
                                WifiContent wifiContent = wifiList.get(i);
                                LocalLogUtil.setWrite("loongshiplog", AndroidUtil.getNowTime() + ".txt", "\n" + (i + 1) + ". SSID:" + wifiContent.getSSID() + "\nBSSID:" + wifiContent.getBSSID() + "\nLEVEL:" + wifiContent.getLEVEL());
                            }
                        }

                    } else {
                        if ((scanResultsList != null) && (scanResultsList.size() > 0)) {
                            List<WifiContent> wifiList = new ArrayList<>();
                            for (ScanResult s : scanResultsList) {
                                WifiContent wifiContent = new WifiContent();
                                wifiContent.setSSID(s.SSID);
                                wifiContent.setBSSID(s.BSSID);
                                wifiContent.setLEVEL(s.level + "");

                                wifiList.add(wifiContent);
                            }

                            // contains compares with WifiContent.equals, and the check runs in
                            // both directions; the method returns at the first entry found on only
                            // one side.
                            for (WifiContent s2 : wifiListTem) {
                                if (!wifiList.contains(s2)) {
                                    return;
                                }
                            }

                            for (WifiContent s1 : wifiList) {
                                if (!wifiListTem.contains(s1)) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
