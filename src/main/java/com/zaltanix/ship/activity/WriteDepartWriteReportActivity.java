/*
 * Lets a user fill in, save and send a departure report for a voyage. The user either edits a
 * stored report passed in as report_info or starts a new one prefilled from the latest stored
 * report of report_type 0. The fields sit in ViewHolder, injected by xUtils and checked by
 * Saripaar. Date rows go through a date picker and then a time picker, which share the time array.
 * Position comes from the satellite link as an EventBus GpsStatusResponse or from Android
 * location, and is shown as degree-minute text. On submit, getDynamicReport copies the form into
 * dynamicReport, saveDynamicReport writes it to the local database, and submit sends a
 * pipe-separated string either into the satellite ReportQueue or as an HTTP GET whose reply
 * decides whether the activity finishes.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.NonNull;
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
import org.xutils.db.Selector;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 开船报告编写
 */
public class WriteDepartWriteReportActivity extends BaseWriteReportActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    static class ViewHolder {
        @ViewInject(R.id.text_time)
        TextView textTime;

        /**
         * Accepts degree-minute text such as 31°30.00′S 121°15.00′E, with at most three decimals
         * on the minutes and hemisphere letters matched case-insensitively. showLocation produces
         * text of this shape.
         */
        @NotEmpty(messageResId = R.string.error_location_null)
        @Pattern(caseSensitive = false, messageResId = R.string.error_location_error, regex = "\\d+°\\d+(.\\d{1,3})?′[S|N]\\s+?\\d+°\\d+(.\\d{1,3})?′[E|W]")
        @Order(1)
        @ViewInject(R.id.text_position)
        EditText textPosition;

        /**
         * Course must be digits with up to three decimals: 275.125 passes, while 275.1255 and -5
         * fail.
         */
        @NotEmpty(messageResId = R.string.error_course_null)
        @Pattern(messageResId = R.string.error_course_error, regex = "^\\d+(\\.\\d{1,3})?$")
        @Order(2)
        @ViewInject(R.id.text_course)
        EditText textCourse;

        /**
         * Speed allows one decimal only: 12.5 passes, 12.55 fails.
         */
        @NotEmpty(messageResId = R.string.error_speed_null)
        @Pattern(messageResId = R.string.error_speed_error, regex = "^\\d+(\\.\\d)?$")
        @Order(3)
        @ViewInject(R.id.text_speed)
        EditText textSpeed;

        @ViewInject(R.id.text_status)
        Spinner textStatus;

        @ViewInject(R.id.text_cargo_time)
        TextView textCargoTime;

        @ViewInject(R.id.text_unberthing_time)
        TextView textUnberthingTime;

        @ViewInject(R.id.text_eap)
        EditText textEap;

        @ViewInject(R.id.text_eta)
        TextView textEta;

