/*
 * Base for the app's screens. It inflates the subclass layout, styles the status bar, applies dark
 * mode if it is enabled, injects @ViewInject fields and then calls initLayout and initData in that
 * order. It also holds shared EventBus handlers. The main one, interfaceResponse, turns interface
 * replies into database status updates for sent messages and reports. These handlers only fire
 * while the subclass is registered with EventBus.
 */
package com.zaltanix.ship.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zaltanix.ship.R;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.ByteMessageResponse;
import com.zaltanix.ship.model.communication.QueueMessageResp;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.db.DynamicReport;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.model.request.SendMessageResponse;
import com.zaltanix.ship.model.request.SendReportResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Returns the layout resource id passed to setContentView in onCreate.
     */
    protected abstract int getView();

    protected abstract void initData();

    protected abstract void initLayout();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the view injection below, because the injected views are
        // looked up in it.
        setContentView(getView());
        Window window = getWindow();
//      设置沉浸式状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        // Dark mode is applied only when the stored flag is true; otherwise the default theme is
        // left as it is.
        boolean isDarkMode = SharedPreferencesUtils.getBoolean(this, "dark_mode", false);
        if (isDarkMode)
            AndroidUtil.setDarkMode(this, isDarkMode);
        // Injection runs before initLayout and initData, so subclasses can use their @ViewInject
        // fields in both.
        x.view().inject(this);
        initLayout();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferencesUtils.getString(this, "user_id", "");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void interfaceResponse(InterfaceDataReport interfaceData) {
        // The interface name bytes are turned into a hex string that selects the handling case. A
        // null result skips all handling.
        String mInterfaceName = ByteUtil.bytesToHexString(interfaceData.getInterfaceName());
        if (mInterfaceName != null) {
            try {
                switch (mInterfaceName) {
                    // Reply to a sent message: the newest DbMessage with the same msg_id (sorted
                    // by send_time, descending) is looked up.
                    case "000004":
//                        发送短信回复
                        SendMessageResponse sendMessageResponse = GsonUtil.getObject(interfaceData.getContent(), SendMessageResponse.class);
                        if (sendMessageResponse != null) {
                            DbMessage dbMessage = DBHelper.getDbManager()
                                    .selector(DbMessage.class)
                                    .where("msg_id", "=", sendMessageResponse.getMsgId())
                                    .orderBy("send_time", true)
                                    .findFirst();
                            // Only status 0 is moved to 1. A repeated reply therefore leaves a
                            // record that has already moved on unchanged.
                            if (dbMessage != null && dbMessage.getStatus() == 0) {
                                dbMessage.setStatus(1);
                                DBHelper.getDbManager().update(dbMessage);
                            }
                        }
                        break;
                    case "000025":
                        SendReportResponse reportResponse = GsonUtil.getObject(interfaceData.getContent(), SendReportResponse.class);
                        // A reply without a non-empty id is ignored, since it cannot be matched to
                        // a stored report.
                        if (reportResponse != null && AndroidUtil.isNotEmpty(reportResponse.getId())) {
                            DynamicReport report = DBHelper.getDbManager().selector(DynamicReport.class)
                                    .where("report_id", "=", reportResponse.getId())
                                    .findFirst();
                            if (report != null) {
                                // An empty error code marks the report with send status 3; any
                                // error code marks it with 4. The update time is refreshed in both
                                // cases.
                                if (TextUtils.isEmpty(reportResponse.getErrorCode())) {
                                    report.setSendStatus(3);
                                } else {
                                    report.setSendStatus(4);
                                }
                                report.setUpdateTime(new Date());
                                DBHelper.getDbManager().update(report);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedNetworkChange(NetworkStatus status) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendStatus(QueueMessageResp response) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveSendStatus(ByteMessageResponse response) {
    }
}
