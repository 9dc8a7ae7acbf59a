/*
 * Shows one anchor report on screen. initData takes the report id and voyage plan from the
 * launching intent. getReportDetail then fetches the report over HTTP when a non-satellite network
 * is up, or else reads it from the local xUtils database, and showReport fills the injected views.
 * The menu button's visibility depends on the voyage plan status and the report's send status, and
 * it is re-evaluated after every load. The menu either deletes the report through the base class
 * or opens the anchor write screen, and onRestart reloads so changes made there appear on return.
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

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/*
  锚泊报告
 */
public class ReadAnchorReportActivity extends BaseReadReportActivity {

    /**
     * Log tag for the raw HTTP response body and request errors.
     */
    private static final String TAG = "ReadAnchorReport";

    /**
     * Views bound by xUtils annotation injection against the window's decor view; menu is the
     * image with id fragment_refresh, which onClick treats as the report menu button.
     */
    static class ViewHolder {
        @ViewInject(R.id.fragment_refresh)
        ImageView menu;

        @ViewInject(R.id.text_time)
        TextView textTime;
        @ViewInject(R.id.text_position)
        TextView textPosition;
        @ViewInject(R.id.text_anchor_time)
        TextView textAnchorTime;
        @ViewInject(R.id.text_anchor_name)
        TextView textAnchorName;
        @ViewInject(R.id.text_etb)
        TextView textEtb;
        @ViewInject(R.id.text_enb)
        TextView textEnb;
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

    private ViewHolder viewHolder = null;
    /**
     * Null until a network or database load succeeds; initMenu, deleteReport and the edit intent
     * all read whatever it holds at that moment.
     */
    private DynamicReport dynamicReport;
    private String reportId = null;
    private VoyagePlan voyagePlan = null;

    protected void initLayout() {
        // Injects only on the first call, so repeated calls reuse the same bound views; initMenu
        // and showReport dereference viewHolder, so this must have run before either.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, this.getWindow().getDecorView());
        }
    }

    @Override
    protected void initData() {
        // The extra keys "report_id" and "voyage_info" must match those the launching screen puts
        // into the intent.
        reportId = getIntent().getStringExtra("report_id");
        voyagePlan = (VoyagePlan)getIntent().getSerializableExtra("voyage_info");
        getReportDetail();
        // On the HTTP path the response arrives later, so dynamicReport is usually still null here
        // and only the voyage plan decides; showReport calls initMenu again once the report is
        // loaded.
        initMenu();
    }

