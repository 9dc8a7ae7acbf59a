/*
 * Runs a form that creates or edits a voyage dynamic report. It fills the fields from a report
 * passed in the intent, or from the newest saved type-2 report, and gets a position from satellite
 * GPS or from the phone. It then validates the fields, saves the report locally and sends it. Form
 * values flow through getDynamicReport into the reusable dynamicReport, which saveDynamicReport
 * stores. submit then joins it into a pipe-separated string and sends it through ReportQueue on
 * the satellite link or by HTTP GET. The type flag (0 create, 1 edit) and initReport decide the
 * loading, id and saving branches, and the date and time pickers fill a shared time array across
 * two callbacks before onTimeSelect writes the result.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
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
 * Acts as the listener for both pickers itself, so one instance drives the date-then-time
 * sequence, and overrides the base class hooks initLayout, initData and getView.
 */
public class WriteVoyageWriteReportActivity extends BaseWriteReportActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private static final String TAG = "WriteVoyageReport";
    /**
     * dynamicReport is created on the first build from the form and reused by every later build.
     * initReport is the source report: either the one being edited or the newest saved type-2
     * report used as a template.
     */
    private DynamicReport dynamicReport, initReport;
    private String userId;
    private VoyagePlan voyagePlan;
    /**
     * Status codes in the same order as the status spinner items: position 0 means code 2, 1 means
     * 3 and 2 means 4. showLatestReport maps a code back to a position with this table.
     */
    private static final int[] LOAD_STATUS = {2, 3, 4};
    private ViewHolder viewHolder = null;
    /**
     * time[0] holds the id of the tapped row, time[1..3] the year, zero-based month and day from
     * the date picker, and time[4..5] the hour and minute from the time picker.
     */
    private int[] time = new int[6];
    /**
     * Starts false so the first GPS response after opening can fill the position, and becomes true
     * once it does.
     */
    private boolean hasLocated = false;
    /**
     * Checks the ViewHolder annotations in their Order values and reports the outcome to
     * ValidationCallback.
     */
    private Validator validator;
    //type = 0 创建报告，type = 1，编辑报告
    private int type = 0;

    /**
     * Fields injected by xUtils from the layout. The Saripaar annotations drive validation, and
     * the Order values decide which failure is reported first: position, course, speed, EAP and
     * ETA, then the weather fields.
     */
    static class ViewHolder {
        /**
         * Accepts text such as 30°15.25′N 120°5.5′E: degrees, minutes with up to three decimals, a
         * hemisphere letter and whitespace, then the longitude in the same form, with case
         * ignored.
         */
        @Order(1)
        @NotEmpty(messageResId = R.string.error_location_null)
        @Pattern(regex = "\\d+\u00b0\\d+(.\\d{1,3})?\u2032[S|N]\\s+?\\d+\u00b0\\d+(.\\d{1,3})?\u2032[E|W]", caseSensitive = false, messageResId = R.string.error_location_error)
        @ViewInject(R.id.text_position)
        EditText textPosition;
        /**
         * Course must be digits with an optional fraction of one to three digits, e.g. 275.5; no
         * sign is allowed.
         */
        @Order(2)
        @NotEmpty(messageResId = R.string.error_course_null)
        @Pattern(regex = "^\\d+(\\.\\d{1,3})?$", messageResId = R.string.error_course_error)
        @ViewInject(R.id.text_course)
        EditText textCourse;
        /**
         * Speed allows at most one decimal digit, so 12.5 passes and 12.55 fails.
         */
        @Order(3)
        @NotEmpty(messageResId = R.string.error_speed_null)
        @Pattern(regex = "^\\d+(\\.\\d)?$", messageResId = R.string.error_speed_error)
        @ViewInject(R.id.text_speed)
        EditText textSpeed;
        @ViewInject(R.id.text_status)
        Spinner textStatus;
        @Order(4)
        @NotEmpty(messageResId = R.string.error_eap_null)
        @ViewInject(R.id.text_eap)
        EditText textEap;
        @Order(5)
        @NotEmpty(messageResId = R.string.error_eta_null)
        @ViewInject(R.id.text_eta)
        TextView textEta;
        /**
         * Weather is optional because the {0,10} range matches an empty field, but it is limited
         * to ten non-whitespace characters.
         */
        @Order(11)
        @Pattern(regex = "^\\S{0,10}$", messageResId = R.string.error_weather_error)
        @ViewInject(R.id.text_weather)
        EditText textWeather;
        /**
         * Pressure is optional with up to four digits, so 1013 passes and 10130 fails.
         */
        @Order(12)
        @Pattern(regex = "^\\d{0,4}$", messageResId = R.string.error_pressure_error)
        @ViewInject(R.id.text_pressure)
        EditText textPressure;
        /**
         * Wind speed here and swell height below accept from zero to two digits only.
         */
        @Order(13)
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_wind_speed_error)
        @ViewInject(R.id.text_wind_speed)
        EditText textWindSpeed;
        /**
         * Wind and swell direction spinners share one adapter, and their positions are stored
         * minus one.
         */
        @ViewInject(R.id.text_wind_course)
        Spinner textWindCourse;
        @Order(14)
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_swell_height_error)
        @ViewInject(R.id.text_swell_height)
        EditText textSwellHeight;
        @ViewInject(R.id.text_swell_course)
        Spinner textSwellCourse;
        @ViewInject(R.id.text_remark)
        ReportRemarkView textRemark;
        @ViewInject(R.id.text_time)
        TextView textTime;
    }

    @Override
    protected void initLayout() {
        // Injection and validator setup run only once, even if initLayout is called again, so the
        // validator always refers to the same holder.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
            validator = new Validator(viewHolder);
            validator.setValidationListener(new ValidationCallback());
        }
        // Registered here so GPS responses can arrive right after setup; onStart skips registering
        // again when this has already happened.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(),
                "yyyy-MM-dd HH:mm"));
        //航次计划
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        //用户id
        userId = SharedPreferencesUtils.getString(this, "user_id", null);
        //报告
        Serializable serializable = getIntent().getSerializableExtra("report_info");
        // A report passed as report_info switches the form into edit mode below. Without it, the
        // newest saved report only prefills the values.
        if (serializable != null) {
            initReport = (DynamicReport) serializable;
        }
        //默认时间
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(),
                "yyyy-MM-dd HH:mm"));
        // Adapters must be set before showLatestReport, because it selects spinner positions.
        initStatusSpinner();
        initCourseSpinner();
        if (initReport != null) {
            //编辑报告
            type = 1;
            showLatestReport();
        } else {
            initLatestReport();
            // Focus goes to course when a position has been filled or requested, and otherwise to
            // the position field for manual entry.
            if (initLocation(true)) {
                viewHolder.textCourse.requestFocus();
            } else {
                viewHolder.textPosition.requestFocus();
            }
        }
    }

    /**
     * click is the id of the tapped row. It is kept in time[0] so onTimeSelect knows which field
     * to fill after the time picker closes. The date picker opens on today.
     */
    private void initCalendar(int click) {
        time[0] = click;
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePick = DatePickerDialog.newInstance(WriteVoyageWriteReportActivity.this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePick.setAccentColor(getResources().getColor(R.color.colorPrimary));
        datePick.setVersion(DatePickerDialog.Version.VERSION_2);
        datePick.show(getFragmentManager(), "date");
    }

    /**
     * Returns true when a position has been shown from a phone fix or requested from the satellite
     * box, whose answer arrives later in receivedGps. With isFirst, a missing phone fix asks for
     * permissions; without it, only a toast appears, so the permission handler cannot trigger a
     * second request.
     */
    private boolean initLocation(boolean isFirst) {
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {
            //自动定位
            GpsInfoTimer.queryGps();
            return true;
        } else {
            //是否获取手机定位
            Location location = AndroidUtil.getLocation(this);
            if (location == null) {
                if (isFirst) {
                    applyLocation(this);
                } else {
                    Toast.makeText(this, R.string.toast_location_fail, Toast.LENGTH_SHORT).show();
                }
                return false;
            } else {
                showLocation(location.getLatitude(), location.getLongitude());
                return true;
            }
        }
    }

    /**
     * EventBus calls this on the main thread, which is needed because it writes to a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedGps(GpsStatusResponse bean) {
        // Only the first GPS response after a request fills the position. hasLocated is reset when
        // the locate button is tapped, so other responses leave the field untouched.
        if (bean != null && !hasLocated) {
            hasLocated = true;
            // The raw values are divided by 600000 to give degrees, e.g. 18150000 becomes 30.25.
            showLocation(bean.getLat() / 600000.0, bean.getLon() / 600000.0);
        }
    }

    /**
     * Turns decimal degrees into degrees, minutes with two decimals and a hemisphere letter, which
     * is the form the position regex accepts. Example: lat -23.5 and lon 120.25 give 23°30.00′S
     * 120°15.00′E, since 0.5*60 = 30 and 0.25*60 = 15.
     */
    private void showLocation(double lat, double lon) {
        DecimalFormat format = new DecimalFormat("#0.00");
        String text;
        if (lat < 0) {
            text = Math.abs(lat) + "";
            text = (int) Double.parseDouble(text) + "°"
                    + format.format((Double.parseDouble(text) % 1) * 60) + "′S";
        } else {
            text = lat + "";
            text = (int) Double.parseDouble(text) + "°"
                    + format.format((Double.parseDouble(text) % 1) * 60) + "′N";
        }
        text += " ";
        if (lon < 0) {
            text = text + (int) Math.abs(lon) + "°"
                    + format.format(Math.abs(lon) % 1 * 60) + "′W";
        } else {
            text = text + (int) lon + "°"
                    + format.format(lon % 1 * 60) + "′E";
        }
        viewHolder.textPosition.setText(text);
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult handles.
     */
    private void applyLocation(Activity context) {
        ActivityCompat.requestPermissions(context, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
            case 0:
                // Only the first requested permission, coarse location, is checked before the
                // phone location is tried again.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    //本地获取定位
                    initLocation(false);
                } else {
                    Toast.makeText(this, R.string.toast_location_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The array order must match LOAD_STATUS, because positions are turned into status codes by
     * index. An empty array leaves the spinner without an adapter.
     */
    private void initStatusSpinner() {
        String[] items = getResources().getStringArray(R.array.item_voyage_status);
        if (AndroidUtil.isNotEmpty(items)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_spinner, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.textStatus.setAdapter(adapter);
        }
    }

    /**
     * One adapter backs both direction spinners, so they list the same Constant.COURSE items.
     */
    private void initCourseSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.view_spinner, Constant.COURSE);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.textWindCourse.setAdapter(adapter);
        viewHolder.textSwellCourse.setAdapter(adapter);
    }

    /**
     * Loads the newest type-2 report by update_time, in descending order, as a template. Database
     * errors are only logged, and the form then stays empty.
     */
    private void initLatestReport() {
        //如果没有传递过来这个报告，获取最新一个报告
        try {
            initReport = DBHelper.getDbManager().selector(DynamicReport.class)
                    .where("report_type", "=", 2)
                    .orderBy("update_time", true)
                    .findFirst();
            if (initReport != null) {
                showLatestReport();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * In edit mode the original time and stored position are restored. For a template only the
     * time is reset to now, and the position is left to locating. Every other field is copied when
     * it is non-null.
     */
    private void showLatestReport() {
        if (initReport != null) {
            if (type == 1) {
                //编辑报告
                if (initReport.getTime() != null) {
                    viewHolder.textTime.setText(DateUtil.DateToFormatStr(initReport.getTime(),
                            "yyyy-MM-dd HH:mm"));
                }
                showLocation(initReport.getLat() / 600000.0, initReport.getLon() / 600000.0);
            } else {
                viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(),
                        "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getCourse() != null) {
                viewHolder.textCourse.setText(String.valueOf(initReport.getCourse()));
            }
            if (initReport.getSpeed() != null) {
                viewHolder.textSpeed.setText(String.valueOf(initReport.getSpeed()));
            }
            if (initReport.getStatus() != null) {
                // A status code not found in LOAD_STATUS leaves the spinner at its current
                // selection.
                for (int index = 0; index < LOAD_STATUS.length; index++) {
                    if (LOAD_STATUS[index] == initReport.getStatus()) {
                        viewHolder.textStatus.setSelection(index);
                        break;
                    }
                }
            }
            if (initReport.getEap() != null) {
                viewHolder.textEap.setText(initReport.getEap());
            }
            if (initReport.getEtaDate() != null) {
                viewHolder.textEta.setText(DateUtil.DateToFormatStr(initReport.getEtaDate(),
                        "yyyy-MM-dd HH:mm"));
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
                // Directions are stored one lower than the spinner position, so a stored 0 selects
                // position 1; getDynamicReport subtracts the 1 again.
                viewHolder.textWindCourse.setSelection(initReport.getWindCourse() + 1);
            }
            if (initReport.getSwellHeight() != null) {
                viewHolder.textSwellHeight.setText(String.valueOf(initReport.getSwellHeight()));
            }
            if (initReport.getSwellCourse() != null) {
                viewHolder.textSwellCourse.setSelection(initReport.getSwellCourse() + 1);
            }
            if (initReport.getRemark() != null) {
                viewHolder.textRemark.setText(initReport.getRemark());
            }
        }
    }

    /**
     * First half of the picker sequence: stores the date, then opens the time picker with this
     * activity as its listener.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        time[1] = year;
        time[2] = month;
        time[3] = day;

        //选择时间
        Utils.showTimePicker(WriteVoyageWriteReportActivity.this,
                WriteVoyageWriteReportActivity.this);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        time[4] = hourOfDay;
        time[5] = minute;
        onTimeSelect();
        // Reset so the next pick starts from a clean array; initCalendar sets time[0] again.
        time = new int[6];
    }

    /**
     * 日期数据处理
     */
    public void onTimeSelect() {
        Calendar calendar = Calendar.getInstance();
        // The month is zero-based in both the date picker and Calendar, so it is passed through
        // unchanged. Seconds keep the current value, but the format drops them.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        String timeStr = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");
        // time[0] chooses the target field; any other id leaves both fields unchanged.
        switch (time[0]) {
            case R.id.linear_time_click:
                viewHolder.textTime.setText(timeStr);
                break;
            case R.id.linear_eta_click:
                viewHolder.textEta.setText(timeStr);
                break;
            default:
                break;
        }
    }

    //提交表单
    public void submit() {
        //将发送到服务器的数据拼接起来
        getDynamicReport();
        //保存数据
        saveDynamicReport(dynamicReport);
        // The field order and separators form the payload for both send paths: type 2 and report
        // time in seconds, then lon and lat as integers, course, speed, status code, EAP, ETA in
        // seconds, weather values, remark, voyage id and report id. A null value becomes the text
        // null when concatenated.
        String params = "2|" +
                dynamicReport.getTime().getTime() / 1000 + "|" +
                dynamicReport.getLon().intValue() + "|" +
                dynamicReport.getLat().intValue() + "|" +
                dynamicReport.getCourse() + "|" +
                dynamicReport.getSpeed() + "|" +
                dynamicReport.getStatus() + "|" +
                dynamicReport.getEap() + "|" +
                dynamicReport.getEtaDate().getTime() / 1000 + "|" +
                dynamicReport.getWeather() + "|" +
                dynamicReport.getPressure() + "|" +
                dynamicReport.getWindSpeed() + "|" +
                dynamicReport.getWindCourse() + "|" +
                dynamicReport.getSwellHeight() + "|" +
                dynamicReport.getSwellCourse() + "|" +
                dynamicReport.getRemark() + "|" +
                dynamicReport.getVoyageId() + "|" +
                dynamicReport.getReportId();
        params = AndroidUtil.blankNullFields(params, "|");
        Log.i(TAG, "发送数据-" + params);
        //显示加载框
        Dialog dialog = Utils.showLoadingView(WriteVoyageWriteReportActivity.this,
                getString(R.string.text_message_submit));
        //根据不同的网络请求不同的接口
        if (NetWorkUtil.getCurrentNetWork(WriteVoyageWriteReportActivity.this) == NetWorkUtil.SAT_CONBOX) {
            //为2是卫星网络请求地址
            //TODO 如果是编辑的话应该发送什么？
            InterfaceDataReport data = new InterfaceDataReport(
                    ByteUtil.hexStringToBytes(type == 0 ? "000025" : "000026"),
                    params,
                    dynamicReport.getUnionId());
            // On the satellite link the report is only enqueued on ReportQueue, as bytes from
            // GenerateByteUtil keyed by union id, with different header bytes for create and edit.
            // No reply is awaited, so the dialog closes at once and the form stays open.
            ReportQueue.init().addReport(new ByteMessage(null, GenerateByteUtil.getBytes(data), new ByteMessageResponse(dynamicReport.getUnionId(), "03")));
            dialog.dismiss();
        } else {
            // Without a satellite box, the HTTP path needs a network. Create and edit call
            // different URLs built from the same params string.
            if (AndroidUtil.isNetWorkAvailable(WriteVoyageWriteReportActivity.this)) {
                RequestParams request;
                //TODO 如果是编辑的话应该发送什么？
                if (type == 0) {
                    request = new RequestParams(HttpConstant.getSubmitDynamicReport(params));
                } else {
                    request = new RequestParams(HttpConstant.getUpdateDynamicReport(params));
                }
                // onSuccess and onError each dismiss the loading dialog before handling the
                // result.
                x.http().get(request, new Callback.CommonCallback<String>() {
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
                        // A transport error marks the report with send status 4. Only create mode
                        // writes that to the database, so an edited report keeps its stored
                        // status.
                        dynamicReport.setSendStatus(4);
                        if (type == 0) {
                            try {
                                DBHelper.getDbManager().update(dynamicReport);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(WriteVoyageWriteReportActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            } else {
                Toast.makeText(WriteVoyageWriteReportActivity.this,
                        R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }
    }

    /**
     * The reply counts as failed when it cannot be parsed, carries an error code, or has no id,
     * and failures are recorded under the union id. On success the returned id is stored and
     * handed to the caller as report_union_id with RESULT_OK, and then the activity closes.
     */
    private void sendReportCallback(String result) {
        //如果返回为null，说明请求失败。
        SendReportResponse response = GsonUtil.getObject(result, SendReportResponse.class);
        //response==null也可以说明是错误的
        if (response == null || !TextUtils.isEmpty(response.getErrorCode())) {
            updateReportSendFail(String.valueOf(dynamicReport.getUnionId()));
        } else {
            //返回结果为id，说明是发送成功，否则是发送失败
            if (AndroidUtil.isNotEmpty(response.getId())) {
                updateReportSendSuccess(response.getId());
                Intent intent = new Intent();
                intent.putExtra("report_union_id", response.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                updateReportSendFail(String.valueOf(dynamicReport.getUnionId()));
            }
        }
    }

    /**
     * Copies every form field into dynamicReport, creating it on the first call and reusing it
     * afterwards, so a retry or back press after a submit updates the same object and keeps its
     * ids. Pipe characters are removed from free text so the pipe-separated payload keeps its
     * shape. Number fields are parsed with valueOf, which throws NumberFormatException on text the
     * validator would reject; onBackPressed catches that.
     */
    private void getDynamicReport() {
        if (dynamicReport == null) {
            dynamicReport = new DynamicReport();
        }
        // Same mapping as LOAD_STATUS: spinner position 0, 1 or 2 gives status 2, 3 or 4.
        int[] status = {2, 3, 4};
        String time = viewHolder.textTime.getText().toString();
        String textPosition = viewHolder.textPosition.getText().toString();
        double[] position = Utils.getPositionByStr(textPosition);
        String course = viewHolder.textCourse.getText().toString();
        String speed = viewHolder.textSpeed.getText().toString();
        int selectedStatus = viewHolder.textStatus.getSelectedItemPosition();
        String eap = viewHolder.textEap.getText().toString().replace("|", "");
        String eta = viewHolder.textEta.getText().toString();
        //气象数据
        String weather = viewHolder.textWeather.getText().toString().replace("|", "");
        String pressure = viewHolder.textPressure.getText().toString();
        String windSpeed = viewHolder.textWindSpeed.getText().toString();
        int windCourse = viewHolder.textWindCourse.getSelectedItemPosition();
        String swellHeight = viewHolder.textSwellHeight.getText().toString();
        int swellCourse = viewHolder.textSwellCourse.getSelectedItemPosition();
        String remark = viewHolder.textRemark.getText().toString().replace("|", "");
        //赋值给动态报告
        dynamicReport.setReportType(2);
        dynamicReport.setUserId(userId);
        dynamicReport.setVoyageId(voyagePlan.getVoyageId());
        dynamicReport.setTime(DateUtil.str2Date(time, "yyyy-MM-dd HH:mm"));
        // When getPositionByStr returns null, both lat and lon are stored as null.
        dynamicReport.setLat(position == null ? null : position[0]);
        dynamicReport.setLon(position == null ? null : position[1]);
        dynamicReport.setCourse(AndroidUtil.isEmpty(course) ? null : Float.valueOf(course));
        dynamicReport.setSpeed(AndroidUtil.isEmpty(speed) ? null : Float.valueOf(speed));
        dynamicReport.setStatus(status[selectedStatus]);
        dynamicReport.setEap(AndroidUtil.isEmpty(eap) ? null : eap);
        dynamicReport.setEtaDate(AndroidUtil.isEmpty(eta) ? null :
                DateUtil.str2Date(eta, "yyyy-MM-dd HH:mm"));
        dynamicReport.setWeather(AndroidUtil.isEmpty(weather) ? null : weather);
        dynamicReport.setPressure(AndroidUtil.isEmpty(pressure) ? null : Integer.valueOf(pressure));
        dynamicReport.setWindSpeed(AndroidUtil.isEmpty(windSpeed) ? null : Integer.valueOf(windSpeed));
        // Spinner position minus one, e.g. position 3 stores 2 and position 0 stores -1.
        dynamicReport.setWindCourse(windCourse - 1);
        dynamicReport.setSwellHeight(AndroidUtil.isEmpty(swellHeight) ? null : Integer.valueOf(swellHeight));
        dynamicReport.setSwellCourse(swellCourse - 1);
        dynamicReport.setRemark(remark);

        Date nowDate = new Date();
        if (type == 0) {
            //编辑这个报告时候已经发送过了，不重新获取id和创建时间
            if (initReport != null && initReport.getSendStatus() == 1) {
                // In create mode, a template whose send status is 1 lends its union, report and
                // auto ids, so saveDynamicReport updates that row instead of adding one.
                dynamicReport.setUnionId(initReport.getUnionId());
                dynamicReport.setReportId(initReport.getReportId());
                dynamicReport.setAutoId(initReport.getAutoId());
            } else if (dynamicReport.getReportId() == null) {
                //没有发送成功的情况下重新生成
                long id = IdWorker.getId();
                // Otherwise a new IdWorker id is generated only while reportId is still null, and
                // it serves as both union id and report id: id 123 gives unionId 123 and reportId
                // "123".
                dynamicReport.setUnionId(id);
                dynamicReport.setReportId(String.valueOf(id));
                dynamicReport.setInsertTime(nowDate);
            }
        } else {
            //编辑报告
            dynamicReport.setUnionId(initReport.getUnionId());
            // Edit mode always takes the ids from the report being edited and sets insertTime to
            // now.
            dynamicReport.setReportId(initReport.getReportId());
            dynamicReport.setAutoId(initReport.getAutoId());
            dynamicReport.setInsertTime(nowDate);
        }
        // Every build sets send status 1. saveDynamicReport restores the original status for
        // edits, and the HTTP error path replaces it with 4.
        dynamicReport.setSendStatus(1);
        dynamicReport.setUpdateTime(nowDate);
    }

    /**
     * Create mode updates the row when ids were reused from a sent report. Otherwise saveOrUpdate
     * inserts a new row, or updates the row already saved from this form.
     */
    private void saveDynamicReport(DynamicReport dynamicReport) {
        // Database errors are only logged, so callers carry on even when nothing was saved.
        if (dynamicReport != null) {
            try {
                // This branch mirrors the id choice in getDynamicReport: update is used exactly
                // when the ids were copied from an existing report.
                if (type == 0) {
                    if (initReport != null && initReport.getSendStatus() == 1) {
                        DBHelper.getDbManager().update(dynamicReport);
                    } else {
                        DBHelper.getDbManager().saveOrUpdate(dynamicReport);
                    }
                } else {
                    // An edited report keeps its own send status, so it never becomes a draft.
                    dynamicReport.setSendStatus(initReport.getSendStatus());
                    DBHelper.getDbManager().update(dynamicReport);
                }
            } catch (DbException error) {
                error.printStackTrace();
            }
        }
    }

    public void onClick(View v) {
        // Taps are ignored whenever AndroidUtil.isFastDoubleClick reports true, so a quick second
        // tap cannot open two pickers or submit twice.
        if (AndroidUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.linear_time_click:
                initCalendar(R.id.linear_time_click);
                break;
            case R.id.linear_eta_click:
                initCalendar(R.id.linear_eta_click);
                break;
            case R.id.activity_report_submit:
            case R.id.button_report_submit:
                // Both submit buttons only start validation; submit runs from ValidationCallback
                // once all rules pass.
                validator.validate();
                break;
            case R.id.report_locate:
                // Clearing hasLocated lets the next GPS response fill the position again. Passing
                // true means a missing phone fix asks for permissions.
                hasLocated = false;
                initLocation(true);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters while the activity is stopped so GPS events are not delivered to a hidden
        // form; onStart registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check avoids a second registration, because initLayout has already registered before
        // the first start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The current form is saved as a draft before leaving, even when it is incomplete, unless a
        // number field cannot be parsed.
        try {
            // Building the draft also sets send status 1 and may assign a new id in create mode,
            // so the draft is stored under that id.
            getDynamicReport();
            saveDynamicReport(dynamicReport);
        } catch (NumberFormatException error) {
            error.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Bridges Saripaar results to the form: success submits, and failure shows one message.
     */
    class ValidationCallback implements Validator.ValidationListener {

        @Override
        public void onValidationSucceeded() {
            //表单校验成功
            submit();
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            if (AndroidUtil.isNotEmpty(errors)) {
                String message = errors.get(0).getCollatedErrorMessage(WriteVoyageWriteReportActivity.this);
                // Only the first line of the first error is shown, so a field that breaks several
                // rules yields one short toast.
                String result = message.split("\n")[0];
                Toast.makeText(WriteVoyageWriteReportActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Layout resource for this form. Its view ids must match the ViewInject ids in ViewHolder and
     * the ids handled in onClick.
     */
    @Override
    protected int getView() {
        return R.layout.activity_write_report_voyage;
    }
}
