/*
 * Lets the user fill in an alarm report with a type, a time, a position and a remark, and sends it
 * when a long press on the submit bar completes. On start the screen tries to find its own
 * location. If that fails it shows the last position saved by an earlier submit. While started, it
 * also takes a position from GPS events posted on the EventBus. lat and lon hold degrees
 * multiplied by 600000, and the screen shows them as degrees and decimal minutes. The start of the
 * long press checks the form and fills dynamicReport. The end builds the pipe-delimited message,
 * stores a local group message, queues the send and opens the group chat.
 */
package com.zaltanix.ship.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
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
import com.zaltanix.ship.view.LongClickProgressBar;
import com.zaltanix.ship.view.ReportRemarkView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class WriteAlarmActivity extends BaseAppCompatActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        LongClickProgressBar.OnLongClick {
    private static final String TAG = "WriteAlarmActivity";

    @ViewInject(R.id.spi_alarm_type)
    private Spinner spiType;
    @ViewInject(R.id.text_time)
    private TextView editTime;
    @ViewInject(R.id.text_position_lon)
    private TextView editLon;
    @ViewInject(R.id.text_position_lat)
    private TextView editLat;
    @ViewInject(R.id.text_remark)
    private ReportRemarkView editRemark;
    @ViewInject(R.id.btn_long_click)
    private LongClickProgressBar btnSubmit;
    private DynamicReport dynamicReport = null;
    /**
     * Holds year, month, day, hour and minute at indexes 1-5 between the date and time dialogs.
     * Index 0 is not used, and the array is replaced after each completed pick.
     */
    private int[] time = new int[6];
    /**
     * Signed degrees multiplied by 600000, e.g. 30.5° is held as 18300000.
     */
    private double lon, lat;
    /**
     * remark stays "" in this class, so shouldSetRemark compares the current remark text with the
     * empty string.
     */
    private String remark = "", mmsi, userId;
    /**
     * groupId stays 0 when no group row matches the user.
     */
    private long groupId;
    /**
     * 是否自动定位
     */
    private boolean hasAutoLocate = false;

    @Override
    protected int getView() {
        return R.layout.activity_write_alarm;
    }

    @Override
    protected void initLayout() {
        x.view().inject(this);
    }

    @Override
    protected void initData() {
        //定位并设置日期/时间
        initLocation(true);
        initTime();
        // Read after initLocation and initTime, but before anything uses them; submit puts both
        // into the outgoing message.
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        showAlarmType();
        btnSubmit.setLongClickListener(this);
        try {
            // The first group row for this user gives groupId; a DbException is only logged and
            // leaves groupId at 0.
            DbGroupUser groupUser = DBHelper.getDbManager().selector(DbGroupUser.class).where("user_id", "=", userId).findFirst();
            if (groupUser != null) {
                groupId = groupUser.getGroupId();
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here pairs with unregistering in onStop, so receivedGps gets events only
        // while the screen is started.
        EventBus.getDefault().register(this);
    }

    /**
     * 设置时间显示
     */
    private void initTime() {
        editTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
    }

    /**
     * 自动定位，失败时显示上次保存的位置
     */
    private boolean initLocation(boolean requestPermission) {
        Location location = AndroidUtil.getLocation(this);
        if (location == null) {
            // initData calls this with true, so a missing fix asks for location permission, and
            // the permission result calls back with false; with false the failure is shown by a
            // toast.
            if (requestPermission) {
                WriteAlarmActivity.this.applyLocation(this);
            } else if (hasAutoLocate) {
                getToast(R.string.toast_location_fail).show();
            } else {
                // Both failure branches show the same toast; this one also records the first
                // failure so later GPS events are ignored.
                hasAutoLocate = true;
                getToast(R.string.toast_location_fail).show();
            }
            // The fallback position saved by getDynamicReport is stored in the same scaled units,
            // so it is divided by 600000.0, e.g. 18300000 gives 30.5. A stored 0 on either axis
            // counts as nothing saved.
            long lastLatitude = SharedPreferencesUtils.getLong(this, "alarm_last_latitude", 0);
            long lastLongitude = SharedPreferencesUtils.getLong(this, "alarm_last_longitude", 0);
            if (lastLatitude != 0 && lastLongitude != 0) {
                showLocation(lastLatitude / 600000.0, lastLongitude / 600000.0);
            }
            // Returns false even when a saved position was shown.
            return false;
        }
        showLocation(location.getLatitude(), location.getLongitude());
        Toast.makeText(this, R.string.toast_location_success, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * 显示日期datePicker
     */
    private void showDateDialog() {
        Calendar now = Calendar.getInstance();
        // The Calendar month is zero-based and passes unchanged through onDateSet into
        // Calendar.set, so it needs no adjustment.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        //设置颜色主题
        datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.show(getFragmentManager(), "date");
    }

    private void showLocationDialog(int type, double location) {
        // Type 0 edits longitude and type 1 latitude. The dialog receives the current scaled
        // value, and its confirmed value is stored as is in lon or lat.
        LocationInputDialog locationInputDialog = new LocationInputDialog(this, 0, type, location);
        locationInputDialog.setOnLocationInputListener(new LocationInputDialog.OnLocationInput() {
            @Override
            public void onConfirm(double value, int type, String desc) {
                switch (type) {
                    case 0:
                        editLon.setText(desc);
                        lon = value;
                        // Unlike showLocation, a manual edit always overwrites the remark with the
                        // default text built from both displayed coordinates.
                        editRemark.setText(String.format(getString(R.string.write_alarm_default_desc), editLon.getText(), editLat.getText()));
                        break;
                    case 1:
                        lat = value;
                        editLat.setText(desc);
                        editRemark.setText(String.format(getString(R.string.write_alarm_default_desc), editLon.getText(), editLat.getText()));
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
     * 显示经纬度
     */
    private void showLocation(double latitude, double longitude) {
        // The fields keep the signed, scaled value; the absolute value is taken only afterwards,
        // for display.
        lat = latitude * 600000;
        lon = longitude * 600000;
        String locationLatitude, locationLongitude;
        DecimalFormat decimalFormat = new DecimalFormat("#0.000");
        if (latitude < 0) {
            latitude = Math.abs(latitude);
            // Shown as whole degrees plus decimal minutes, e.g. -31.5 becomes 31 and 0.5 * 60,
            // giving "31°30.000′S".
            locationLatitude = (int) latitude + "°" + decimalFormat.format(latitude % 1 * 60) + "′S";
        } else {
            locationLatitude = (int) latitude + "°" + decimalFormat.format(latitude % 1 * 60) + "′N";
        }
        if (longitude < 0) {
            longitude = Math.abs(longitude);
            locationLongitude = (int) longitude + "°" + decimalFormat.format(longitude % 1 * 60) + "′W";
        } else {
            locationLongitude = (int) longitude + "°" + decimalFormat.format(longitude % 1 * 60) + "′E";
        }
        editLon.setText(locationLongitude);
        editLat.setText(locationLatitude);
        // The default remark is written only while the user has not typed their own.
        if (shouldSetRemark()) {
            editRemark.setText(String.format(getString(R.string.write_alarm_default_desc), locationLongitude, locationLatitude));
        }
    }

    /**
     * 接收GPS
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedGps(GpsStatusResponse gpsStatusResponse) {
        // The success toast shows for every event, but the position is applied only before the
        // first fix or failure.
        Toast.makeText(this, R.string.toast_location_success, Toast.LENGTH_SHORT).show();
        if (gpsStatusResponse != null && !hasAutoLocate) {
            hasAutoLocate = true;
            // Event coordinates use the same scaling as the fields, so dividing by 600000.0 turns
            // them back into degrees.
            showLocation(gpsStatusResponse.getLat() / 600000.0, gpsStatusResponse.getLon() / 600000.0);
        }
    }

    private boolean shouldSetRemark() {
        String remark = editRemark.getText();
        // True when the remark is empty or still equals the remark field.
        return AndroidUtil.isEmpty(remark) || this.remark.equals(remark);
    }

    /**
     * 填充类型列表
     */
    private void showAlarmType() {
        // getDynamicReport treats spinner position 0 as no type chosen.
        String[] listItem = getResources().getStringArray(R.array.item_alarm_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_spinner, listItem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiType.setAdapter(adapter);
    }

    private void applyLocation(Activity activity) {
        // onRequestPermissionsResult matches request code 0.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Only the first result is checked, which in the requested order is coarse location; a
            // grant retries locating without asking again.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initLocation(false);
            } else {
                if (hasAutoLocate) {
                    getToast(R.string.toast_location_fail).show();
                } else {
                    hasAutoLocate = true;
                    getToast(R.string.toast_location_fail).show();
                }
            }
        }
    }

    /**
     * 提交数据
     */
    private void submit() {
        // Offline, nothing is saved or queued and only a toast appears.
        if (AndroidUtil.isNetWorkAvailable(this)) {
            // Pattern "#" rounds the scaled coordinates to whole numbers for the message.
            DecimalFormat decimalFormat = new DecimalFormat("#");
            long msgId = IdWorker.getId();
            // Reads dynamicReport, so start() must already have filled it through
            // getDynamicReport. There are eleven pipe-separated fields: msgId appears twice, the
            // report time is in seconds and the insert time in milliseconds.
            String sendData = groupId +
                    "|" + dynamicReport.getTime().getTime() / 1000 +
                    "|" + dynamicReport.getStatus() +
                    "|" + decimalFormat.format(dynamicReport.getLon()) +
                    "|" + decimalFormat.format(dynamicReport.getLat()) +
                    "|" + dynamicReport.getRemark() +
                    "|" + mmsi +
                    "|" + msgId +
                    "|" + userId +
                    "|" + msgId +
                    "|" + dynamicReport.getInsertTime().getTime();
            // Empties every field that reads "null", so null fields become empty between pipes.
            sendData = AndroidUtil.blankNullFields(sendData, "|");
            Log.i(TAG, "发送数据-" + sendData);

            DbGroupMessage dbGroupMessage = new DbGroupMessage();
            // The local copy uses "~" as separator, which is why getDynamicReport strips both "|"
            // and "~" from the remark.
            String content = dynamicReport.getStatus() +
                    "~" + decimalFormat.format(dynamicReport.getLon()) +
                    "~" + decimalFormat.format(dynamicReport.getLat()) +
                    "~" + dynamicReport.getRemark() +
                    "~" + dynamicReport.getTime().getTime() / 1000;
            content = AndroidUtil.blankNullFields(content, "~");
            dbGroupMessage.setContent(content);
            dbGroupMessage.setSendTime(dynamicReport.getInsertTime());
            dbGroupMessage.setMsgId(msgId);
            dbGroupMessage.setRead(true);
            dbGroupMessage.setFrom(userId);
            dbGroupMessage.setGroupId(String.valueOf(groupId));
            dbGroupMessage.setMmsi(mmsi);
            dbGroupMessage.setType(9);
            try {
                // A failed save is only logged; the message is still queued.
                DBHelper.getDbManager().save(dbGroupMessage);
            } catch (DbException e) {
                e.printStackTrace();
            }

            // The queued item is keyed by the message id and carries the same sendData twice: once
            // as bytes together with the report's unionId, and once in URL form.
            QueueMessage queueMessage = new QueueMessage(1, System.currentTimeMillis(), 5, String.valueOf(dbGroupMessage.getMsgId()));
            queueMessage.setBytes(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("00006f"), sendData, dynamicReport.getUnionId())));
            queueMessage.setUrl(HttpConstant.getUrl("00006f", sendData));
            SendMessageQueue.getInstance().addMessage(queueMessage);

            // After queueing, the chat for this group opens and this screen closes.
            Intent intent = new Intent(WriteAlarmActivity.this, GroupMessageActivity.class);
            intent.putExtra("group_contacts_id", groupId);
            startActivity(intent);
            finish();
        } else {
            getToast(R.string.toast_connect_network).show();
        }
    }

    /**
     * 获取数据
     */
    private boolean getDynamicReport() {
        if (dynamicReport == null) {
            dynamicReport = new DynamicReport();
        }
        if (AndroidUtil.isEmpty(editTime.getText().toString())) {
            getToast(R.string.write_alarm_error_time_null).show();
            return false;
        } else {
            // The displayed "yyyy-MM-dd HH:mm" text is parsed back, so the report time is accurate
            // only to the minute.
            dynamicReport.setTime(DateUtil.str2Date(editTime.getText().toString(), "yyyy-MM-dd HH:mm"));
        }
        // Position 0 means no type chosen. Other positions map to a status one lower, e.g.
        // position 3 gives status 2.
        int type = spiType.getSelectedItemPosition();
        if (type == 0) {
            getToast(R.string.write_alarm_error_type_null).show();
            return false;
        } else {
            dynamicReport.setStatus(type - 1);
        }
        // The checks look at the displayed text, but the values stored are the lat and lon fields.
        if (AndroidUtil.isEmpty(editLat.getText().toString())) {
            getToast(R.string.write_alarm_error_lat_null).show();
            return false;
        } else {
            dynamicReport.setLat(lat);
        }
        if (AndroidUtil.isEmpty(editLon.getText().toString())) {
            getToast(R.string.write_alarm_error_lon_null).show();
            return false;
        } else {
            dynamicReport.setLon(lon);
        }
        // The last position is saved truncated to long; initLocation reads it back when no fix is
        // available.
        SharedPreferencesUtils.setLong(this, "alarm_last_latitude", (long) lat);
        SharedPreferencesUtils.setLong(this, "alarm_last_longitude", (long) lon);
        // Separators are removed so the remark cannot split the "|" or "~" messages.
        dynamicReport.setRemark(editRemark.getText().replace("|", "").replace("~", ""));
        // One generated id serves as both the report id and the unionId.
        long id = IdWorker.getId();
        dynamicReport.setReportId(String.valueOf(id));
        Date date = new Date();
        dynamicReport.setInsertTime(date);
        dynamicReport.setUpdateTime(date);
        dynamicReport.setUnionId(id);
        dynamicReport.setReportType(6);
        return true;
    }

    /**
     * 保存数据至本地
     */
    private void saveReport() {
        try {
            DBHelper.getDbManager().saveBindingId(dynamicReport);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.linear_time_click:
                showDateDialog();
                break;
            case R.id.text_position_lat:
                // Tapping a coordinate text passes its current scaled value to the input dialog;
                // the position row retries locating without asking for permission.
                showLocationDialog(1, lat);
                break;
            case R.id.text_position_lon:
                showLocationDialog(0, lon);
                break;
            case R.id.linear_position:
                initLocation(false);
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only fills the date slots and opens the time picker; onTimeSet builds the displayed
        // value.
        time[1] = year;
        time[2] = monthOfYear;
        time[3] = dayOfMonth;

        Utils.showTimePicker(this, this);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        time[4] = hourOfDay;
        time[5] = minute;

        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds keep their values from the current time, but the text shows
        // only minutes.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        String date = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");

        editTime.setText(date);

        // Reset so the next pick starts from an empty array.
        time = new int[6];
    }

    /**
     * 回调
     */
    private void sendReportCallback(String result) {
        Intent intent = new Intent(WriteAlarmActivity.this, GroupMessageActivity.class);
        intent.putExtra("group_contacts_id", groupId);
        startActivity(intent);
        finish();
    }

    private Toast getToast(int resId) {
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    private Toast getToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    @Override
    public void start() {
        // A short vibration: no delay, 100 ms on, and -1 means no repeat.
        Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        long[] pattern = {0, 100};
        vibrator.vibrate(pattern, -1);
        // Validation runs when the long press begins. On failure the bar is reset; otherwise
        // submit in end() sends the report built here.
        if (!getDynamicReport()) {
            btnSubmit.reset();
        }
    }

    @Override
    public void end() {
        submit();
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
    }
}
