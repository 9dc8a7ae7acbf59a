/*
 * Fetches the current user's report templates and their items from the server, then stores them in
 * the local database. init reads the user id from shared preferences and builds an instance only
 * when that id is non-empty; otherwise it returns whatever instance an earlier call left, which is
 * null on the first call. sync posts one request, and its success callback parses the JSON and
 * hands it to saveData. saveData turns each report into a template row and saves that report's
 * items through saveTempItem. It then clears every template's in-use flag and saves the received
 * templates, reporting the outcome through the SyncListener.
 */
package com.zaltanix.ship.util.timer;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SyncListener;
import com.zaltanix.ship.model.db.DbReportTemp;
import com.zaltanix.ship.model.db.DbReportTempItem;
import com.zaltanix.ship.model.request.ReportListTempDetailResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 从服务器同步报表模板
 */
public class ReportTimer {

    /**
     * Shared singleton; a later init call with an empty user id leaves the previous instance in
     * place.
     */
    private static ReportTimer timer = null;
    /**
     * Written by init and read by each request, so a later init changes the id the next sync
     * sends.
     */
    private static String userId;

    // 初始化
    public static ReportTimer init() {
        // Yields null when no user id has been stored, which makes init skip creating an instance.
        userId = SharedPreferencesUtils.getString(MyApplication.getContext()
                , "user_id", null);
        if (AndroidUtil.isNotEmpty(userId))
            timer = new ReportTimer();
        return timer;
    }

    // 同步
    public void sync(final SyncListener listener) {
        initReportList(listener);
    }

    // 初始化报表列表
    private void initReportList(final SyncListener listener) {
        // Captured in a local final so the request uses the id current at call time.
        final String userId = ReportTimer.userId;
        final BaseRequestParams bodyParams = BaseRequestParams.getNewRequestParams("800007");
        bodyParams.addBodyParameter("v", userId);
        // Network failure and cancellation both end in onError with an empty message, so a
        // listener cannot tell them apart; onFinished adds nothing.
        HttpClient.getHttpClient().post(bodyParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // With a null listener the response is neither parsed nor saved. onResponse fires
                // before parsing; onEnd fires after both database writes succeed, and onError when
                // the reply holds no report list or a write fails.
                if (listener != null) {
                    listener.onResponse();
                    // When the result is null, onResponse has already fired but neither onEnd nor
                    // onError follows.
                    if (result != null) {
                        ReportListTempDetailResponse response = GsonUtil.getObject(result,
                                ReportListTempDetailResponse.class);
                        if (response != null && response.getReportLists() != null)
                            saveData(response, listener);
                        else
                            listener.onError("");
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (listener != null) {
                    listener.onError("");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (listener != null) {
                    listener.onError("");
                }
            }

            @Override
            public void onFinished() {
            }
        });
    }

    // 保存数据
    public void saveData(final ReportListTempDetailResponse response, SyncListener listener) {
        final List<DbReportTemp> reportTemps = new ArrayList<>();
        for (ReportListTempDetailResponse.ReportList report : response.getReportLists()) {
            DbReportTemp reportTemp = new DbReportTemp();
            // A report whose parent id or id is not numeric is skipped entirely, and its items are
            // not saved either, because saveTempItem is reached only after both checks pass; for
            // example, a parent id of "abc" drops the report.
            if (AndroidUtil.isNumber(report.getParentId()))
                reportTemp.setParentTempId(Integer.valueOf(report.getParentId()));
            else
                continue;
            if (AndroidUtil.isNumber(report.getId()))
                reportTemp.setTempId(Integer.valueOf(report.getId()));
            else
                continue;
            reportTemp.setTempName(report.getName());
            reportTemp.setInUse(true);
            reportTemps.add(reportTemp);

            // Items are written per template before any template row is saved, and failures there
            // are only printed, so they never stop onEnd from firing.
            saveTempItem(reportTemp.getTempId(), report.getTempItemDetails());
        }
        // The order matters: every template is first marked not in use, then the received ones are
        // saved with in use true. Templates absent from the response stay false. On DbException,
        // onError is called instead of onEnd.
        try {
            // 更新状态
            DBHelper.getDbManager().update(DbReportTemp.class
                    , WhereBuilder.b("is_in_user", "=", true)  // 条件：is_in_user为true
                    , new KeyValue("is_in_user", false)); // 置为false，下面再更新
            DBHelper.getDbManager().saveOrUpdate(reportTemps);
            listener.onEnd();
        } catch (DbException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
    }

    //存储模板明细
    private static void saveTempItem(final int tempId
            , List<ReportListTempDetailResponse.ReportList.ReportTempItem> tempItems) {
        // A null or empty item list stores nothing for this template.
        if (!AndroidUtil.isNotEmpty(tempItems)) return;
        List<DbReportTempItem> items = new ArrayList<>();
        // Order records each item's 1-based position in the server list: the first item gets 1 and
        // the next gets 2.
        int order = 1;
        for (ReportListTempDetailResponse.ReportList.ReportTempItem tempItem : tempItems) {
            DbReportTempItem item = new DbReportTempItem();
            item.setTempId(tempId);
            // A non-numeric item id returns rather than continues, so every item already built for
            // this template is discarded; ids "5", "x", "7" save none.
            if (AndroidUtil.isNumber(tempItem.getId()))
                item.setId(Integer.valueOf(tempItem.getId()));
            else
                return;
            item.setName(tempItem.getName());
            item.setUnit(tempItem.getUnit());
            item.setRequired(tempItem.isRequired());
            item.setCatalog(tempItem.getCatalog());
            item.setType(tempItem.getType());
            item.setCode(tempItem.getCode());
            item.setLength(tempItem.getLength());
            item.setRegex(tempItem.getRegex());
            // A missing or non-numeric default value is stored as 0.
            if (AndroidUtil.isNumber(tempItem.getDefaultValue()))
                item.setDefaultValue(Integer.valueOf(tempItem.getDefaultValue()));
            else
                item.setDefaultValue(0);
            // Options are kept as a JSON string and left unset when the list is empty.
            if (AndroidUtil.isNotEmpty(tempItem.getOptions())) {
                String options = GsonUtil.toJson(tempItem.getOptions());
                item.setOptions(options);
            }
            item.setOrder(order++);
            items.add(item);
        }
        // A failed write is only printed; the caller is not told.
        try {
            DBHelper.getDbManager().saveOrUpdate(items);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