    private void initMenu(){
        if(null != voyagePlan) {
            // Hides the menu for plan status "0", "1" or "9", exeStatus 4, or a loaded report with
            // sendStatus 2; getStatus must be non-null here because equals is called on it.
            if (voyagePlan.getStatus().equals("0") || voyagePlan.getStatus().equals("1")
                    || voyagePlan.getStatus().equals("9") || voyagePlan.getExeStatus() == 4
                    || (null != dynamicReport && dynamicReport.getSendStatus() == 2)) {
                viewHolder.menu.setVisibility(View.GONE);
            } else {
                viewHolder.menu.setVisibility(View.VISIBLE);
            }
        }else{
            // With no voyage plan the menu stays hidden, which is why deleteReport can use
            // voyagePlan without checking it.
            viewHolder.menu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return to the activity, so edits made in the write screen opened from the
        // menu are shown.
        getReportDetail();
    }


    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.app_back:
                finish();
                break;
            case R.id.fragment_refresh:
                // SimpleCallback's success branch deletes the report and its error branch opens
                // the edit screen with the current report and voyage plan.
                Utils.showReportMenu(this, viewHolder.menu, new SimpleCallback() {
                    @Override
                    public void success(String message) {
                        deleteReport();
                    }

                    @Override
                    public void error() {
                        Intent intent = new Intent(ReadAnchorReportActivity.this, WriteAnchorWriteReportActivity.class);
                        intent.putExtra("report_info", dynamicReport);
                        intent.putExtra("voyage_info", voyagePlan);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    /**
     * 删除报告
     */
    public void deleteReport() {
        if (null != dynamicReport && null != dynamicReport.getReportId()) {
            // Builds "type|reportId|voyageId" with type 3, the same value getReportDetail sets as
            // the report type; for example report id R1 and voyage V9 give "3|R1|V9".
            String mArgument = "3" + "|" + dynamicReport.getReportId() +"|"+voyagePlan.getVoyageId();
            deleteReport(dynamicReport, mArgument);
        } else {
            Toast.makeText(ReadAnchorReportActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void getReportDetail() {
        // The network is used only when it is available, is not the satellite box, and reportId is
        // non-empty; any other case, including an empty id, falls back to the local database.
        if (AndroidUtil.isNetWorkAvailable(this) && NetWorkUtil.getCurrentNetWork(this) !=NetWorkUtil.SAT_CONBOX && AndroidUtil.isNotEmpty(reportId)) {
            RequestParams params = new RequestParams(HttpConstant.getAnchorReport(reportId));
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onSuccess: " + result);
                    ReportDetailResponse response = GsonUtil.getObject(result, ReportDetailResponse.class);
                    // A parsed response counts as success only when its error code is empty.
                    if (response != null && AndroidUtil.isEmpty(response.getErrorCode())) {
                        dynamicReport = response.getReport();
                        // The server sends times as epoch seconds, so each is multiplied by 1000
                        // for Date's milliseconds; for example "60" becomes 60000 ms.
                        Date receive = new Date(Long.valueOf(dynamicReport.getTimeAnchor())*1000);
                        dynamicReport.setTime(receive);
                        if (AndroidUtil.isNumber(dynamicReport.getEtaStr())){
                            Date etaDate = new Date(Long.valueOf(dynamicReport.getEtaStr())*1000);
                            dynamicReport.setEtaDate(etaDate);
                        }
                        if (AndroidUtil.isNotEmpty(dynamicReport.getAnchorTimeStr())){
                            Date anchorTime = new Date(Long.valueOf(dynamicReport.getAnchorTimeStr())*1000);
                            dynamicReport.setAnchorTime(anchorTime);
                        }
                        if (AndroidUtil.isNotEmpty(dynamicReport.getEtbStr())){
                            Date etbDate = new Date(Long.valueOf(dynamicReport.getEtbStr())*1000);
                            dynamicReport.setEtbDate(etbDate);
                        }
                        // Marks the loaded report as type 3, matching the prefix used in the
                        // delete argument.
                        dynamicReport.setReportType(3);
                        showReport();
                    } else {
                        Toast.makeText(ReadAnchorReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.i(TAG, "onError: " + ex.getMessage());
                    Toast.makeText(ReadAnchorReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                }
            });
        } else {
            try {
                DbManager dbManager= DBHelper.getDbManager();
                // Takes the first stored row whose report_id column equals reportId; if there is
                // none the user gets a toast, and a DbException is only printed, leaving the
                // fields unfilled.
                DynamicReport report = dbManager.selector(DynamicReport.class).where("report_id", "=", reportId).findFirst();
                if (report != null){
                    dynamicReport = report;
                    showReport();
                }else {
                    Toast.makeText(this, R.string.toast_none_local_message, Toast.LENGTH_SHORT).show();
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    // Coordinates are stored in 1/10000 minute units
    private String getPosition(Double lat,Double lon){
        String position = "";
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        if (null != lat){
            Double latitude = lat/600000;
            if (latitude < 0){
                double l = Math.abs(latitude);
                int latDegrees = (int)l;
                // The fractional part of the degrees times 60 gives the minutes, printed with two
                // decimals by the "#0.00" pattern.
                double latMinutes = l%1 * 60;
                String latMinutesText = decimalFormat.format(latMinutes);
                position = latDegrees+"°"+latMinutesText+"′"+"S";
            }else{
                double l = latitude;
                int latDegrees = (int)l;
                double latMinutes = l%1 * 60;
                String latMinutesText = decimalFormat.format(latMinutes);
                position = latDegrees+"°"+latMinutesText+"′"+"N";
            }
        }
        if (null != lon){
            Double longitude = lon/600000;
            if (longitude < 0){
                double l = Math.abs(longitude);
                int lonDegrees = (int)l;
                double lonMinutes = l%1 * 60;
                String lonMinutesText = decimalFormat.format(lonMinutes);
                position += (" "+lonDegrees+"°"+lonMinutesText+"′"+"W");
            }else{
                double l = longitude;
                int lonDegrees = (int)l;
                double lonMinutes = l%1 * 60;
                String lonMinutesText = decimalFormat.format(lonMinutes);
                position += (" "+lonDegrees+"°"+lonMinutesText+"′"+"E");
            }
        }
        return position;
    }

    private void showReport() {
        // Only the network path sets time before this point, so the field is skipped when it is
        // null.
        if (dynamicReport.getTime() != null) {
            viewHolder.textTime.setText(DateUtil.DateToFormatStr(dynamicReport.getTime(), "yyyy-MM-dd HH:mm"));
        }

        viewHolder.textPosition.setText(getPosition(dynamicReport.getLat(),dynamicReport.getLon()));
        // The anchor time and ETB are parsed again from their strings rather than taken from the
        // Date fields, so records from the database also display as long as the strings are
        // numeric.
        if (AndroidUtil.isNumber(dynamicReport.getAnchorTimeStr())){
            Date date = new Date(Long.valueOf(dynamicReport.getAnchorTimeStr())*1000);
            viewHolder.textAnchorTime.setText(DateUtil.DateToFormatStr(date,"yyyy-MM-dd HH:mm"));
        }
        viewHolder.textAnchorName.setText(AndroidUtil.isNotEmpty(dynamicReport.getAnchorName()) ? dynamicReport.getAnchorName() : "");
        if (AndroidUtil.isNumber(dynamicReport.getEtbStr())){
            Date date = new Date(Long.valueOf(dynamicReport.getEtbStr())*1000);
            viewHolder.textEtb.setText(DateUtil.DateToFormatStr(date,"yyyy-MM-dd HH:mm"));
        }
        viewHolder.textEnb.setText(AndroidUtil.isNotEmpty(dynamicReport.getEnb()) ? dynamicReport.getEnb() : "");
        viewHolder.textWeather.setText(dynamicReport.getWeather() != null ?String.valueOf(dynamicReport.getWeather()) : "");
        viewHolder.textPressure.setText(dynamicReport.getPressure() != null ?String.valueOf(dynamicReport.getPressure()) : "");
        String windLevelStr = dynamicReport.getWindSpeed() != null ? String.valueOf(dynamicReport.getWindSpeed()) : "";
        // A course of -1 means no direction and shows an empty string; any other course is shifted
        // by one into COURSE, so course 0 reads COURSE[1].
        String windDirectionStr = dynamicReport.getWindCourse() == -1 ? "" : Constant.COURSE[dynamicReport.getWindCourse() + 1];
        String strWind = getString(R.string.text_report_wind_value);
        // The wind format string takes the speed first and the direction second, the same order as
        // the swell string below.
        String value = String.format(strWind, windLevelStr, windDirectionStr);
        viewHolder.textWind.setText(value);
        String swellLevelStr = dynamicReport.getSwellHeight() != null ? String.valueOf(dynamicReport.getSwellHeight()) : "";
        String swellDirectionStr = dynamicReport.getSwellCourse() == -1 ? "" : Constant.COURSE[dynamicReport.getSwellCourse() + 1];
        String strSwell = getString(R.string.text_report_swell_value);
        String swell = String.format(strSwell, swellLevelStr, swellDirectionStr);
        viewHolder.textSwell.setText(swell);
        viewHolder.textDayDO.setText(dynamicReport.getDayDO() != null ?String.valueOf(dynamicReport.getDayDO()) : "");
        viewHolder.textDayFO.setText(dynamicReport.getDayFO() != null ?String.valueOf(dynamicReport.getDayFO()) : "");
        viewHolder.textDayFW.setText(dynamicReport.getDayFW() != null ?String.valueOf(dynamicReport.getDayFW()) : "");
        viewHolder.textRemark.setText(AndroidUtil.isNotEmpty(dynamicReport.getRemark()) ? dynamicReport.getRemark() : "");
        // Runs again now that the report's send status is known, so a report with sendStatus 2
        // hides the menu.
        initMenu();
    }

    @Override
    protected int getView() {
        // The ids injected into ViewHolder are looked up in the view tree built from this layout.
        return R.layout.activity_detail_report_anchor;
    }


}