        @ViewInject(R.id.text_remark)
        ReportRemarkView textRemark;
    }

    private static final String TAG = "WriteDepartReport";
    /**
     * Load status codes for spinner positions 0, 1 and 2. getDynamicReport maps a position to its
     * code and showLatestReport maps a code back to its position, so the spinner's item order must
     * match this array.
     */
    private static final int[] LOAD_STATUS = {2, 3, 4};

    /**
     * Created once in initLayout and kept if initLayout runs again.
     */
    private ViewHolder viewHolder = null;
    private Validator validator;
    private String userId;
    private VoyagePlan voyagePlan;
    /**
     * Report the form is prefilled from: the report_info extra when editing, otherwise the most
     * recently updated stored report of report_type 0, or null.
     */
    private DynamicReport initReport;
    /**
     * Report built from the form. The same object is reused on every getDynamicReport call, so ids
     * set in an earlier call carry over to later calls.
     */
    private DynamicReport dynamicReport;
    /**
     * Picker scratch space: index 0 holds the clicked row id, indexes 1 to 3 the date from
     * onDateSet, and indexes 4 and 5 the hour and minute from onTimeSet.
     */
    private int[] time = new int[6];
    /**
     * Set by the first satellite fix and cleared by the locate button, so only one fix per request
     * fills the position.
     */
    private boolean hasLocated = false;
    /**
     * True once this session has inserted the new report, so later saves update that row instead
     * of inserting another.
     */
    private boolean reportSaved = false;
    private int type = 0;   // 报告类型 0新增 1更新

    @Override
    protected int getView() {
        return R.layout.activity_write_report_depart;
    }

    @Override
    protected void initLayout() {
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
            validator = new Validator(viewHolder);
            validator.setValidationListener(new ValidationCallback());
        }
        // Registers for GpsStatusResponse events. onStart registers only when not already
        // registered, because EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        // voyage_info must be present, because getDynamicReport reads its voyage id.
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        userId = SharedPreferencesUtils.getString(this, "user_id", null);
        Serializable serializable = getIntent().getSerializableExtra("report_info");
        if (serializable != null) {
            initReport = (DynamicReport) serializable;
        }
        // The report time defaults to now. showLatestReport overwrites it only when editing a
        // report that has a stored time.
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
        initStatusSpinner();
        // A report passed in means editing (type 1). Otherwise a new report is prefilled from the
        // database and a fresh position is requested.
        if (initReport != null) {
            type = 1;
            showLatestReport();
        } else {
            initLatestReport();
            // 获取当前定位信息
            if (initLocation(true)) {
                viewHolder.textCourse.requestFocus();
            } else {
                viewHolder.textPosition.requestFocus();
            }
        }
    }

    /**
     * 打开日期选择器
     *
     * @param id 时间类型控件ID
     */
    private void initCalendar(int id) {
        // Remembers which row opened the picker; onTimeSelect switches on it after both dialogs
        // close. The date picker opens at today's date.
        time[0] = id;
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        FragmentManager fragmentManager = getFragmentManager();
        VdsAgent.showDialogFragment(datePickerDialog, fragmentManager, "date");
    }

    /**
     * 获取定位信息
     *
     * @param request 定位权限主动申请
     * @return true定位成功
     */
    private boolean initLocation(boolean request) {
        int network = NetWorkUtil.getCurrentNetWork(this);
        // On the satellite link no position is returned here. The method reports success at once,
        // and the box is filled later when receivedGps gets a GpsStatusResponse.
        if (network == NetWorkUtil.SAT_CONBOX) {
            // 通过卫星通讯获取位置
            GpsInfoTimer.queryGps();
            return true;
        } else {
            Location location = AndroidUtil.getLocation(this);
            if (location != null) {
                showLocation(location.getLatitude(), location.getLongitude());
                return true;
            } else {
                // With request true, a missing location triggers a permission request. The
                // permission callback calls back with false, so a second failure shows a toast
                // instead of asking again.
                if (request) {
                    applyLocation(this);
                } else {
                    Toast toast = Toast.makeText(this, R.string.toast_location_fail, Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                }
                return false;
            }
        }
    }

    /**
     * 接收到最新的位置信息
     *
     * @param gpsStatusResponse 卫星通讯获取到的位置信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedGps(GpsStatusResponse gpsStatusResponse) {
        // Raw lat and lon are divided by 600000.0 before display; for example, 18900000 becomes
        // 31.5 degrees.
        if (gpsStatusResponse != null && !hasLocated) {
            hasLocated = true;
            // Only the first satellite fix after a locate request fills the position box. Later
            // responses are ignored, so they cannot overwrite a position the user has typed.
            showLocation(gpsStatusResponse.getLat() / 600000.0, gpsStatusResponse.getLon() / 600000.0);
        }
    }

    /**
     * 根据经纬度输入框
     *
     * @param lat 纬度
     * @param lon 经度
     */
    private void showLocation(double lat, double lon) {
        // The sign picks the hemisphere letter, and the magnitude splits into whole degrees and
        // minutes with two decimals. For example, lat -31.5 and lon 121.25 give 31°30.00′S
        // 121°15.00′E, which matches the position pattern.
        StringBuilder sb = new StringBuilder();
        DecimalFormat format = new DecimalFormat("#0.00");
        if (lat < 0) {
            double latitude = Math.abs(lat);
            int latDegree = (int) latitude;
            double latMm = ((latitude % 1) * 60);
            sb.append(latDegree).append("°").append(format.format(latMm)).append("′S");
        } else {
            int latDegree = (int) lat;
            double latMm = ((lat % 1) * 60);
            sb.append(latDegree).append("°").append(format.format(latMm)).append("′N");
        }
        sb.append(" ");
        if (lon < 0) {
            double lonLatitude = Math.abs(lon);
            int lonDegree = (int) lonLatitude;
            double lonMm = ((lonLatitude % 1) * 60);
            sb.append(lonDegree).append("°").append(format.format(lonMm)).append("′W");
        } else {
            int lonDegree = (int) lon;
            double lonMm = ((lon % 1) * 60);
            sb.append(lonDegree).append("°").append(format.format(lonMm)).append("′E");
        }
        viewHolder.textPosition.setText(sb.toString());
    }

    /**
     * 动态申请获取定位权限
     */
    private void applyLocation(Activity activity) {
        // Request code 0 is the code onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // Only the first result is checked, which is the coarse location permission, listed
            // first in applyLocation.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 获取到定位权限
                initLocation(false);
            } else {
                Toast toast = Toast.makeText(this, R.string.toast_location_fail, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
        }
    }

    /**
     * 初始化装卸货动态的下拉框选项
     */
    private void initStatusSpinner() {
        String[] status = getResources().getStringArray(R.array.item_voyage_status);
        // If the array is empty, no adapter is set.
        if (AndroidUtil.isNotEmpty(status)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_spinner, status);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.textStatus.setAdapter(adapter);
        }
    }

    /**
     * 初始化最新的一条动态报告信息
     */
    private void initLatestReport() {
        try {
            // Picks the newest report_type 0 row by update_time, descending. A new report is
            // therefore prefilled from the last one saved, including an unsent draft whose ids
            // getDynamicReport will then reuse.
            Selector selector = DBHelper.getDbManager().selector(DynamicReport.class);
            selector.where("report_type", "=", Integer.valueOf(0));
            selector.orderBy("update_time", true);
            initReport = (DynamicReport) selector.findFirst();
            if (initReport != null) {
                showLatestReport();
            }
        } catch (Exception e) {
            // A database failure just leaves the form unfilled.
            e.printStackTrace();
        }
    }

    /**
     * 显示已编辑的动态报告信息
     */
    private void showLatestReport() {
        if (initReport != null) {
            // Only an edited report restores its stored time and position. A new report keeps the
            // current time and gets its position from initLocation.
            if (type == 1) {
                // 更新报告
                if (initReport.getTime() != null) {
                    viewHolder.textTime.setText(DateUtil.DateToFormatStr(initReport.getTime(), "yyyy-MM-dd HH:mm"));
                }
                showLocation(initReport.getLat() / 600000.0, initReport.getLon() / 600000.0);
            } else {
                // 新增报告
                viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getCourse() != null) {
                viewHolder.textCourse.setText(String.valueOf(initReport.getCourse()));
            }
            if (initReport.getSpeed() != null) {
                viewHolder.textSpeed.setText(String.valueOf(initReport.getSpeed()));
            }
            if (initReport.getStatus() != null) {
                // Converts the stored code back to a spinner position; for example, status 3
                // selects position 1. A code not in LOAD_STATUS leaves the spinner unchanged.
                for (int i = 0; i < LOAD_STATUS.length; i++) {
                    if (LOAD_STATUS[i] == initReport.getStatus()) {
                        // 定位到下拉选
                        viewHolder.textStatus.setSelection(i);
                        break;
                    }
                }
            }
            if (initReport.getCargoTime() != null) {
                viewHolder.textCargoTime.setText(DateUtil.DateToFormatStr(initReport.getCargoTime(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getUnBerthingTime() != null) {
                viewHolder.textUnberthingTime.setText(DateUtil.DateToFormatStr(initReport.getUnBerthingTime(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getEap() != null) {
                viewHolder.textEap.setText(initReport.getEap());
            }
            if (initReport.getEtaDate() != null) {
                viewHolder.textEta.setText(DateUtil.DateToFormatStr(initReport.getEtaDate(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getRemark() != null) {
                viewHolder.textRemark.setText(initReport.getRemark());
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, which is the form Calendar.set in onTimeSelect expects.
        time[1] = year;
        time[2] = monthOfYear;
        time[3] = dayOfMonth;
        // This activity is passed as the listener, so the chosen time returns through onTimeSet.
        Utils.showTimePicker(this, this);
    }

    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
        time[4] = hourOfDay;
        time[5] = minute;
        // onTimeSelect must run before the array is replaced below, because it reads every slot,
        // including the row id.
        onTimeSelect();
        time = new int[6];  // 清空
    }

    /**
     * 选择时间之后
     */
    public void onTimeSelect() {
        Calendar calendar = Calendar.getInstance();
        // Seconds are not set here, but the yyyy-MM-dd HH:mm format drops them.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        String text = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");
        // An id other than the four picker rows leaves every field unchanged.
        switch (time[0]) {
            case R.id.linear_time_click:
                // 申报时间
                viewHolder.textTime.setText(text);
                break;
            case R.id.linear_cargo_time_click:
                // 装货完毕时间
                viewHolder.textCargoTime.setText(text);
                break;
            case R.id.linear_unberthing_time_click:
                // EDT时间
                viewHolder.textUnberthingTime.setText(text);
                break;
            case R.id.linear_eta_click:
                // ETA时间
                viewHolder.textEta.setText(text);
                break;
        }
    }

    /**
     * 提交表单前输入框校验回调
     */
    class ValidationCallback implements Validator.ValidationListener {

        /**
         * Runs only when all annotated fields pass, so course and speed match their numeric
         * patterns whenever submit runs from here.
         */
        @Override
        public void onValidationSucceeded() {
            submit();
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            // Only the first line of the first error is shown, so each toast names one problem at
            // a time.
            if (AndroidUtil.isNotEmpty(errors)) {
                Toast toast = Toast.makeText(WriteDepartWriteReportActivity.this,
                        errors.get(0).getCollatedErrorMessage(WriteDepartWriteReportActivity.this).split("\n")[0], Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
        }
    }

    /**
     * 提交开船报告
     */
    public void submit() {
        // getDynamicReport sets send status 1; it is raised to 2 before the save, so the stored
        // row carries status 2 rather than the draft status 1.
        getDynamicReport();
        dynamicReport.setSendStatus(2);
        saveDynamicReport(dynamicReport);
        StringBuilder builder = new StringBuilder();
        // Fields are pipe-separated in a fixed order, starting with report kind 0, and longitude
        // comes before latitude. Times are sent in seconds; for example, 1234567 ms becomes 1234.
        // eap and remark had their pipes stripped in getDynamicReport, so they cannot shift later
        // fields.
        builder.append("0")                                                                                     // 开船报告
                .append("|").append(dynamicReport.getTime().getTime() / 1000)                                   // 申报时间
                .append("|").append(dynamicReport.getLon().intValue())                                          // 经度
                .append("|").append(dynamicReport.getLat().intValue())                                          // 纬度
                .append("|").append(dynamicReport.getCourse())                                                  // 航向
                .append("|").append(dynamicReport.getSpeed())                                                   // 航速
                .append("|").append(dynamicReport.getStatus())                                                  // 装卸货动态
                .append("|").append(dynamicReport.getCargoTime() != null ?                                      // 装货完毕时间
                        dynamicReport.getCargoTime().getTime() / 1000 : "")
                .append("|").append(dynamicReport.getUnBerthingTime() != null ?                                 // EDT时间
                        dynamicReport.getUnBerthingTime().getTime() / 1000 : "")
                .append("|").append(dynamicReport.getEap())                                                     // 下一港
                .append("|").append(dynamicReport.getEtaDate() != null ?                                        // ETA时间
                        dynamicReport.getEtaDate().getTime() / 1000 : "")
                .append("|").append(dynamicReport.getRemark())                                                  // 备注
                .append("|").append(dynamicReport.getVoyageId())                                                // 航次ID
                .append("|").append(dynamicReport.getReportId());                                               // 业务报告ID
        String report = builder.toString();
        // Null fields are appended as the text "null" and are blanked here, so an absent ETA
        // becomes an empty slot between two pipes.
        report = AndroidUtil.blankNullFields(report, "|");
        Log.i(TAG, "发送数据-" + report);

        // 加载提示图标
        final Dialog loadingDialog = Utils.showLoadingView(this, getString(R.string.text_message_submit));

        int network = NetWorkUtil.getCurrentNetWork(this);
        if (network == NetWorkUtil.SAT_CONBOX) {
            // 通过卫星通讯发送数据
            byte[] bytes = ByteUtil.hexStringToBytes(type == 0 ? "000025" : "000026");
            InterfaceDataReport dataIridiumReport = new InterfaceDataReport(bytes, report, dynamicReport.getUnionId());
            // The report is queued with its union id and the dialog closes at once. This path
            // neither waits for a reply nor finishes the activity.
            ReportQueue.init().addReport(new ByteMessage(null, GenerateByteUtil.getBytes(dataIridiumReport), new ByteMessageResponse(dynamicReport.getUnionId(), "03")));
            loadingDialog.dismiss();
        } else {
            // 通过网络发送数据
            if (AndroidUtil.isNetWorkAvailable(this)) {
                // type picks the submit or the update endpoint, and the report string is built
                // into the URL of a GET request.
                RequestParams requestParams = type == 0 ? new RequestParams(HttpConstant.getSubmitDynamicReport(report)) : new RequestParams(HttpConstant.getUpdateDynamicReport(report));
                x.http().get(requestParams, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        loadingDialog.dismiss();
                        Log.i(TAG, "onSuccess: " + result);
                        sendReportCallback(result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.i(TAG, "onError: " + ex.getMessage());
                        loadingDialog.dismiss();
                        // A failed request marks the report with status 4, but only a new report
                        // is written back. An edited report keeps the status that
                        // saveDynamicReport copied from initReport.
                        dynamicReport.setSendStatus(4);
                        if (type == 0) {
                            try {
                                DBHelper.getDbManager().update(dynamicReport);
                            } catch (DbException dbException) {
                                dbException.printStackTrace();
                            }
                        }
                        Toast toast = Toast.makeText(WriteDepartWriteReportActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                    }
                });
            } else {
                // With no network, the row saved above keeps status 2 and only a toast appears.
                loadingDialog.dismiss();
                Toast toast = Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
        }
    }

    /**
     * 解析报告发送Http请求的响应结果
     *
     * @param result 服务端响应字符串
     */
    private void sendReportCallback(String result) {
        SendReportResponse sendReportResponse = GsonUtil.getObject(result, SendReportResponse.class);
        // Success needs a parsed reply, an empty error code and a non-empty id. Any other reply is
        // recorded as a failure under this report's union id.
        if (sendReportResponse != null && TextUtils.isEmpty(sendReportResponse.getErrorCode())) {
            if (AndroidUtil.isNotEmpty(sendReportResponse.getId())) {
                // 业务报告发送成功
                updateReportSendSuccess(sendReportResponse.getId());
                Intent intent = new Intent();
                intent.putExtra("report_union_id", sendReportResponse.getId());
                // The caller receives the returned id as report_union_id.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // 业务报告发送失败
                updateReportSendFail(String.valueOf(dynamicReport.getUnionId()));
            }
        } else {
            // 业务报告发送失败
            updateReportSendFail(String.valueOf(dynamicReport.getUnionId()));
        }
    }

    /**
     * 获取动态报告信息
     */
    private void getDynamicReport() {
        if (dynamicReport == null) {
            dynamicReport = new DynamicReport();
        }
        // Reads every field as text; empty optional fields become null below.
        String time = viewHolder.textTime.getText().toString();
        String position = viewHolder.textPosition.getText().toString();
        double[] positionDouble = Utils.getPositionByStr(position);
        String course = viewHolder.textCourse.getText().toString();
        String speed = viewHolder.textSpeed.getText().toString();
        int loadStatus = viewHolder.textStatus.getSelectedItemPosition();
        String cargoTime = viewHolder.textCargoTime.getText().toString();
        String unburthingTime = viewHolder.textUnberthingTime.getText().toString();
        // Pipes are removed because the report string built in submit uses | as its separator.
        String eap = viewHolder.textEap.getText().toString().replace("|", "");
        String etaDate = viewHolder.textEta.getText().toString();
        String remark = viewHolder.textRemark.getText().toString().replace("|", "");

        dynamicReport.setReportType(0);
        dynamicReport.setUserId(userId);
        dynamicReport.setVoyageId(voyagePlan.getVoyageId());
        dynamicReport.setTime(DateUtil.str2Date(time, "yyyy-MM-dd HH:mm"));
        dynamicReport.setLat(positionDouble == null ? null : positionDouble[0]);
        dynamicReport.setLon(positionDouble == null ? null : positionDouble[1]);
        // Float.valueOf throws NumberFormatException for text the validator would reject. This
        // matters on back press, where no validation runs.
        dynamicReport.setCourse(AndroidUtil.isEmpty(course) ? null : Float.valueOf(course));
        dynamicReport.setSpeed(AndroidUtil.isEmpty(speed) ? null : Float.valueOf(speed));
        // The spinner position indexes LOAD_STATUS; for example, position 2 stores code 4.
        dynamicReport.setStatus(LOAD_STATUS[loadStatus]);
        dynamicReport.setCargoTime(AndroidUtil.isEmpty(cargoTime) ? null : DateUtil.str2Date(cargoTime, "yyyy-MM-dd HH:mm"));
        dynamicReport.setUnBerthingTime(AndroidUtil.isEmpty(unburthingTime) ? null : DateUtil.str2Date(unburthingTime, "yyyy-MM-dd HH:mm"));
        dynamicReport.setEap(AndroidUtil.isEmpty(eap) ? null : eap);
        dynamicReport.setEtaDate(AndroidUtil.isEmpty(etaDate) ? null : DateUtil.str2Date(etaDate, "yyyy-MM-dd HH:mm"));
        dynamicReport.setRemark(AndroidUtil.isEmpty(remark) ? null : remark);

        Date date = new Date();
        // For a new report, the ids of an unsent draft are reused, so the save updates that row.
        // Otherwise one id is created on the first call and kept afterwards, since dynamicReport
        // is reused and reportSaved stays true.
        if (type == 0) {
            // 新建报告
            if (initReport != null && initReport.getSendStatus() == 1) {
                // 上次已编辑的报告没有发送出去
                dynamicReport.setUnionId(initReport.getUnionId());
                dynamicReport.setReportId(initReport.getReportId());
                dynamicReport.setAutoId(initReport.getAutoId());
            } else if (!reportSaved) {
                // 重新编辑一条报告信息
                Long unionId = IdWorker.getId();
                // One IdWorker value serves as both the union id and, as text, the report id.
                dynamicReport.setUnionId(unionId);
                dynamicReport.setReportId(String.valueOf(unionId));
                dynamicReport.setInsertTime(date);
            }
        } else {
            // 更新报告
            dynamicReport.setUnionId(initReport.getUnionId());
            dynamicReport.setReportId(initReport.getReportId());
            dynamicReport.setAutoId(initReport.getAutoId());
            dynamicReport.setInsertTime(date);
        }
        // Every call leaves send status 1 and the current update time; submit raises the status
        // afterwards.
        dynamicReport.setSendStatus(1);
        dynamicReport.setUpdateTime(date);
    }

    /**
     * 将动态报告信息存入数据库中
     *
     * @param dynamicReport 动态报告
     */
    private void saveDynamicReport(DynamicReport dynamicReport) {
        if (dynamicReport != null) {
            try {
                if (type == 0) {
                    // Updates when the row already exists, either the reused draft or a row this
                    // session inserted.
                    if ((initReport != null && initReport.getSendStatus() == 1) || reportSaved) {
                        DBHelper.getDbManager().update(dynamicReport);
                    } else {
                        // saveBindingId inserts the row and, as in xUtils, writes the generated id
                        // back into the object, so later update calls on the same object target
                        // the new row.
                        DBHelper.getDbManager().saveBindingId(dynamicReport);
                        reportSaved = true;
                    }
                } else {
                    // An edited report keeps its own send status, so it never becomes a draft.
                    dynamicReport.setSendStatus(initReport.getSendStatus());
                    DBHelper.getDbManager().update(dynamicReport);
                }
            } catch (DbException e) {
                // Database errors are only logged; submit still goes on to send.
                e.printStackTrace();
            }
        }
    }

    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Taps too close together are dropped, so one press cannot submit twice.
        if (AndroidUtil.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_back:
                // 回退上一页Activity
                onBackPressed();
                break;
            case R.id.activity_report_submit:
            case R.id.button_report_submit:
                // 提交开船报告
                validator.validate();
                break;
            case R.id.linear_time_click:
                // 申报时间
                initCalendar(R.id.linear_time_click);
                break;
            case R.id.linear_cargo_time_click:
                // 装货完毕时间
                initCalendar(R.id.linear_cargo_time_click);
                break;
            case R.id.linear_unberthing_time_click:
                // EDT时间
                initCalendar(R.id.linear_unberthing_time_click);
                break;
            case R.id.linear_eta_click:
                // ETA时间
                initCalendar(R.id.linear_eta_click);
                break;
            case R.id.report_locate:
                // 获取当前定位信息
                hasLocated = false;
                initLocation(true);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered while stopped, so satellite fixes that arrive in the background are not
        // shown.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Only a new report is kept as a draft on leaving; changes to an existing report are not
        // saved. With no validation, a bad course or speed throws NumberFormatException before the
        // save, and catching it lets the activity still close.
        if (type == 0) {
            try {
                getDynamicReport();
                saveDynamicReport(dynamicReport);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }
}
