/*
 * Shows one departure report read-only. When the device has a usable connection that is not the
 * SAT_CONBOX kind and a report id was passed, it fetches the report from the server. Otherwise it
 * reads the report from the local database. A server reply has its epoch-second strings turned
 * into Dates and is saved locally, then shown, and then the menu is checked again. The fields
 * reportId, voyagePlan and dynamicReport are set in initData and shared by every method. The menu
 * offers delete or edit, and onRestart reloads the report so edits show up.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.interfaces.SimpleCallback;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.model.request.ReportDetailResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.Utils;

import java.text.DecimalFormat;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReadDepartReportActivity extends BaseReadReportActivity {
    /**
     * Its fields are bound by xUtils view injection in initLayout, so each field name must keep
     * its annotation matching a view in the layout.
     */
    static class ViewHolder {
        @ViewInject(R.id.text_time)
        TextView textTime;
        @ViewInject(R.id.text_position)
        TextView textPosition;
        @ViewInject(R.id.text_course)
        TextView textCourse;
        @ViewInject(R.id.text_speed)
        TextView textSpeed;
        @ViewInject(R.id.text_status)
        TextView textStatus;
        @ViewInject(R.id.text_cargo_time)
        TextView textCargoTime;
        @ViewInject(R.id.text_unberthing_time)
        TextView textUnberthingTime;
        @ViewInject(R.id.text_eap)
        TextView textEap;
        @ViewInject(R.id.text_eta)
        TextView textEta;
        @ViewInject(R.id.text_remark)
        TextView textRemark;
        @ViewInject(R.id.fragment_refresh)
        ImageView menu;
    }

    private static final String TAG = "ReadDepartReport";

    private ViewHolder viewHolder = null;
    /**
     * The position of a status code here is its index in the item_voyage_status array: a status of
     * 3 shows statusList[1], and any code not listed leaves the status text unchanged.
     */
    private static final int[] LOAD_STATUS = {2, 3, 4};
    /**
     * This stays null until a load succeeds; showReport is only called right after it has been
     * assigned.
     */
    private DynamicReport dynamicReport;
    private String reportId = null;

    private VoyagePlan voyagePlan = null;

    @Override
    protected void initLayout() {
        // Guard so injection runs once even if initLayout is called again.
        if (null == viewHolder) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
        }
    }

    @Override
    protected void initData() {
        reportId = getIntent().getStringExtra("report_id");
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        getReportDetail();
        // Runs after getReportDetail, so a report read synchronously from the local database is
        // already set for the send-status check. A server reply arrives later and repeats
        // this check.
        initMenu();
    }

    private void initMenu() {
        // The menu is hidden when there is no voyage plan, when the plan status is "0", "1" or
        // "9", when exeStatus is 4, or when the loaded report has sendStatus 2. Because of the
        // first test, the delete and edit actions are only reachable with a non-null voyagePlan.
        if (voyagePlan == null || voyagePlan.getStatus().equals("0") || voyagePlan.getStatus().equals("1")
                || voyagePlan.getStatus().equals("9") || voyagePlan.getExeStatus() == 4 || (dynamicReport != null && dynamicReport.getSendStatus() == 2)) {
            viewHolder.menu.setVisibility(View.GONE);
        } else {
            viewHolder.menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when returning to this screen, for example after the edit screen, so the shown
        // fields match the latest server or database copy.
        getReportDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.fragment_refresh:
                // In this callback the success branch deletes the report and the error branch
                // opens the departure edit screen with the current report and voyage plan.
                Utils.showReportMenu(this, viewHolder.menu, new SimpleCallback() {
                    @Override
                    public void success(String arg) {
                        deleteReport();
                    }

                    @Override
                    public void error() {
                        Intent intent = new Intent(ReadDepartReportActivity
                                .this, WriteDepartWriteReportActivity.class);
                        intent.putExtra("report_info", dynamicReport);
                        intent.putExtra("voyage_info", voyagePlan);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    public void deleteReport() {
        // Stops before building the delete key when nothing has been loaded, or the loaded report
        // has no id.
        if (dynamicReport == null || dynamicReport.getReportId() == null) {
            Toast.makeText(this, R.string.toast_data_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The key joins a leading 0, the report id and the voyage id with pipes: report "R7" on
        // voyage "V2" gives "0|R7|V2". It is passed with the report to the inherited two-argument
        // deleteReport.
        String dynamicInfo = "0|" + dynamicReport.getReportId() + "|" + voyagePlan.getVoyageId();
        deleteReport(dynamicReport, dynamicInfo);
    }

    public void getReportDetail() {
        // All three conditions must hold to use the server; a missing id, no network or the
        // SAT_CONBOX connection all fall back to the local database.
        if (AndroidUtil.isNetWorkAvailable(this) && NetWorkUtil.getCurrentNetWork(this) != NetWorkUtil.SAT_CONBOX && AndroidUtil.isNotEmpty(reportId)) {
            RequestParams params = new RequestParams(HttpConstant.getDepartReport(reportId));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: " + result);
                    ReportDetailResponse response = GsonUtil.getObject(result,
                            ReportDetailResponse.class);
                    // An empty error code marks success; an unparseable body gives a null response
                    // and takes the error toast branch.
                    if (response != null && AndroidUtil.isEmpty(response.getErrorCode())) {
                        dynamicReport = response.getReport();
                        // Server times are epoch seconds in strings, so each is multiplied by 1000
                        // for Date's milliseconds: "60" becomes 60000 ms. The depart time is
                        // parsed without a check, unlike the optional fields below.
                        dynamicReport.setTime(new Date(Long.valueOf(dynamicReport.getTimeDepart()) * 1000L));
                        if (AndroidUtil.isNotEmpty(dynamicReport.getCargoTimeStr()))
                            dynamicReport.setCargoTime(new Date(Long.valueOf(dynamicReport.getCargoTimeStr()) * 1000L));
                        if (AndroidUtil.isNotEmpty(dynamicReport.getUnBerthTimeStr()))
                            dynamicReport.setUnBerthingTime(new Date(Long.valueOf(dynamicReport
                                    .getUnBerthTimeStr()) * 1000L));
                        // ETA uses a numeric check instead of only a non-empty check, so a
                        // non-numeric ETA string is left unparsed.
                        if (AndroidUtil.isNumber(dynamicReport.getEtaStr()))
                            dynamicReport.setEtaDate(new Date(Long.valueOf(dynamicReport.getEtaStr()) * 1000L));
                        dynamicReport.setReportType(0);
                        // Storing the fetched copy lets a later offline open find it by report_id.
                        saveReport(dynamicReport);
                        // 显示报文
                        showReport();
                        initMenu();
                    } else {
                        Toast.makeText(ReadDepartReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure the previous display and dynamicReport are kept; only a toast is
                    // shown.
                    Log.i(TAG, "onError: " + ex.getMessage());
                    Toast.makeText(ReadDepartReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        } else {
            try {
                // Offline path: the first row whose report_id matches is used, and the menu is not
                // rechecked here.
                DynamicReport dbReport = DBHelper.getDbManager().selector(DynamicReport.class).where
                        ("report_id", "=", reportId).findFirst();
                if (dbReport != null) {
                    dynamicReport = dbReport;
                    showReport();
                } else {
                    Toast.makeText(this, R.string.toast_none_local_message, Toast.LENGTH_SHORT).show();
                }
            } catch (DbException e) {
                // A database error is only printed, so the fields stay as they were.
                e.printStackTrace();
            }
        }
    }

    /**
     * Coordinates are stored with 600000 units per degree. Latitude 18000000 gives 30.0, shown as
     * "30°0.00′N". Latitude -18300000 gives -30.5, whose absolute value shows as "30°30.00′S".
     * Longitude follows the same rule with E and W after a space, so a missing latitude leaves a
     * leading space and two nulls give "".
     */
    private String getPosition(Double lat, Double lon) {
        String position = "";
        DecimalFormat df = new DecimalFormat("#0.00");
        if (lat != null) {
            Double latDegrees = Double.valueOf(lat) / 600000.0;
            if (latDegrees < 0) { // X度X.XX分S
                latDegrees = Math.abs(latDegrees);
                // The whole degrees come from truncation; the fractional part times 60 gives
                // minutes, formatted to two decimals.
                position = ((int) (double) latDegrees) + "°" + df.format(latDegrees % 1 * 60)
                        + "′S";
            } else { // X度X.XX分N
                position = latDegrees.intValue() + "°" + df.format(latDegrees % 1 * 60) + "′N";
            }
        }
        if (lon != null) {
            Double lonDegrees = Double.valueOf(lon) / 600000.0;
            position += " ";
            if (lonDegrees < 0) { // X度X.XX分W
                lonDegrees = Math.abs(lonDegrees);
                position += ((int) (double) lonDegrees) + "°" + df.format(lonDegrees % 1 * 60) +
                        "′W";
            } else { // X度X.XX分E
                position += lonDegrees.intValue() + "°" + df
                        .format(lonDegrees % 1 * 60) + "′E";
            }
        }
        return position;
    }

    private void showReport() {
        String[] statusList = getResources().getStringArray(R.array.item_voyage_status);

        // The depart time is only written when set, so a report without it keeps whatever text the
        // view had.
        if (dynamicReport.getTime() != null) {
            viewHolder.textTime.setText(DateUtil.DateToFormatStr(dynamicReport.getTime(), "yyyy-MM-dd HH:mm"));
        }

        viewHolder.textPosition.setText(getPosition(dynamicReport.getLat(), dynamicReport.getLon()));
        viewHolder.textCourse.setText(dynamicReport.getCourse() != null ? String.valueOf
                (dynamicReport.getCourse()) : "");
        viewHolder.textSpeed.setText(dynamicReport.getSpeed() != null ? String.valueOf(dynamicReport
                .getSpeed()) : "");

        // A null status skips the lookup entirely.
        if (dynamicReport.getStatus() != null) {
            for (int i = 0; i < LOAD_STATUS.length; i++) {
                if (LOAD_STATUS[i] == dynamicReport.getStatus()) {
                    viewHolder.textStatus.setText(statusList[i]);
                }
            }
        }

        // Display reparses the raw string fields rather than the Date fields, so server and
        // database copies are shown the same way; non-numeric values leave the view unchanged.
        if (AndroidUtil.isNumber(dynamicReport.getCargoTimeStr()))
            viewHolder.textCargoTime.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf
                    (dynamicReport.getCargoTimeStr()) * 1000L), "yyyy-MM-dd HH:mm"));
        if (AndroidUtil.isNumber(dynamicReport.getUnBerthTimeStr()))
            viewHolder.textUnberthingTime.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf
                    (dynamicReport.getUnBerthTimeStr()) * 1000L), "yyyy-MM-dd HH:mm"));
        viewHolder.textEap.setText(AndroidUtil.isNotEmpty(dynamicReport.getEap()) ?
                dynamicReport.getEap() : "");
        if (AndroidUtil.isNumber(dynamicReport.getEtaStr()))
            viewHolder.textEta.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(dynamicReport
                    .getEtaStr()) * 1000L), "yyyy-MM-dd HH:mm"));

        viewHolder.textRemark.setText(AndroidUtil.isNotEmpty(dynamicReport.getRemark()) ?
                dynamicReport.getRemark() : "");
    }

    @Override
    protected int getView() {
        // The layout inflated by the base activity; its ids must match the ViewHolder injections.
        return R.layout.activity_detail_report_depart;
    }
}
