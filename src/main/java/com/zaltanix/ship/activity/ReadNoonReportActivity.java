/*
 * Shows one noon report read-only, loading it by the id from the intent either from the server or
 * from the local database, and writes its formatted fields into injected views. initLayout injects
 * the views; initData reads the intent extras, starts the load and sets the menu's visibility. The
 * loaded report is kept in dynamicReport, which showReport, initMenu, the menu actions and
 * deleteReport all read. The menu either deletes the report through the base class or opens the
 * write screen for the same report and voyage plan, and onRestart loads the report again.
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

import java.text.DecimalFormat;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ReadNoonReportActivity extends BaseReadReportActivity {

    private static final String TAG = "ReadNoonReport";

    /**
     * Status codes matched by position against the item_voyage_status string array in showReport,
     * so the array's first three entries must follow this order.
     */
    private static final int[] LOAD_STATUS = {2, 3, 4};

    /**
     * Created and injected once by initLayout; every view access in this class goes through it.
     */
    private ViewHolder viewHolder = null;
    /**
     * Null until a load succeeds; replaced on each reload by the server copy or the database row.
     */
    private DynamicReport dynamicReport;
    /**
     * Read from the "report_id" extra; used both in the server URL and as the database lookup key.
     */
    private String reportId = null;
    /**
     * Read from the "voyage_info" extra and only read afterwards; it can be null when the extra is
     * missing, which hides the menu.
     */
    private VoyagePlan voyagePlan = null;

    @Override
    protected void initLayout() {
        // The null check keeps xUtils from injecting the holder a second time if initLayout is
        // called again.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
        }
    }

    @Override
    protected void initData() {
        reportId = getIntent().getStringExtra("report_id");
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        // The server request answers later, so on that path dynamicReport is still null when
        // initMenu runs. On that path initMenu runs again once the server report arrives; a local
        // database load fills dynamicReport before returning.
        getReportDetail();
        initMenu();
    }

    private void initMenu() {
        // The menu is hidden when there is no voyage plan, when its status is "0", "1" or "9",
        // when its exeStatus is 4, or when the loaded report has sendStatus 2; any other case
        // shows it.
        if (voyagePlan == null || voyagePlan.getStatus().equals("0")
                || voyagePlan.getStatus().equals("1") || voyagePlan.getStatus().equals("9") ||
                voyagePlan.getExeStatus() == 4 || (dynamicReport != null && dynamicReport.getSendStatus() == 2)) {
            viewHolder.menu.setVisibility(View.GONE);
        } else {
            viewHolder.menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart() {
        // Runs when the activity returns after being stopped, for example from the write screen
        // opened by the menu, so the shown data is refreshed.
        super.onRestart();
        getReportDetail();
    }

    @Override
    protected int getView() {
        return R.layout.activity_detail_report_noon;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.fragment_refresh:
                // The menu callback's success branch deletes the report and its error branch opens
                // the write screen, passing the current report and voyage plan as extras.
                Utils.showReportMenu(this, viewHolder.menu, new SimpleCallback() {
                    @Override
                    public void success(String id) {
                        deleteReport();
                    }

                    @Override
                    public void error() {
                        Intent intent = new Intent(ReadNoonReportActivity.this, WriteNoonWriteReportActivity.class);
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
        // Guards against deleting before a load has filled dynamicReport.
        if (dynamicReport == null || dynamicReport.getReportId() == null) {
            Toast.makeText(this, R.string.toast_data_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds the message "1|<reportId>|<voyageId>", which is handed with the report to the
        // base class's deleteReport overload.
        String msg = "1|" + dynamicReport.getReportId() + "|" + voyagePlan.getVoyageId();
        deleteReport(dynamicReport, msg);
    }

    public void getReportDetail() {
        //网络可用时从服务器获取，否则读取本地数据
        if (AndroidUtil.isNetWorkAvailable(this) && NetWorkUtil.getCurrentNetWork(this) != NetWorkUtil.SAT_CONBOX &&
                AndroidUtil.isNotEmpty(reportId)) {
            // Takes the server path only when a network is available, the current network is not
            // SAT_CONBOX and reportId is not empty; otherwise the database lookup below runs, even
            // with an empty id.
            RequestParams params = new RequestParams(HttpConstant.getNoonReport(reportId));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: " + result);
                    ReportDetailResponse response = GsonUtil.getObject(result, ReportDetailResponse.class);
                    // A null parse result or a non-empty error code is handled like a request
                    // failure: a toast, with the old report and views left as they were.
                    if (response != null && AndroidUtil.isEmpty(response.getErrorCode())) {
                        dynamicReport = response.getReport();
                        // timeNoon is read as seconds and multiplied by 1000 because Date takes
                        // milliseconds; for example 1000 becomes Date(1000000).
                        dynamicReport.setTime(new Date(Long.valueOf(dynamicReport.getTimeNoon()) * 1000));
                        // etaStr is converted the same way only when it is numeric, so a
                        // non-numeric value leaves etaDate unset.
                        if (AndroidUtil.isNumber(dynamicReport.getEtaStr())) {
                            dynamicReport.setEtaDate(new Date(Long.valueOf(dynamicReport.getEtaStr()) * 1000));
                        }
                        dynamicReport.setReportType(3);
                        showReport();
                        // Recomputes menu visibility now that sendStatus is known, since the call
                        // in initData ran before this response arrived.
                        initMenu();
                    } else {
                        Toast.makeText(ReadNoonReportActivity.this, R.string.toast_report_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.i(TAG, "onError: " + ex.getMessage());
                    Toast.makeText(ReadNoonReportActivity.this, R.string.toast_report_error,
                            Toast.LENGTH_SHORT).show();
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
                // Offline path: reads the first stored DynamicReport whose report_id column equals
                // reportId.
                DynamicReport report = DBHelper.getDbManager()
                        .selector(DynamicReport.class)
                        .where("report_id", "=", reportId)
                        .findFirst();
                if (report != null) {
                    this.dynamicReport = report;
                    showReport();
                } else {
                    Toast.makeText(this, R.string.toast_none_local_message, Toast.LENGTH_SHORT).show();
                }
            } catch (DbException e) {
                // A database error is only printed; no toast is shown and the views keep their
                // earlier content.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each coordinate is divided by 600000.0; the whole part is printed as degrees and the
     * fractional part times 60 as minutes with two decimals, negatives taking their absolute value
     * with S or W. For example lat -18300000 gives -30.5, then "30°30.00′S".
     */
    private String getPosition(Double lat, Double lon) {
        StringBuilder stringBuffer = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        if (lat != null) {
            Double latDouble = lat / 600000.0;
            if (latDouble < 0) {
                double degrees = Math.abs(latDouble);
                double minutes = degrees % 1 * 60;
                stringBuffer.append((int) degrees + "°" + decimalFormat.format(minutes) + "′S");
            } else {
                double minutes = latDouble % 1 * 60;
                stringBuffer.append(latDouble.intValue() + "°" + decimalFormat.format(minutes) + "′N");
            }
        }
        // The space is added before the longitude even when lat is null, so a longitude-only
        // result starts with a space.
        if (lon != null) {
            Double lonDouble = lon / 600000.0;
            stringBuffer.append(" ");
            if (lonDouble < 0) {
                double degrees = Math.abs(lonDouble);
                double minutes = degrees % 1 * 60;
                stringBuffer.append((int) degrees + "°" + decimalFormat.format(minutes) + "′W");
            } else {
                double minutes = lonDouble % 1 * 60;
                stringBuffer.append(lonDouble.intValue() + "°" + decimalFormat.format(minutes) + "′E");
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Must only run after dynamicReport is set; both load paths call it only after assigning it.
     */
    private void showReport() {
        String[] loadStatus = getResources().getStringArray(R.array.item_voyage_status);
        // Time and ETA are only written when present, so on a reload without them the earlier text
        // stays.
        if (null != dynamicReport.getTime()) {
            viewHolder.textTime.setText(DateUtil.DateToFormatStr(dynamicReport.getTime(), "yyyy-MM-dd HH:mm"));
        }
        viewHolder.textPosition.setText(getPosition(dynamicReport.getLat(), dynamicReport.getLon()));
        viewHolder.textCourse.setText((dynamicReport.getCourse() != null) ? String.valueOf(dynamicReport.getCourse()) : "");
        viewHolder.textSpeed.setText((dynamicReport.getSpeed() != null) ? String.valueOf(dynamicReport.getSpeed()) : "");
        String timeRes = getString(R.string.text_report_time_distance_value);
        String time = "";
        String distance = "";
        if (dynamicReport.getVoyageTime() != null) {
            time = String.valueOf(dynamicReport.getVoyageTime());
        }
        if (dynamicReport.getVoyageDistance() != null) {
            distance = String.valueOf(dynamicReport.getVoyageDistance());
        }
        // Fills the two placeholders of text_report_time_distance_value, using empty strings for
        // missing values.
        viewHolder.textVoyageTimeDistance.setText(String.format(timeRes, time, distance));
        if (dynamicReport.getStatus() != null) {
            // Maps the status code to the label at the same index; for example status 3 matches
            // LOAD_STATUS[1] and shows loadStatus[1], while a code outside 2 to 4 leaves the text
            // unchanged.
            for (int i = 0; i < LOAD_STATUS.length; i++) {
                if (LOAD_STATUS[i] == dynamicReport.getStatus()) {
                    viewHolder.textStatus.setText(loadStatus[i]);
                }
            }
        }
        viewHolder.textEap.setText(AndroidUtil.isNotEmpty(dynamicReport.getEap()) ? dynamicReport.getEap() : "");
        if (AndroidUtil.isNumber(dynamicReport.getEtaStr())) {
            viewHolder.textEta.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(dynamicReport.getEtaStr()) * 1000), "yyyy-MM-dd HH:mm"));
        }
        viewHolder.textRpm.setText((dynamicReport.getRpm() != null) ? String.valueOf(dynamicReport.getRpm()) : "");
        String displacement = "";
        // Max and min are always joined by "/", so a missing min gives something like "12.5/".
        displacement += (dynamicReport.getMaxDisplacement() != null) ? String.valueOf(dynamicReport.getMaxDisplacement()) : "";
        displacement += "/";
        displacement += (dynamicReport.getMinDisplacement() != null) ? String.valueOf(dynamicReport.getMinDisplacement()) : "";
        viewHolder.textDisplacement.setText(displacement);
        viewHolder.textWeather.setText((dynamicReport.getWeather() != null) ? String.valueOf(dynamicReport.getWeather()) : "");
        viewHolder.textPressure.setText((dynamicReport.getPressure() != null) ? String.valueOf(dynamicReport.getPressure()) : "");
        String wind = getString(R.string.text_report_wind_value);
        String windSpeed = "";
        String windCourse = "";
        if (dynamicReport.getWindSpeed() != null) {
            windSpeed = String.valueOf(dynamicReport.getWindSpeed());
        }
        // -1 means no direction and yields an empty string; any other value is shifted by one into
        // COURSE, for example 0 reads COURSE[1].
        windCourse = (dynamicReport.getWindCourse() == -1) ? "" :
                Constant.COURSE[dynamicReport.getWindCourse() + 1];
        viewHolder.textWind.setText(String.format(wind, windSpeed, windCourse));

        String swell = getString(R.string.text_report_swell_value);
        String swellHeight = "";
        String swellCourse = "";
        if (dynamicReport.getSwellHeight() != null) {
            swellHeight = String.valueOf(dynamicReport.getSwellHeight());
        }
        // Same -1 rule and one-step index shift as the wind direction above.
        swellCourse = (dynamicReport.getSwellCourse() == -1) ? "" :
                Constant.COURSE[dynamicReport.getSwellCourse() + 1];
        viewHolder.textSwell.setText(String.format(swell, swellHeight, swellCourse));

        viewHolder.textDayDO.setText((dynamicReport.getDayDO() != null) ? String.valueOf(dynamicReport.getDayDO()) : "");
        viewHolder.textDayFO.setText((dynamicReport.getDayFO() != null) ? String.valueOf(dynamicReport.getDayFO()) : "");
        viewHolder.textDayFW.setText((dynamicReport.getDayFW() != null) ? String.valueOf(dynamicReport.getDayFW()) : "");
        viewHolder.textRemark.setText(AndroidUtil.isNotEmpty(dynamicReport.getRemark()) ? dynamicReport.getRemark() : "");
    }

    /**
     * Fields are filled by xUtils from the matching view ids in the decor view; a missing id in
     * the layout would leave its field null.
     */
    static class ViewHolder {
        @ViewInject(R.id.fragment_refresh)
        ImageView menu;
        @ViewInject(R.id.text_time)
        TextView textTime;
        @ViewInject(R.id.text_position)
        TextView textPosition;
        @ViewInject(R.id.text_course)
        TextView textCourse;
        @ViewInject(R.id.text_speed)
        TextView textSpeed;
        @ViewInject(R.id.text_voyage_time_distance)
        TextView textVoyageTimeDistance;
        @ViewInject(R.id.text_status)
        TextView textStatus;
        @ViewInject(R.id.text_eap)
        TextView textEap;
        @ViewInject(R.id.text_eta)
        TextView textEta;
        @ViewInject(R.id.text_rpm)
        TextView textRpm;
        @ViewInject(R.id.text_displacement)
        TextView textDisplacement;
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
    }
}
