/*
 * Shared base for screens that write and send reports. Its two methods update the local
 * DynamicReport row that has the given union id after a send succeeds or fails, then show the
 * matching toast.
 */
package com.zaltanix.ship.activity;

import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zaltanix.ship.R;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.report.DynamicReport;

import java.util.Date;

/**
 * Description: 写入状态的report会复用的方法封装到此类
 */

public abstract class BaseWriteReportActivity extends BaseAppCompatActivity {

    /**
     * Sets send status 3 and a new update time whatever the previous status was. The success toast
     * appears even if no row matches, but not when the query or update throws.
     */
    public void updateReportSendSuccess(String id) {
        try {
            DynamicReport report = DBHelper.getDbManager().selector(DynamicReport.class)
                    .where("union_id", "=", id).findFirst();

            if (report != null) {
                report.setSendStatus(3);
                report.setUpdateTime(new Date());
                DBHelper.getDbManager().update(report);
            }
            VdsAgent.showToast(Toast.makeText(BaseWriteReportActivity.this, R.string.toast_send_message_success, Toast.LENGTH_SHORT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateReportSendFail(String id) {

        try {

            DynamicReport report = DBHelper.getDbManager().selector(DynamicReport.class)
                    .where("union_id", "=", id)
                    .findFirst();

            // Only a row being sent (send status 2) moves to 4. Any other send status is left unchanged.
            if (report != null && report.getSendStatus() == 2) {
                report.setSendStatus(4); // 发送失败：status 为4
                report.setUpdateTime(new Date());
                DBHelper.getDbManager().update(report);
            }
            // The failure toast appears whether or not a row was changed, and is skipped only if
            // an exception was thrown.
            VdsAgent.showToast(Toast.makeText(BaseWriteReportActivity.this, R.string.toast_send_message_fail, Toast.LENGTH_SHORT));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
