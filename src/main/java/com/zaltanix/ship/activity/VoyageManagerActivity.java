/*
 * Shows the ship's voyage plans in a pull-to-refresh list. Each page comes from the server when
 * the network is up, and otherwise from a local database cache holding the same page. getData
 * picks the source. A successful server reply goes through saveData, which converts each entry,
 * writes it to the cache and appends it to the adapter; any server failure falls back to
 * getDataFromLocal. Both paths use currentPage and pageSize to pick the page, and page 0 replaces
 * the list instead of appending to it. Tapping a row opens the detail screen with that plan.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.workbench.VoyageManagerAdapter;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.request.VoyageListResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.view.RefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;
import uk.co.imallan.jellyrefresh.PullToRefreshLayout;

public class VoyageManagerActivity extends BaseAppCompatActivity {


    @ViewInject(R.id.list_view)
    private RefreshListView listView;
    @ViewInject(R.id.refresh_view)
    private JellyRefreshLayout refreshLayout;
    /**
     * initLayout fills this holder by injecting it from the inflated loading view, so loadingText
     * exists only after initLayout has run.
     */
    private RefreshViewHolder refreshViewHolder = new RefreshViewHolder();
    private VoyageManagerAdapter voyageManagerAdapter = null;
    private String userId;
    private String mmsi;
    /**
     * The request body and the local query offset both use these values; with them, page 0 covers
     * rows 0 to 14.
     */
    private int currentPage = 0, pageSize = 15;

    @Override
    protected int getView() {
        return R.layout.activity_voyage_manager;
    }

    @Override
    protected void initLayout() {
        // A pull shows the refreshing text, then after a fixed 1500 ms delay hides the indicator
        // and reloads through getData, so the reload begins once the spinner is gone.
        refreshLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshViewHolder.loadingText.setText(getResources().getText(R.string.text_refreshing));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        getData();
                    }
                }, 1500);
            }
        });
        // The loading view is inflated once and injected into refreshViewHolder before the layout
        // gets it, so the refresh callback can change its text.
        View view = View.inflate(this, R.layout.layout_refresh_view, null);
        x.view().inject(refreshViewHolder, view);
        refreshLayout.setLoadingView(view);
    }

    @Override
    protected void initData() {
        // Both values are read from shared preferences with empty-string defaults and go unchanged
        // into the server request.
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        // The adapter starts with no data; rows arrive later through addDataItems.
        voyageManagerAdapter = new VoyageManagerAdapter(this, null);
        listView.setAdapter(voyageManagerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole clicked plan is passed as the "voyage_info" extra.
                DbVoyagePlan data = voyageManagerAdapter.getItem(position);
                Intent intent = new Intent(VoyageManagerActivity.this, VoyageDetailActivity.class);
                intent.putExtra("voyage_info", data);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart refreshes the list each time the screen becomes visible again,
        // including on return from the detail screen.
        getData();
    }

    /**
     * 获取数据
     */
    private void getData() {
        // The source is chosen on every call; offline, the cached rows are shown and no request is
        // made.
        if (NetWorkUtil.isNetworkNormal(this)) {
            getDataFromServer();
        } else {
            getDataFromLocal();
        }
    }

    /**
     * 本地获取数据
     */
    private void getDataFromLocal() {
        List<DbVoyagePlan> planList = null;
        try {
            // Offset is currentPage * pageSize, e.g. page 0 with size 15 reads rows 0-14. A
            // DbException leaves planList null, which the check below treats the same as no rows.
            planList = DBHelper.getDbManager().selector(DbVoyagePlan.class).limit(pageSize).offset(currentPage * pageSize).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // A null or empty result leaves the adapter unchanged, so the rows already shown stay on
        // screen.
        if (AndroidUtil.isNotEmpty(planList)) {
            // Page 0 replaces the list; later pages append to it.
            if (currentPage == 0) {
                voyageManagerAdapter.clearAll();
            }
            voyageManagerAdapter.addDataItems(planList);
            AndroidUtil.setListViewHeightBasedOnChildren(listView);
        }
    }

    /**
     * 服务器获取数据
     */
    private void getDataFromServer() {
        // Fields are joined by pipes with a trailing pipe; e.g. user "7", page 0, size 15 and mmsi
        // "m" give "7|0|15|m|".
        String requestBody = userId + "|" + currentPage + "|" + pageSize + "|" + mmsi + "|";
        BaseRequestParams baseRequestParams = BaseRequestParams.getNewRequestParams("800101");
        baseRequestParams.addBodyParameter("v", requestBody);
        HttpClient.getHttpClient().post(baseRequestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // If the reply parses to null, nothing happens: neither the list nor the cache
                // changes.
                VoyageListResponse voyageListResponse = GsonUtil.getObject(result, VoyageListResponse.class);
                if (voyageListResponse != null) {
                    // Only error code "0" counts as success; any other code, a network error or a
                    // cancel shows the cached page instead.
                    if ("0".equals(voyageListResponse.getErrorCode())) {
                        saveData(voyageListResponse.getResult());
                    } else {
                        getDataFromLocal();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                getDataFromLocal();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                getDataFromLocal();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 本地存取数据
     */
    private void saveData(List<VoyageListResponse.Voyage> resultList) {
        try {
            if (currentPage == 0) {
                // On page 0 the whole cached table is deleted and the list cleared before the new
                // rows are written, so the cache keeps only the latest server result; this also
                // happens when the reply list is empty.
                DBHelper.getDbManager().delete(DbVoyagePlan.class);
                voyageManagerAdapter.clearAll();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (AndroidUtil.isNotEmpty(resultList)) {
            List<DbVoyagePlan> planList = new ArrayList<>();
            DbVoyagePlan voyage;
            for (VoyageListResponse.Voyage item : resultList) {
                voyage = new DbVoyagePlan();
                // Entries whose id is not numeric are dropped entirely, since the id becomes the
                // integer voyage id.
                if (AndroidUtil.isNumber(item.getId())) {
                    voyage.setVoyageId(Integer.valueOf(item.getId()));
                    voyage.setVoyageName(item.getName());
                    if (AndroidUtil.isNumber(item.getStartTime())) {
                        // Times arrive as second counts and are multiplied by 1000 for the
                        // millisecond Date constructor, e.g. "90" becomes new Date(90000); a
                        // non-numeric time leaves the field unset.
                        voyage.setStartTime(new Date(Long.valueOf(item.getStartTime()) * 1000));
                    }
                    if (AndroidUtil.isNumber(item.getEndTime())) {
                        voyage.setEndTime(new Date(Long.valueOf(item.getEndTime()) * 1000));
                    }
                    voyage.setDeparturePort(item.getDeparturePort());
                    voyage.setArrivalPort(item.getArrivalPort());
                    if (AndroidUtil.isNumber(item.getStatus())) {
                        voyage.setStatus(Integer.valueOf(item.getStatus()));
                    } else {
                        // A non-numeric status is stored as -1.
                        voyage.setStatus(-1);
                    }
                    planList.add(voyage);
                }
            }
            try {
                // A failed write is only logged; the converted rows are still added to the list
                // below.
                DBHelper.getDbManager().saveOrUpdate(planList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            voyageManagerAdapter.addDataItems(planList);
            AndroidUtil.setListViewHeightBasedOnChildren(listView);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                finish();
                break;
        }
    }

    private class RefreshViewHolder {

        @ViewInject(R.id.loading_text)
        private TextView loadingText;
    }
}
