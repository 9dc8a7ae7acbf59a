/*
 * Shows one voyage plan passed in through the intent and lets the user start or stop it. initData
 * displays the passed plan at once, then getData refreshes it from the server when the network is
 * up, or from the local database otherwise. A server or database result replaces the shared
 * dbVoyagePlan field, and every path ends in showVoyageInfo. That method maps the plan's status to
 * the status label, the review section and the start/stop buttons. The start button first queries
 * the ship's current voyage, may show a confirmation alert, then opens the time dialog and posts
 * the start request; the stop button opens the dialog directly. A successful start or stop calls
 * getData again, so the screen shows the new status.
 */
package com.zaltanix.ship.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltanix.ship.R;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SimpleCallback;
import com.zaltanix.ship.model.db.DbVoyagePlan;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.model.request.CurrentVoyageResponse;
import com.zaltanix.ship.model.request.VoyageDetailResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.Utils;
import com.zaltanix.ship.view.StartSailDialog;

import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;

/**
 * @Title: VoyageDetailActivity
 * @Package com.zaltanix.ship.activity
 * @Description: 航次详情
 */
public class VoyageDetailActivity extends BaseAppCompatActivity {

    @ViewInject(R.id.activity_title)
    private TextView textTitle;

    @ViewInject(R.id.voyage_detail_departure)
    private TextView textDeparture;

    @ViewInject(R.id.voyage_detail_arrival)
    private TextView textArrival;

    @ViewInject(R.id.voyage_detail_cargo)
    private TextView textCargo;

    @ViewInject(R.id.voyage_detail_cargo_type)
    private TextView textCargoType;

    @ViewInject(R.id.voyage_detail_start_time)
    private TextView textStartTime;

    @ViewInject(R.id.voyage_detail_end_time)
    private TextView textStopTime;

    @ViewInject(R.id.voyage_detail_reviewer)
    private TextView textReviewer;

    @ViewInject(R.id.voyage_detail_review_info)
    private TextView textInfo;

    @ViewInject(R.id.voyage_status)
    private TextView textStatus;

    @ViewInject(R.id.voyage_review)
    private View viewVoyageReview;

    @ViewInject(R.id.voyage_detail_review_result)
    private TextView textResult;

    @ViewInject(R.id.btn_start)
    private TextView btnStart;

    @ViewInject(R.id.btn_stop)
    private TextView btnStop;

    /** 启动用自己写的dialog */
    private StartSailDialog dialog = null;

    /**
     * 船舶mmsi
     */
    private String mmsi;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 航次信息（需要传递）
     */
    private DbVoyagePlan dbVoyagePlan;

