/*
 * Shared base for screens that show a saved report. saveReport writes a server copy over the local
 * row that has the same union id. deleteReport removes the report on the server side.
 * deleteSuccess then deletes the local rows with that report id and closes the screen.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.ReportQueue;

import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Description: 阅读状态的report会复用的方法封装到此类
 */

public abstract class BaseReadReportActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Finds the local row whose union_id equals the server report id; with no such row nothing is
     * written. The server copy keeps the local autoId, voyage id and insert time, so the update
     * changes that row in place. It also gets send status 3 and a new update time.
     */
    public void saveReport(DynamicReport serverReport) {

        try {
            DynamicReport dynamicReport = DBHelper.getDbManager().selector(DynamicReport.class)
                    .where("union_id", "=", serverReport.getReportId())
                    .findFirst();

            if (dynamicReport != null) {
                serverReport.setAutoId(dynamicReport.getAutoId());
                serverReport.setSendStatus(3);
                serverReport.setUpdateTime(new Date());
                serverReport.setVoyageId(dynamicReport.getVoyageId());
                serverReport.setInsertTime(dynamicReport.getInsertTime());
                DBHelper.getDbManager().update(serverReport);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteSuccess(DynamicReport report) {

        try {
            // Deletes every row with this report_id. The screen finishes even if the delete
            // throws.
            DBHelper.getDbManager().delete(DynamicReport.class, WhereBuilder.b("report_id", "=", report.getReportId()));

        } catch (DbException e) {
            e.printStackTrace();
        }

        finish();

    }

    /**
     * Deletes the report on shore with 000027 ("type|reportId|voyageId"); each read screen's
     * delete comes here. Network type 2 queues the message for the terminal (the report id becomes
     * its sequence number, so it must parse as a long) and neither removes the report locally nor
     * shows a toast. Types 0 and 1 send it over HTTP: an empty error code deletes the local copy
     * and closes the screen, any other reply shows nothing. Other types only toast.
     */
    public void deleteReport(final DynamicReport report, String content) {
        int network = NetWorkUtil.getCurrentNetWork(this);
        if (network == NetWorkUtil.SAT_CONBOX) {
            InterfaceDataReport message = new InterfaceDataReport(ByteUtil.hexStringToBytes("000027"), content, Long.valueOf(report.getReportId()));
            ReportQueue.init().addReport(new ByteMessage(null, GenerateByteUtil.getBytes(message)));
        } else if (network == NetWorkUtil.CELLULAR_NETWORK || network == NetWorkUtil.WIFI) {
            x.http().get(new RequestParams(HttpConstant.getUrl("000027", content)), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                    if (response != null && AndroidUtil.isEmpty(response.getErrorCode())) {
                        deleteSuccess(report);
                        // The toast is raised after finish has been requested; it is created on
                        // this activity.
                        Toast.makeText(BaseReadReportActivity.this, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(BaseReadReportActivity.this, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        } else {
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
        }
    }

}
