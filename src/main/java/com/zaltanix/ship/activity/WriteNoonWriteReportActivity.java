/*
 * Lets a user write a new position, course, weather and consumption report (report type 1) or edit
 * one passed in the intent, then stores it locally and sends it over Iridium or as an HTTP GET.
 * With a report in the intent the page edits it (type 1); otherwise it prefills from the newest
 * stored type-1 report and fills the position from the device or an Iridium GPS query. Submit runs
 * the Saripaar rules on ViewHolder, and on success submit builds the report, saves it, then sends
 * one pipe-separated string. Back saves unvalidated the same way, and type, initReport and
 * reportSaved keep repeated saves on one row.
 */
package com.zaltanix.ship.activity;

import android.app.Activity;
import android.app.Dialog;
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
 * 撰写/修改午间报告的Activity
 */

public class WriteNoonWriteReportActivity extends BaseWriteReportActivity implements TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {

    private static final String TAG = "WriteNoonReport";

    /**
     * Status codes in spinner order: position 0 is code 2, position 1 is code 3 and position 2 is
     * code 4. showLatestReport searches it to pick a position, and statusInt in getDynamicReport
     * repeats it for the reverse direction.
     */
    private static final int LOAD_STATUS[] = {2, 3, 4};

    /**
     * Created and injected once in initLayout; the null check keeps a repeated initLayout call
     * from rebuilding the holder and the validator.
     */
    private ViewHolder viewHolder = null;

    static class ViewHolder {

        @ViewInject(R.id.text_time)
        TextView textTime;

        /**
         * Expects latitude then longitude as degrees and decimal minutes with a hemisphere letter,
         * the form showLocation writes, e.g. "31°14.50′N 121°28.30′E"; getDynamicReport parses
         * this text back with Utils.getPositionByStr.
         */
        @Order(1)
        @NotEmpty(messageResId = R.string.error_location_null)
        @Pattern(regex = "\\d+°\\d+(.\\d+)?′[S|N]\\s+?\\d+°\\d+(.\\d+)?′[E|W]", caseSensitive = false,
                messageResId = R.string.error_location_error)
        @ViewInject(R.id.text_position)
        EditText textPosition;

        /**
         * Digits with up to three decimals: "123.456" passes, while "1.2345" and "-5" fail.
         */
        @Order(2)
        @NotEmpty(messageResId = R.string.error_course_null)
        @Pattern(regex = "^\\d+(\\.\\d{1,3})?$", messageResId = R.string.error_course_error)
        @ViewInject(R.id.text_course)
        EditText textCourse;

        /**
         * At most one decimal: "12.5" passes, "12.55" fails.
         */
        @Order(3)
        @NotEmpty(messageResId = R.string.error_speed_null)
        @Pattern(regex = "^\\d+(\\.\\d)?$", messageResId = R.string.error_speed_error)
        @ViewInject(R.id.text_speed)
        EditText textSpeed;

        /**
         * Has no NotEmpty rule and the pattern also matches an empty string, so it may stay blank;
         * otherwise at most two whole digits and one decimal, e.g. "23.5" passes and "123" fails.
         */
        @Order(4)
        @Pattern(regex = "^\\d{0,2}?(\\.\\d)?$", messageResId = R.string.error_voyage_time_error)
        @ViewInject(R.id.text_voyage_time)
        EditText textVoyageTime;

        /**
         * Both parts are optional, so "", "120", ".5" and "120.5" all pass; an empty value is
         * stored as null.
         */
        @Order(5)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_voyage_distance_error)
        @ViewInject(R.id.text_voyage_distance)
        EditText textVoyageDistance;

        /**
         * Its selected position is turned into a status code through statusInt when saving and
         * back through LOAD_STATUS when loading.
         */
        @ViewInject(R.id.text_status)
        Spinner textStatus;

        /**
         * Required free text; any "|" typed here is removed in getDynamicReport before it is
         * stored.
         */
        @NotEmpty(messageResId = R.string.error_eap_null)
        @Order(6)
        @ViewInject(R.id.text_eap)
        EditText textEap;

