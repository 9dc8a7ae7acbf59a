/*
 * Runs a form screen for a DynamicReport of report type 3, covering position, anchoring times,
 * weather and daily consumption. On open, the form is filled from a report passed in the intent
 * (edit mode, type 1), or else from the newest stored type-3 report plus a fresh position fix.
 * When Saripaar validation passes, the form is turned into the shared dynamicReport object, saved
 * to the local database, and sent as one pipe-separated string. On the satellite network that
 * string is queued as a byte message; on other networks it goes out as an HTTP GET. Position comes
 * either from the device location or from a GpsStatusResponse posted on EventBus, and is shown as
 * degrees and decimal minutes. The date and time pickers share the time array, whose first slot
 * records which field gets the chosen value.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.ByteMessageResponse;
import com.zaltanix.ship.model.iridium.mt.control.GpsStatusResponse;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.model.request.SendReportResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.IdWorker;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.ReportQueue;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.util.timer.GpsInfoTimer;
import com.zaltanix.ship.view.ReportRemarkView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Implements both picker listeners so that a date pick chains into a time pick and both results
 * come back to this activity.
 */
public class WriteAnchorWriteReportActivity extends BaseWriteReportActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private static final String TAG = "WriteNoonReport";
    private ViewHolder viewHolder = null;
    private Validator validator;
    /**
     * Slot 0 holds the id of the clicked row that asked for a date, slots 1 to 3 hold year, month
     * and day, and slots 4 and 5 hold hour and minute.
     */
    private int[] time = new int[6];
    /**
     * Built from the form by getDynamicReport and kept for the whole screen, so a second submit or
     * back press reuses the same object and its ids.
     */
    private DynamicReport dynamicReport;                                // 动态报告
    private String userId;                                              // 当前登录的用户Id
    private VoyagePlan voyagePlan;                                      // 航次信息
    /**
     * Either the report passed in for editing or the newest stored report used as a prefill; its
     * ids and send status decide later whether a save inserts or updates.
     */
    private DynamicReport initReport;
    /**
     * Lets only the first GpsStatusResponse after a locate request fill the position field; later
     * fixes are ignored until the locate button clears it.
     */
    private boolean hasLocated = false;
    /**
     * Set after the first insert so later saves from this screen update that row and no new id is
     * generated.
     */
    private boolean reportSaved = false;
    /**
     * 0 for a new report and 1 when editing the report passed in the intent; this picks the HTTP
     * endpoint, the satellite data type and the id handling.
     */
    private int type = 0;

    static class ViewHolder {

        /**
         * Accepts degrees, minutes, optional decimals, a hemisphere letter, whitespace, then the
         * same for longitude, e.g. "31°30.00′S 121°15.00′E", which is the form showLocation
         * writes.
         */
        @Order(1)
        @NotEmpty(messageResId = R.string.error_location_null)
        @Pattern(caseSensitive = false, regex = "\\d+°\\d+(.\\d{1,3})?′[S|N]\\s+?\\d+°\\d+(.\\d{1,3})?′[E|W]",
                messageResId = R.string.error_location_error)
        @ViewInject(R.id.text_position)
        EditText textPosition;

        @Order(2)
        @NotEmpty(messageResId = R.string.error_anchor_time_null)
        @ViewInject(R.id.text_anchor_time)
        TextView textAnchorTime;

        /**
         * Allows an empty value or up to 20 characters without whitespace, so any name containing
         * a space fails validation.
         */
        @Order(3)
        @Pattern(regex = "^\\S{0,20}$", messageResId = R.string.error_anchor_name_error)
        @ViewInject(R.id.text_anchor_name)
        EditText textAnchorName;

        @ViewInject(R.id.text_etb)
        TextView textEtb;

        @Order(4)
        @Pattern(regex = "^\\S{0,20}$", messageResId = R.string.error_enb_error)
        @ViewInject(R.id.text_enb)
        TextView textEnb;

        @Order(5)
        @Pattern(regex = "^\\S{0,10}$", messageResId = R.string.error_weather_error)
        @ViewInject(R.id.text_weather)
        EditText textWeather;

        /**
         * Empty or up to four digits; the two rules below allow empty or up to two digits, which
         * keeps Integer.valueOf in getDynamicReport from failing after validation.
         */
        @Order(6)
        @Pattern(regex = "^\\d{0,4}$", messageResId = R.string.error_pressure_error)
        @ViewInject(R.id.text_pressure)
        EditText textPressure;

        @Order(7)
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_wind_speed_error)
        @ViewInject(R.id.text_wind_speed)
        EditText textWindSpeed;

        @ViewInject(R.id.text_wind_course)
        Spinner textWindCourse;

        @Order(8)
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_swell_height_error)
        @ViewInject(R.id.text_swell_height)
        EditText textSwellHeight;

        @ViewInject(R.id.text_swell_course)
        Spinner textSwellCourse;

        /**
         * An optional whole part and at most one decimal digit, so "12.5" and ".5" pass while
         * "12.55" fails; the empty string also passes and is stored as null.
         */
        @Order(9)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_do_error)
        @ViewInject(R.id.text_day_do)
        EditText textDayDO;

        @Order(10)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_fo_error)
        @ViewInject(R.id.text_day_fo)
        EditText textDayFO;

        @Order(11)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_fw_error)
        @ViewInject(R.id.text_day_fw)
        EditText textDayFW;

        @ViewInject(R.id.text_remark)
        ReportRemarkView textRemark;

        @ViewInject(R.id.text_time)
        TextView textTime;
    }

    @Override
    protected int getView() {
        return R.layout.activity_write_report_anchor;
    }

    @Override
    protected void initLayout() {
        // Injects the views and builds the validator only once, even if initLayout runs again.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
            validator = new Validator(viewHolder);
            validator.setValidationListener(new ValidationCallback());
        }
        // Registered here so satellite position events can reach receivedGps; onStart and onStop
        // then manage the registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
        // getDynamicReport reads the voyage id from this, so the screen needs the voyage_info
        // extra before anything is saved.
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        userId = SharedPreferencesUtils.getString(this, "user_id", null);
        Serializable initInfo = getIntent().getSerializableExtra("report_info");
        if (initInfo != null) {
            initReport = (DynamicReport) initInfo;
        }
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
        initCourseSpinner();
        // Edit mode: the passed report fills the form, including its own time and position, and no
        // location lookup is started.
        if (initReport != null) {
            type = 1;
            showLatestReport();
        } else {
            // New report: the newest stored report fills the other fields, then a position lookup
            // runs, because the prefill does not copy the old position.
            initLatestReport();
            initLocation(true);
        }
    }

    private void initCalendar(int type) {
        // Remembered so onTimeSelect knows which field to write once both pickers finish.
        time[0] = type;
        Calendar calendar = Calendar.getInstance();
        // The dialog opens on today's date, whatever the field currently shows.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        dpd.setVersion(DatePickerDialog.Version.VERSION_2);
        FragmentManager fragmentManager = getFragmentManager();
        VdsAgent.showDialogFragment(dpd, fragmentManager, "date");
    }

    private boolean initLocation(boolean isPermission) {
        Location location;
        // On the satellite network the fix arrives later through receivedGps, so this returns true
        // before any position is known.
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) { // 铱星网络获取位置
            GpsInfoTimer.queryGps();
            return true;
        } else {
            location = AndroidUtil.getLocation(this);
            if (location == null) {
                // The first failure asks for permission; the retry after a grant passes false, so
                // a second failure shows a toast instead of asking again.
                if (isPermission) {
                    applyLocation(this);
                } else {
                    Toast.makeText(this, R.string.toast_location_fail, Toast.LENGTH_SHORT).show();
                }
                return false;
            } else {
                showLocation(location.getLatitude(), location.getLongitude());
            }
            return true;
        }
    }

    /**
     * 铱星获取到位置信息
     *
     * @param gpsStatusResponse 位置信息 lat/lon单位为：0.0001 分
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedGps(GpsStatusResponse gpsStatusResponse) {
        // A null event is ignored, and hasLocated is set before display so repeated responses do
        // not overwrite the field.
        if (gpsStatusResponse != null) {
            if (!hasLocated) {
                hasLocated = true;
                // Lat and lon come in units of 0.0001 minute; a degree is 60 minutes, or 600000
                // units, so 18000000 becomes 30.0 degrees.
                showLocation(gpsStatusResponse.getLat() / 600000.0d, gpsStatusResponse.getLon() / 600000.0d);
            }
        }
    }

    /**
     * @param lat 纬度
     * @param lon 经度
     */
    private void showLocation(double lat, double lon) {
        // Splits each coordinate into whole degrees plus the fraction times 60 as minutes with two
        // decimals, e.g. lat -31.5 and lon 121.25 give "31°30.00′S 121°15.00′E".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        String location;
        if (lat < 0) {  //南纬
            double ifs = Math.abs(lat);
            int d = (int) ifs;
            // The remainder by 1 keeps only the fractional degrees, taken from the absolute value
            // so the minutes stay positive for southern latitudes.
            double f = ifs % 1;
            f *= 60.0;
            location = d + "°" + decimalFormat.format(f) + "′S";
        } else {
            int d = (int) lat;
            double f = lat % 1;
            f *= 60.0;
            location = d + "°" + decimalFormat.format(f) + "′N";
        }
        location += " ";
        if (lon < 0) {      // 西经
            double ifs = Math.abs(lon);
            int d = (int) ifs;
            double f = ifs % 1;
            f *= 60.0;
            location += d + "°" + decimalFormat.format(f) + "′W";
        } else {
            int d = (int) lon;
            double f = lon % 1;
            f *= 60.0;
            location += d + "°" + decimalFormat.format(f) + "′E";
        }
        viewHolder.textPosition.setText(location);
    }

    private void applyLocation(Activity activity) {
        // Request code 0 is the one onRequestPermissionsResult looks for.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResult) {
        if (code == 0) {
            // Only the first grant result, the coarse location permission, is checked before the
            // retry.
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation(false);
            } else {
                Toast.makeText(this, R.string.toast_location_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initCourseSpinner() {
        // Both spinners share one adapter over Constant.COURSE, so a given position means the same
        // direction for wind and swell.
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, R.layout.view_spinner, Constant.COURSE);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.textWindCourse.setAdapter(mAdapter);
        viewHolder.textSwellCourse.setAdapter(mAdapter);
    }

    /**
     * 初始化最新动态报告数据
     */
    private void initLatestReport() {
        try {
            // orderBy with true sorts update_time in descending order, so findFirst returns the
            // most recently updated report of the type this screen writes; any database error
            // leaves the form empty.
            initReport = DBHelper.getDbManager().selector(DynamicReport.class).where("report_type", "=", 3)
                    .orderBy("update_time", true).findFirst();
            if (initReport != null) {
                showLatestReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示最新动态报告数据
     */
    private void showLatestReport() {
        if (initReport != null) {
            // In edit mode the stored time and position are shown; a prefill takes only the other
            // fields and resets the report time to now.
            if (type == 1) {
                if (initReport.getTime() != null) {
                    viewHolder.textTime.setText(DateUtil.DateToFormatStr(initReport.getTime(), "yyyy-MM-dd HH:mm"));
                }
                // Stored lat/lon are treated as 0.0001-minute units, the same scale used for
                // satellite fixes.
                showLocation(initReport.getLat() / 600000.0d, initReport.getLon() / 600000.0d);
            } else {
                viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getAnchorTime() != null) {
                viewHolder.textAnchorTime.setText(DateUtil.DateToFormatStr(initReport.getAnchorTime(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getAnchorName() != null) {
                viewHolder.textAnchorName.setText(String.valueOf(initReport.getAnchorName()));
            }
            if (initReport.getEtbDate() != null) {
                viewHolder.textEtb.setText(DateUtil.DateToFormatStr(initReport.getEtbDate(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getEnb() != null) {
                viewHolder.textEnb.setText(String.valueOf(initReport.getEnb()));
            }
            if (initReport.getWeather() != null) {
                viewHolder.textWeather.setText(String.valueOf(initReport.getWeather()));
            }
            if (initReport.getPressure() != null) {
                viewHolder.textPressure.setText(String.valueOf(initReport.getPressure()));
            }
            if (initReport.getWindSpeed() != null) {
                viewHolder.textWindSpeed.setText(String.valueOf(initReport.getWindSpeed()));
            }
            if (initReport.getWindCourse() != null) {
                // Stored courses are spinner positions minus one (see getDynamicReport), so adding
                // one restores the position; e.g. a stored 2 selects item 3.
                viewHolder.textWindCourse.setSelection(initReport.getWindCourse() + 1);
            }
            if (initReport.getSwellHeight() != null) {
                viewHolder.textSwellHeight.setText(String.valueOf(initReport.getSwellHeight()));
            }
            if (initReport.getSwellCourse() != null) {
                viewHolder.textSwellCourse.setSelection(initReport.getSwellCourse() + 1);
            }
            if (initReport.getDayFO() != null) {
                viewHolder.textDayFO.setText(String.valueOf(initReport.getDayFO()));
            }
            if (initReport.getDayDO() != null) {
                viewHolder.textDayDO.setText(String.valueOf(initReport.getDayDO()));
            }
            if (initReport.getDayFW() != null) {
                viewHolder.textDayFW.setText(String.valueOf(initReport.getDayFW()));
            }
            if (initReport.getRemark() != null) {
                viewHolder.textRemark.setText(initReport.getRemark());
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // The month is kept exactly as the dialog reports it; the dialog was seeded from
        // Calendar.MONTH and Calendar.set reads it back in the same zero-based form.
        time[1] = year;
        time[2] = month;
        time[3] = day;
        Utils.showTimePicker(this, this);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
        time[4] = hour;
        time[5] = minute;
        onTimeSelect();
        // A new array clears the target id and values, so the next pick starts from an empty
        // state.
        time = new int[6];
    }

    /**
     * 时间选择结果
     */
    public void onTimeSelect() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the current seconds in place, but the format drops them.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        String dateString = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");
        // Any other id in time[0], such as 0 after a reset, changes no field.
        switch (time[0]) {
            case R.id.linear_time_click:
                viewHolder.textTime.setText(dateString);
                break;
            case R.id.linear_anchor_time_click:
                viewHolder.textAnchorTime.setText(dateString);
                break;
            case R.id.linear_etb_click:
                viewHolder.textEtb.setText(dateString);
                break;
        }
    }

    /**
     * 提交报告
     */
    public void submit() {
        // The report is built and saved locally before it is sent, so a copy stays in the database
        // even if sending fails.
        getDynamicReport();
        saveDynamicReport(this.dynamicReport);
        // The receiving side depends on this field order: lon comes before lat and FO before DO,
        // unlike the form. Times are epoch seconds, and lon and lat are truncated to integers. The
        // result has 20 fields separated by 19 pipes.
        String itemData = new StringBuilder().append(this.dynamicReport.getReportType())                         //  报告类型
                .append("|").append(this.dynamicReport.getTime().getTime() / 1000)                              //  时间
                .append("|").append(this.dynamicReport.getLon().intValue())                                     //  经度
                .append("|").append(this.dynamicReport.getLat().intValue())                                     //  纬度
                .append("|").append(this.dynamicReport.getAnchorTime() != null ? this.dynamicReport.getAnchorTime().getTime() / 1000 : "")                           //  抛锚时间
                .append("|").append(this.dynamicReport.getAnchorName())                                             //  锚地
                .append("|").append(this.dynamicReport.getEtbDate() != null ? this.dynamicReport.getEtbDate().getTime() / 1000 : "")                              //  EtbDate
                .append("|").append(this.dynamicReport.getEnb())                                                //  ENB编号
                .append("|").append(this.dynamicReport.getWeather())                                            //  气象
                .append("|").append(this.dynamicReport.getPressure())                                           //  气压
                .append("|").append(this.dynamicReport.getWindSpeed())                                          //  风速
                .append("|").append(this.dynamicReport.getWindCourse())                                         //  风向
                .append("|").append(this.dynamicReport.getSwellHeight())                                        //  浪高
                .append("|").append(this.dynamicReport.getSwellCourse())                                        //  浪向
                .append("|").append(this.dynamicReport.getDayFO())                                              //  日消耗重油
                .append("|").append(this.dynamicReport.getDayDO())                                              //  日消耗轻油
                .append("|").append(this.dynamicReport.getDayFW())                                              //  日消耗淡水
                .append("|").append(this.dynamicReport.getRemark())                                             //  备注
                .append("|").append(this.dynamicReport.getVoyageId())                                           //  航次号
                .append("|").append(this.dynamicReport.getReportId())                                           //  航渡报告标志
                .toString();
        // StringBuilder writes "null" for each null field, and the joined string is then passed
        // through AndroidUtil.blankNullFields with the same separator.
        itemData = AndroidUtil.blankNullFields(itemData, "|");
        Log.i(TAG, "发送数据" + "-" + itemData);
        final Dialog loadView = Utils.showLoadingView(this, getString(R.string.text_message_submit));
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) { // 铱星网络发送数据
            // The data type code differs between a new report and an edit; the message is keyed by
            // the report's unionId.
            String dataType = type == 0 ? "000025" : "000026";
            InterfaceDataReport dataReport = new InterfaceDataReport(ByteUtil.hexStringToBytes(dataType), itemData, dynamicReport.getUnionId());
            ReportQueue.init().addReport(new ByteMessage(null, GenerateByteUtil.getBytes(dataReport), new ByteMessageResponse(dynamicReport.getUnionId(), "03")));
            // On satellite the report is only queued, so the dialog closes at once and the screen
            // stays open with no result set.
            loadView.dismiss();
        } else {
            if (AndroidUtil.isNetWorkAvailable(this)) {
                RequestParams params;
                // A new report goes to the submit endpoint and an edit to the update endpoint,
                // with the whole item string built into a GET URL.
                if (type == 0) {
                    params = new RequestParams(HttpConstant.getSubmitDynamicReport(itemData));
                } else {
                    params = new RequestParams(HttpConstant.getUpdateDynamicReport(itemData));
                }
                x.http().get(params, new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "onSuccess: " + result);
                        loadView.dismiss();
                        sendReportCallback(result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        loadView.dismiss();
                        Log.i(TAG, "onError: " + ex.getMessage());
                        // On a failed request the in-memory status becomes 4, but only a new
                        // report writes it to the database; an edited row keeps its status.
                        dynamicReport.setSendStatus(4);
                        if (type == 0) {
                            try {
                                DBHelper.getDbManager().update(dynamicReport);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(WriteAnchorWriteReportActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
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
                loadView.dismiss();
            }
        }
    }

    private void sendReportCallback(String result) {
        SendReportResponse reportResponse = GsonUtil.getObject(result, SendReportResponse.class);
        // A response that cannot be parsed, or that has any error code, counts as a failure keyed
        // by the local unionId.
        if (reportResponse == null || !TextUtils.isEmpty(reportResponse.getErrorCode())) {
            updateReportSendFail(String.valueOf(this.dynamicReport.getUnionId()));
        } else {
            // Success needs a non-empty id; that id is returned to the caller as report_union_id
            // and the screen closes.
            if (AndroidUtil.isNotEmpty(reportResponse.getId())) {
                updateReportSendSuccess(reportResponse.getId());
                Intent intent = new Intent();
                intent.putExtra("report_union_id", reportResponse.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                updateReportSendFail(String.valueOf(this.dynamicReport.getUnionId()));
            }
        }
    }

    /**
     * 获取上传服务器的报文实体
     */
    private void getDynamicReport() {
        // The object is created only once, so the ids set on the first build survive later
        // submits.
        if (this.dynamicReport == null) {
            this.dynamicReport = new DynamicReport();
        }
        String time = viewHolder.textTime.getText().toString();
        double[] position = Utils.getPositionByStr(viewHolder.textPosition.getText().toString());
        String anchorTime = viewHolder.textAnchorTime.getText().toString();
        // Pipes are stripped from free-text fields so they cannot add extra fields to the item
        // string.
        String anchorName = viewHolder.textAnchorName.getText().toString().replace("|", "");
        String atbTime = viewHolder.textEtb.getText().toString();
        String enbName = viewHolder.textEnb.getText().toString().replace("|", "");
        String weather = viewHolder.textWeather.getText().toString().replace("|", "");
        String pressure = viewHolder.textPressure.getText().toString();
        String windSpeed = viewHolder.textWindSpeed.getText().toString();
        // Spinner positions are read raw here and shifted down by one when stored below.
        int windCourse = viewHolder.textWindCourse.getSelectedItemPosition();
        String swellHeight = viewHolder.textSwellHeight.getText().toString();
        int swellCourse = viewHolder.textSwellCourse.getSelectedItemPosition();
        String dayDo = viewHolder.textDayDO.getText().toString();
        String fo = viewHolder.textDayFO.getText().toString();
        String fw = viewHolder.textDayFW.getText().toString();
        String remark = viewHolder.textRemark.getText().toString().replace("|", "");
        dynamicReport.setReportType(3);
        dynamicReport.setUserId(userId);
        dynamicReport.setVoyageId(voyagePlan.getVoyageId());
        dynamicReport.setTime(DateUtil.str2Date(time, "yyyy-MM-dd HH:mm"));
        // A null position leaves lat and lon null, and submit would then fail when it calls
        // intValue on them.
        dynamicReport.setLat(position == null ? null : position[0]);
        dynamicReport.setLon(position == null ? null : position[1]);
        dynamicReport.setAnchorTime(AndroidUtil.isEmpty(anchorTime) ? null : DateUtil.str2Date(anchorTime, "yyyy-MM-dd HH:mm"));
        dynamicReport.setAnchorName(AndroidUtil.isEmpty(anchorName) ? null : anchorName);
        dynamicReport.setEtbDate(AndroidUtil.isEmpty(atbTime) ? null : DateUtil.str2Date(atbTime, "yyyy-MM-dd HH:mm"));
        dynamicReport.setEnb(AndroidUtil.isEmpty(enbName) ? null : enbName);
        dynamicReport.setWeather(AndroidUtil.isEmpty(weather) ? null : weather);
        dynamicReport.setPressure(AndroidUtil.isEmpty(pressure) ? null : Integer.valueOf(pressure));
        dynamicReport.setWindSpeed(AndroidUtil.isEmpty(windSpeed) ? null : Integer.valueOf(windSpeed));
        // Position 0 is stored as -1, and showLatestReport adds one back when it reads it.
        dynamicReport.setWindCourse(windCourse - 1);
        dynamicReport.setSwellHeight(AndroidUtil.isEmpty(swellHeight) ? null : Integer.valueOf(swellHeight));
        dynamicReport.setSwellCourse(swellCourse - 1);
        dynamicReport.setDayDO(AndroidUtil.isEmpty(dayDo) ? null : Float.valueOf(dayDo));
        dynamicReport.setDayFO(AndroidUtil.isEmpty(fo) ? null : Float.valueOf(fo));
        dynamicReport.setDayFW(AndroidUtil.isEmpty(fw) ? null : Float.valueOf(fw));
        dynamicReport.setRemark(remark);
        Date compareDate = new Date();
        if (type == 0) {
            // A new report based on a stored report with status 1 keeps that report's ids, so
            // saving updates the row instead of adding one. Otherwise a fresh id is taken from
            // IdWorker once, before the first save, and reused as the report id.
            if (initReport != null && initReport.getSendStatus() == 1) {
                dynamicReport.setUnionId(initReport.getUnionId());
                dynamicReport.setReportId(initReport.getReportId());
                dynamicReport.setAutoId(initReport.getAutoId());
            } else if (!reportSaved) {
                Long unionId = IdWorker.getId();
                dynamicReport.setUnionId(unionId);
                dynamicReport.setReportId(String.valueOf(unionId));
                dynamicReport.setInsertTime(compareDate);
            }
        } else {
            // An edit always takes its ids from the passed report, so the save in
            // saveDynamicReport updates that row.
            dynamicReport.setUnionId(initReport.getUnionId());
            dynamicReport.setReportId(initReport.getReportId());
            dynamicReport.setAutoId(initReport.getAutoId());
            dynamicReport.setInsertTime(compareDate);
        }
        // Every build marks the report with status 1; saveDynamicReport overrides this for edits,
        // and a later send result can change it.
        dynamicReport.setSendStatus(1);
        dynamicReport.setUpdateTime(compareDate);

    }

    /**
     * 保存报告信息
     */
    private void saveDynamicReport(DynamicReport dynamicReport) {
        if (dynamicReport != null) {
            try {
                if (type == 0) {
                    // An update is used when the ids came from a stored status-1 report or when
                    // this screen has already inserted once; otherwise the row is inserted.
                    if ((initReport != null && initReport.getSendStatus() == 1) || reportSaved) {
                        DBHelper.getDbManager().update(dynamicReport);
                    } else {
                        // saveBindingId inserts the row and binds the generated id onto the
                        // object, and reportSaved then sends later saves to update.
                        DBHelper.getDbManager().saveBindingId(dynamicReport);
                        reportSaved = true;
                    }
                } else {
                    // An edited report keeps its own send status, so it never becomes a draft.
                    dynamicReport.setSendStatus(initReport.getSendStatus());
                    DBHelper.getDbManager().update(dynamicReport);
                }
            } catch (DbException e) {
                // Database errors are only logged, and submit goes on to send the report anyway.
                e.printStackTrace();
            }
        }
    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this ,v);
        // Rapid repeat taps are dropped, so a double tap cannot validate and send twice.
        if (AndroidUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_back:             // 点击返回按钮
                onBackPressed();
                break;
            case R.id.activity_report_submit:             // 点击提交按钮
                // Both submit buttons run validation, and only onValidationSucceeded leads to
                // submit.
                validator.validate();
                break;
            case R.id.report_locate:                      // 定位
                // Clearing the flag lets the next satellite fix overwrite the position field.
                hasLocated = false;
                initLocation(true);
                break;
            case R.id.linear_time_click:         // 点击时间控件
                initCalendar(R.id.linear_time_click);
                break;
            case R.id.linear_anchor_time_click:        // 点击抛锚时间控件
                initCalendar(R.id.linear_anchor_time_click);
                break;
            case R.id.linear_etb_click:              // 点击预计靠泊时间控件
                initCalendar(R.id.linear_etb_click);
                break;
            case R.id.button_report_submit:             // 点击提交按钮
                validator.validate();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While stopped, the activity gets no GpsStatusResponse events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception, since
        // initLayout has already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen stores the current form when its numbers parse. initLatestReport
        // then offers it as the prefill next time.
        try {
            // Validation is skipped here, so input that fails to parse throws
            // NumberFormatException and the screen closes without saving.
            getDynamicReport();
            saveDynamicReport(this.dynamicReport);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * 校验结果回调
     */
    class ValidationCallback implements Validator.ValidationListener {

        @Override
        public void onValidationSucceeded() {
            submit();
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            if (AndroidUtil.isNotEmpty(errors)) {
                // Saripaar collates all messages for a field; only the first line of the first
                // failing field is shown.
                Toast.makeText(WriteAnchorWriteReportActivity.this, errors.get(0).getCollatedErrorMessage(WriteAnchorWriteReportActivity.this).split("\n")[0], Toast.LENGTH_SHORT).show();
            }
        }
    }
}