    @Override
    protected int getView() {
        return R.layout.activity_voyage_detail;
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData() {
        dbVoyagePlan = (DbVoyagePlan) getIntent().getSerializableExtra("voyage_info");
        // With no extra the method stops after the toast: nothing is shown or loaded, and userId
        // and mmsi stay unset.
        if (dbVoyagePlan == null) {
            Toast.makeText(VoyageDetailActivity.this, "页面错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shows the passed data right away, so the screen is filled while the request is pending.
        showVoyageInfo();
        // userId must be read before getData, because the detail request embeds it.
        userId = SharedPreferencesUtils.getString(VoyageDetailActivity.this, "user_id", "");
        mmsi = SharedPreferencesUtils.getString(VoyageDetailActivity.this, "ship_mmsi", "");
        getData();
    }

    /**
     * 获取航次详情，有网络从网络拿，没网络从本地拿
     */
    private void getData() {
        // This branch uses NetWorkUtil, while checkVoyage, startVoyage and stopVoyage test the
        // network with AndroidUtil.isNetWorkAvailable.
        if (NetWorkUtil.isNetworkNormal(this)) {
            getDataFromServer();
        } else {
            getDataFromLocal();
        }
    }

    /**
     * 从服务器获取航次详情
     */
    private void getDataFromServer() {
        // The body is user id and voyage id joined by "|". For example, user "12" and voyage 34
        // give "12|34". The code string passed to getNewRequestParams selects the request type.
        String v = userId + "|" + dbVoyagePlan.getVoyageId();
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800107");
        params.addBodyParameter("v", v);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                VoyageDetailResponse response = GsonUtil.getObject(result, VoyageDetailResponse.class);
                // Success needs a parsed response, error code "0" and a non-null detail. Every
                // other outcome, including onError and onCancelled below, falls back to the
                // database, so the screen is always redrawn.
                if (response != null && "0".equals(response.getErrorCode()) && response.getVoyageDetail() != null) {
                    // 成功直接刷新界面，并存储数据库
                    saveData(response.getVoyageDetail());
                } else {
                    // 失败则获取本地数据
                    getDataFromLocal();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // 失败则获取本地数据
                getDataFromLocal();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // 失败则获取本地数据
                getDataFromLocal();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Copies the server detail onto the existing plan object, so its voyage id and other unset
     * fields are kept. It then saves with saveOrUpdate and redraws. A DbException is only printed,
     * and the screen still shows the new values.
     */
    private void saveData(VoyageDetailResponse.VoyageDetail detail) {
        if (detail != null) {
            dbVoyagePlan.setVoyageName(detail.getName());
            dbVoyagePlan.setDeparturePort(detail.getDeparture());
            dbVoyagePlan.setArrivalPort(detail.getArrival());
            if (AndroidUtil.isNumber(detail.getStart())) {
                // Start and stop arrive as second counts and are multiplied by 1000 into
                // milliseconds, e.g. "1500" becomes 1500000 ms. The multiplication is done in
                // long, so it cannot overflow int. A non-numeric value leaves the previous time
                // untouched.
                dbVoyagePlan.setStartTime(new Date(Long.valueOf(detail.getStart()) * 1000));
            }
            if (AndroidUtil.isNumber(detail.getStop())) {
                dbVoyagePlan.setEndTime(new Date(Long.valueOf(detail.getStop()) * 1000));
            }
            if (AndroidUtil.isNumber(detail.getStatus())) {
                dbVoyagePlan.setStatus(Integer.valueOf(detail.getStatus()));
            } else {
                // A non-numeric status is stored as -1, which showVoyageInfo sends to its default
                // label and shows with both buttons hidden.
                dbVoyagePlan.setStatus(-1);
            }
            dbVoyagePlan.setCargoName(detail.getCargo());
            dbVoyagePlan.setCargoType(detail.getCargoType());
            // A non-numeric amount leaves the old cargo amount in place.
            if (AndroidUtil.isNumber(detail.getMount())) {
                dbVoyagePlan.setCargoMount(Float.valueOf(detail.getMount()));
            }
            dbVoyagePlan.setReviewer(detail.getReviewer());
            dbVoyagePlan.setReviewResult(detail.getReviewResult());
            dbVoyagePlan.setReviewOpinion(detail.getReviewOpinion());
            dbVoyagePlan.setHasPlan(detail.isMapFlag());
            try {
                DBHelper.getDbManager().saveOrUpdate(dbVoyagePlan);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        showVoyageInfo();
    }

    /**
     * 从本地获取航次详情
     */
    private void getDataFromLocal() {
        try {
            // Looks up the stored row by voyage_id. The id is parsed with Long.valueOf, so a
            // non-numeric id throws, and that is caught below.
            DbVoyagePlan dbPlan = DBHelper.getDbManager().selector(DbVoyagePlan.class).where("voyage_id", "=", Long.valueOf(dbVoyagePlan.getVoyageId())).findFirst();
            // If no row is found or an exception occurs, the current plan is kept and still
            // displayed.
            if (dbPlan != null) dbVoyagePlan = dbPlan;
        } catch (Exception e) {
            e.printStackTrace();
        }
        showVoyageInfo();
    }

    private void showVoyageInfo() {
        // The title changes only when a name exists. Departure, arrival, cargo, reviewer and
        // opinion are cleared to "" when empty, but cargo type and the times keep their previous
        // text.
        if (AndroidUtil.isNotEmpty(dbVoyagePlan.getVoyageName())) {
            textTitle.setText(String.format(getString(R.string.voyage_detail_title), dbVoyagePlan.getVoyageName()));
        }
        textDeparture.setText(AndroidUtil.isNotEmpty(dbVoyagePlan.getDeparturePort()) ? dbVoyagePlan.getDeparturePort() : "");
        textArrival.setText(AndroidUtil.isNotEmpty(dbVoyagePlan.getArrivalPort()) ? dbVoyagePlan.getArrivalPort() : "");
        textCargo.setText(AndroidUtil.isNotEmpty(dbVoyagePlan.getCargoName()) ? dbVoyagePlan.getCargoName() : "");
        if (AndroidUtil.isNotEmpty(dbVoyagePlan.getCargoType())) {
            String cargoType = dbVoyagePlan.getCargoType();
            // A positive amount is appended in brackets, e.g. type "Coal" with 500.0 gives
            // "Coal(500.0)". An amount of zero or less shows the type alone.
            if (dbVoyagePlan.getCargoMount() > 0) {
                cargoType += "(" + dbVoyagePlan.getCargoMount() + ")";
            }
            textCargoType.setText(cargoType);
        }
        if (dbVoyagePlan.getStartTime() != null) {
            textStartTime.setText(DateUtil.DateToFormatStr(dbVoyagePlan.getStartTime(), "MM-dd HH:mm"));
        }
        if (dbVoyagePlan.getEndTime() != null) {
            textStopTime.setText(DateUtil.DateToFormatStr(dbVoyagePlan.getEndTime(), "MM-dd HH:mm"));
        }
        textReviewer.setText(AndroidUtil.isNotEmpty(dbVoyagePlan.getReviewer()) ? dbVoyagePlan.getReviewer() : "");
        textInfo.setText(AndroidUtil.isNotEmpty(dbVoyagePlan.getReviewOpinion()) ? dbVoyagePlan.getReviewOpinion() : "");

        int status = dbVoyagePlan.getStatus();
        // Statuses 0 to 4 use array entries 0 to 4 with their own colors. Any other value,
        // including -1 and 5, shows entry 5 and keeps the current text color, so the array needs
        // at least six entries.
        String[] statuss = getResources().getStringArray(R.array.voyage_detail_status);
        switch (status) {
            case 0:
                textStatus.setText(statuss[0]);
                textStatus.setTextColor(getResources().getColor(R.color.state_bg_ready));
                break;
            case 1:
                textStatus.setText(statuss[1]);
                textStatus.setTextColor(getResources().getColor(R.color.state_bg_ready));
                break;
            case 2:
                textStatus.setText(statuss[2]);
                textStatus.setTextColor(getResources().getColor(R.color.state_bg_ing));
                break;
            case 3:
                textStatus.setText(statuss[3]);
                textStatus.setTextColor(getResources().getColor(R.color.state_bg_end));
                break;
            case 4:
                textStatus.setText(statuss[4]);
                textStatus.setTextColor(getResources().getColor(R.color.state_bg_refuse));
                break;
            default:
                textStatus.setText(statuss[5]);
                break;
        }
        // Status 1 shows only the start button and status 2 only the stop button, and both set the
        // access text. This branch does not change the visibility of the review section.
        if (status == 1 || status == 2) {
            textResult.setText(R.string.voyage_detail_access);
            if (status == 1) {
                btnStart.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
            } else {
                btnStart.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
            }
        } else if (status == 0 || status == 4 || status == 5) {
            // Status 0 hides the review section, and status 4 shows it with the reject text.
            // Status 5 sets the reject text without changing visibility. All three hide both
            // buttons.
            if (status == 0) {
                viewVoyageReview.setVisibility(View.GONE);
            } else if (status == 4) {
                viewVoyageReview.setVisibility(View.VISIBLE);
                textResult.setText(R.string.voyage_detail_reject);
            } else {
                textResult.setText(R.string.voyage_detail_reject);
            }
            btnStart.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE);
        } else {
            viewVoyageReview.setVisibility(View.GONE);
            btnStart.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE);
        }
    }

    private void checkVoyage() {
        // Starting needs the network; without it only a toast is shown.
        if (!AndroidUtil.isNetWorkAvailable(VoyageDetailActivity.this)) {
            Toast.makeText(VoyageDetailActivity.this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Queries by user id and ship mmsi rather than by voyage, e.g. "12|<mmsi>".
        String v = userId + "|" + mmsi;
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800103");
        params.addBodyParameter("v", v);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                CurrentVoyageResponse response = GsonUtil.getObject(result, CurrentVoyageResponse.class);
                // A missing response, a nonzero code or a null result counts as a system error,
                // and no dialog is opened.
                if (response == null || !"0".equals(response.getErrorCode()) || response.getResult() == null) {
                    Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty plan id in the result leads straight to the time dialog. Otherwise the
                // user must first accept the alert.
                if (AndroidUtil.isEmpty(response.getResult().getPlanId())) {
                    showStartTime();
                } else {
                    showAlert();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Only the alert's success callback opens the start dialog, and its parameter is ignored.
     * error does nothing, so declining ends the flow.
     */
    private void showAlert() {
        // 是否启动
        Utils.showCurrentVoyageAlert(VoyageDetailActivity.this, new SimpleCallback() {
            @Override
            public void success(String param) {
                showStartTime();
            }

            @Override
            public void error() {

            }
        });
    }

    private void showStartTime() {
        // The dialog is created lazily on first use by either flow. Title and listener are set
        // after show, replacing those set by showStopTime.
        if (dialog == null) {
            dialog = new StartSailDialog(this);
        }
        dialog.show();
        dialog.setDialogTitle(R.string.dialog_start_title);
        dialog.setOnConfirmClickListener(new StartSailDialog.onConfirmClickListener() {
            @Override
            public void getClickTime(long time) {
                startVoyage(time);
            }
        });
    }

    private void showStopTime() {
        // Uses the same dialog as showStartTime, here with the stop title and a listener that
        // calls stopVoyage.
        if (dialog == null) {
            dialog = new StartSailDialog(this);
        }
        dialog.show();
        dialog.setDialogTitle(R.string.dialog_stop_title);
        dialog.setOnConfirmClickListener(new StartSailDialog.onConfirmClickListener() {
            @Override
            public void getClickTime(long time) {
                stopVoyage(time);
            }
        });
    }

    private void startVoyage(long time) {
        if (!AndroidUtil.isNetWorkAvailable(VoyageDetailActivity.this)) {
            Toast.makeText(VoyageDetailActivity.this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The body is user id, voyage id and the time from the dialog, all joined by "|". The time
        // is passed unchanged.
        String v = userId + "|" + dbVoyagePlan.getVoyageId() + "|" + time;
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800104");
        params.addBodyParameter("v", v);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                if (response != null) {
                    // On code "0" a success toast is shown and getData reloads the plan, which
                    // redraws the status and swaps the buttons. Other codes show the server's own
                    // message. Cancellation shows nothing.
                    if ("0".equals(response.getErrorCode())) {
                        Toast.makeText(VoyageDetailActivity.this, R.string.voyage_detail_start_success, Toast.LENGTH_SHORT).show();
                        getData();
                    } else {
                        Toast.makeText(VoyageDetailActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void stopVoyage(long time) {
        if (!AndroidUtil.isNetWorkAvailable(VoyageDetailActivity.this)) {
            Toast.makeText(VoyageDetailActivity.this, R.string.toast_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Same format as startVoyage, sent with its own request code.
        String v = userId + "|" + dbVoyagePlan.getVoyageId() + "|" + time;
        BaseRequestParams params = BaseRequestParams.getNewRequestParams("800105");
        params.addBodyParameter("v", v);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                if (response != null) {
                    // On success the reload moves the screen to the new status. Otherwise the
                    // server message or a system-error toast is shown.
                    if ("0".equals(response.getErrorCode())) {
                        Toast.makeText(VoyageDetailActivity.this, R.string.voyage_detail_stop_success, Toast.LENGTH_SHORT).show();
                        getData();
                    } else {
                        Toast.makeText(VoyageDetailActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(VoyageDetailActivity.this, R.string.toast_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Back closes the screen. Start goes through the current-voyage check first, while stop opens
     * the time dialog with no prior query.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_back:
                finish();
                break;
            case R.id.btn_start:
                // 先检测船是否有航次
                checkVoyage();
                break;
            case R.id.btn_stop:
                // 显示时间dialog
                showStopTime();
                break;
        }
    }
}
