/*
 * Lists the ship's reports in pages of 30 and opens ReadReportActivity for the tapped one. When
 * the intent's "type" is 1 and the network is up, a page is fetched with request 800001 and saved
 * into the DbReport table. That table is then read back with the same page offset, so the list is
 * always shown from the local table, newest c_time first. currentPage is shared by both paths:
 * onStart and pull-to-refresh set it to 0, and only getDataFromLocal moves it on, after it shows a
 * non-empty page. Scrolling to the last row asks for the next page.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.workbench.ReportManagerAdapter;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.request.ReportListResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.view.RefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;

/**
 * 报告管理页面
 *
 */
public class ReportManagerActivity extends BaseAppCompatActivity {
    private static final String TAG = "ReportManagerActivity";

    @ViewInject(R.id.list_view)
    private RefreshListView listView;

    @ViewInject(R.id.refresh_view)
    JellyRefreshLayout refreshLayout;

    private ReportManagerAdapter adapter = null;

    private String userId;

    private String mmsi;

    /**
     * Zero-based page index used both as the local offset multiplier and as the server page
     * parameter.
     */
    int currentPage = 0;

    private int pageSize = 30;

    private RefreshViewHolder refreshViewHolder = new RefreshViewHolder();

    /**
     * Holds the text view of the loading view built in initLayout, so the refresh listener can
     * change its text.
     */
    private class RefreshViewHolder {

        @ViewInject(R.id.loading_text)
        private TextView loadingText;
    }

    /**
     * 1 联网获取，否则本地
     */
    int pageType = 0;