        /**
         * Filled only through the date and time pickers as "yyyy-MM-dd HH:mm"; it must not be
         * empty because submit calls getEtaDate().getTime() on the parsed value.
         */
        @NotEmpty(messageResId = R.string.error_eta_null)
        @Order(7)
        @ViewInject(R.id.text_eta)
        TextView textEta;

        /**
         * NotEmpty together with the pattern means one to three digits, e.g. "85"; the value is
         * parsed with Integer.valueOf.
         */
        @NotEmpty(messageResId = R.string.error_rpm_null)
        @Order(8)
        @Pattern(regex = "^\\d{0,3}$", messageResId = R.string.error_rpm_error)
        @ViewInject(R.id.text_rpm)
        EditText textRpm;

        /**
         * Zero to three digits; an empty field is stored as null.
         */
        @Order(9)
        @Pattern(regex = "^\\d{0,3}$", messageResId = R.string.error_max_displacement_error)
        @ViewInject(R.id.text_max_displacement)
        EditText textMaxDisplacement;

        @Order(10)
        @Pattern(regex = "^\\d{0,3}$", messageResId = R.string.error_min_displacement_error)
        @ViewInject(R.id.text_min_displacement)
        EditText textMinDisplacement;

        /**
         * Up to ten non-whitespace characters; any "|" is removed before the value is stored.
         */
        @Order(11)
        @Pattern(regex = "^\\S{0,10}$", messageResId = R.string.error_weather_error)
        @ViewInject(R.id.text_weather)
        EditText textWeather;

        /**
         * Zero to four digits, e.g. "1013"; an empty field is stored as null.
         */
        @Order(12)
        @Pattern(regex = "^\\d{0,4}$", messageResId = R.string.error_pressure_error)
        @ViewInject(R.id.text_pressure)
        EditText textPressure;

