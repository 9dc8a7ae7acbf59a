/*
 * Checks connectivity every 10 seconds and posts a NetworkStatus event only when availability
 * changes. On the satellite box, availability means EquipStatusTimer reports a nonzero signal. On
 * other network types it is the system connectivity check. init keeps one instance, start
 * schedules the polling and stop ends it.
 */
package com.zaltanix.ship.util.timer;

import android.content.Context;
import android.util.Log;

import com.zaltanix.ship.model.network.NetworkStatus;
import com.zaltanix.ship.util.NetWorkUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class NetworkTimer {

    private static final String TAG = "NetworkTimer";
    private static NetworkTimer timer = null;

    /**
     * Taken from the first init call only; later calls ignore their context.
     */
    private Context context = null;
    private static final int INTERVAL = 10; //10秒检查一次网络状态

    private ScheduledExecutorService service = null;
    /**
     * Last value posted. It starts false, so the first tick posts only if the network is up.
     * setNetworkAvailable can overwrite it, which changes whether the next tick sees a change.
     */
    private boolean isNetworkAvailable;

    private NetworkTimer() {
    }

    public static NetworkTimer init(Context context) {
        Log.i(TAG, "init: 开启网络状态定时器");
        if (timer == null) {
            timer = new NetworkTimer();
            timer.context = context;
        }

        return timer;
    }

    public NetworkTimer start() {
        startTimer();
        return this;
    }

    private void startTimer() {
        if (service == null || service.isShutdown() || service.isTerminated()) {
            service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    boolean tempNetworkAvailable = isNetworkAvailable(context);
                    // For example, if the flag was false and the check returns true, true is
                    // posted. If the next check is also true, nothing is posted.
                    if (tempNetworkAvailable != isNetworkAvailable) {
                        isNetworkAvailable = tempNetworkAvailable;

                        NetworkStatus networkStatus = new NetworkStatus();
                        networkStatus.setNetWorkAvailable(isNetworkAvailable);
                        EventBus.getDefault().post(networkStatus);
                    }
                }
            }, 0, INTERVAL, TimeUnit.SECONDS);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetWorkUtil.getCurrentNetWork(context) == NetWorkUtil.SAT_CONBOX ? EquipStatusTimer.getEquipSignal() != 0 : NetWorkUtil.isNetWorkAvailable(context);
    }

    public void setNetworkAvailable(boolean isNetworkAvailable) {
        this.isNetworkAvailable = isNetworkAvailable;
    }

    /**
     * The last value is kept, so after a restart only a real change from that value is posted.
     */
    public
    static void stop() {
        Log.i(TAG, "init: 关闭网络状态定时器");
        if (timer != null && timer.service != null && !timer.service.isShutdown() && !timer.service.isTerminated()) {
            timer.service.shutdown();
            timer.service = null;
        }
    }

}
