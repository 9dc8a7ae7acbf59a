/*
 * Shows one saved report, built from its template, and lets the user switch to editing, resubmit
 * it or delete it. initData takes the DbReport passed under "report_info" and loads the template
 * items, syncing them from the server first when the network is up. showTemp then builds one input
 * view per item and records it in abstractReportViews under the item id. Only after that does it
 * load the stored values, from request 800004 or the local DbReportDetail row, into the matching
 * views. Submit and delete change the local table, queue a message on SendMessageQueue (800005 or
 * 800006) and close the page.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.Button;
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
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SimpleCallback;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.db.DbReportDetail;
import com.zaltanix.ship.model.db.DbReportTempItem;
import com.zaltanix.ship.model.request.ReportDetailResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.EmojiFilter;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.IdWorker;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.util.sync.SyncReportTempUtil;
import com.zaltanix.ship.view.report.AbstractReportView;
import com.zaltanix.ship.view.report.LocationView;
import com.zaltanix.ship.view.report.MyEditView;
import com.zaltanix.ship.view.report.OptionsView;
import com.zaltanix.ship.view.report.TextAreaView;
import com.zaltanix.ship.view.report.TimeSelectView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xutils.DbManager;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

/**
 * 阅读报告页面
 *
 */
public class ReadReportActivity extends BaseAppCompatActivity {

    private static final String TAG = "ReadReportActivity";

    @ViewInject(R.id.activity_title)
    private TextView activityTitle;

    /**
     * 取消
     */
    @ViewInject(R.id.activity_cancel)
    private TextView btnCancel;

    /**
     * 编辑
     */
    @ViewInject(R.id.activity_modify)
    private TextView btnModify;

    /**
     * 提交
     */
    @ViewInject(R.id.submit)
    private Button btnSubmit;

    @ViewInject(R.id.write_report_view)
    private LinearLayout view;

    @ViewInject(R.id.voyage_name)
    private EditText voyageName;

    /**
     * Filled by getTempFromLocal; it stays null if that query throws, and showTemp then shows the
     * template error toast instead of building views.
     */
    private List<DbReportTempItem> reportTempItems = null;

    /**
     * key 对应的是tempItem的id
     */
    Map<Integer, AbstractReportView> abstractReportViews = new HashMap<>();

    /**
     * 该报告主体
     */
    private DbReport dbReport = null;

    DbManager dbManager;

    private String userId;

    private String mmsi;

    /**
     * 是否可编辑
     */
    private boolean enable = false;

