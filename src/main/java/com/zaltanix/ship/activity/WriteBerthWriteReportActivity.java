/*
 * Collects, saves and sends a berth report of report type 4. initData fills the form either from a
 * report passed in the intent (edit mode, type 1) or from the newest stored type 4 report (type
 * 0), and each date row is set through a date picker followed by a time picker, with time[0]
 * remembering the row. On submit the Saripaar validator checks the ViewHolder fields, then
 * getDynamicReport copies the form into the shared dynamicReport, saveDynamicReport writes it to
 * the local database, and submit joins the fields with '|' and sends them as queued bytes or as an
 * HTTP GET. Pressing back saves the form without sending it.
 */
package com.zaltanix.ship.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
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
import com.zaltanix.ship.view.ReportRemarkView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Implements both picker listeners itself, so the dialogs opened in initCalendar and by
 * Utils.showTimePicker report back to onDateSet and onTimeSet here.
 */
public class WriteBerthWriteReportActivity extends BaseWriteReportActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {


    private static final String TAG = "WriteNoonReport";
    /**
     * Maps the status spinner position to the stored status code: position 0 gives 6 and position
     * 1 gives 7. getDynamicReport indexes it with the selected position and showLatestReport
     * searches it for a stored code, so the item_berth_status array must list its entries in this
     * order and hold no more than two, or the lookup throws.
     */
    private static final int[] BERTH_STATUS = new int[]{6, 7};

    private Validator validator;
    private ViewHolder viewHolder = null;
    /**
     * Picker scratch buffer: index 0 holds the view id of the row that opened the picker, 1 to 3
     * the year, month and day from onDateSet, and 4 and 5 the hour and minute from onTimeSet; the
     * month goes unchanged into Calendar.set.
     */
    private int[] time = new int[6];
    private VoyagePlan voyagePlan;
    private String userId;
    /**
     * Report used to prefill the form: the one passed as report_info, or else the newest stored
     * report of type 4. Its ids and send status also decide whether getDynamicReport reuses ids
     * and whether saveDynamicReport inserts or updates.
     */
    private DynamicReport initReport;
    private int type = 0;   // 0-新增  1-修改

    /**
     * One report object is reused for every submit and back press, so the ids set on the first
     * getDynamicReport call stay on it for later calls.
     */
    private DynamicReport dynamicReport;
    /**
     * Set after the first insert, so later saves of the same new report update that row instead of
     * inserting a second one.
     */
    private boolean reportSaved = false;