        @Order(13)
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_wind_speed_error)
        @ViewInject(R.id.text_wind_speed)
        EditText textWindSpeed;

        /**
         * The stored value is the spinner position minus one, so position 0 is saved as -1 and
         * showLatestReport selects the stored value plus one.
         */
        @ViewInject(R.id.text_wind_course)
        Spinner textWindCourse;

        @Order(14)
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_swell_height_error)
        @ViewInject(R.id.text_swell_height)
        EditText textSwellHeight;

        /**
         * Shares the adapter and the minus-one offset of textWindCourse.
         */
        @ViewInject(R.id.text_swell_course)
        Spinner textSwellCourse;

        /**
         * The three daily consumption fields accept an optional whole part and one decimal and are
         * parsed with Float.valueOf, e.g. "3.5".
         */
        @Order(15)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_do_error)
        @ViewInject(R.id.text_day_do)
        EditText textDayDO;

        @Order(16)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_fo_error)
        @ViewInject(R.id.text_day_fo)
        EditText textDayFO;

        @Order(17)
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_fw_error)
        @ViewInject(R.id.text_day_fw)
        EditText textDayFW;

        /**
         * Free text; "|" is removed and the text is stored even when empty.
         */
        @ViewInject(R.id.text_remark)
        ReportRemarkView textRemark;
    }

    /**
     * Read from the "voyage_info" intent extra; getDynamicReport copies its voyage id into every
     * report.
     */
    private VoyagePlan voyagePlan;
    /**
     * The report the form was filled from: the intent's report when editing, else the newest
     * stored type-1 report, else null.
     */
    private DynamicReport initReport;
    /**
     * Built from the form and kept across submit and back presses, so repeated saves change this
     * same object.
     */
    private DynamicReport dynamicReport;

    private Validator validator;

    /**
     * Picker scratch space: slot 0 holds the id of the tapped row, slots 1 to 3 the year,
     * zero-based month and day, slots 4 and 5 the hour and minute.
     */
    private int[] time = new int[6];

    private String userId;

    /**
     * Cleared by each Iridium query and set by the first GPS event that follows it.
     */
    private boolean hasLocated = false;

    /**
     * 0 for a new report, 1 when editing the intent's report; it selects the id handling, the save
     * path, the Iridium type code and the URL.
     */
    private int type = 0;

    /**
     * Becomes true once a new report has been inserted, so later saves of this page update that
     * row instead of inserting again.
     */
    private boolean reportSaved = false;

    @Override
    protected int getView() {
        return R.layout.activity_write_report_noon;
    }

    @Override
    protected void initLayout() {
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            // Injection must come first, because initData and the validator both work on these
            // fields.
            x.view().inject(viewHolder, getWindow().getDecorView());
            validator = new Validator(viewHolder);
            validator.setValidationListener(new ValidationCallback());
        }
        // Subscribes receivedGps to GPS events; onStart checks isRegistered because EventBus
        // throws when the same subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");

        // May be null when no user id is stored; it is copied into each report as is.
        userId = SharedPreferencesUtils.getString(this, "user_id", null);

        // A report in this extra switches the page to edit mode further down.
        Serializable serializable = getIntent().getSerializableExtra("report_info");
        if (serializable != null) {
            initReport = (DynamicReport) serializable;
        }

        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));

        // The spinners need adapters before showLatestReport can select items in them.
        initStatusSpinner();
        initCourseSpinner();
        if (initReport != null) {
            type = 1;
            showLatestReport();
        } else {
            initLatestReport();
            // initLocation also returns true when an Iridium query was only sent, so focus goes to
            // course while the position is still pending; with no fix the position field gets
            // focus for manual entry.
            if (initLocation(true)) {
                viewHolder.textCourse.requestFocus();
            } else {
                viewHolder.textPosition.requestFocus();
            }
        }
    }

    /**
     * 初始化日期
     *
     * @param id 触发日期选择的控件id
     */
    private void initCalendar(int id) {
        // Remembers which row opened the picker; onTimeSelect routes the chosen value by this id.
        time[0] = id;
        Calendar now = Calendar.getInstance();
        // Opens on today's date; onDateSet then chains to the time picker.
        DatePickerDialog dialog = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        dialog.setVersion(DatePickerDialog.Version.VERSION_2);
        dialog.show(getFragmentManager(), "date");
    }

    private boolean initLocation(boolean launchGps) {
        switch (NetWorkUtil.getCurrentNetWork(WriteNoonWriteReportActivity.this)) {
            case NetWorkUtil.SAT_CONBOX: // 铱星链接状态
                // 请求位置信息
                hasLocated = false;
                // Only sends the request; the position field is filled later by receivedGps if a
                // GpsStatusResponse event arrives while subscribed.
                GpsInfoTimer.queryGps();
                return true;
            default: // 无网络或有网络情况
                //noinspection MissingPermission
                Location location = AndroidUtil.getLocation(WriteNoonWriteReportActivity.this);
                if (location == null) {
                    // With launchGps true a missing fix asks for permission, and a granted result
                    // calls back here with false, so a second failure shows a toast instead of
                    // asking again.
                    if (launchGps) {
                        //申请GPS权限
                        applyLocation(WriteNoonWriteReportActivity.this);
                    } else {
                        Toast.makeText(WriteNoonWriteReportActivity.this, R.string.toast_location_fail, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                } else {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    // 显示位置信息
                    showLocation(latitude, longitude);
                    return true;
                }
        }
    }

    //根据IridiumLB的回调获取当前的经纬度信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedGps(GpsStatusResponse response) {
        if (response != null && !hasLocated) {
            // Only the first GPS response after each Iridium query is shown; later responses
            // are ignored until initLocation sends a new query.
            hasLocated = true;

            // 显示位置信息
            double latitude = response.getLat() / 600000.0;
            double longitude = response.getLon() / 600000.0;
            showLocation(latitude, longitude);
        }
    }

    /**
     * Formats signed decimal degrees as whole degrees, minutes with two decimals and a hemisphere
     * letter; the sign picks S/N or W/E and the absolute value is formatted. For -31.2417 the
     * whole part is 31 and 0.2417 × 60 = 14.502 formats as 14.50, giving 31°14.50′S; one space
     * separates latitude from longitude, matching the textPosition pattern.
     */
    private void showLocation(double latitude, double longitude) {
        StringBuilder builder = new StringBuilder();
        DecimalFormat df = new DecimalFormat("#0.00");
        if (latitude < 0) {
            latitude = Math.abs(latitude);
            builder.append((int) latitude)
                    .append("°")
                    .append(df.format((latitude % 1) * 60))
                    .append("′")
                    .append("S");
        } else {
            builder.append((int) latitude)
                    .append("°")
                    .append(df.format((latitude % 1) * 60))
                    .append("′")
                    .append("N");
        }
        builder.append(" ");
        if (longitude < 0) {
            longitude = Math.abs(longitude);
            builder.append((int) longitude)
                    .append("°")
                    .append(df.format((longitude % 1) * 60))
                    .append("′")
                    .append("W");
        } else {
            builder.append((int) longitude)
                    .append("°")
                    .append(df.format((longitude % 1) * 60))
                    .append("′")
                    .append("E");
        }
        viewHolder.textPosition.setText(builder.toString());
    }

    private void applyLocation(Activity activity) {
        // Request code 0 is the one onRequestPermissionsResult acts on.
        ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                0);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 0:
                // Only the first result, the coarse location permission, is checked; an empty
                // result array counts as a refusal.
                if(grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    //授权失败
                    Toast.makeText(WriteNoonWriteReportActivity.this, R.string.toast_location_fail, Toast.LENGTH_SHORT).show();
                }else {
                    //授权成功
                    initLocation(false);
                }
                break;
        }
    }

    /**
     * 初始化船舶状态的Spinner
     */
    private void initStatusSpinner() {
        // The adapter is set only when the array has items; its entries must stay in LOAD_STATUS
        // order for the status mapping to hold.
        String[] array = getResources().getStringArray(R.array.item_voyage_status);
        if (AndroidUtil.isNotEmpty(array)) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.view_spinner, array);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.textStatus.setAdapter(arrayAdapter);
        }
    }

    private void initCourseSpinner() {
        // Both course spinners share one adapter over Constant.COURSE, so the same position means
        // the same course in either.
        ArrayAdapter<String> courseArrayAdapter = new ArrayAdapter<>(this, R.layout.view_spinner, Constant.COURSE);
        courseArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.textWindCourse.setAdapter(courseArrayAdapter);
        viewHolder.textSwellCourse.setAdapter(courseArrayAdapter);
    }
    /**
     * 如果报告信息为空，则尝试加载最近的一次报告信息
     */
    private void initLatestReport() {
        try {
            // Takes the newest row by update_time (descending) among type-1 reports; in new mode
            // getDynamicReport reuses this row's ids when its send status is still 1.
            initReport = DBHelper.getDbManager()
                    .selector(DynamicReport.class)
                    .where("report_type", "=", 1)
                    .orderBy("update_time", true)
                    .findFirst();

            if (initReport != null) {
                showLatestReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将最近报告中的相关参数设置到输入框中
     */
    private void showLatestReport() {
        if (initReport != null) {
            // Only edit mode restores the stored time and position; a new report takes the current
            // time and gets its position from initLocation.
            if (type == 1) {
                if (initReport.getTime() != null) {
                    viewHolder.textTime.setText(DateUtil.DateToFormatStr(initReport.getTime(), "yyyy-MM-dd HH:mm"));
                }
                // Stored coordinates are in the same raw units as the GPS event, so they are
                // divided by 600000 as in receivedGps.
                showLocation(initReport.getLat() / 600000.0, initReport.getLon() / 600000.0);
            } else {
                viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getCourse() != null) {
                viewHolder.textCourse.setText(String.valueOf(initReport.getCourse()));
            }
            if (initReport.getSpeed() != null) {
                viewHolder.textSpeed.setText(String.valueOf(initReport.getSpeed()));
            }
            if (initReport.getVoyageTime() != null) {
                viewHolder.textVoyageTime.setText(String.valueOf(initReport.getVoyageTime()));
            }
            if (initReport.getVoyageDistance() != null) {
                viewHolder.textVoyageDistance.setText(String.valueOf(initReport.getVoyageDistance()));
            }
            if (initReport.getStatus() != null) {
                // Finds the spinner position whose code equals the stored status, e.g. status 3
                // selects position 1; an unknown code leaves the spinner unchanged.
                for (int i = 0; i < LOAD_STATUS.length; i++) {
                    if (LOAD_STATUS[i] == initReport.getStatus()) {
                        viewHolder.textStatus.setSelection(i);
                        break;
                    }
                }
            }
            if (initReport.getEap() != null) {
                viewHolder.textEap.setText(initReport.getEap());
            }
            if (initReport.getEtaDate() != null) {
                viewHolder.textEta.setText(DateUtil.DateToFormatStr(initReport.getEtaDate(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getRpm() != null) {
                viewHolder.textRpm.setText(String.valueOf(initReport.getRpm()));
            }
            if (initReport.getMaxDisplacement() != null) {
                viewHolder.textMaxDisplacement.setText(String.valueOf(initReport.getMaxDisplacement()));
            }
            if (initReport.getMinDisplacement() != null) {
                viewHolder.textMinDisplacement.setText(String.valueOf(initReport.getMinDisplacement()));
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
                // Adds back the one that getDynamicReport subtracts: stored 4 selects position 5,
                // stored -1 position 0.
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
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Holds the date until the time picker returns.
        time[1] = year;
        time[2] = monthOfYear;
        time[3] = dayOfMonth;
        Utils.showTimePicker(this, this);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        time[4] = hourOfDay;
        time[5] = minute;
        onTimeSelect();
        // Clears the scratch array so the next picker starts from zeros with no stale row id.
        time = new int[6];
    }

    public void onTimeSelect() {
        Calendar calendar = Calendar.getInstance();
        // Month is zero-based in both the picker and Calendar; seconds keep the current clock
        // value but the format drops them.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        String str = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");
        // Any other id leaves both fields unchanged.
        switch (time[0]) {
            case R.id.linear_time_click:
                viewHolder.textTime.setText(str);
                break;
            case R.id.linear_eta_click:
                viewHolder.textEta.setText(str);
                break;
        }
    }

    /**
     * 校验通过后提交数据
     */
    public void submit() {
        // 设置报告model的值
        getDynamicReport();
        // 设置报告的相关参数，并保存到数据库
        saveDynamicReport(dynamicReport);
        // 准备网络请求数据
        String data = "1"
                + "|" + dynamicReport.getTime().getTime() / 1000
                + "|" + dynamicReport.getLon().intValue()
                + "|" + dynamicReport.getLat().intValue()
                + "|" + dynamicReport.getCourse()
                + "|" + dynamicReport.getSpeed()
                + "|" + dynamicReport.getVoyageTime()
                + "|" + dynamicReport.getVoyageDistance()
                + "|" + dynamicReport.getStatus()
                + "|" + dynamicReport.getEap()
                + "|" + dynamicReport.getEtaDate().getTime() / 1000
                + "|" + dynamicReport.getRpm()
                + "|" + dynamicReport.getMaxDisplacement()
                + "|" + dynamicReport.getMinDisplacement()
                + "|" + dynamicReport.getWeather()
                + "|" + dynamicReport.getPressure()
                + "|" + dynamicReport.getWindSpeed()
                + "|" + dynamicReport.getWindCourse()
                + "|" + dynamicReport.getSwellHeight()
                + "|" + dynamicReport.getSwellCourse()
                + "|" + dynamicReport.getDayFO()
                + "|" + dynamicReport.getDayDO()
                + "|" + dynamicReport.getDayFW()
                + "|" + dynamicReport.getRemark()
                + "|" + dynamicReport.getVoyageId()
                + "|" + dynamicReport.getReportId();
        // Every field that reads "null" is emptied, so absent values go out as empty fields
        // between the "|" separators.
        data = AndroidUtil.blankNullFields(data, "|");
        // Fields go out in fixed order after a leading "1": time and ETA as seconds (90061000 ms
        // becomes 90061), longitude and latitude cut to whole numbers by intValue, then the form
        // values, voyage id and report id. The report is already in the database at this point, so
        // a failed send still leaves a stored copy.
        Log.i(TAG, "发送数据-" + data);
        // Closed after queueing, in onSuccess and onError, or at once when no network is
        // available.
        final Dialog dialog = Utils.showLoadingView(this, getString(R.string.text_message_submit));
        // The channel follows the link state at the moment of sending.
        switch (NetWorkUtil.getCurrentNetWork(this)) {
            case NetWorkUtil.SAT_CONBOX:
                // 网络状态为2时，走铱星的通道
                InterfaceDataReport interfaceDataReport;

                // New and modified reports go out over Iridium with different type codes, queued
                // for the terminal; the loading dialog closes once the report is queued.
                interfaceDataReport = new InterfaceDataReport(ByteUtil.hexStringToBytes(type == 0 ?
                        "000025" : "000026"), data,
                        dynamicReport.getUnionId());
                // The message carries the report's unionId and the code "03" for ReportQueue; this
                // branch neither calls sendReportCallback nor finishes the page.
                ReportQueue.init().addReport(new ByteMessage(null, GenerateByteUtil.getBytes(interfaceDataReport), new ByteMessageResponse(dynamicReport.getUnionId(), "03")));
                dialog.dismiss();
                break;
            default:
                // Without the Iridium link a usable network is needed; the report stays saved
                // either way.
                if (AndroidUtil.isNetWorkAvailable(this)) {
                    RequestParams params;

                    // 新建报告与修改报告使用不同的URL
                    if (type == 0) {
                        // The whole data string goes into the request address built by
                        // HttpConstant and is sent as a GET.
                        params = new RequestParams(HttpConstant.getSubmitDynamicReport(data));
                    } else {
                        params = new RequestParams(HttpConstant.getUpdateDynamicReport(data));
                    }

                    // 发送GET请求
                    x.http().get(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            dialog.dismiss();
                            Log.i(TAG, "onSuccess: " + result);
                            sendReportCallback(result);
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            dialog.dismiss();
                            Log.i(TAG, "onError: " + ex.getMessage());
                            // Marks send status 4; only a new report writes it back here, while an
                            // edited row keeps the status saveDynamicReport gave it.
                            dynamicReport.setSendStatus(4);
                            if (type == 0) {
                                try {
                                    DBHelper.getDbManager().update(dynamicReport);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            Toast.makeText(WriteNoonWriteReportActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });

                } else {
                    dialog.dismiss();
                    Toast.makeText(WriteNoonWriteReportActivity.this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 网络请求的回调
     *
     * @param result String
     */
    private void sendReportCallback(String result) {
        // Success needs a parsed response, an empty error code and a non-empty id; the id then
        // goes back to the caller as "report_union_id" with RESULT_OK and the page closes. Any
        // other answer passes the local unionId to updateReportSendFail and the page stays open.
        SendReportResponse response = GsonUtil.getObject(result, SendReportResponse.class);
        if (response != null && TextUtils.isEmpty(response.getErrorCode())) {
            if (AndroidUtil.isNotEmpty(response.getId())) {
                // 更新报告的Id
                // 更新报告发送状态
                updateReportSendSuccess(response.getId());
                Intent intent = new Intent();
                intent.putExtra("report_union_id", response.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                updateReportSendFail(String.valueOf(dynamicReport.getUnionId()));
            }
        } else {
            updateReportSendFail(String.valueOf(dynamicReport.getUnionId()));
        }
    }

    /**
     * 获取页面上的数据
     */
    private void getDynamicReport() {

        // Reused on later calls so ids set by the first save stay on the same object.
        if (dynamicReport == null) {
            dynamicReport = new DynamicReport();
        }

        // Spinner position to status code, the same table as LOAD_STATUS: position 1 saves code 3.
        int[] statusInt = {2, 3, 4};

        // 获取输入框中设置的相应的信息
        String time = viewHolder.textTime.getText().toString();
        // Null when the text cannot be parsed; latitude and longitude are then stored as null.
        double[] latlon = Utils.getPositionByStr(viewHolder.textPosition.getText().toString());
        String course = viewHolder.textCourse.getText().toString();
        String speed = viewHolder.textSpeed.getText().toString();
        String voyageTime = viewHolder.textVoyageTime.getText().toString();
        String voyageDistance = viewHolder.textVoyageDistance.getText().toString();
        int status = viewHolder.textStatus.getSelectedItemPosition();
        // "|" is stripped from free-text fields because it separates the fields of the string
        // submit sends.
        String eap = viewHolder.textEap.getText().toString().replace("|", "");
        String eta = viewHolder.textEta.getText().toString();
        String weather = viewHolder.textWeather.getText().toString().replace("|", "");
        String pressure = viewHolder.textPressure.getText().toString();
        String windSpeed = viewHolder.textWindSpeed.getText().toString();
        // Spinner positions, saved minus one below, so position 0 becomes -1.
        int windCourse = viewHolder.textWindCourse.getSelectedItemPosition();
        String swellHeight = viewHolder.textSwellHeight.getText().toString();
        int swellCourse = viewHolder.textSwellCourse.getSelectedItemPosition();
        String rpm = viewHolder.textRpm.getText().toString();
        String maxDisplacement = viewHolder.textMaxDisplacement.getText().toString();
        String minDisplacement = viewHolder.textMinDisplacement.getText().toString();
        String dayDO = viewHolder.textDayDO.getText().toString();
        String dayFO = viewHolder.textDayFO.getText().toString();
        String dayFW = viewHolder.textDayFW.getText().toString();
        String remark = viewHolder.textRemark.getText().toString().replace("|", "");

        // 设置报告类型、用户、航次等信息
        dynamicReport.setReportType(1);
        dynamicReport.setUserId(userId);
        // voyagePlan comes from the intent and must be present whenever the form is saved.
        dynamicReport.setVoyageId(voyagePlan.getVoyageId());
        dynamicReport.setTime(DateUtil.str2Date(time, "yyyy-MM-dd HH:mm"));
        dynamicReport.setLat(latlon == null ? null : latlon[0]);
        dynamicReport.setLon(latlon == null ? null : latlon[1]);
        // Float.valueOf and Integer.valueOf throw NumberFormatException on text the patterns
        // reject; submit runs only after validation, while onBackPressed catches that exception.
        dynamicReport.setCourse(AndroidUtil.isEmpty(course) ? null : Float.valueOf(course));
        dynamicReport.setSpeed(AndroidUtil.isEmpty(speed) ? null : Float.valueOf(speed));
        dynamicReport.setVoyageTime(AndroidUtil.isEmpty(voyageTime) ? null : Float.valueOf(voyageTime));
        dynamicReport.setVoyageDistance(AndroidUtil.isEmpty(voyageDistance) ? null : Float.valueOf(voyageDistance));
        // status is a spinner position from 0 to 2 and indexes statusInt.
        dynamicReport.setStatus(statusInt[status]);
        dynamicReport.setEap(AndroidUtil.isEmpty(eap) ? null : eap);
        dynamicReport.setEtaDate(AndroidUtil.isEmpty(eta) ? null : DateUtil.str2Date(eta, "yyyy-MM-dd HH:mm"));
        dynamicReport.setWeather(AndroidUtil.isEmpty(weather) ? null : weather);
        dynamicReport.setPressure(AndroidUtil.isEmpty(pressure) ? null : Integer.valueOf(pressure));
        dynamicReport.setWindSpeed(AndroidUtil.isEmpty(windSpeed) ? null : Integer.valueOf(windSpeed));
        dynamicReport.setWindCourse(windCourse - 1);
        dynamicReport.setSwellHeight(AndroidUtil.isEmpty(swellHeight) ? null : Integer.valueOf(swellHeight));
        dynamicReport.setSwellCourse(swellCourse - 1);
        dynamicReport.setRpm(AndroidUtil.isEmpty(rpm) ? null : Integer.valueOf(rpm));
        dynamicReport.setMaxDisplacement(AndroidUtil.isEmpty(maxDisplacement) ? null : Integer.valueOf(maxDisplacement));
        dynamicReport.setMinDisplacement(AndroidUtil.isEmpty(minDisplacement) ? null : Integer.valueOf(minDisplacement));
        dynamicReport.setDayDO(AndroidUtil.isEmpty(dayDO) ? null : Float.valueOf(dayDO));
        dynamicReport.setDayFO(AndroidUtil.isEmpty(dayFO) ? null : Float.valueOf(dayFO));
        dynamicReport.setDayFW(AndroidUtil.isEmpty(dayFW) ? null : Float.valueOf(dayFW));
        // Stored even when empty, unlike the other text fields, which become null.
        dynamicReport.setRemark(remark);

        // 设置报告的ReportId和UnionId
        // 如果为新建报告，则生成新的ReportId
        // 如果为修改报告，则采用旧的ReportId
        Date now = new Date();

        // A new report reuses the ids of the latest report only while it is still at send status
        // 1, so it keeps writing to the same row. Otherwise the first call gets a fresh IdWorker
        // id, used both as unionId and, as a string, as reportId, and later calls keep it.
        // Editing (type 1) always keeps the ids of the passed-in report.
        if (type == 0) {
            if (initReport != null && initReport.getSendStatus() == 1) {
                dynamicReport.setUnionId(initReport.getUnionId());
                dynamicReport.setReportId(initReport.getReportId());
                dynamicReport.setAutoId(initReport.getAutoId());
            } else if (!reportSaved) {
                Long unionId = IdWorker.getId();
                dynamicReport.setUnionId(unionId);
                dynamicReport.setReportId(String.valueOf(unionId));
                dynamicReport.setInsertTime(now);
            }
        } else {
            dynamicReport.setUnionId(initReport.getUnionId());
            dynamicReport.setReportId(initReport.getReportId());
            dynamicReport.setAutoId(initReport.getAutoId());
            dynamicReport.setInsertTime(now);
        }

        // Each build resets send status to 1 and stamps the update time; for an edit,
        // saveDynamicReport puts the old status back before writing.
        dynamicReport.setSendStatus(1);
        dynamicReport.setUpdateTime(now);
    }

    /**
     * 保存或更新报告数据到数据库中
     *
     * @param dynamicReport DynamicReport
     */
    private void saveDynamicReport(DynamicReport dynamicReport) {
        if (dynamicReport != null) {
            try {
                if (type == 0) {
                    // A new report updates when it took its ids from a status-1 row or was already
                    // inserted by this page; otherwise saveBindingId inserts it and reportSaved
                    // makes the next save, e.g. a back press after a failed send, an update.
                    if ((initReport != null && initReport.getSendStatus() == 1) || reportSaved) {
                        DBHelper.getDbManager().update(dynamicReport);
                    } else {
                        DBHelper.getDbManager().saveBindingId(dynamicReport);
                        reportSaved = true;
                    }
                } else {
                    // An edited report keeps its own send status, so it never becomes a draft.
                    dynamicReport.setSendStatus(initReport.getSendStatus());
                    DBHelper.getDbManager().update(dynamicReport);
                }
            } catch (DbException e) {
                // Database errors are only logged; submit still goes on to send the report.
                e.printStackTrace();
            }
        }
    }

    @Instrumented
    public void onClick(View v) {
        // Ignores rapid repeat taps so a double click cannot open two pickers or run validation
        // twice.
        if (!AndroidUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.linear_time_click: // 时间
                    initCalendar(R.id.linear_time_click);
                    break;
                case R.id.linear_eta_click:
                    initCalendar(R.id.linear_eta_click);
                    break;
                case R.id.report_locate: // 定位
                    initLocation(true);
                    break;
                case R.id.activity_report_submit:
                    // Sending happens only from ValidationCallback.onValidationSucceeded; both
                    // submit buttons take this path.
                    validator.validate();
                    break;
                case R.id.button_report_submit: // 确定
                    validator.validate();
                    break;
                case R.id.app_back: // 返回
                    onBackPressed();
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While stopped, GPS events are not delivered; hasLocated stays false, so the first event
        // received after onStart can still fill the position.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initLayout already registers on the first start, and a second registration would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the page saves the current form as a draft through the same path as submit,
        // without validation. A form whose numbers cannot be parsed is left unsaved.
        try {
            getDynamicReport();
            saveDynamicReport(dynamicReport);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    class ValidationCallback implements Validator.ValidationListener {
        @Override
        public void onValidationSucceeded() {
            submit();
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            if (AndroidUtil.isNotEmpty(errors)) {
                Toast.makeText(WriteNoonWriteReportActivity.this,
                        errors.get(0).getCollatedErrorMessage(WriteNoonWriteReportActivity.this).split("\n")[0],
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
