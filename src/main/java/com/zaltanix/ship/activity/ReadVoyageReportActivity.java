/*
 * Shows one voyage report read-only and offers a menu to edit or delete it. initData reads the
 * report id and voyage plan from the intent, then getReportDetail picks a source. The local
 * database is used when offline, on the SAT_CONBOX network, or when there is no id; otherwise an
 * HTTP GET runs and its callback converts timestamps, sets the report type, then calls showReport
 * and initMenu. The dynamicReport field is set by both paths and read by showReport, initMenu,
 * deleteReport and the edit intent. onRestart repeats the load, so the screen is refreshed
 * whenever the activity comes back to the front.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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

public class ReadVoyageReportActivity extends BaseReadReportActivity {

    private static final String TAG = "ReadNoonReport";
    /**
     * Created and injected once; later initLayout calls reuse the same holder, so views are not
     * bound twice.
     */
    private ReadVoyageReportActivity.ViewHolder viewHolder = null;
    private DynamicReport dynamicReport;
    /**
     * May be null or empty, in which case getReportDetail always takes the local database path.
     */
    private String reportId = null;
    private VoyagePlan voyagePlan = null;

    @Override
    protected void initLayout() {
        if (viewHolder == null) {
            viewHolder = new ReadVoyageReportActivity.ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
        }

    }

    @Override
    protected void initData() {
        reportId = getIntent().getStringExtra("report_id");
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        // On the network path the load is asynchronous, so dynamicReport is still null when
        // initMenu runs next; initMenu runs again once the server report arrives.
        getReportDetail();
        initMenu();
    }

    private void initMenu() {
        // The menu is hidden when there is no voyage plan, when the plan status is "0", "1" or
        // "9", or when its exe status is 4. It is also hidden once a loaded report has send status
        // 2; in every other case it is shown.
        if (voyagePlan == null || voyagePlan.getStatus().equals("0") || voyagePlan.getStatus().equals("1") || voyagePlan.getStatus().equals("9") || voyagePlan.getExeStatus() == 4 || (dynamicReport != null && dynamicReport.getSendStatus() == 2)) {
            viewHolder.menu.setVisibility(View.GONE);
        } else {
            viewHolder.menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_detail_report_voyage;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getReportDetail();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.fragment_refresh:
                // The menu callback maps success to deleting the report and error to opening the
                // edit screen with the current report and plan.
                Utils.showReportMenu(this, viewHolder.menu, new SimpleCallback() {
                    @Override
                    public void success(String value) {
                        deleteReport();
                    }

                    @Override
                    public void error() {
                        Intent intent = new Intent(ReadVoyageReportActivity.this, WriteVoyageWriteReportActivity.class);
                        intent.putExtra("report_info", dynamicReport);
                        intent.putExtra("voyage_info", voyagePlan);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    public void deleteReport() {
        if (dynamicReport == null || dynamicReport.getReportId() == null) {
            VdsAgent.showToast(Toast.makeText(ReadVoyageReportActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT));
            return;
        }

        // Builds the "2|reportId|voyageId" payload for the base class delete; for report 15 on
        // voyage 7 this gives "2|15|7".
        String content = "2|" + dynamicReport.getReportId() + "|" + voyagePlan.getVoyageId();
        deleteReport(dynamicReport, content);
    }

    public void getReportDetail() {
        // Any one of these conditions sends the load to the local table instead of the server.
        if (!AndroidUtil.isNetWorkAvailable(this) || NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX || !AndroidUtil.isNotEmpty(reportId)) {
            //取离线数据
            try {
                // findFirst yields null when no row matches. The local variable keeps a miss from
                // clearing a report already on screen.
                DynamicReport dynamicReport = DBHelper.getDbManager().selector(DynamicReport.class).where("report_id", "=", reportId).findFirst();
                if (dynamicReport != null) {
                    this.dynamicReport = dynamicReport;
                    showReport();
                } else {
                    VdsAgent.showToast(Toast.makeText(this, R.string.toast_none_local_message, Toast.LENGTH_SHORT));
                }
            } catch (DbException e) {
                // Database failures are only printed, so the user gets no toast in that case.
                e.printStackTrace();
            }
            return;
        }
        RequestParams params = new RequestParams(HttpConstant.getVoyageReport(reportId));
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                Log.i(TAG, "onSuccess: " + result);
                ReportDetailResponse response = GsonUtil.getObject(result, ReportDetailResponse.class);

                // A parsed response that carries any non-empty error code counts as a failure, and
                // the previous report stays in place.
                if (response == null || !AndroidUtil.isEmpty(response.getErrorCode())) {
                    VdsAgent.showToast(Toast.makeText(ReadVoyageReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT));
                    return;
                }

                dynamicReport = response.getReport();
                // timeVoyage holds seconds and Date needs milliseconds, so a value of 1700000000
                // becomes 1700000000000.
                dynamicReport.setTime(new Date(Long.valueOf(dynamicReport.getTimeVoyage()) * 1000));
                // Only a numeric etaStr is converted; otherwise etaDate is left as the server sent
                // it.
                if (AndroidUtil.isNumber(dynamicReport.getEtaStr()))
                    dynamicReport.setEtaDate(new Date(Long.valueOf(dynamicReport.getEtaStr()) * 1000));
                dynamicReport.setReportType(3);
                showReport();
                // Re-run now that sendStatus is known, because the first initMenu call in initData
                // ran before this response arrived.
                initMenu();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i(TAG, "onError: " + ex.getMessage());
                VdsAgent.showToast(Toast.makeText(ReadVoyageReportActivity.this, R.string.toast_report_error, Toast.LENGTH_SHORT));
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }


    /**
     * Converts raw coordinates stored as 1/600000 of a degree into degrees plus decimal minutes.
     * For example, lat 18030000 gives 30.05°, and 0.05 × 60 = 3.00, so the text is "30°03.00′N". A
     * negative value uses its absolute value with S or W. A null lat or lon leaves its part out;
     * when lat is null the result starts with a space.
     */
    private String getPosition(Double lat, Double lon) {
        String result = "";
        DecimalFormat df = new DecimalFormat("#0.00");

        if (lat != null) {
            Double latV = lat / 600000.0;
            if (latV < 0) {
                result = (int) Math.abs(latV) + "°" + df.format(Math.abs(latV) % 1 * 60) + "′S";
            } else {
                result = latV.intValue() + "°" + df.format(latV % 1 * 60) + "′N";
            }
        }

        if (lon != null) {
            Double lonV = lon / 600000.0;

            if (lonV < 0) {
                result += " " + (int) Math.abs(lonV) + "°" + df.format(Math.abs(lonV) % 1 * 60) + "′W";
            } else {
                result += " " + lonV.intValue() + "°" + df.format(lonV % 1 * 60) + "′E";
            }
        }

        return result;

    }

    /**
     * Status codes 2, 3 and 4 select entries 0, 1 and 2 of the item_voyage_status array. Any other
     * code leaves textStatus unchanged.
     */
    private static final int[] LOAD_STATUS = {2, 3, 4};

    private void showReport() {
        String[] voyageStatus = getResources().getStringArray(R.array.item_voyage_status);
        // A null time leaves the previous text in place rather than clearing it.
        if (dynamicReport.getTime() != null) {
            viewHolder.textTime.setText(DateUtil.DateToFormatStr(dynamicReport.getTime(), "yyyy-MM-dd HH:mm"));
        }

        viewHolder.textPosition.setText(getPosition(dynamicReport.getLat(), dynamicReport.getLon()));
        viewHolder.textCourse.setText(dynamicReport.getCourse() != null ? String.valueOf(dynamicReport.getCourse()) : "");
        viewHolder.textSpeed.setText(dynamicReport.getSpeed() != null ? String.valueOf(dynamicReport.getSpeed()) : "");

        if (dynamicReport.getStatus() != null) {
            for (int i = 0; i < LOAD_STATUS.length; i++) {
                if (LOAD_STATUS[i] == dynamicReport.getStatus()) {
                    viewHolder.textStatus.setText(voyageStatus[i]);
                }
            }
        }

        viewHolder.textEap.setText(AndroidUtil.isNotEmpty(dynamicReport.getEap()) ? dynamicReport.getEap() : "");

        // The ETA is formatted straight from etaStr, so a non-numeric value leaves textEta
        // unchanged.
        if (AndroidUtil.isNumber(dynamicReport.getEtaStr())) {
            viewHolder.textEta.setText(DateUtil.DateToFormatStr(new Date(Long.valueOf(dynamicReport.getEtaStr()) * 1000), "yyyy-MM-dd HH:mm"));
        }

        viewHolder.textWeather.setText(dynamicReport.getWeather() != null ? String.valueOf(dynamicReport.getWeather()) : "");
        viewHolder.textPressure.setText(dynamicReport.getPressure() != null ? String.valueOf(dynamicReport.getPressure()) : "");

        String ws = getString(R.string.text_report_wind_value);
        String wsSpeed = dynamicReport.getWindSpeed() != null ? String.valueOf(dynamicReport.getWindSpeed()) : "";
        // A course of -1 shows blank. Other values are shifted by one into Constant.COURSE, so
        // course 0 reads COURSE[1].
        String wsCourse = dynamicReport.getWindCourse() == -1 ? "" : Constant.COURSE[(dynamicReport.getWindCourse() + 1)];
        // The format string takes the speed first and the direction second; the swell line below
        // follows the same pattern with height and direction.
        viewHolder.textWind.setText(String.format(ws, wsSpeed, wsCourse));

        String sw = getString(R.string.text_report_swell_value);
        String swHeight = dynamicReport.getSwellHeight() != null ? String.valueOf(dynamicReport.getSwellHeight()) : "";
        String swCourse = dynamicReport.getSwellCourse() == -1 ? "" : Constant.COURSE[(dynamicReport.getSwellCourse() + 1)];
        viewHolder.textSwell.setText(String.format(sw, swHeight, swCourse));
        viewHolder.textRemark.setText(AndroidUtil.isNotEmpty(dynamicReport.getRemark()) ? dynamicReport.getRemark() : "");
    }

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
        @ViewInject(R.id.text_status)
        TextView textStatus;
        @ViewInject(R.id.text_weather)
        TextView textWeather;
        @ViewInject(R.id.text_pressure)
        TextView textPressure;
        @ViewInject(R.id.text_wind)
        TextView textWind;
        @ViewInject(R.id.text_swell)
        TextView textSwell;
        @ViewInject(R.id.text_eap)
        TextView textEap;
        @ViewInject(R.id.text_eta)
        TextView textEta;
        @ViewInject(R.id.text_remark)
        TextView textRemark;

    }

}
