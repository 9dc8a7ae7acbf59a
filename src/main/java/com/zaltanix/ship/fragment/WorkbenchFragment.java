/*
 * Shows a workbench screen with a list of report templates to fill in, a closing report-manager
 * row, and today's plan and report counts. Each onStart and each pull-to-refresh calls getData.
 * With network, getData asks the server for templates and counts; without it, it reads them from
 * the local database. Failed server calls fall back to the same local reads. Server templates are
 * written to the database, replacing the in-use set, so the offline path shows the last list
 * fetched. The field dbReportTempList is shared between loading and the row click handler, which
 * maps row positions back to templates.
 */
package com.zaltanix.ship.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.activity.ReportManagerActivity;
import com.zaltanix.ship.activity.WriteReportActivity;
import com.zaltanix.ship.adapter.workbench.WorkBenchAdapter;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.db.DbReport;
import com.zaltanix.ship.model.db.DbReportTemp;
import com.zaltanix.ship.model.request.ReportTempListResponse;
import com.zaltanix.ship.model.request.VoyageReportCountResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;

public class WorkbenchFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.view_voyage_count)
    private View voyageCount;
    @ViewInject(R.id.txt_number_voyage)
    private TextView textPlan;
    @ViewInject(R.id.view_report_count)
    private View reportCount;
    @ViewInject(R.id.txt_number_report)
    private TextView textReport;
    @ViewInject(R.id.list_report_list)
    private RecyclerView listView;
    @ViewInject(R.id.fragment_refresh_view)
    private JellyRefreshLayout refreshLayout ;

    /**
     * Replaced by a new adapter on every showReportType call.
     */
    private WorkBenchAdapter workBenchAdapter;
    /**
     * Holds the loading label of the pull-to-refresh header. Its field is injected from the
     * separate refresh view, not from the fragment layout.
     */
    private RefreshViewHolder refreshViewHolder = new RefreshViewHolder();
    /**
     * Templates in the same order as the list rows. It is set before each showReportType call and
     * read by the row click handler, so row i opens template i.
     */
    private List<DbReportTemp> dbReportTempList = null;

    /**
     * Read once in onCreateView. It is the empty string when no user_id is stored, and is then
     * sent as is in both requests.
     */
    private String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workbench, container, false);
        // Injection must run before refreshLayout is used below, or that field is still null.
        x.view().inject(this, view);
        userId = SharedPreferencesUtils.getString(getContext(), "user_id", "");
        // Inflated without a parent because it is handed to the refresh layout as its loading
        // view.
        View refreshView = View.inflate(getContext() , R.layout.layout_refresh_view , null);
        x.view().inject(refreshViewHolder, refreshView);
        refreshLayout.setLoadingView(refreshView);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        voyageCount.setOnClickListener(this);
        reportCount.setOnClickListener(this);

        refreshLayout.setPullToRefreshListener(layout -> {
            try{
                refreshViewHolder.loadingText.setText(getResources().getText(R.string.text_refreshing));
                getData();
                // The spinner is not tied to the replies. It closes after these 1500 ms plus the
                // 500 ms in hideRefreshLayout, about 2 s in all, whatever the requests do.
                new Handler().postDelayed(this::hideRefreshLayout, 1500);
            }catch (Exception e){
                // An exception still closes the spinner after 500 ms, so the header does not stay
                // open.
                hideRefreshLayout();
            }

        });

        // Returning false here stops the list from scrolling vertically by itself, so vertical
        // drags are not consumed by it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(getActivity() , DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the report screens reloads templates and
        // counts.
        getData();
    }

    private void getData(){
        // The network check picks either both server requests or both local reads; the two halves
        // are never mixed within one call.
        if(NetWorkUtil.isNetworkNormal(getContext())){
            initTempList();
            initCountToday();
        }else {
            initReportTypeFromLocal();
            initCountFromLocal();
        }
    }


    private void initReportTypeFromLocal(){
        try {
            // Only templates flagged in use are shown, which is the set saved by the last
            // successful saveTempList.
            dbReportTempList = DBHelper.getDbManager().selector(DbReportTemp.class)
                    .where("is_in_user" , "=", true)
                    .findAll();
            showReportType(dbReportTempList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    private void initTempList(){
        // The request body value "v" joins the user id and this stored value with a vertical bar.
        String key = SharedPreferencesUtils.getString(getActivity(), "c");
        BaseRequestParams baseRequestParams = BaseRequestParams.getNewRequestParams("800002");
        baseRequestParams.addBodyParameter("v", userId + "|" + key);
        HttpClient.getHttpClient().post(baseRequestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                ReportTempListResponse response = GsonUtil.getObject(result, ReportTempListResponse.class);
                // Only error code "0" updates the templates. Another code leaves the shown list as
                // it was, while a network error or a cancel falls back to the local rows.
                if (response != null && "0".equals(response.getErrorCode())){
                    saveTempList(response.getReportTempList());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                initReportTypeFromLocal();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                initReportTypeFromLocal();
            }

            @Override
            public void onFinished() {

            }
        });
    }




    private void saveTempList(List<ReportTempListResponse.ReportTemp> temps){
        dbReportTempList = new ArrayList<>();
        try {
            // Clears the in-use flag on every stored template first, so only templates from this
            // reply end up flagged. Rows the server no longer sends stay in the table but drop out
            // of the offline query.
            DBHelper.getDbManager().update(DbReportTemp.class,
                    WhereBuilder.b("is_in_user","=",true),
                    new KeyValue("is_in_user",false));
            for (ReportTempListResponse.ReportTemp temp : temps) {
                DbReportTemp tempDB = new DbReportTemp();
                // A template whose parent id or id is not numeric is skipped entirely, neither
                // stored nor shown. For example, of three entries with ids "4", "x" and "9", only
                // two rows appear.
                if (AndroidUtil.isNumber(temp.getParentId())){
                    tempDB.setParentTempId(Integer.valueOf(temp.getParentId()));
                }else {
                    continue;
                }
                if (AndroidUtil.isNumber(temp.getId())){
                    tempDB.setTempId(Integer.valueOf(temp.getId()));
                }else {
                    continue;
                }
                tempDB.setTempName(temp.getName());
                tempDB.setInUse(true);
                dbReportTempList.add(tempDB);
            }
            // Writes the kept templates with the in-use flag set, inserting new ones and updating
            // existing ones.
            DBHelper.getDbManager().saveOrUpdate(dbReportTempList);
            showReportType(dbReportTempList);
        } catch (DbException e) {
            e.printStackTrace();
            // On a database error the list is rebuilt from whatever in-use rows the table holds.
            initReportTypeFromLocal();
        }
    }

    /**
     * 展示报表列表
     */
    private void showReportType(List<DbReportTemp> temps){
        // A reply that comes after the fragment left its activity has nothing to show.
        if (!isAdded()) {
            return;
        }
        // Labels are built in the same order as temps, which keeps row positions equal to list
        // indexes.
        List<String> reportType = new ArrayList<>();
        if (AndroidUtil.isNotEmpty(temps)){
            String fomat = getString(R.string.fragment_workbench_text_write);
            for (DbReportTemp temp : temps) {
                reportType.add(String.format(fomat ,
                        AndroidUtil.isNotEmpty(temp.getTempName())? temp.getTempName() : ""));
            }
        }
        // The manager row is always last, even with no templates. With three templates, rows 0 to
        // 2 write reports and row 3 opens the manager.
        reportType.add(getString(R.string.fragment_workbench_text_report_manager));

        workBenchAdapter = new WorkBenchAdapter(reportType , getActivity());
        listView.setAdapter(workBenchAdapter);

        workBenchAdapter.setOnItemClickListener(position -> {
            // Compares with the label count, so the manager row is recognised whatever the number
            // of templates.
            if (position == reportType.size() - 1) {
                Intent intent = new Intent(getContext(), ReportManagerActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            } else {
                // Writing a report needs network; without it only a toast is shown and nothing
                // opens.
                if (!NetWorkUtil.isNetWorkAvailable(getActivity())){
                    Toast.makeText(getActivity() , R.string.text_network_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), WriteReportActivity.class);
                // Reads the shared field, not temps. Both callers assign that field before calling
                // showReportType, so the index matches the row.
                intent.putExtra("report_info", dbReportTempList.get(position));
                startActivity(intent);
            }
        });
    }




    private void initCountFromLocal(){
        try {
            List<DbReport> dbReports = DBHelper.getDbManager().selector(DbReport.class).findAll();
            // With no stored reports, both counts show 0.
            if (dbReports == null || dbReports.size() == 0) {
                showCount(0, 0);
                return;
            }

            // Offline there is no plan data, so the plan count is always shown as 0 on this path.
            int planCount = 0;
            int reportCount = 0;
            for (DbReport dbReport : dbReports) {
                // Only reports whose getcTime falls on today are counted. For example, five stored
                // reports, two of them from today, show 2.
                if (DateUtil.isToday(dbReport.getcTime())) {
                    reportCount++;
                }
            }
            showCount(planCount, reportCount);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void initCountToday(){
        BaseRequestParams baseRequestParams = BaseRequestParams.getNewRequestParams("800300");
        // This request sends only the user id, with no stored value appended.
        baseRequestParams.addBodyParameter("v", userId);
        HttpClient.getHttpClient().post(baseRequestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                VoyageReportCountResponse response = GsonUtil.getObject(result, VoyageReportCountResponse.class);
                if (response != null && "0".equals(response.getErrorCode()) && response.getCount() != null){
                    int planCount = 0;
                    int reportCount = 0;
                    // A count that is not numeric becomes 0. For example, a plan count of "" and a
                    // report count of "5" show 0 and 5.
                    if (AndroidUtil.isNumber(response.getCount().getPlanCount())){
                        planCount = Integer.valueOf(response.getCount().getPlanCount());
                    }
                    if (AndroidUtil.isNumber(response.getCount().getReportCount())){
                        reportCount = Integer.valueOf(response.getCount().getReportCount());
                    }
                    showCount(planCount, reportCount);
                }else {
                    // An error code other than "0" or a missing count object falls back to the
                    // local count.
                    initCountFromLocal();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                initCountFromLocal();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                initCountFromLocal();
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * 统计数据UI展现
     * @param planCount 计划NUM
     * @param reportCount 日报NUM
     */
    private void showCount(int planCount, int reportCount){
        // Counts are shown as plain decimal text in the two tiles.
        textPlan.setText(String.valueOf(planCount));
        textReport.setText(String.valueOf(reportCount));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Opens the same screen, with the same type extra, as the last list row.
            case R.id.view_report_count:
                Intent intent = new Intent(getContext(), ReportManagerActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.view_voyage_count:
                // The voyage tile only shows a toast and opens no screen.
                Toast.makeText(getActivity() , R.string.go_voyageManager_toast, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }




    /**
     * Plain holder class used only as an injection target for the refresh header's views.
     */
    private class RefreshViewHolder {
        @ViewInject(R.id.loading_text)
        private TextView loadingText ;
    }

    private void hideRefreshLayout(){
        // The 500 ms delay keeps the header visible briefly before it closes.
        new Handler().postDelayed(() -> refreshLayout.setRefreshing(false), 500);
    }

}
