/*
 * Lists the voyage plans that are finished, using the user id saved in shared preferences.
 * initData shows the local plans with status "9" at once, then, if a network is available,
 * requests the list with "userId|0". A non-empty server list goes through syncData, then replaces
 * the list on screen. syncData compares against the voyagePlanList field as the local copy, so it
 * must run before that field is replaced. A tap opens VoyageDetailActivity with a DbVoyagePlan
 * holding only the id and name, plus the user id.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.voyageplan.VoyageHistoryAdapter;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.report.VoyageHistory;
import com.zaltanix.ship.model.report.VoyagePlan;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Description: 船舶航程计划历史列表
 */

public class ActivityVoyageHistory extends BaseAppCompatActivity {

    /**
     * An empty or missing user id only raises a toast; loading still runs. A null id becomes the
     * text "null" in the request parameter.
     */
    private String userId = null;
    private VoyageHistoryAdapter adapter;
    /**
     * Holds the local rows until a server reply replaces it; syncData reads it as the local copy.
     */
    private List<VoyagePlan> voyagePlanList; // 航程计划列表（历史）

    @ViewInject(R.id.voyage_history_list)
    private ListView listView;

    @ViewInject(R.id.voyage_history_empty)
    private TextView emptyView;


    @Override
    protected int getView() {
        return R.layout.activity_voyage_history;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {

        userId = SharedPreferencesUtils.getString(this, "user_id", null);

        if (AndroidUtil.isEmpty(userId)) {
            VdsAgent.showToast(Toast.makeText(this, R.string.toast_data_error, Toast.LENGTH_SHORT));
        }

        // Local data is shown first so the screen is filled before, or without, a server reply.
        voyagePlanList = getLocalData();  // 获取本地数据
        showData(voyagePlanList);
        getServerData();

    }

    private List<VoyagePlan> getLocalData() {
        List<VoyagePlan> localList = null;
        try {
            // Status is compared as the string "9". Any exception yields null, which showData
            // receives as the list.
            localList = DBHelper.getDbManager().selector(VoyagePlan.class).where("status", "=", "9").findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return localList;
    }

    private void getServerData() {
        if (AndroidUtil.isNetWorkAvailable(this)) {
            // The parameter joins the user id and 0 with a pipe; user "42" gives "42|0".
            String param = userId + "|0";
            RequestParams params = new RequestParams(HttpConstant.getUrl("000021", param));

            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {

                    VoyageHistory voyageHistory = GsonUtil.getObject(result, VoyageHistory.class);
                    if (voyageHistory != null) {
                        // A non-empty error code shows a toast and keeps the local list on screen.
                        if (AndroidUtil.isNotEmpty(voyageHistory.getErrorCode())) {
                            VdsAgent.showToast(Toast.makeText(ActivityVoyageHistory.this, R.string.toast_data_error, Toast.LENGTH_SHORT));
                        } else {
                            // A missing or empty server list leaves the local list unchanged, so
                            // syncData is reached only with at least one plan.
                            if (voyageHistory.getVoyagePlanList() != null && AndroidUtil.isNotEmpty(voyageHistory.getVoyagePlanList().getVoyagePlanList())) {
                                // Must come before the field assignment on the next line; after
                                // it, syncData would compare the server list against itself and
                                // insert nothing.
                                syncData(voyageHistory.getVoyagePlanList().getVoyagePlanList()); // 比对本地和远程的数据，同步两边
                                voyagePlanList = voyageHistory.getVoyagePlanList().getVoyagePlanList();
                                showData(voyagePlanList);
                            }

                        }
                    }

                }

                // Network errors are ignored; the locally loaded list stays as it is.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    private void showData(List<VoyagePlan> voyagePlanList) {
        // Replaces the adapter field; the click listener reads from the field, so taps resolve
        // against the latest list.
        adapter = new VoyageHistoryAdapter(this, voyagePlanList);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                VoyagePlan voyagePlan = adapter.getItem(position);
                Intent intent = new Intent(ActivityVoyageHistory.this, VoyageDetailActivity.class);
                DbVoyagePlan plan = new DbVoyagePlan();
                // The voyage id must parse as a long, or the tap throws NumberFormatException.
                plan.setVoyageId(Long.parseLong(voyagePlan.getVoyageId()));
                plan.setVoyageName(voyagePlan.getVoyageName());
                intent.putExtra("voyage_info", plan);
                intent.putExtra("user_id", userId);

                startActivity(intent);
            }
        });

    }

    /**
     * 比对本地和远程获取的数据，同步两边
     */
    private void syncData(List<VoyagePlan> voyagePlanList) {

        try {

            // An empty list sets every local plan whose status is not "9" to "9".
            if (AndroidUtil.isEmpty(voyagePlanList)) {
                WhereBuilder whereBuilder = WhereBuilder.b("status", "!=", "9");
                DBHelper.getDbManager().update(VoyagePlan.class, whereBuilder, new KeyValue("status", "9"));

            } else {

                List<VoyagePlan> inserts = new ArrayList<>(); //待新增的

                for (VoyagePlan v : voyagePlanList) {
                    // Each server plan is marked exe status 5 and status "9" before saving, so
                    // inserted rows match the status "9" filter in getLocalData next time.
                    v.setExeStatus(5);
                    v.setStatus("9");
                    boolean shouldInsert = true;
                    // This is the field (the local list), not the parameter. Plans are matched by
                    // voyage id, and a plan already present locally is not updated.
                    if (this.voyagePlanList != null) {
                        forA:
                        for (VoyagePlan vp : this.voyagePlanList) {
                            if (v.getVoyageId().equals(vp.getVoyageId())) {
                                shouldInsert = false; //本地有了，无需新增
                                break forA;
                            }
                        }
                    }

                    if (shouldInsert) { // 本地没有的，加入新增队列
                        inserts.add(v);
                    }

                }
                if (AndroidUtil.isNotEmpty(inserts)) {
                    DBHelper.getDbManager().saveBindingId(inserts);
                }

            }

        } catch (Exception e) {
            // Any exception, including a failed save, is only printed; the screen still shows the
            // server list afterwards.
            e.printStackTrace();
        }

    }

    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Only the app_back id finishes the activity.
        if (view.getId() == R.id.app_back) {
            finish();
        }
    }

}
