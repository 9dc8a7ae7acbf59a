/*
 * Builds a report-entry form from a report template and queues the filled-in report for sending.
 * initData reads the template passed in the launching Intent and looks up a voyage plan. It then
 * loads the template items, syncing them from the server first when the network is up, and
 * showTemp turns each item into a field view. submit validates those views in order and joins
 * their values into one '|'-separated string. It saves the report and its detail row locally, adds
 * the same string to the send queue, and opens the report manager.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltanix.ship.R;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.db.DbReportDetail;
import com.zaltanix.ship.model.db.DbReportTemp;
import com.zaltanix.ship.model.db.DbReportTempItem;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.EmojiFilter;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.IdWorker;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.sync.SyncReportTempUtil;
import com.zaltanix.ship.view.report.AbstractReportView;
import com.zaltanix.ship.view.report.LocationView;
import com.zaltanix.ship.view.report.MyEditView;
import com.zaltanix.ship.view.report.OptionsView;
import com.zaltanix.ship.view.report.TextAreaView;
import com.zaltanix.ship.view.report.TimeSelectView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

public class WriteReportActivity extends BaseAppCompatActivity {
    private static final String TAG = "WriteReportActivity";
    @ViewInject(R.id.activity_title)
    private TextView activityTitle;
    DbManager dbManager;
    /**
     * Template passed in as the "report_info" extra; without it the screen closes at once.
     */
    private DbReportTemp dbReportTemp;
    /**
     * Null until getTempFromLocal runs; rows are in ascending "order" column order, which sets the
     * field order on screen.
     */
    private List<DbReportTempItem> reportTempItems = null;
    @ViewInject(R.id.write_report_view)
    private LinearLayout view;
    @ViewInject(R.id.voyage_name)
    private EditText voyageName;
    private String userId;
    private String mmsi;
    /**
     * Field views in the order they were added to the layout; submit reads values in this same
     * order, so it is also the order of the values in the sent string.
     */
    List<AbstractReportView> abstractReportViews = new ArrayList<>();
    /**
     * First plan whose status column is "2", or null; decides where the voyage id and name in the
     * submitted string come from.
     */
    private DbVoyagePlan dbVoyagePlan = null;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
        // The Toast-and-finish branch returns before any database query, so the rest of this
        // method may assume dbReportTemp is non-null.
        dbManager = DBHelper.getDbManager();
        dbReportTemp = (DbReportTemp) getIntent().getSerializableExtra("report_info");
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        if (dbReportTemp != null) {
            activityTitle.setText(dbReportTemp.getTempName());
        } else {
            Toast.makeText(this, R.string.write_report_page_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            // A plan with a non-empty voyage name fills the voyage field and locks it; otherwise
            // the user types the name.
            dbVoyagePlan = dbManager.selector(DbVoyagePlan.class)
                    .where("status", "=", "2")
                    .findFirst();
            if (dbVoyagePlan != null) {
                if (AndroidUtil.isNotEmpty(dbVoyagePlan.getVoyageName())) {
                    voyageName.setText(dbVoyagePlan.getVoyageName());
                    voyageName.setEnabled(false);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // With a network, the server sync runs first and the local table is read only when it
        // ends; offline, the cached rows are used directly.
        if (NetWorkUtil.isNetworkNormal(this)) {
            getTempFromServer();
        } else {
            getTempFromLocal();
        }
    }

    private void getTempFromLocal() {
        try {
            // Ascending by the "order" column; a DbException leaves reportTempItems as it was
            // (null on first load), which showTemp reports as a template error.
            reportTempItems = dbManager.selector(DbReportTempItem.class)
                    .where("temp_id", "=", dbReportTemp.getTempId())
                    .orderBy("order", false)
                    .findAll();

        } catch (DbException e) {
            e.printStackTrace();
        }
        showTemp();
    }

    private void getTempFromServer() {
        SyncReportTempUtil.syncReportTempItem(userId, dbReportTemp.getTempId(), new SyncListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String agr) {

            }

            @Override
            public void onResponse() {

            }

            // onEnd reloads from the local table whether or not the sync succeeded, since onError
            // does nothing; a failed sync still shows whatever rows were cached before.
            @Override
            public void onEnd() {
                getTempFromLocal();
            }
        });
    }

    /**
     * Each item gets a 10dp spacer and a field view, added both to the layout and to
     * abstractReportViews. Unit text is appended in brackets, e.g. name "Speed" with unit "kn"
     * becomes "Speed(kn)", and a null unit adds nothing. Item types not listed in the switch are
     * skipped and get no view.
     */
    private void showTemp() {
        if (AndroidUtil.isNotEmpty(reportTempItems)) {
            // Longitude and latitude items share one LocationView: the first creates it, the second completes it
            LocationView latAndLon = null;
            for (DbReportTempItem item : reportTempItems) {
                switch (item.getType()) {
                    case "coordinate":
                        boolean flag = true;
                        if (latAndLon == null) {
                            flag = false;
                        }
                        if (!flag) {
                            view.addView(getSpace());
                            latAndLon = new LocationView(this);
                            abstractReportViews.add(latAndLon);
                            view.addView(latAndLon);
                        }
                        String unit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        if ("lon".equals(item.getCode())) {
                            latAndLon.setLonName(item.getName() + unit, null, item.getId());
                        } else {
                            latAndLon.setLatName(item.getName() + unit, null, item.getId());
                        }
                        // Once the second coordinate item has filled the shared view, it is
                        // cleared. The next coordinate item then starts a new LocationView instead
                        // of overwriting this pair.
                        if (flag) {
                            latAndLon = null;
                        }
                        break;
                    // float, integer and text items all become the same MyEditView with the item's
                    // hint; only the type string differs.
                    case "float":
                        view.addView(getSpace());
                        MyEditView floatEdit = new MyEditView(this);
                        String floatUnit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        floatEdit.setName(item.getName() + floatUnit, item.getHint(), item.getId());
                        abstractReportViews.add(floatEdit);
                        view.addView(floatEdit);
                        break;
                    case "integer":
                        view.addView(getSpace());
                        MyEditView intEdit = new MyEditView(this);
                        String intUnit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        intEdit.setName(item.getName() + intUnit, item.getHint(), item.getId());
                        abstractReportViews.add(intEdit);
                        view.addView(intEdit);
                        break;
                    case "text":
                        view.addView(getSpace());
                        MyEditView textEdit = new MyEditView(this);
                        String textUnit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        textEdit.setName(item.getName() + textUnit, item.getHint(), item.getId());
                        abstractReportViews.add(textEdit);
                        view.addView(textEdit);
                        break;
                    case "datetime":
                        view.addView(getSpace());
                        TimeSelectView timeSelectView = new TimeSelectView(this);
                        String timeUnit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        timeSelectView.setName(item.getName() + timeUnit, item.getId());
                        // Passes the item's required flag to the time picker; no other field type
                        // receives it here.
                        timeSelectView.setCondition(0, item.isRequired(), null);
                        abstractReportViews.add(timeSelectView);
                        view.addView(timeSelectView);
                        break;
                    case "option":
                        view.addView(getSpace());
                        OptionsView optionsView = new OptionsView(this);
                        String optionsUnit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        optionsView.setName(item.getName() + optionsUnit, item.getId());
                        Gson gson = new Gson();
                        // The options column holds a JSON array of strings, parsed with Gson; the
                        // item's default value is passed alongside it as the preselected choice.
                        List<String> options = gson.fromJson(item.getOptions(), new TypeToken<List<String>>() {
                        }.getType());
                        optionsView.setOptions(item.getDefaultValue(), options);
                        abstractReportViews.add(optionsView);
                        view.addView(optionsView);
                        break;
                    case "textarea":
                        view.addView(getSpace());
                        TextAreaView textAreaView = new TextAreaView(this);
                        String textAreaUnit = item.getUnit() == null ? "" : "(" + item.getUnit() + ")";
                        textAreaView.setName(item.getName() + textAreaUnit, null, item.getId());
                        abstractReportViews.add(textAreaView);
                        view.addView(textAreaView);
                        break;
                }
            }
        } else {
            Toast.makeText(this, R.string.write_report_temp_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_write_report;
    }

    private View getSpace() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtil.dip2px(this, 10));
        Space space = new Space(this);
        space.setLayoutParams(layoutParams);
        return space;
    }

    /**
     * Submit is ignored while AndroidUtil reports a fast double click, so one tap does not queue
     * the same report twice.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                if (!AndroidUtil.isFastDoubleClick()) {
                    submit();
                }
                break;
            case R.id.app_back:
                finish();
                break;
        }
    }

    /**
     * Builds userId|mmsi|tempId|reportId|voyageId|voyageName|values, where values are the views'
     * results joined with ','. Example: no plan, voyage "V", two views giving "a" and "b":
     * "u1|m|7|99||V|a,b," becomes "u1|m|7|99||V|a,b" after trimming. The first view whose check()
     * fails ends the method, and nothing is saved or queued.
     */
    private void submit() {
        // One generated id ties together the report row, its detail row and the queued message.
        long reportId = IdWorker.getId();
        StringBuilder params = new StringBuilder();
        params.append(userId).append("|").append(mmsi).append("|")
                .append(dbReportTemp.getTempId()).append("|").append(reportId);
        String voyage_name = "";
        long voyage_id = 0;
        if (dbVoyagePlan != null) {
            voyage_name = dbVoyagePlan.getVoyageName();
            voyage_id = dbVoyagePlan.getVoyageId();
            if (AndroidUtil.isEmpty(voyage_name)) {
                // Emoji and '|' are removed from a typed name so it cannot add extra segments to
                // the '|'-separated string.
                voyage_name = EmojiFilter.filterEmoji(voyageName.getText().toString()).replace("|", "");
            }
            params.append("|").append(dbVoyagePlan.getVoyageId()).append("|").append(voyage_name);
        } else {
            voyage_name = EmojiFilter.filterEmoji(voyageName.getText().toString()).replace("|", "");
            if (AndroidUtil.isEmpty(voyage_name)) {
                Toast.makeText(this, R.string.write_report_error_voyage_name, Toast.LENGTH_SHORT).show();
                return;
            }
            // With no plan, the voyage id segment is left empty ("||"), and a blank typed name
            // stops the submit with a message.
            params.append("|").append("|").append(voyage_name);
        }
        params.append("|");
        for (AbstractReportView report : abstractReportViews) {
            if (report.check()) {
                params.append(report.getValue()).append(",");
            } else {
                return;
            }
        }
        // Drops the last character: the trailing ',' after the final value, or the '|' added at
        // the end of the prefix when there are no field views.
        String value = params.substring(0, params.length() - 1);
        // The detail row keeps only the last '|' segment, which holds the comma-joined field
        // values. The text fields drop '|' and ',' from their values, so the segment stays whole.
        String[] param = value.split("\\|");
        try {
            DbReport dbReport = new DbReport();
            dbReport.setReportId(reportId);
            dbReport.setReportTime(new Date());
            dbReport.setcTime(new Date());
            dbReport.setTempId(dbReportTemp.getTempId());
            dbReport.setName(dbReportTemp.getTempName());
            dbReport.setVoyageName(voyage_name);
            // Stored as text; it is "0" when no voyage plan was found.
            dbReport.setVoyageId(String.valueOf(voyage_id));
            dbReport.setParentTempId(dbReportTemp.getParentTempId());
            dbReport.setReportStatus(2);
            DbReportDetail dbReportDetail = new DbReportDetail();
            dbReportDetail.setReportId(reportId);
            // With no field views, the last segment would be the voyage name, so an empty value is
            // stored instead.
            dbReportDetail.setValue(abstractReportViews.isEmpty() ? "" : param[param.length - 1]);
            dbManager.saveOrUpdate(dbReport);
            dbManager.saveOrUpdate(dbReportDetail);
        } catch (DbException e) {
            // A failed local save is only printed; the message below is still queued and the
            // screen still moves on.
            e.printStackTrace();
        }
        QueueMessage queueMessage = new QueueMessage(1, System.currentTimeMillis(), 6, String.valueOf(reportId));
        // The full string is sent both as packed bytes and as the "v" form parameter, so either
        // transport carries the same content.
        queueMessage.setBytes(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("800005"), value, reportId)));
        queueMessage.setUrl(HttpConstant.getNewUrl("800005"));
        Map<String, String> params_map = new HashMap<>(16);
        params_map.put("v", value);
        queueMessage.setMap(params_map);
        SendMessageQueue.getInstance().addMessage(queueMessage);
        // Opens the report list and closes this form, so going back does not return to a submitted
        // form.
        Intent intent = new Intent(this, ReportManagerActivity.class);
        startActivity(intent);
        finish();
    }
}