    @Override
    protected void initLayout() {
        // The guard limits view injection and validator setup to a single run even if initLayout
        // is called again.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            x.view().inject(viewHolder, getWindow().getDecorView());
            // The validator reads the Saripaar annotations on the ViewHolder fields; its listener
            // starts submit only when every rule passes.
            validator = new Validator(viewHolder);
            validator.setValidationListener(new ValidationCallback());
        }
    }

    @Override
    protected void initData() {
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
        // voyage_info must be present: getDynamicReport calls voyagePlan.getVoyageId() on every
        // save without a null check.
        voyagePlan = (VoyagePlan) getIntent().getSerializableExtra("voyage_info");
        userId = SharedPreferencesUtils.getString(this, "user_id", null);
        Serializable report = getIntent().getSerializableExtra("report_info");
        // A report passed in report_info switches the screen to edit mode (type 1); without it the
        // screen builds a new report and prefills it from the database.
        if (report != null) {
            initReport = (DynamicReport) report;
        }
        viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
        // Spinners get their adapters before any prefill, because showLatestReport selects items
        // by adapter position.
        initStatusSpinner();
        initCourseSpinner();
        if (initReport != null) {
            type = 1;
            showLatestReport();
        } else {
            initLatestReport();
        }
    }

    /*初始化日期选择器*/
    private void initCalendar(int id) {
        // Remembers which row was tapped so onTimeSelect can write the chosen value into that
        // row's text view; the picker opens on today's date.
        time[0] = id;
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        FragmentManager fm = getFragmentManager();
        datePickerDialog.show(fm, "date");
    }

    private void initStatusSpinner() {
        String[] statusList = this.getResources().getStringArray(R.array.item_berth_status);
        if (AndroidUtil.isNotEmpty(statusList)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_spinner, statusList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.textStatus.setAdapter(adapter);
        }
    }

    private void initCourseSpinner() {
        ArrayAdapter<String> courseAdapter = new ArrayAdapter<>(this, R.layout.view_spinner, Constant.COURSE);
        courseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.textWindCourse.setAdapter(courseAdapter);
        viewHolder.textSwellCourse.setAdapter(courseAdapter);
    }

    private void initLatestReport() {
        try {
            // Picks the stored report of type 4 with the newest update_time (the true argument
            // asks xUtils for descending order), so a new report starts from the last one saved. A
            // database error is only logged and the form keeps the current time and empty fields.
            initReport = DBHelper.getDbManager().selector(DynamicReport.class).where("report_type", "=", 4).orderBy("update_time", true).findFirst();
            if (initReport != null) {
                showLatestReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLatestReport() {
        if (initReport != null) {
            // In edit mode the stored report time is shown; a new report always starts at the
            // current time while its other fields are copied from the latest report.
            if (type == 1) {
                if (initReport.getTime() != null) {
                    viewHolder.textTime.setText(DateUtil.DateToFormatStr(initReport.getTime(), "yyyy-MM-dd HH:mm"));
                }
            } else {
                viewHolder.textTime.setText(DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getBerthTime() != null) {
                viewHolder.textBerthTime.setText(DateUtil.DateToFormatStr(initReport.getBerthTime(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getBerthName() != null) {
                viewHolder.textBerthName.setText(String.valueOf(initReport.getBerthName()));
            }
            if (initReport.getStatus() != null) {
                // Looks for the position whose code equals the stored status, e.g. status 7
                // selects position 1; a code not in the table leaves the spinner on its default
                // position.
                for (int i = 0; i < BERTH_STATUS.length; i++) {
                    if (BERTH_STATUS[i] == initReport.getStatus()) {
                        viewHolder.textStatus.setSelection(i);
                        break;
                    }
                }
            }

            if (initReport.getLoadUnloadTime() != null) {
                viewHolder.textLoadUnloadTime.setText(DateUtil.DateToFormatStr(initReport.getLoadUnloadTime(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getLoadUnloadWeight() != null) {
                viewHolder.textLoadUnloadWeight.setText(String.valueOf(initReport.getLoadUnloadWeight()));
            }
            if (initReport.getEct() != null) {
                viewHolder.textEct.setText(DateUtil.DateToFormatStr(initReport.getEct(), "yyyy-MM-dd HH:mm"));
            }
            if (initReport.getEtdb() != null) {
                viewHolder.textEtdb.setText(DateUtil.DateToFormatStr(initReport.getEtdb(), "yyyy-MM-dd HH:mm"));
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
                // Stored courses are one less than the spinner position because getDynamicReport
                // subtracts 1, so a stored 3 selects position 4 and a stored -1 selects position
                // 0.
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
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Only stores the date; nothing is written to the form until the time picker that opens
        // next reports its hour and minute.
        time[1] = year;
        time[2] = month;
        time[3] = day;
        //选择时间
        Utils.showTimePicker(this, this);
    }

    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute, int second) {
        time[4] = hour;
        time[5] = minute;
        onTimeSelect();
        // A fresh buffer clears the target id, so each pick has to start again from initCalendar;
        // with id 0 onTimeSelect matches no row and writes nothing.
        time = new int[6];
    }

    public void onTimeSelect() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set keeps the current seconds and milliseconds, which the yyyy-MM-dd HH:mm
        // format then drops.
        calendar.set(time[1], time[2], time[3], time[4], time[5]);
        // The local String shadows the time field, which is why the target id is read as
        // this.time[0].
        String time = DateUtil.DateToFormatStr(calendar.getTime(), "yyyy-MM-dd HH:mm");
        switch (this.time[0]) {
            case R.id.linear_time_click:
                viewHolder.textTime.setText(time);
                break;
            case R.id.linear_berth_time_click:
                viewHolder.textBerthTime.setText(time);
                break;
            case R.id.linear_load_unload_time_click:
                viewHolder.textLoadUnloadTime.setText(time);
                break;
            case R.id.linear_ect_click:
                viewHolder.textEct.setText(time);
                break;
            case R.id.linear_etdb_click:
                viewHolder.textEtdb.setText(time);
                break;
        }
    }

    /**
     * Runs after validator.validate(): success goes straight to submit, and failure shows only the
     * first line of the first error's message as a short toast.
     */
    class ValidationCallback implements Validator.ValidationListener {

        @Override
        public void onValidationSucceeded() {
            submit();
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            if (AndroidUtil.isNotEmpty(errors)) {
                Toast.makeText(WriteBerthWriteReportActivity.this, errors.get(0).getCollatedErrorMessage(WriteBerthWriteReportActivity.this).split("\n")[0], Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 提交
     */
    public void submit() {
        // getDynamicReport must run first because both saving and the wire string read
        // dynamicReport; the report is stored locally before any sending is tried, so a failed
        // send still leaves a row.
        getDynamicReport();
        // 保存记录
        saveDynamicReport(dynamicReport);
        // 提交数据
        // 字段间以'|'分隔
        StringBuilder sb = new StringBuilder();
        sb.append(4).append("|");                                                                   // 报告类型：4-靠离泊动态报告
        // Dates are sent as whole seconds by integer division, e.g. 90,500 ms becomes 90; an
        // optional date that is absent becomes an empty field.
        sb.append(dynamicReport.getTime().getTime() / 1000).append("|");                            // 报告时间
        sb.append(dynamicReport.getBerthTime() != null ? dynamicReport.getBerthTime().getTime() / 1000 : "").append("|");                            // 入港时间
        sb.append(field(dynamicReport.getBerthName())).append("|");                                                                  // 泊位名称
        sb.append(dynamicReport.getStatus()).append("|");                                               // 状态
        sb.append(dynamicReport.getLoadUnloadTime() != null ? dynamicReport.getLoadUnloadTime().getTime() / 1000 : "").append("|");        // 装/卸货起始时间
        sb.append(field(dynamicReport.getLoadUnloadWeight())).append("|");                                                             // 装/卸货吨数
        sb.append(dynamicReport.getEct() != null ? dynamicReport.getEct().getTime() / 1000 : "").append("|");                           // 装/卸货结束时间
        sb.append(dynamicReport.getEtdb() != null ? dynamicReport.getEtdb().getTime() / 1000 : "").append("|");                          // 离港时间
        sb.append(field(dynamicReport.getWeather())).append("|");                                                                    // 天气
        sb.append(field(dynamicReport.getPressure())).append("|");                                                      // 气压
        sb.append(field(dynamicReport.getWindSpeed())).append("|");                                                                  // 风速
        // Course values are always numbers, with -1 written when the spinner sits on position 0.
        sb.append(dynamicReport.getWindCourse()).append("|");                                                                  // 风向
        sb.append(field(dynamicReport.getSwellHeight())).append("|");                                                   // 浪高
        sb.append(dynamicReport.getSwellCourse()).append("|");                                                   // 浪向
        sb.append(field(dynamicReport.getDayFO())).append("|");                                                             // 24h F.O
        sb.append(field(dynamicReport.getDayDO())).append("|");                                                             // 24h D.O
        sb.append(field(dynamicReport.getDayFW())).append("|");                                                             // 24h F.W
        sb.append(field(dynamicReport.getRemark())).append("|");                                                                     // 备注
        sb.append(field(dynamicReport.getVoyageId())).append("|");
        sb.append(dynamicReport.getReportId());
        // Each nullable field is written through field(), so a null value becomes an empty field.
        // The receiver reads fields by position, so the order of the appends above must not change.
        String params = sb.toString();
        Log.i(TAG, "发送数据-" + params);

        //弹出等待提示框
        final Dialog dialog = Utils.showLoadingView(this, getString(R.string.text_message_submit));
        // On the connection type NetWorkUtil.SAT_CONBOX the wire string is wrapped with a header
        // that differs between a new report and an edit, queued as bytes under the report's union
        // id, and the dialog closes at once; no reply is awaited here and the screen stays open.
        if (NetWorkUtil.getCurrentNetWork(this) == NetWorkUtil.SAT_CONBOX) {
            InterfaceDataReport interfaceDataReport = new InterfaceDataReport(ByteUtil.hexStringToBytes(type == 0 ? "000025" : "000026"), params, dynamicReport.getUnionId());
            ReportQueue.init().addReport(new ByteMessage(null, GenerateByteUtil.getBytes(interfaceDataReport), new ByteMessageResponse(dynamicReport.getUnionId(), "03")));
            dialog.dismiss();
        } else if (AndroidUtil.isNetWorkAvailable(this)) {
            RequestParams reportParams;
            if (type == 0) {
                reportParams = new RequestParams(HttpConstant.getSubmitDynamicReport(params));
            } else {
                reportParams = new RequestParams(HttpConstant.getUpdateDynamicReport(params));
            }
            x.http().get(reportParams, new Callback.CommonCallback<String>() {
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
                    // On a request failure a new report's row is updated with send status 4, while
                    // an edited report's row is left as saveDynamicReport wrote it.
                    dynamicReport.setSendStatus(4);
                    if (type == 0) {
                        try {
                            DBHelper.getDbManager().update(dynamicReport);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(WriteBerthWriteReportActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            // With no connection the report stays only in the local database, and the user is
            // asked to connect.
            dialog.dismiss();
            Toast.makeText(this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Treats the reply as success only when it parses, its error code is empty and its id is
     * non-empty; then it calls updateReportSendSuccess with that id, returns the id as
     * report_union_id with RESULT_OK and closes the screen. Every other reply calls
     * updateReportSendFail with the report's union id and keeps the screen open.
     */
    private void sendReportCallback(String result) {
        SendReportResponse reportResponse = GsonUtil.getObject(result, SendReportResponse.class);
        if (reportResponse != null && TextUtils.isEmpty(reportResponse.getErrorCode())) {
            if (AndroidUtil.isNotEmpty(reportResponse.getId())) {
                updateReportSendSuccess(reportResponse.getId());
                Intent intent = new Intent();
                intent.putExtra("report_union_id", reportResponse.getId());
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
     * Non-null values use their default string form, so a weight of 1200.5f is written as 1200.5
     * and a pressure of 1013 as 1013.
     */
    private static String field(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Copies every form field into dynamicReport, turning each empty optional text into null.
     * Numbers are parsed without a try, so text outside the validator's patterns throws
     * NumberFormatException; onBackPressed catches it, while submit only runs after validation has
     * passed.
     */
    private void getDynamicReport() {
        if (dynamicReport == null) {
            dynamicReport = new DynamicReport();
        }
        String reportTime = viewHolder.textTime.getText().toString();
        String berthTime = viewHolder.textBerthTime.getText().toString();
        // '|' is the field separator of the wire string, so it is removed from free text; a berth
        // name typed as A|B is stored and sent as AB.
        String berthName = viewHolder.textBerthName.getText().toString().replace("|", "");
        int berthStatus = viewHolder.textStatus.getSelectedItemPosition();
        String loadUnloadTime = viewHolder.textLoadUnloadTime.getText().toString();
        String loadUnloadWeight = viewHolder.textLoadUnloadWeight.getText().toString();
        String ect = viewHolder.textEct.getText().toString();
        String etdb = viewHolder.textEtdb.getText().toString();
        String weather = viewHolder.textWeather.getText().toString().replace("|", "");
        String pressure = viewHolder.textPressure.getText().toString();
        String windSpeed = viewHolder.textWindSpeed.getText().toString();
        int windCourse = viewHolder.textWindCourse.getSelectedItemPosition();
        String swellHeight = viewHolder.textSwellHeight.getText().toString();
        int swellCourse = viewHolder.textSwellCourse.getSelectedItemPosition();
        String dayDO = viewHolder.textDayDO.getText().toString();
        String dayFO = viewHolder.textDayFO.getText().toString();
        String dayFW = viewHolder.textDayFW.getText().toString();
        String remark = viewHolder.textRemark.getText().toString().replace("|", "");

        dynamicReport.setReportType(4);                                                                  // 报告类型：4-靠离泊动态报告
        dynamicReport.setUserId(userId);                                                                // 用户ID
        dynamicReport.setVoyageId(voyagePlan.getVoyageId());                                            // 航次ID
        dynamicReport.setTime(DateUtil.str2Date(reportTime, "yyyy-MM-dd HH:mm"));                       // 报告时间
        dynamicReport.setBerthTime(AndroidUtil.isEmpty(berthTime) ? null : DateUtil.str2Date(berthTime, "yyyy-MM-dd HH:mm"));                // 泊位时间
        dynamicReport.setBerthName(AndroidUtil.isEmpty(berthName) ? null : berthName);                  // 泊位名称
        // Spinner position 0 or 1 becomes status code 6 or 7.
        dynamicReport.setStatus(BERTH_STATUS[berthStatus]);                                             // 泊位状态
        dynamicReport.setLoadUnloadTime(AndroidUtil.isEmpty(loadUnloadTime) ? null : DateUtil.str2Date(loadUnloadTime, "yyyy-MM-dd HH:mm"));  // 装/卸货起始时间
        dynamicReport.setLoadUnloadWeight(AndroidUtil.isEmpty(loadUnloadWeight) ? null : Float.parseFloat(loadUnloadWeight));                             // 装/卸货吨数
        dynamicReport.setEct(AndroidUtil.isEmpty(ect) ? null : DateUtil.str2Date(ect, "yyyy-MM-dd HH:mm"));                                             // 装/卸货结束时间
        dynamicReport.setEtdb(AndroidUtil.isEmpty(etdb) ? null : DateUtil.str2Date(etdb, "yyyy-MM-dd HH:mm"));                                          // 离港时间
        dynamicReport.setWeather(AndroidUtil.isEmpty(weather) ? null : weather);                                                                 // 天气
        dynamicReport.setPressure(AndroidUtil.isEmpty(pressure) ? null : Integer.valueOf(pressure));                                          // 气压
        dynamicReport.setWindSpeed(AndroidUtil.isEmpty(windSpeed) ? null : Integer.valueOf(windSpeed));                                       // 风速
        // Position 0 is stored as -1 and position 5 as 4; showLatestReport adds the 1 back when
        // prefilling.
        dynamicReport.setWindCourse(windCourse - 1);                                                    // 风向
        dynamicReport.setSwellHeight(AndroidUtil.isEmpty(swellHeight) ? null : Integer.valueOf(swellHeight));                                // 浪高
        dynamicReport.setSwellCourse(swellCourse - 1);                                                  // 浪向
        dynamicReport.setDayDO(AndroidUtil.isEmpty(dayDO) ? null : Float.valueOf(dayDO));                                                  // 24h D.O
        dynamicReport.setDayFO(AndroidUtil.isEmpty(dayFO) ? null : Float.valueOf(dayFO));                                                  // 24h F.O
        dynamicReport.setDayFW(AndroidUtil.isEmpty(dayFW) ? null : Float.valueOf(dayFW));                                                  // 24h F.W
        // A blank remark is kept as an empty string rather than null.
        dynamicReport.setRemark(remark);                                                                // 备注
        Date date = new Date();
        // For a new report, the ids come from the latest draft only when its send status is 1, and
        // that row is then updated. Otherwise a fresh IdWorker id is made once and used as both the
        // union id and the report id, and the report is inserted once and updated afterwards.
        if (type == 0) {
            if (initReport != null && initReport.getSendStatus() == 1) {
                dynamicReport.setUnionId(initReport.getUnionId());                                          // 联合ID
                dynamicReport.setReportId(initReport.getReportId());                                        // 报文ID，编号
                dynamicReport.setAutoId(initReport.getAutoId());                                            // 报文自增id
            } else if (!reportSaved) {
                Long unionId = IdWorker.getId();
                dynamicReport.setUnionId(unionId);                                                          // 联合ID
                dynamicReport.setReportId(String.valueOf(unionId));                                         // 报文ID，编号
                dynamicReport.setInsertTime(date);                                                           // 创建时间
            }
        } else {
            dynamicReport.setUnionId(initReport.getUnionId());                                          // 联合ID
            dynamicReport.setReportId(initReport.getReportId());                                        // 报文ID，编号
            dynamicReport.setAutoId(initReport.getAutoId());                                            // 报文自增id
            dynamicReport.setInsertTime(date);                                                           // 创建时间
        }
        // Status 1 is what the next new report checks in initReport to take over this row's ids
        // instead of inserting another row.
        dynamicReport.setSendStatus(1);                                                                 // 发送状态
        dynamicReport.setUpdateTime(date);                                                           // 更新时间
    }

    /**
     * Chooses between insert and update: a new report updates when it took a stored row's ids or
     * was already inserted, and otherwise is inserted once with saveBindingId, which in xUtils
     * sets the generated id on the object so later updates find the row. Database errors are only
     * logged, so submit goes on to send.
     */
    private void saveDynamicReport(DynamicReport report) {
        if (report != null) {
            try {
                if (type == 0) {
                    if ((initReport != null && initReport.getSendStatus() == 1) || reportSaved) {
                        DBHelper.getDbManager().update(report);
                    } else {
                        DBHelper.getDbManager().saveBindingId(report);
                        reportSaved = true;
                    }
                } else {
                    // An edited report keeps its own send status, so it never becomes a draft.
                    report.setSendStatus(initReport.getSendStatus());
                    DBHelper.getDbManager().update(report);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when AndroidUtil.isFastDoubleClick reports a rapid repeat tap. Each date row
     * opens the pickers with its own id, and both submit buttons only start validation; submit
     * itself runs from ValidationCallback.
     */
    public void onClick(View v) {
        if (!AndroidUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.app_back:
                    onBackPressed();
                    break;
                case R.id.linear_time_click:
                    initCalendar(R.id.linear_time_click);
                    break;
                case R.id.linear_berth_time_click:
                    initCalendar(R.id.linear_berth_time_click);
                    break;
                case R.id.linear_load_unload_time_click:
                    initCalendar(R.id.linear_load_unload_time_click);
                    break;
                case R.id.linear_ect_click:
                    initCalendar(R.id.linear_ect_click);
                    break;
                case R.id.linear_etdb_click:
                    initCalendar(R.id.linear_etdb_click);
                    break;
                case R.id.button_report_submit:
                    validator.validate();
                    break;
                case R.id.activity_report_submit:
                    validator.validate();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen saves the current form as a draft, unless a number cannot be parsed.
        try {
            // The same fill-and-save pair as submit but without validation, so a new report leaves
            // a row with send status 1 that the next new report can reuse.
            getDynamicReport();
            // 保存记录
            saveDynamicReport(dynamicReport);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The screen closes even when parsing or saving failed.
        super.onBackPressed();
    }

    @Override
    protected int getView() {
        return R.layout.activity_write_report_berth;
    }

    static class ViewHolder {
        @ViewInject(R.id.text_time)
        TextView textTime;
        @NotEmpty(messageResId = R.string.error_berth_time_null)
        @Order(1)
        @ViewInject(R.id.text_berth_time)
        TextView textBerthTime;
        /**
         * Up to 20 characters with no whitespace, e.g. A-12 passes and A 12 fails.
         */
        @Pattern(regex = "^\\S{0,20}$", messageResId = R.string.error_berth_name_error)
        @Order(2)
        @ViewInject(R.id.text_berth_name)
        EditText textBerthName;
        @ViewInject(R.id.text_status)
        Spinner textStatus;
        @ViewInject(R.id.text_load_unload_time)
        TextView textLoadUnloadTime;
        /**
         * At most six whole digits and one optional decimal digit: 123456.7 and .5 pass, while
         * 1234567 and 12.34 fail.
         */
        @Pattern(regex = "^\\d{0,6}(\\.\\d)?$", messageResId = R.string.error_enb_error)
        @Order(3)
        @ViewInject(R.id.text_load_unload_weight)
        TextView textLoadUnloadWeight;
        @ViewInject(R.id.text_ect)
        TextView textEct;
        @ViewInject(R.id.text_etdb)
        TextView textEtdb;
        @Pattern(regex = "^\\S{0,10}$", messageResId = R.string.error_weather_error)
        @Order(4)
        @ViewInject(R.id.text_weather)
        EditText textWeather;
        /**
         * At most four digits, so Integer.valueOf always gets a value that fits.
         */
        @Pattern(regex = "^\\d{0,4}$", messageResId = R.string.error_pressure_error)
        @Order(5)
        @ViewInject(R.id.text_pressure)
        EditText textPressure;
        /**
         * Whole numbers from 0 to 99, with no sign or decimal point.
         */
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_wind_speed_error)
        @Order(6)
        @ViewInject(R.id.text_wind_speed)
        EditText textWindSpeed;
        @ViewInject(R.id.text_wind_course)
        Spinner textWindCourse;
        /**
         * Same 0 to 99 rule as wind speed.
         */
        @Pattern(regex = "^\\d{0,2}$", messageResId = R.string.error_swell_height_error)
        @Order(7)
        @ViewInject(R.id.text_swell_height)
        EditText textSwellHeight;
        @ViewInject(R.id.text_swell_course)
        Spinner textSwellCourse;
        /**
         * Any number of whole digits and at most one decimal digit: 12.5 and .5 pass, 12.55 fails;
         * the same rule applies to F.O and F.W below.
         */
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_do_error)
        @Order(8)
        @ViewInject(R.id.text_day_do)
        EditText textDayDO;
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_fo_error)
        @Order(9)
        @ViewInject(R.id.text_day_fo)
        EditText textDayFO;
        @Pattern(regex = "^(\\d+)?(\\.\\d)?$", messageResId = R.string.error_day_fw_error)
        @Order(10)
        @ViewInject(R.id.text_day_fw)
        EditText textDayFW;
        /**
         * Not validated; getDynamicReport removes its '|' characters before storing it.
         */
        @ViewInject(R.id.text_remark)
        ReportRemarkView textRemark;
    }
}
