/*
 * Lets the user fill in and send a ship position report: time, latitude and longitude, course,
 * speed, remark and a status picked from a spinner. The position comes from a saved last fix, the
 * device location (after a runtime permission request if needed), a GPS status event on EventBus,
 * or manual entry in a dialog. showLocation keeps lat and lon as degrees scaled by 600000 and
 * shows them as degrees and decimal minutes. On submit, getDynamicReport checks the fields and
 * copies them into a DynamicReport; submit then saves a local group message, queues the outgoing
 * report and opens the group message screen.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbGroupUser;
import com.zaltanix.ship.model.db.DynamicReport;
import com.zaltanix.ship.model.iridium.mt.control.GpsStatusResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.IdWorker;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.view.LocationInputDialog;
import com.zaltanix.ship.view.ReportRemarkView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class WriteLocationActivity extends BaseAppCompatActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Validator.ValidationListener {
    private static final String TAG = WriteLocationActivity.class.getSimpleName();

    /**
     * Filled by x.view().inject in initLayout, so none of these views may be touched before that
     * call.
     */
    @ViewInject(R.id.text_time)
    private TextView editTime;
    @ViewInject(R.id.text_position_lon)
    private TextView editLon;
    @ViewInject(R.id.text_position_lat)
    private TextView editLat;
    @ViewInject(R.id.text_speed)
    private EditText editSpeed;
    @ViewInject(R.id.text_remark)
    private ReportRemarkView editRemark;
    @ViewInject(R.id.text_course)
    private EditText editCourse;
    @ViewInject(R.id.text_write_report_status)
    private Spinner spinnerStatus;

    /**
     * Created on the first submit attempt and reused by later attempts; it is refilled each time
     * getDynamicReport runs.
     */
    private DynamicReport dynamicReport = null;
    /**
     * Both hold degrees multiplied by 600000, as set in showLocation, and are sent in that scaled
     * form.
     */
    private double lon;
    private double lat;
    /**
     * Scratch buffer for the date-then-time picker sequence: onDateSet fills slots 1 to 3,
     * onTimeSet fills slots 4 and 5, then replaces the array.
     */
    private int time[] = new int[6];
    private Validator validator;
    private long groupId;
    private String mmsi;
    private String userId;

    /**
     * Once true, later GPS events no longer overwrite the shown position. It is also set after the
     * first failed manual locate.
     */
    private boolean hasAutoLocate = false;

    private String[] statusArr;
    /**
     * Maps each spinner label to the status code sent in the report. It stays empty unless the
     * string array has exactly four entries, in which case the lookup in getDynamicReport yields
     * null.
     */
    private Map<String, Integer> statusMap = new HashMap<>();

    @Override
    protected int getView() {
        return R.layout.activity_write_position;
    }

    @Override
    protected void initLayout() {
        // Views must be injected before the validator and spinner code below, or the fields would
        // still be null.
        x.view().inject(this);

        validator = new Validator(this);
        validator.setValidationListener(this);

        statusArr = getResources().getStringArray(R.array.item_position_status);
        // The codes are tied to array positions, so reordering the string resource changes which
        // code each label sends.
        if (statusArr.length == 4) {
            statusMap.put(statusArr[0], 2);
            statusMap.put(statusArr[1], 3);
            statusMap.put(statusArr[2], 6);
            statusMap.put(statusArr[3], 7);
        }
    }

    @Override
    protected void initData() {
        // The stored values are the scaled longs written by getDynamicReport. Dividing by 600000
        // turns them back into degrees, and showLocation scales them up again. A stored 0 in
        // either field counts as no saved fix.
        long latitude = SharedPreferencesUtils.getLong(this, "last_latitude", 0);
        long longitude = SharedPreferencesUtils.getLong(this, "last_longitude", 0);
        if (latitude != 0 && longitude != 0) {
            showLocation(latitude / 600000d, longitude / 600000d);
        }
        // Passing true means a missing device location triggers a permission request, and
        // onRequestPermissionsResult retries with false.
        initLocation(true);
        initTime();
        initStatusSpinner();
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        try {
            // Only the first group row for this user is used. If none exists, groupId stays 0,
            // which then goes into the report and the message.
            DbGroupUser dbGroupUser = DBHelper.getDbManager().selector(DbGroupUser.class).where("user_id", "=", userId).findFirst();
            if (dbGroupUser != null) {
                groupId = dbGroupUser.getGroupId();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so GPS events only arrive while the screen is
        // visible.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedGps(GpsStatusResponse response) {
        Toast.makeText(this, R.string.toast_location_success, Toast.LENGTH_SHORT).show();
        // Only the first non-null response moves the position. The success toast above still shows
        // for every event.
        if (response != null && !hasAutoLocate) {
            hasAutoLocate = true;
            showLocation(response.getLat() / 600000d, response.getLon() / 600000d);
        }
    }

    private void initStatusSpinner() {
        if (AndroidUtil.isNotEmpty(statusArr)) {
            ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this,
                    R.layout.view_spinner, statusArr);
            //设置下拉列表的风格
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerStatus.setAdapter(mAdapter);
        }
    }

    private void initTime() {
        editTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
    }

    /**
     * Returns true only when a device location was found and shown. In the null case with
     * autoLocate false, both branches show the same failure toast; the second also sets
     * hasAutoLocate so later GPS events are ignored.
     */
    private boolean initLocation(boolean autoLocate) {
        Location location = AndroidUtil.getLocation(this);
        if (location == null) {
            if (autoLocate) {
                applyLocation(this);
                return false;
            }

            if (hasAutoLocate) {
                Toast toast = getToast(R.string.toast_location_fail);
                toast.show();
                return false;
            }

            hasAutoLocate = true;
            Toast toast = getToast(R.string.toast_location_fail);
            toast.show();
            return false;
        }
        Toast.makeText(this, R.string.toast_location_success, Toast.LENGTH_SHORT).show();
        showLocation(location.getLatitude(), location.getLongitude());
        return true;
    }

    @SuppressLint("ResourceAsColor")
    private void showDateDialog() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        dpd.setVersion(DatePickerDialog.Version.VERSION_2);
        dpd.show(getFragmentManager(), "date");
    }

    /**
     * Type 0 edits longitude and type 1 latitude, matching the switch in onConfirm. The confirmed
     * value is stored into lon or lat as it is, with no rescaling.
     */
    private void showLocationDialog(int type, double location) {
        LocationInputDialog locationInputDialog = new LocationInputDialog(this, 0, type, location);
        locationInputDialog.setOnLocationInputListener(new LocationInputDialog.OnLocationInput() {
            @Override
            public void onConfirm(double location, int type, String text) {
                switch (type) {
                    case 0:
                        editLon.setText(text);
                        lon = location;
                        break;
                    case 1:
                        lat = location;
                        editLat.setText(text);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void cancel() {

            }
        });
        locationInputDialog.show();
    }

    /**
     * Takes signed degrees. For example, 31.5 stores lat = 18,900,000, and the fraction 0.5 × 60 =
     * 30 gives "31°30.000′N". An input of -31.5 uses the absolute value and gives "31°30.000′S".
     * The variables named second actually hold minutes.
     */
    private void showLocation(double latitude, double longitude) {
        lat = latitude * 600000d;
        lon = longitude * 600000d;

        String latStr, lonStr;
        String leavStrLat, leavStrLon;

        // Three decimals of minutes. With DecimalFormat's default half-even rounding, a fraction
        // near 1 can show as 60.000.
        DecimalFormat df = new DecimalFormat("#0.000");

        if (latitude < 0) {
            double dLat = Math.abs(latitude);
            latStr = (int) dLat + "°";
            double second = (dLat % 1) * 60;
            String sSecondLat = df.format(second);
            leavStrLat = sSecondLat + "′S";
        } else {
            latStr = (int) (latitude) + "°";
            double second = (latitude % 1) * 60;
            String sSecondLat = df.format(second);
            leavStrLat = sSecondLat + "′N";
        }

        if (longitude < 0) {
            double dLon = Math.abs(longitude);
            lonStr = (int) dLon + "°";
            double second = (dLon % 1) * 60;
            String sSecondLon = df.format(second);
            leavStrLon = sSecondLon + "′W";
        } else {
            lonStr = (int) (longitude) + "°";
            double second = (longitude % 1) * 60;
            String sSecondLon = df.format(second);
            leavStrLon = sSecondLon + "′E";
        }
        editLon.setText(lonStr + leavStrLon);
        editLat.setText(latStr + leavStrLat);
    }

    private void applyLocation(Activity context) {
        // Request code 0 is the one onRequestPermissionsResult matches. Both coarse and fine
        // location are asked for together.
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Only the first result (coarse location) is checked before the retry with
                // autoLocate false.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation(false);
                } else {
                    if (hasAutoLocate) {
                        Toast toast = getToast(R.string.toast_location_fail);
                        toast.show();
                        return;
                    }

                    hasAutoLocate = true;
                    Toast toast = getToast(R.string.toast_location_fail);
                    toast.show();
                    return;

                }
            }

            default:
                break;
        }
    }

    /**
     * Keeps absent values as empty fields instead of the text "null" in the pipe-separated string.
     */
    private static String orEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Order matters. The network check comes first, then validation fills dynamicReport, and only
     * then are the message and queue entry built from it. Any failure returns before anything is
     * saved or sent.
     */
    private void submit() {
        if (!AndroidUtil.isNetWorkAvailable(this)) {
            Toast toast = getToast(R.string.toast_connect_network);
            toast.show();
            return;
        }
        if (!getDynamicReport()) {
            return;
        }
        // Pattern "#" writes the scaled coordinates as whole numbers. For example, 18900000.4
        // becomes "18900000", with half-even rounding.
        DecimalFormat format = new DecimalFormat("#");
        Long msgId = IdWorker.getId();
        // There are thirteen pipe-separated fields: the group, report time in seconds, lon, lat,
        // course, speed, remark, mmsi, msgId, user, msgId again, insert time in milliseconds and
        // status. The remark has already had '|' removed.
        String messageStr = groupId + "|" + (dynamicReport.getTime().getTime() / 1000) + "|"
                + format.format(dynamicReport.getLon()) + "|" + format.format(dynamicReport.getLat())
                + "|" + orEmpty(dynamicReport.getCourse()) + "|" + orEmpty(dynamicReport.getSpeed()) + "|" + orEmpty(dynamicReport.getRemark())
                + "|" + mmsi + "|" + msgId + "|" + userId + "|"
                + msgId + "|" + dynamicReport.getInsertTime().getTime() + "|" + orEmpty(dynamicReport.getStatus());
        // Unset course, speed, remark or status are written as empty fields; the remark text
        // itself is kept as entered, less the separators '|' and '~'.

        DbGroupMessage groupMessage = new DbGroupMessage();
        // Holds the same report as the local chat copy, with '~' as separator, in the order lon,
        // lat, speed, course, remark, time in seconds and status.
        groupMessage.setContent(AndroidUtil.blankNullFields(format.format(dynamicReport.getLon()) + "~" + format.format(dynamicReport.getLat()) + "~"
                + dynamicReport.getSpeed() + "~" + dynamicReport.getCourse() + "~"
                + dynamicReport.getRemark() + "~" + (dynamicReport.getTime().getTime() / 1000) + "~" + dynamicReport.getStatus(), "~"));

        groupMessage.setSendTime(dynamicReport.getInsertTime());
        groupMessage.setMsgId(msgId);
        groupMessage.setRead(true);
        groupMessage.setMmsi(mmsi);
        groupMessage.setFrom(userId);
        groupMessage.setGroupId(String.valueOf(groupId));
        groupMessage.setType(8);
        try {
            // A failed save is only printed. The queue entry is still added and the screen still
            // closes.
            DBHelper.getDbManager().save(groupMessage);
        } catch (DbException e) {
            e.printStackTrace();
        }

        QueueMessage queueMessage = new QueueMessage(1, System.currentTimeMillis(), 5, String.valueOf(groupMessage.getMsgId()));
        // The same messageStr is used both as the binary payload (with the report's unionId) and
        // in the URL, so both transports carry identical fields.
        queueMessage.setBytes(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("00006e"), messageStr, dynamicReport.getUnionId())));
        queueMessage.setUrl(HttpConstant.getUrl("00006e", messageStr));
        SendMessageQueue.getInstance().addMessage(queueMessage);
        // Opens the chat for the report's group and closes this form, so pressing back does not
        // return to an already submitted report.
        Intent intent = new Intent(this, GroupMessageActivity.class);
        intent.putExtra("group_contacts_id", groupId);
        startActivity(intent);
        finish();
    }

    private boolean getDynamicReport() {
        if (dynamicReport == null) {
            dynamicReport = new DynamicReport();
        }
        // Parses the same "yyyy-MM-dd HH:mm" pattern that initTime and onTimeSet write into the
        // field.
        dynamicReport.setTime(DateUtil.str2Date(editTime.getText().toString(), "yyyy-MM-dd HH:mm"));

        // Only checks that some text is shown. The value stored is the lat field from showLocation
        // or the location dialog.
        if (AndroidUtil.isEmpty(editLat.getText().toString())) {
            Toast toast = getToast(R.string.write_location_error_lat_null);
            toast.show();
            return false;
        }
        dynamicReport.setLat(lat);

        if (AndroidUtil.isEmpty(editLon.getText().toString())) {
            Toast toast = getToast(R.string.write_location_error_lon_null);
            toast.show();
            return false;
        }
        dynamicReport.setLon(lon);
        // The last fix is saved as truncated longs before course and speed are checked, so it is
        // kept even if a later check fails.
        SharedPreferencesUtils.setLong(this, "last_latitude", (long) lat);
        SharedPreferencesUtils.setLong(this, "last_longitude", (long) lon);
        String s = editCourse.getText().toString();
        if (AndroidUtil.isNotEmpty(s)) {
            float courseF;
            try {
                courseF = Float.valueOf(s);
            } catch (NumberFormatException e) {
                Toast toast = getToast(R.string.write_location_toast_course_error);
                toast.show();
                return false;
            }
            // The course must be between 0 and 360 inclusive. For example, 360 passes and 360.5 is
            // rejected.
            if (courseF < 0 || courseF > 360) {
                Toast toast = getToast(R.string.write_location_toast_course_error);
                toast.show();
                return false;
            }
            dynamicReport.setCourse(Float.valueOf(s));
        }

        // The selected label is looked up in statusMap. An unmapped label leaves the status null,
        // which orEmpty sends as an empty field.
        dynamicReport.setStatus(statusMap.get(statusArr[spinnerStatus.getSelectedItemPosition()]));

        s = editSpeed.getText().toString();
        // Speed is only checked for being a number; no range is enforced.
        if (AndroidUtil.isNotEmpty(s)) {
            try {
                dynamicReport.setSpeed(Float.valueOf(s));
            } catch (NumberFormatException e) {
                Toast toast = getToast(R.string.error_speed_error);
                toast.show();
                return false;
            }
        }
        // Removes both separators so the remark cannot shift the fields of messageStr or the '~'
        // content.
        dynamicReport.setRemark(editRemark.getText().replace("|", "").replace("~", ""));
        // A single generated id serves as both reportId and unionId, and unionId goes into the
        // queued payload.
        long id = IdWorker.getId();
        dynamicReport.setReportId(String.valueOf(id));
        Date date = new Date();
        dynamicReport.setInsertTime(date);
        dynamicReport.setUpdateTime(date);
        dynamicReport.setUnionId(id);

        return true;
    }

    private void saveReport() {
        try {
            // A failed save is only printed.
            DBHelper.getDbManager().saveBindingId(dynamicReport);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back: {
                finish();
                break;
            }
            case R.id.button_report_submit: {
                // A second tap in quick succession is dropped, so one press cannot queue the
                // report twice.
                if (AndroidUtil.isFastDoubleClick()) {
                    return;
                }
                submit();
                break;
            }
            case R.id.linear_position: {
                initLocation(false);
                break;
            }
            case R.id.linear_time_click: {
                showDateDialog();
                break;
            }
            case R.id.text_position_lon: {
                // Hands the dialog the current scaled value of the coordinate being edited.
                showLocationDialog(0, lon);
                break;
            }
            case R.id.text_position_lat: {
                showLocationDialog(1, lat);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        time[1] = year;
        // The month from the picker is zero-based, which is what Calendar.set expects in
        // onTimeSet.
        time[2] = monthOfYear;
        time[3] = dayOfMonth;
        Utils.showTimePicker(this, this);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        time[4] = hourOfDay;
        time[5] = minute;
        Calendar calendar = Calendar.getInstance();
        // This five-argument set leaves the seconds from the current time in place, but the format
        // below drops them.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        String str = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");
        editTime.setText(str);
        // Clears the buffer so the next date pick starts empty.
        time = new int[6];
    }

    /**
     * Same ending as submit: it opens the group chat and closes this screen. The result string is
     * not read.
     */
    private void sendReportCallback(String result) {
        Intent intent = new Intent(this, GroupMessageActivity.class);
        intent.putExtra("group_contacts_id", groupId);
        startActivity(intent);
        finish();
    }

    /**
     * Both overloads centre the toast on screen; the caller still has to call show.
     */
    private Toast getToast(int id) {
        Toast toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    private Toast getToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    @Override
    public void onValidationSucceeded() {
        submit();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        if (AndroidUtil.isNotEmpty(errors)) {
            // Shows only the first line of the first error's collated message.
            Toast toast = getToast(errors.get(0).getCollatedErrorMessage(this).split("\n")[0]);
            toast.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must mirror the register in onStart. Unregistering without a matching register would
        // throw from EventBus.
        EventBus.getDefault().unregister(this);
    }
}
