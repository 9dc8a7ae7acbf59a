/*
 * Shows a read-only berth report for one voyage. initData takes the report id and voyage plan from
 * the intent. getReportDetail then loads the report over HTTP, turning second-based timestamp
 * strings into Dates, unless the network is unavailable, is NetWorkUtil.SAT_CONBOX, or the id is
 * empty; in those cases it reads the stored DynamicReport with the same report_id. showReport
 * copies the report into the injected ViewHolder views, and initMenu shows or hides the
 * edit/delete menu from the plan and report state. onRestart reloads the report, so changes made
 * in the write screen appear on return.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.Constant;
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

import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReadBerthReportActivity extends BaseReadReportActivity {

    private final static String TAG = "ReadNoonReport";
    /**
     * Status codes listed in the same order as R.array.item_berth_status, so status 7 shows the
     * array's second entry; any other code leaves textStatus as it was.
     */
    private static final int[] BERTH_STATUS = {6, 7, 8};

    /**
     * Created once in initLayout; initMenu and showReport dereference it, so initLayout must have
     * run before either of them.
     */
    private ViewHolder viewHolder = null;
    /**
     * Null until the HTTP fetch or the local lookup succeeds; the menu actions and showReport read
     * it.
     */
    private DynamicReport dynamicReport;

    private String reportId = null;
    private VoyagePlan voyagePlan = null;

    @Override
    protected void initLayout() {
        // The guard keeps the view injection to a single pass even if initLayout is called again.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, this.getWindow().getDecorView());
        }
    }

    @Override
    protected void initData() {
        // A missing extra leaves reportId null, which skips the network branch and makes the local
        // query match on a null id.
        reportId = getIntent().getStringExtra("report_id");
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        getReportDetail();
        // On the HTTP path the response arrives later, so this first call usually sees
        // dynamicReport as null and decides only from the voyage plan; the local path has already
        // filled dynamicReport by now.
        initMenu();
    }

    private void initMenu() {
        // The menu appears only when a plan exists, its status is not "0", "1" or "9", its
        // exeStatus is not 4, and the report is either not loaded or has a send status other than
        // 2.
        if (voyagePlan != null
                && !voyagePlan.getStatus().equals("0")
                && !voyagePlan.getStatus().equals("1")
                && !voyagePlan.getStatus().equals("9")
                && voyagePlan.getExeStatus() != 4
                && (dynamicReport == null || dynamicReport.getSendStatus() != 2)
                ) {
            viewHolder.menu.setVisibility(View.VISIBLE);
        } else {
            viewHolder.menu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return from another screen, since the write activity may have changed the
        // report.
        getReportDetail();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.fragment_refresh:
                // The menu callback maps success to deleting the report and error to opening the
                // berth write screen with the current report and plan.
                Utils.showReportMenu(this, viewHolder.menu, new SimpleCallback() {
                    @Override
                    public void success(String msg) {
                        deleteReport();
                    }

                    @Override
                    public void error() {
                        Intent intent = new Intent(ReadBerthReportActivity.this, WriteBerthWriteReportActivity.class);
                        intent.putExtra("report_info", dynamicReport);
                        intent.putExtra("voyage_info", voyagePlan);
                        startActivity(intent);
                    }
                });
                break;
            default:
                break;
        }
    }

    public void deleteReport() {
        if (dynamicReport != null && dynamicReport.getReportId() != null) {
            // Builds the composite key the inherited delete takes: report "R1" in voyage "V9"
            // gives "4|R1|V9".
            String reportId = "4|" + dynamicReport.getReportId() + "|" + voyagePlan.getVoyageId();
            deleteReport(dynamicReport, reportId);
        } else {
            Toast.makeText(ReadBerthReportActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void getReportDetail() {
        // The network branch needs a connection that is not NetWorkUtil.SAT_CONBOX and a non-empty
        // reportId; everything else falls through to the local database.
        if (AndroidUtil.isNetWorkAvailable(this) && NetWorkUtil.getCurrentNetWork(this) != NetWorkUtil.SAT_CONBOX
                && AndroidUtil.isNotEmpty(reportId)) {
            RequestParams params = new RequestParams(HttpConstant.getBerthReport(reportId));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: " + result);
                    ReportDetailResponse response = GsonUtil.getObject(result, ReportDetailResponse.class);
                    // A parsed response counts as success only when its error code is empty; a
                    // null or failed parse shows the same toast as a network error.
                    if (response != null && AndroidUtil.isEmpty(response.getErrorCode())) {
                        dynamicReport = response.getReport();
                        // Server times are epoch seconds, so they are multiplied by 1000 for
                        // Date's milliseconds: "60" becomes 60000 ms, one minute after the epoch.
                        dynamicReport.setTime(new Date(Long.valueOf(dynamicReport.getTimeBerth()) * 1000));
                        // The optional times are converted only when present; Long.valueOf throws
                        // on a non-numeric string.
                        if (AndroidUtil.isNotEmpty(dynamicReport.getBerthTimeStr())) {
                            dynamicReport.setBerthTime(new Date(Long.valueOf(dynamicReport.getBerthTimeStr()) * 1000));
                        }
                        if (AndroidUtil.isNotEmpty(dynamicReport.getTimeDepart())) {
                            dynamicReport.setLoadUnloadTime(new Date(Long.valueOf(dynamicReport.getTimeDepart()) * 1000));
                        }
                        if (AndroidUtil.isNotEmpty(dynamicReport.getEctStr())) {
                            dynamicReport.setEct(new Date(Long.valueOf(dynamicReport.getEctStr()) * 1000));
                        }
                        if (AndroidUtil.isNotEmpty(dynamicReport.getEtdbStr())) {
                            dynamicReport.setEtdb(new Date(Long.valueOf(dynamicReport.getEtdbStr()) * 1000));
                        }
                        // The type is set on the fetched copy before it is shown or passed on to
                        // the edit screen.
                        dynamicReport.setReportType(3);
                        showReport();
                        // Run again now that the report's send status is known, which can hide the
                        // menu.
                        initMenu();
                    } else {
                        Toast.makeText(ReadBerthReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.i(TAG, "onError: " + ex.getMessage());
                    Toast.makeText(ReadBerthReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT).show();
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
                // Offline path: the first stored row with this report_id is used as stored, with
                // no timestamp conversion and no initMenu call of its own.
                DynamicReport report = DBHelper.getDbManager().selector(DynamicReport.class).where("report_id", "=", reportId).findFirst();
                if (report != null) {
                    dynamicReport = report;
                    showReport();
                } else {
                    Toast.makeText(this, R.string.toast_none_local_message, Toast.LENGTH_SHORT).show();
                }
            } catch (DbException e) {
                // A database failure is only printed; the views keep whatever they showed before.
                e.printStackTrace();
            }
        }
    }

    private void showReport() {
        // Indexed in parallel with BERTH_STATUS.
        String[] status = getResources().getStringArray(R.array.item_berth_status);

        if (dynamicReport.getTime() != null) {
            viewHolder.textTime.setText(DateUtil.DateToFormatStr(dynamicReport.getTime(), "yyyy-MM-dd HH:mm"));
        }
        // Berth time is formatted from the raw seconds string, and only when it is numeric, rather
        // than from the converted Date.
        if (AndroidUtil.isNumber(dynamicReport.getBerthTimeStr())) {
            viewHolder.textBerthTime.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(dynamicReport.getBerthTimeStr()) * 1000), "yyyy-MM-dd HH:mm"));
        }
        viewHolder.textBerthName.setText(AndroidUtil.isNotEmpty(dynamicReport.getBerthName()) ? dynamicReport.getBerthName() : "");
        if (dynamicReport.getStatus() != null) {
            for (int i = 0; i < BERTH_STATUS.length; i++) {
                // Compares the boxed status with each code; a match picks the label at the same
                // index.
                if (BERTH_STATUS[i] == dynamicReport.getStatus()) {
                    viewHolder.textStatus.setText(status[i]);
                }
            }
        }
        if (dynamicReport.getLoadUnloadTime() != null) {
            viewHolder.textLoadUnloadTime.setText(DateUtil.DateToFormatStr(dynamicReport.getLoadUnloadTime(), "yyyy-MM-dd HH:mm"));
        }
        // Null numeric fields become empty text rather than the word "null".
        viewHolder.textLoadUnloadWeight.setText(dynamicReport.getLoadUnloadWeight() != null ? String.valueOf(dynamicReport.getLoadUnloadWeight()) : "");
        if (dynamicReport.getEct() != null) {
            viewHolder.textEct.setText(DateUtil.DateToFormatStr(dynamicReport.getEct(), "yyyy-MM-dd HH:mm"));
        }
        // ETDB also comes from its raw seconds string, shown only when it is numeric.
        if (AndroidUtil.isNumber(dynamicReport.getEtdbStr())) {
            viewHolder.textEtdb.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(dynamicReport.getEtdbStr()) * 1000), "yyyy-MM-dd HH:mm"));
        }
        viewHolder.textWeather.setText(dynamicReport.getWeather() != null ? String.valueOf(dynamicReport.getWeather()) : "");
        viewHolder.textPressure.setText(dynamicReport.getPressure() != null ? String.valueOf(dynamicReport.getPressure()) : "");

        String wind = getString(R.string.text_report_wind_value);
        String windSpe = dynamicReport.getWindSpeed() != null ? String.valueOf(dynamicReport.getWindSpeed()) : "";
        // A course of -1 means none and shows blank; other values are shifted by one into
        // Constant.COURSE, so course 0 reads COURSE[1].
        String windCourse = dynamicReport.getWindCourse() == -1 ? "" : Constant.COURSE[dynamicReport.getWindCourse() + 1];
        // The localized template receives speed first and course second; either may be an empty
        // string.
        viewHolder.textWind.setText(String.format(wind, windSpe, windCourse));

        String swell = getString(R.string.text_report_swell_value);
        String swellHei = dynamicReport.getSwellHeight() != null ? String.valueOf(dynamicReport.getSwellHeight()) : "";
        // Same -1 and plus-one indexing into Constant.COURSE as the wind course.
        String swellCourse = dynamicReport.getSwellCourse() == -1 ? "" : Constant.COURSE[dynamicReport.getSwellCourse() + 1];
        viewHolder.textSwell.setText(String.format(swell, swellHei, swellCourse));

        viewHolder.textDayDO.setText(dynamicReport.getDayDO() != null ? String.valueOf(dynamicReport.getDayDO()) : "");
        viewHolder.textDayFO.setText(dynamicReport.getDayFO() != null ? String.valueOf(dynamicReport.getDayFO()) : "");
        viewHolder.textDayFW.setText(dynamicReport.getDayFW() != null ? String.valueOf(dynamicReport.getDayFW()) : "");
        viewHolder.textRemark.setText(AndroidUtil.isNotEmpty(dynamicReport.getRemark()) ? dynamicReport.getRemark() : "");
    }

    @Override
    protected int getView() {
        return R.layout.activity_detail_report_berth;
    }

    /**
     * Fields are filled by xUtils view injection from the activity's decor view, matched by the
     * resource ids in the annotations.
     */
    static class ViewHolder {
        @ViewInject(R.id.text_time)
        TextView textTime;
        @ViewInject(R.id.text_berth_time)
        TextView textBerthTime;
        @ViewInject(R.id.text_berth_name)
        TextView textBerthName;
        @ViewInject(R.id.text_status)
        TextView textStatus;
        @ViewInject(R.id.text_load_unload_time)
        TextView textLoadUnloadTime;
        @ViewInject(R.id.text_load_unload_weight)
        TextView textLoadUnloadWeight;
        @ViewInject(R.id.text_ect)
        TextView textEct;
        @ViewInject(R.id.text_etdb)
        TextView textEtdb;
        @ViewInject(R.id.text_weather)
        TextView textWeather;
        @ViewInject(R.id.text_pressure)
        TextView textPressure;
        @ViewInject(R.id.text_wind)
        TextView textWind;
        @ViewInject(R.id.text_swell)
        TextView textSwell;
        @ViewInject(R.id.text_day_do)
        TextView textDayDO;
        @ViewInject(R.id.text_day_fo)
        TextView textDayFO;
        @ViewInject(R.id.text_day_fw)
        TextView textDayFW;
        @ViewInject(R.id.text_remark)
        TextView textRemark;
        /**
         * The same fragment_refresh id that onClick handles; initMenu toggles its visibility.
         */
        @ViewInject(R.id.fragment_refresh)
        ImageView menu;

    }
}