    @Override
    protected void initLayout() {
        //下拉刷新
        refreshLayout.setPullToRefreshListener(layout -> {
            refreshViewHolder.loadingText.setText(ReportManagerActivity.this.getResources().getText(R.string.text_refreshing));
            new Handler().postDelayed(new Runnable
                    () {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    currentPage = 0;
                    getDataFromServer();
                }
            }, 1500);

        });
        View loadingView = View.inflate(this, R.layout.layout_refresh_view, null);
        // The holder is injected before the view is handed to the layout, so loadingText is set by
        // the time a refresh fires.
        org.xutils.x.view().inject(refreshViewHolder, loadingView); //注入view和事件
        refreshLayout.setLoadingView(loadingView);
    }

    @Override
    protected void initData() {
        userId = SharedPreferencesUtils.getString(this, "user_id", "");
        mmsi = SharedPreferencesUtils.getString(this, "ship_mmsi", "");
        // The adapter starts with no data; pages arrive through resetDataSource and addDataItems.
        adapter = new ReportManagerAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            DbReport dbReport = adapter.getItem(position);
            Intent intent = new Intent(ReportManagerActivity.this, ReadReportActivity.class);
            // "report_info" is the extra ReadReportActivity reads; without it that page closes at
            // once.
            intent.putExtra("report_info", dbReport);
            startActivity(intent);
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Runs on every scroll state change, not only when scrolling stops, and loads more
                // whenever the last row is visible.
                int lastVisiblePosition = listView.getLastVisiblePosition();
                Log.i(TAG, "onScrollStateChanged: " + lastVisiblePosition);

                if (lastVisiblePosition == listView.getAdapter().getCount() - 1) {
                    getData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initData runs again on every start, replacing the adapter, and the list reloads from
        // page 0. A report edited or deleted in ReadReportActivity is therefore shown as changed
        // on return.
        currentPage = 0;
        initData();
        getData();
    }

    private void getData() {
        // The source is chosen again on each load, so a type 1 list can mix server and local pages
        // if the network changes between scrolls.
        pageType = getIntent().getIntExtra("type", 0);
        if (pageType == 1) {
            // 联网获取
            if (NetWorkUtil.isNetworkNormal(this)) {
                getDataFromServer();
            } else {
                getDataFromLocal();
            }
        } else {
            getDataFromLocal();
        }
    }

    /**
     * 本地分页获取报告
     */
    private void getDataFromLocal() {
        List<DbReport> dbReports = null;
        try {
            // The offset is currentPage times 30, so page 2 skips 60 rows and returns rows 61 to
            // 90, with the newest c_time first.
            dbReports = DBHelper.getDbManager()
                    .selector(DbReport.class)
                    .limit(pageSize)
                    .offset(currentPage * pageSize)   // 根据页数偏移
                    .orderBy("c_time", true)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        // An empty page changes nothing, so currentPage is not advanced and the same offset is
        // asked for again next time. Page 0 replaces the list and later pages are appended.
        if (AndroidUtil.isNotEmpty(dbReports)) {
            if (currentPage == 0) {
                adapter.resetDataSource(dbReports);
            } else {
                adapter.addDataItems(dbReports);
            }
            currentPage++;

            AndroidUtil.setListViewHeightBasedOnChildren(listView);
        }
    }

    /**
     * 从服务器获取报告
     */
    final void getDataFromServer() {
        //网络获取数据，更新数据库与适配器
        String parameters = userId + "|" + currentPage + "|"
                + pageSize + "|" + mmsi + "|";
        // The request carries userId|page|30|mmsi| with a trailing "|". This path never advances
        // currentPage; saveData's local read of the same page does that.
        BaseRequestParams requestParams = BaseRequestParams.getNewRequestParams("800001");
        requestParams.addBodyParameter("v", parameters);
        HttpClient.getHttpClient().post(requestParams, new CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ReportListResponse response = GsonUtil.getObject(s, ReportListResponse
                        .class);
                // A nonzero error code, an error or a cancellation falls back to the local table,
                // but an unparseable reply does nothing at all.
                if (response != null) {
                    if ("0".equals(response.getErrorCode())) {
                        saveData(response.getResult());
                    } else {
                        getDataFromLocal();
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                getDataFromLocal();
            }

            @Override
            public void onCancelled(CancelledException e) {
                getDataFromLocal();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 保存从服务器获取的数据,清楚数据库中之前保存的旧的服务器数据，并且保存最新的数据
     */
    private void saveData(List<ReportListResponse.Report> result) {
        // On the first page, every row with status 3 is deleted and the list is cleared before the
        // new rows are saved. Rows with any other status stay.
        if (currentPage == 0) {
            try {
                //删除旧的数据
                DBHelper.getDbManager().delete(DbReport.class, WhereBuilder.b("report_status", "=", 3));
                adapter.clearAll();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        if (AndroidUtil.isNotEmpty(result)) {
            List<DbReport> dbReportList = new ArrayList<>();
            for (ReportListResponse.Report report : result) {
                DbReport dbReport = new DbReport();
                // Rows are keyed by the server id, so saveOrUpdate replaces a report already
                // stored instead of adding a duplicate.
                if (AndroidUtil.isNumber(report.getId()) && AndroidUtil.isNumber(report.getTempId())
                        && AndroidUtil.isNumber(report.getParentTempId())) {
                    dbReport.setId(Long.valueOf(report.getId()));
                    // Server times are in seconds and Date takes milliseconds, so 1000 becomes
                    // 1,000,000.
                    dbReport.setcTime(new Date(Long.valueOf(report.getCreateTime()) * 1000));//ms
                    dbReport.setTempId(Integer.valueOf(report.getTempId()));
                    dbReport.setParentTempId(Integer.valueOf(report.getParentTempId()));
                    dbReport.setVoyageId(report.getVoyageId());
                    dbReport.setVoyageName(report.getVoyageName());
                    dbReport.setName(report.getName());
                    // Status 3 marks the row as server data, which the next page-0 refresh deletes
                    // before saving again.
                    dbReport.setReportStatus(3);//已提交
                    // reportId and reportTime are set only when numeric; otherwise they keep
                    // whatever a new DbReport holds.
                    if (AndroidUtil.isNumber(report.getAppId())) {
                        dbReport.setReportId(Long.valueOf(report.getAppId()));
                    }
                    if (AndroidUtil.isNumber(report.getReportTime())) {
                        dbReport.setReportTime(new Date(Long.valueOf(report.getReportTime()) * 1000));
                    }
                } else {
                    // One record with a non-numeric id, template id or parent template id drops
                    // the whole page. Nothing is saved and the list is reloaded from the local table.
                    getDataFromLocal();
                    return;
                }
                dbReportList.add(dbReport);
            }
            AndroidUtil.setListViewHeightBasedOnChildren(listView);
            try {
                DBHelper.getDbManager().saveOrUpdate(dbReportList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // The saved page is shown by reading the local table back, so local rows of other
            // statuses appear mixed in by c_time.
            getDataFromLocal();
        } else if (currentPage == 0) {
            getDataFromLocal();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_back:
                finish();
        }
    }

    @Override
    protected int getView() {
        return R.layout.activity_report_manager;
    }

}
