/*
 * Polls the device for its status every 5 seconds and caches the latest reply. init lazily creates
 * one shared instance and registers it on the default EventBus. start schedules a task that sets
 * the "equip_status" preference to 3 and then requests the status through ConnectionClient.
 * EquipStatusResponse events arrive on a background thread and replace the cached reply, which
 * getEquipSignal and getEquipStatus read. stop cancels polling but leaves the instance registered
 * and the last reply cached.
 */
package com.zaltanix.ship.util.timer;

import android.util.Log;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：设备状态定时器
 */
public class EquipStatusTimer {

    private static final String TAG = "EquipStatusTimer";
    private ScheduledExecutorService service = null;    // 定时器对象
    private static final int INTERVAL = 5;              // 刷新数据时间间隔(单位:秒)
    /**
     * volatile makes the double-checked locking in init see a fully built instance.
     */
    private static volatile EquipStatusTimer timer;     // 当前对象
    private EquipStatusResponse response = null;

    private EquipStatusTimer() {
    }

    /**
     * 创建对象
     *
     * @return
     */
    public static EquipStatusTimer init() {
        Log.i(TAG, "init: 开启设备状态定时器");
        // The check inside the lock ensures that even racing callers create and register only one
        // instance, so EventBus never gets it twice.
        if (timer == null) {
            synchronized (EquipStatusTimer.class) {
                if (timer == null) {
                    timer = new EquipStatusTimer();
                    EventBus.getDefault().register(timer);
                }
            }
        }
        return timer;
    }

    /**
     * 启动定时任务
     */
    public EquipStatusTimer start() {
        startTimer();
        return this;
    }

    /**
     * 启动定时任务
     */
    private void startTimer() {
        // A new scheduler is made only when none is running, so repeated start calls do not stack
        // timers.
        if (service == null || service.isShutdown() || service.isTerminated()) {
            service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    // The preference is reset to 3 before every query.
                    SharedPreferencesUtils.setInteger(MyApplication.getContext(), "equip_status", 3);
                    queryStatus();
                }
            }, 0, INTERVAL, TimeUnit.SECONDS);
        }
    }

    // --------------------------------查询状态--------------------------------

    /**
     * 状态查询
     */
    public static void queryStatus() {
        ConnectionClient.getInstance().getEquipStatus();
    }

    // --------------------------------关闭定时器--------------------------------

    /**
     * 关闭定时器
     */
    public static void stop() {
        Log.i(TAG, "init: 关闭设备状态定时器");
        if (timer != null && timer.service != null && !timer.service.isShutdown() && !timer.service.isTerminated()) {
            timer.service.shutdown();
            // Setting service to null lets a later start create a fresh scheduler on the same
            // instance.
            timer.service = null;
        }
    }

    // --------------------------------消息处理--------------------------------

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void receivedMessage(EquipStatusResponse response) {
        if (response != null) {
            // Writes to the shared instance, which is the only registered subscriber.
            timer.response = response;
            Log.i(TAG, "receivedMessage: 信号强度-" + response.getSignalIntensity());
        }
    }

    /**
     * Returns 0 until the first reply arrives.
     */
    public static int getEquipSignal() {
        if (timer != null && timer.response != null) {
            return timer.response.getSignalIntensity();
        } else {
            return 0;
        }
    }

    /**
     * Returns null until the first reply; after stop the last reply is still returned.
     */
    public static EquipStatusResponse getEquipStatus() {
        if (timer == null || timer.response == null) {
            return null;
        } else {
            return timer.response;
        }
    }
}