    /**
     * 获取到的数据
     */
    DbReportDetail dbReportDetail = null;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
        // Both preferences fall back to an empty string when missing, so request parameters then
        // start with an empty field rather than failing.
        dbManager = DBHelper.getDbManager();
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        // The page cannot work without the report, so a missing extra shows a toast and returns
        // right after finish() to keep the template and data loads from running with a null
        // report.
        dbReport = (DbReport) getIntent().getSerializableExtra("report_info");
        if (dbReport != null) {
            activityTitle.setText(dbReport.getName());
            //有航次名则填入
            if (AndroidUtil.isNotEmpty(dbReport.getVoyageName())) {
                voyageName.setText(dbReport.getVoyageName());
            }
        } else {
            Toast.makeText(ReadReportActivity.this, R.string.read_report_page_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Both branches end in getTempFromLocal; the online branch only refreshes the local
        // template table before it is read.
        if (NetWorkUtil.isNetworkNormal(this)) {
            getTempFromServer();
        } else {
            getTempFromLocal();
        }

    }

    /**
     * 本地读取模版
     */
    private void getTempFromLocal() {
        try {
            // Items belong to the report's template and come back sorted by the "order" column
            // ascending, which is the order the views are stacked in. If the query throws, the
            // exception is printed and showTemp still runs with whatever reportTempItems held.
            reportTempItems = dbManager.selector(DbReportTempItem.class).where("temp_id", "=", dbReport.getTempId()).orderBy("order",
                    false).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        showTemp();
    }

    /**
     * 从服务器更新模版
     */
    private void getTempFromServer() {
        // Only onEnd does work, so the template is read from the local table once the sync ends;
        // onError adds no message of its own.
        SyncReportTempUtil.syncReportTempItem(userId, dbReport.getTempId(), new SyncListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponse() {

            }

            @Override
            public void onError(String msg) {

            }

            @Override
            public void onEnd() {
                getTempFromLocal();
            }
        });
    }

    /**
     * 展示模版
     */
    private void showTemp() {

        // Each item adds a 10dp spacer and one view keyed by its id. Types "text", "integer" and
        // "float" all get the same MyEditView, and an unknown type adds nothing, so that item
        // never gets a value or takes part in submit.
        if (AndroidUtil.isNotEmpty(reportTempItems)) {

            LocationView latLongView = null;

            for (DbReportTempItem reportTempItem : reportTempItems) {
                String type = reportTempItem.getType();
                switch (type) {
                    case "text":
                        view.addView(getSpace());
                        MyEditView editView = new MyEditView(this);
                        editView.setName(reportTempItem.getName(), reportTempItem.getHint(), reportTempItem.getId());
                        abstractReportViews.put(reportTempItem.getId(), editView);
                        view.addView(editView);
                        break;
                    case "integer":
                        view.addView(getSpace());
                        MyEditView editView1 = new MyEditView(this);
                        editView1.setName(reportTempItem.getName(), reportTempItem.getHint(), reportTempItem.getId());
                        abstractReportViews.put(reportTempItem.getId(), editView1);
                        view.addView(editView1);
                        break;
                    case "float":
                        view.addView(getSpace());
                        MyEditView editView2 = new MyEditView(this);
                        editView2.setName(reportTempItem.getName(), reportTempItem.getHint(), reportTempItem.getId());
                        abstractReportViews.put(reportTempItem.getId(), editView2);
                        view.addView(editView2);
                        break;
                    case "datetime":
                        view.addView(getSpace());
                        TimeSelectView timeSelectView = new TimeSelectView(this);
                        timeSelectView.setName(reportTempItem.getName(), reportTempItem.getId());
                        timeSelectView.setCondition(0, reportTempItem.isRequired(), null);
                        abstractReportViews.put(reportTempItem.getId(), timeSelectView);
                        view.addView(timeSelectView);
                        break;
                    case "textarea":
                        view.addView(getSpace());
                        TextAreaView textAreaView = new TextAreaView(this);
                        textAreaView.setName(reportTempItem.getName(), null, reportTempItem.getId());
                        abstractReportViews.put(reportTempItem.getId(), textAreaView);
                        view.addView(textAreaView);
                        break;
                    case "option":
                        view.addView(getSpace());
                        OptionsView optionsView = new OptionsView(this);
                        optionsView.setName(reportTempItem.getName(), reportTempItem.getId());
                        //获取选项的字符串数组
                        List<String> options = new Gson().fromJson(reportTempItem.getOptions(), new TypeToken<List<String>>() {
                        }.getType());
                        optionsView.setOptions(reportTempItem.getDefaultValue(), options);
                        abstractReportViews.put(reportTempItem.getId(), optionsView);
                        view.addView(optionsView);
                        break;
                    case "coordinate":
                        // 经度和纬度两项共用一个位置控件
                        boolean isOld = latLongView != null;
                        if (!isOld) {
                            view.addView(getSpace());
                            latLongView = new LocationView(this);
                            view.addView(latLongView);
                        }
                        if ("lon".equals(reportTempItem.getCode())) {
                            latLongView.setLonName(reportTempItem.getName(), null, reportTempItem.getId());
                            abstractReportViews.put(reportTempItem.getId(), latLongView);
                        } else {
                            latLongView.setLatName(reportTempItem.getName(), null, reportTempItem.getId());
                            abstractReportViews.put(reportTempItem.getId(), latLongView);
                        }
                        if (isOld) {
                            latLongView = null;
                        }

                        break;
                    default:
                        break;
                }
            }
            // Views start read-only because enable is still false here, and values are loaded only
            // now because showReportData finds its target views through abstractReportViews.
            setEnable(enable);
            getReportData();
        } else {
            Toast.makeText(ReadReportActivity.this, R.string.read_report_temp_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取空白高度
     */
    private View getSpace() {
        // A full-width spacer 10dp high, converted to pixels for the screen density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtil
                .dip2px(this, 10));
        Space space = new Space(this);
        space.setLayoutParams(layoutParams);
        return space;
    }

    /**
     * 获取报告的数据 网络$ 本地
     */
    private void getReportData() {
        if (NetWorkUtil.isNetworkNormal(this)) {
            getDataFromServer();
        } else {
            getDataFromLocal();
        }
    }

    /**
     * 从本地获取报告数据
     */
    private void getDataFromLocal() {
        try {
            // The detail row is matched on its "app_id" column against the report's reportId; if
            // none is found, or the query throws, nothing is shown.
            dbReportDetail = dbManager.selector(DbReportDetail.class).where("app_id", "=", dbReport.getReportId()).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (dbReportDetail != null && dbReportDetail.getValue() != null) {
            // The stored text is read as alternating key,value pairs. The -1 limit keeps trailing
            // empty strings, so "12,abc,13," gives {12=abc, 13=""}. The loop needs i + 1 inside
            // the array, so an odd last element is dropped: "12,abc,13" gives only {12=abc}.
            String[] values = dbReportDetail.getValue().split(",",-1);
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i + 1 < values.length; i = i + 2) {
                map.put(values[i], values[i + 1]);
            }
            showReportData(map);
        }
    }

    /**
     * 从服务器获取详情
     */
    private void getDataFromServer() {
        // Parameters are userId|reportId|1, sent as the "v" body field of request 800004. A reply
        // without a map shows an error toast, while a failed request shows the toast and then
        // falls back to the local row; cancellation does nothing.
        String parameters = userId + "|" + dbReport.getReportId() + "|1";
        BaseRequestParams requestParams = BaseRequestParams.getNewRequestParams("800004");
        requestParams.addBodyParameter("v", parameters);
        HttpClient.getHttpClient().post(requestParams, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                ReportDetailResponse response = GsonUtil.getObject(result, ReportDetailResponse.class);
                if (response != null && AndroidUtil.isNotEmpty(response.getMap())) {
                    showReportData(response.getMap());
                } else {
                    Toast.makeText(ReadReportActivity.this, R.string.read_report_detail_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                Toast.makeText(ReadReportActivity.this, R.string.read_report_detail_error, Toast.LENGTH_SHORT).show();
                getDataFromLocal();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 显示具体数据  value key 对应的是tempItemID
     */
    private void showReportData(Map<String, String> map) {

        // Keys must be numeric template item ids. For example, {"12":"abc","name":"x"} skips
        // "name", and a numeric id with no view is ignored, so only view 12 gets "abc".
        for (String tempItemId : map.keySet()) {
            if (!AndroidUtil.isNumber(tempItemId)) {
                continue;
            }
            AbstractReportView abstractReportView = abstractReportViews.get(Integer.valueOf(tempItemId));
            if (abstractReportView != null) {
                abstractReportView.setValue(map.get(tempItemId), Integer.valueOf(tempItemId));
            }
        }

    }

    private void submit() {
        // The id is created before validation, so it is used only if the submit reaches the queue.
        long messageId = IdWorker.getId();
        StringBuilder parameterBuilder = new StringBuilder();
        /*调用此方法，过滤表情*/
        String voyageNameS = EmojiFilter.filterEmoji(voyageName.getText().toString()).replace("|", "");
        if(!AndroidUtil.isEmpty(voyageNameS)){
            dbReport.setVoyageName(voyageNameS);
        }else{
            Toast.makeText(ReadReportActivity.this, R.string.read_report_error_voyage_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // The parameter string grows as userId|mmsi|tempId|reportId|voyageId|voyageName| followed
        // by every view value plus a comma.
        parameterBuilder.append(userId).append("|").append(mmsi).append("|")
                .append(dbReport.getTempId()).append("|")
                .append(dbReport.getReportId());
        if (dbReport != null) {
            parameterBuilder.append("|").append(dbReport.getVoyageId()).append("|")
                    .append(dbReport.getVoyageName());
        } else {
            parameterBuilder.append("|")
                    .append("|")
                    .append(voyageNameS);
        }
        parameterBuilder.append("|");
        // Views are visited in HashMap key order, not template order. The first view whose check
        // fails aborts the whole submit, so nothing is saved or queued; that view's check is left
        // to report the problem.
        Set<Integer> keySet = abstractReportViews.keySet();
        for (Integer key : keySet) {
            AbstractReportView view = abstractReportViews.get(key);
            if (view != null) {
                if (view.check()) {
                    String value = view.getValue();
                    parameterBuilder.append(value).append(",");
                } else {
                    return;
                }
            }
        }

        // Removing the last character drops the trailing comma, or the trailing "|" when there are
        // no views. For example, "u|m|5|9|3|V|a,b," becomes "u|m|5|9|3|V|a,b".
        String parameters = parameterBuilder.substring(0, parameterBuilder.length() - 1);
        // The text after the last "|" is the comma-joined value list, stored as the detail value.
        // With no views that segment would be the voyage name, so an empty string is stored
        // instead.
        String[] split = parameters.toString().split("\\|");
        //将报告数据写入数据库
        DbReportDetail realData = new DbReportDetail();
        realData.setReportId(dbReport.getReportId());
        realData.setValue(abstractReportViews.isEmpty() ? "" : split[split.length - 1]);
        //同时保存报告
        try {
            // The report is saved first so the edited voyage name is kept. A database failure is
            // only printed, and the message is still queued.
            dbManager.saveOrUpdate(dbReport);
            dbManager.saveOrUpdate(realData);
        } catch (DbException e) {
            e.printStackTrace();
        }
        //提交到消息队列中
        QueueMessage message = new QueueMessage(1, System.currentTimeMillis(), 7,
                String.valueOf(dbReport.getReportId()));
        // The same parameter string goes into the byte payload for request 800005 and into the
        // form map under "v", the field that direct requests also use.
        message.setBytes(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("800005"), parameters, messageId)));
        message.setUrl(HttpConstant.getNewUrl("800005"));
        Map<String, String> map = new HashMap<>(16);
        map.put("v", parameters);
        message.setMap(map);
        SendMessageQueue.getInstance().addMessage(message);
        finish();
    }

    /**
     * 控制是否能编辑
     */
    public void setEnable(boolean enabled) {
        voyageName.setEnabled(enabled);
        if (AndroidUtil.isNotEmpty(abstractReportViews)) {
            Set<Integer> keySet = abstractReportViews.keySet();
            for (Integer key : keySet) {
                AbstractReportView view = abstractReportViews.get(key);
                if (view != null) {
                    view.setEditable(enabled);
                }
            }
        }
    }

    /**
     * Only a confirmed dialog deletes; the error callback does nothing.
     */
    private void showDelete() {
        Utils.deleteReportAlert(this, new SimpleCallback() {
            @Override
            public void success(String info) {
                deleteReport();
            }

            @Override
            public void error() {

            }
        });
    }

    /**
     * 删除报告
     */
    private void deleteReport() {
        // The local row is removed before the delete request is queued, and a database failure is
        // only printed, so the message is sent anyway. The parameters are userId|reportId for
        // request 800006.
        long messageId = IdWorker.getId();
        try {
            dbManager.delete(dbReport);
        } catch (DbException e) {
            e.printStackTrace();
        }
        String parameters = userId + "|" + dbReport.getReportId();
        //提交到消息队列中
        QueueMessage message = new QueueMessage(1, System.currentTimeMillis(), 8,
                String.valueOf(dbReport.getReportId()));
        message.setBytes(GenerateByteUtil.getBytes(new InterfaceDataReport(ByteUtil.hexStringToBytes("800006"), parameters, messageId)));
        message.setUrl(HttpConstant.getNewUrl("800006"));
        Map<String, String> map = new HashMap<>(16);
        map.put("v", parameters);
        message.setMap(map);
        SendMessageQueue.getInstance().addMessage(message);
        finish();
    }

    public void onClick(View view) {
        // Taps arriving too soon after the previous one are ignored, which keeps submit or delete
        // from queuing the same message twice.
        if (AndroidUtil.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.submit:
                submit();
                break;
            case R.id.activity_cancel:
                // Cancel only hides the submit button and locks the views again; edited values are
                // not reloaded from the stored data.
                btnSubmit.setVisibility(View.GONE);
                btnModify.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
                setEnable(false);
                enable = false;
                break;
            case R.id.activity_modify:
                btnSubmit.setVisibility(View.VISIBLE);
                btnModify.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                setEnable(true);
                enable = true;
                break;
            case R.id.activity_delete:
                showDelete();
            default:
                break;
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_read_report;
    }

}
