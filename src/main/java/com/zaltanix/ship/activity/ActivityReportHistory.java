/*
 * Shows the dynamic reports of one voyage plan, which arrives as the "voyage_info" intent extra.
 * With no network, or when the current network is SAT_CONBOX, it builds the list from local
 * DynamicReport rows. Otherwise it fetches the list over HTTP, shows it and passes it to
 * saveReport, which stores any report the local table lacks for this voyage. showData binds the
 * list and routes each tap to a read screen chosen by report type. onRestart loads the list again,
 * so returning from a read screen shows what changed there.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.report.ReportHistoryAdapter;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.model.request.ReportListResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 船舶动态上报历史记录详情页面
 */

public class ActivityReportHistory extends BaseAppCompatActivity {

    /**
     * Filled by the inject call in initLayout; it is null until that call runs.
     */
    @ViewInject(R.id.report_history_list)
    private ListView voyageHistoryList;

    @ViewInject(R.id.text_none_report)
    private TextView emptyView;

    /**
     * Read once in initData. If it stays null, neither initData nor onRestart loads any reports.
     */
    private VoyagePlan voyagePlan; // 船舶航程计划对象

    @Override
    protected int getView() {
        return R.layout.activity_report_history;
    }

    @Override
    protected void initLayout() {
        x.view().inject(this);
    }

    @Override
    protected void initData() {

        // Cast to VoyagePlan, so an extra of another Serializable type throws ClassCastException
        // here.
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");

        // A missing plan only raises a toast; the list is left without an adapter.
        if (voyagePlan == null) {
            VdsAgent.showToast(Toast.makeText(this, R.string.toast_data_error, Toast.LENGTH_SHORT));
        } else {
            initReport();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Loads again on every restart, so deletions or new sends made on a read screen appear
        // when the user comes back.
        if (voyagePlan != null) {
            initReport();
        }
    }

    private void initReport() {

        // The local table is used even while connected if the connection is SAT_CONBOX; HTTP is
        // used only on a non-SAT_CONBOX network that is available.
        if (!AndroidUtil.isNetWorkAvailable(this) || NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {

            try {
                // Rows for this voyage whose send_status is neither 5 nor 6, sorted on the time
                // column.
                List<DynamicReport> reports = DBHelper.getDbManager().selector(DynamicReport.class)
                        .where("voyage_id", "=", voyagePlan.getVoyageId())
                        .and(WhereBuilder.b("send_status", "!=", 6))
                        .and(WhereBuilder.b("send_status", "!=", 5))
                        .orderBy("time",true)
                        .findAll();
                // orderBy方法的第二个参数true表示降序，false表示升序。
                if (reports != null) {
                    // Local rows are converted to the same SimpleReport shape the server returns,
                    // so the adapter and click handler serve both sources.
                    List<ReportListResponse.SimpleReport> simpleReportList = new ArrayList<>();
                    for (DynamicReport e : reports) {
                        ReportListResponse.SimpleReport simpleReport = new ReportListResponse.SimpleReport();
                        if (e.getTime() != null) {
                            // Milliseconds become whole seconds as a string; for example 12345 ms
                            // becomes "12". saveReport multiplies by 1000 to read the server's
                            // value back, so both sides use seconds.
                            simpleReport.setUpdateTime(String.valueOf(e.getTime().getTime() / 1000));
                        }
                        // A null course or speed leaves the field unset rather than writing the
                        // text "null".
                        if (e.getCourse() != null) {
                            simpleReport.setCourse(String.valueOf(e.getCourse()));
                        }
                        if (e.getSpeed() != null) {
                            simpleReport.setSpeed(String.valueOf(e.getSpeed()));
                        }

                        simpleReport.setAnchorName(e.getAnchorName());
                        simpleReport.setBerthName(e.getBerthName());
                        if (e.getAnchorTime() != null) {
                            simpleReport.setAnchorTime(String.valueOf(e.getAnchorTime().getTime() / 1000));
                        }
                        if (e.getBerthTime() != null) {
                            simpleReport.setBerthTime(String.valueOf(e.getBerthTime().getTime() / 1000));
                        }
                        // Stored as text; the click handler parses it back to an int to pick the
                        // read screen.
                        simpleReport.setReportType(String.valueOf(e.getReportType()));
                        simpleReport.setId(e.getReportId());

                        simpleReportList.add(simpleReport);

                    }
                    // A null result skips showData, and an empty result shows an empty list.
                    showData(simpleReportList);
                }

            } catch (DbException e) {
                // A database error is only printed, and the list keeps whatever adapter it had
                // before.
                e.printStackTrace();
            }

        } else {

            RequestParams params = new RequestParams(HttpConstant.getDynamicReportList(voyagePlan.getVoyageId()));

            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {

                    ReportListResponse response = GsonUtil.getObject(result, ReportListResponse.class);

                    // An unparsable body, or a reply without a result, shows the failure toast and
                    // stores nothing.
                    if (response == null || response.getResult() == null) {
                        VdsAgent.showToast(Toast.makeText(ActivityReportHistory.this, R.string.toast_report_list_fail, Toast.LENGTH_SHORT));
                    } else {
                        // Shown before saving, so the list appears even if storing the rows fails.
                        showData(response.getResult().getSimpleReportList());
                        saveReport(response.getResult().getSimpleReportList());
                    }

                    // Set after both success and failure, so an empty or failed load shows the
                    // empty text instead of a blank list.
                    voyageHistoryList.setEmptyView(emptyView);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    VdsAgent.showToast(Toast.makeText(ActivityReportHistory.this, R.string.toast_report_list_fail, Toast.LENGTH_SHORT));
                    voyageHistoryList.setEmptyView(emptyView);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        }

    }

    private void showData(final List<ReportListResponse.SimpleReport> simpleReportList) {

        // A new adapter is made on every load, and the listener below captures this adapter, so a
        // tap's position always resolves against the list on screen.
        final ReportHistoryAdapter reportHistoryAdapter = new ReportHistoryAdapter(this, simpleReportList);
        voyageHistoryList.setAdapter(reportHistoryAdapter);

        voyageHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                Intent intent;
                ReportListResponse.SimpleReport simpleReport = reportHistoryAdapter.getItem(position);

                // Integer.valueOf throws NumberFormatException on non-numeric text. Types 0 to 4
                // map to the five read screens, and any other value toasts and returns before the
                // intent is used.
                switch (Integer.valueOf(simpleReport.getReportType())) {

                    case 0:
                        intent = new Intent(ActivityReportHistory.this, ReadDepartReportActivity.class);
                        break;

                    case 1:
                        intent = new Intent(ActivityReportHistory.this, ReadNoonReportActivity.class);
                        break;

                    case 2:
                        intent = new Intent(ActivityReportHistory.this, ReadVoyageReportActivity.class);
                        break;

                    case 3:
                        intent = new Intent(ActivityReportHistory.this, ReadAnchorReportActivity.class);
                        break;

                    case 4:
                        intent = new Intent(ActivityReportHistory.this, ReadBerthReportActivity.class);
                        break;

                    default:
                        VdsAgent.showToast(Toast.makeText(ActivityReportHistory.this, R.string.toast_data_error, Toast.LENGTH_SHORT));
                        return;
                }

                // The read screen receives the report id and the same voyage plan, so it can open
                // the report and pass the plan on again.
                intent.putExtra("report_id", simpleReport.getId());
                intent.putExtra("voyage_info", voyagePlan);

                startActivity(intent);

            }
        });

    }

