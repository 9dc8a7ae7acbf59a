/*
 * Keeps one timer that posts a GPS query on the EventBus every 30 seconds. It also listens for the
 * replies. Each GPS reply is joined with the latest equipment status from EquipStatusTimer and
 * saved as a pending PositionSignalRecord. When a NetworkStatus event arrives and the device is on
 * Wi-Fi or cellular, pending records are uploaded in batches and deleted once the server accepts
 * them. Call init before start: init registers the instance, so receivedGps and sendGps get no
 * events until then.
 */
package com.zaltanix.ship.util.timer;

import android.util.Log;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.constant.HttpConstant;
import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.db.PositionSignalRecord;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.model.iridium.mo.control.QueryReport;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.GpsStatusResponse;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GpsInfoTimer {

    private static final String TAG = "GpsInfoTimer";

    /**
     * Created lazily by init and registered on the EventBus at that moment, so it is registered
     * only once however often init is called.
     */
    private static GpsInfoTimer timer = null;

    /**
     * Period in seconds. The first query runs at once because the initial delay is 0.
     */
    private static final int INTERVAL = 30; //30秒查询一次GPS

    /**
     * Rows read per upload. A batch of exactly this size makes uploadPositions run again.
     */
    public static final int MAX_UPLOAD_SIZE = 50;

    private ScheduledExecutorService service = null;

    /**
     * Encoded query built on the first queryGps call and reused on every later tick. It is static,
     * so the static queryGps can use it without an instance.
     */
    private static byte[] gpsData = null;

    private GpsInfoTimer() {
    }

    public static GpsInfoTimer init() {
        Log.i(TAG, "init: 开启GPS定时器");
        if (timer == null) {
            timer = new GpsInfoTimer();
            EventBus.getDefault().register(timer);
        }

        return timer;
    }

    public GpsInfoTimer start() {
        startTimer();
        return this;
    }

    /**
     * A new executor is made only when none exists or the old one was shut down, so repeated start
     * calls do not stack schedules.
     */
    private void startTimer() {
        if (service == null || service.isShutdown() || service.isTerminated()) {
            service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    queryGps();
                }
            }, 0, INTERVAL, TimeUnit.SECONDS);
        }
    }

    public static void queryGps() {
        if (gpsData == null) {
            QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.GPS_INFO);
            gpsData = GenerateByteUtil.getBytes(queryReport);
        }

        //获取GPS信息
        EventBus.getDefault().post(new ByteMessage(null, gpsData));
    }

    /**
     * Shuts down and clears the executor so a later start makes a new one. The instance stays
     * registered, so replies and network events are still handled after stop.
     */
    public
    static void stop() {
        Log.i(TAG, "init: 关闭GPS定时器");
        if (timer != null && timer.service != null && !timer.service.isShutdown() && !timer.service.isTerminated()) {
            timer.service.shutdown();
            timer.service = null;
        }
    }

    /**
     * Runs on an EventBus background thread. A fix that arrives before EquipStatusTimer has any
     * equipment status is dropped, because the IMEI and signal come from that status. A failed
     * save is only printed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void receivedGps(GpsStatusResponse gps) {
        if (gps != null) {
            EquipStatusResponse equipStatusResponse = EquipStatusTimer.getEquipStatus();
            if (equipStatusResponse != null) {
                PositionSignalRecord record = new PositionSignalRecord();
                record.setImei(equipStatusResponse.getImei1());
                record.setLatitude(gps.getLat());
                record.setLongitude(gps.getLon());
                record.setSignal(equipStatusResponse.getSignalIntensity());
                record.setTime(gps.getTime());
                // Zero marks the record as not yet uploaded.
                record.setSendStatus(0);

                try {
                    DBHelper.getDbManager().save(record);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs for every NetworkStatus event, whatever its availability flag says. It checks the
     * current connection again, and uploads only over Wi-Fi or cellular.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void sendGps(NetworkStatus netStatus) {
        int netWork = NetWorkUtil.getCurrentNetWork(MyApplication.getContext());
        if (NetWorkUtil.isNetWorkAvailable(MyApplication.getContext()) && (netWork == NetWorkUtil.WIFI || netWork == NetWorkUtil.CELLULAR_NETWORK)) {
           uploadPositions();
        }
    }

    /**
     * Reads up to MAX_UPLOAD_SIZE rows whose status is 0 and posts them as JSON, with the IMEI of
     * the first row as device id. The result comes back on xUtils' async callback. For example,
     * 120 pending rows are sent as 50, then 50, then 20, and it stops there because 20 is not 50.
     */
    public void uploadPositions() {
        try {
            Log.i(TAG, "onSuccess: 发送数据");
            final List<PositionSignalRecord> records = DBHelper.getDbManager().selector(PositionSignalRecord.class).where("status", "=", 0).limit(MAX_UPLOAD_SIZE).findAll();
            if (AndroidUtil.isNotEmpty(records) && records.size() > 0) {
                RequestParams params = new RequestParams(HttpConstant.getUploadPositionSignal());
                String body = GsonUtil.toJson(records, true);
                String deviceId = records.get(0).getImei();
                params.addBodyParameter("v", body);
                params.addBodyParameter("did", deviceId);

                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "onSuccess: " + result);
                        BaseResponse baseResponse = GsonUtil.getObject(result, BaseResponse.class);
                        // The upload counts as accepted only when the reply parses and has an
                        // empty error code. Any other reply leaves the rows in place to be sent on
                        // a later network event.
                        if (baseResponse != null && AndroidUtil.isEmpty(baseResponse.getErrorCode())) {
                            try {
                                DBHelper.getDbManager().delete(records);

                                // If exactly 50 rows were pending, the next call finds none and
                                // posts nothing.
                                if (records.size() == MAX_UPLOAD_SIZE) {
                                    uploadPositions();
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Only logged; the rows stay stored for a later attempt.
                        Log.i(TAG, "onSuccess: " + ex.getMessage());
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
