package com.zaltanix.ship.activity;

import android.view.View;

import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.report.DynamicReport;

import java.util.Date;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Description: 阅读状态的report会复用的方法封装到此类
 */

public abstract class BaseReadReportActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Overwrites the local row whose union_id equals the server report id. It keeps the local auto
     * id, voyage id and insert time, and sets send status 3. If no local row matches, nothing is
     * saved.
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
            // Deletion is by report_id, not union_id. The screen closes even if the delete throws.
            DBHelper.getDbManager().delete(DynamicReport.class, WhereBuilder.b("report_id", "=", report.getReportId()));

        } catch (DbException e) {
            e.printStackTrace();
        }

        finish();

    }

}