    /**
     * Adds each server report whose id matches no local report_id in this voyage, and leaves rows
     * that already exist untouched. For example, server ids A, B, C against local B inserts only A
     * and C. This is a nested scan, server count times local count.
     */
    public void saveReport(List<ReportListResponse.SimpleReport> simpleReports) {

        try {

            List<DynamicReport> dynamicReports = DBHelper.getDbManager().selector(DynamicReport.class)
                    .where("voyage_id", "=", voyagePlan.getVoyageId())
                    .findAll();

            List<DynamicReport> insertReports = new ArrayList<>();

            for (ReportListResponse.SimpleReport simpleReport : simpleReports) {

                boolean shouldInsert = true;

                // When the voyage has no local rows, every server report is inserted.
                if (AndroidUtil.isNotEmpty(dynamicReports)) {
                    forA:
                    for (DynamicReport dynamicReport : dynamicReports) {
                        if (simpleReport.getId().equals(dynamicReport.getReportId())) {
                            shouldInsert = false;
                            break forA;
                        }
                    }
                }

                //简化模型以及本地数据库没有该申请的，才新增 dynamicReport项目
                if (shouldInsert) {
                    DynamicReport dynamicReport = new DynamicReport();
                    dynamicReport.setVoyageId(voyagePlan.getVoyageId());
                    dynamicReport.setReportId(simpleReport.getId());
                    // unionId is the id parsed as a long, so ids must be numeric.
                    // NumberFormatException is not a DbException and is not caught here, so it
                    // leaves the success callback.
                    dynamicReport.setUnionId(Long.valueOf(simpleReport.getId()));
                    // Status 3 is the value updateReportSendSuccess and the read screens'
                    // saveReport also assign.
                    dynamicReport.setSendStatus(3);
                    dynamicReport.setReportType(Integer.valueOf(simpleReport.getReportType()));
                    // The server time in seconds is turned back into milliseconds; "12" becomes a
                    // Date at 12000 ms.
                    Date reportTime = new Date(Long.valueOf(simpleReport.getUpdateTime())*1000);
                    dynamicReport.setTime(reportTime);
                    // One Date object is used for both timestamps, so a new row's insert time and
                    // update time are equal.
                    Date insertTime = new Date();
                    dynamicReport.setInsertTime(insertTime);
                    dynamicReport.setUpdateTime(insertTime);
                    insertReports.add(dynamicReport);
                }

            }
            // The batch save runs only when at least one row is new.
            if (AndroidUtil.isNotEmpty(insertReports)) {
                DBHelper.getDbManager().save(insertReports);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Instrumented
    public void onClick(View view) {
        // Only the app_back id closes the screen; taps on any other view do nothing here.
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.app_back) {
            finish();
        }
    }

}
