package com.zaltanix.ship.util.timer;

import android.content.Context;
import android.util.Log;

import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 描述：未读消息同步定时器
 */
public class EquipMessageTimer {

    private static final String TAG = "EquipMessageTimer";
    private ScheduledExecutorService service = null;        // 定时器对象
    private static final int INTERVAL = 60;             // 刷新数据时间间隔(单位:秒)
    private static String userId;                               // 登陆用户ID
    private static int delay = 24 * 60 * 60 * 1000;
    private static EquipMessageTimer timer;                 // 当前对象
    private Context context;

    private EquipMessageTimer() {
    }

    /**
     * 创建对象
     *
     * @return
     */
    public static EquipMessageTimer init(Context ctx) {
        // If no user id is stored, no new instance is made and the previous one, or null, is
        // returned.
        userId = SharedPreferencesUtils.getString(ctx, "user_id", null);
        if (AndroidUtil.isNotEmpty(userId)) {
            Log.i(TAG, "init: 开启未读消息定时器");
            timer = new EquipMessageTimer();
            timer.context = ctx;
        }
        return timer;
    }

    /**
     * 启动定时任务
     */
    public EquipMessageTimer start() {
        startTimer();
        return this;
    }

    /**
     * 启动定时任务
     */
    private void startTimer() {
        // Polls for new messages at once and then every 60 seconds. A live executor is reused, so
        // repeated start calls add no schedule.
        if (service == null || service.isShutdown() || service.isTerminated()) {
            service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        syncMessage(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, INTERVAL, TimeUnit.SECONDS);
        }
    }

    /**
     * 拉取未读消息
     */
    public static void syncMessage(Context context) {
        ConnectionClient.getInstance().getNewMessage();
    }

    // --------------------------------关闭定时器--------------------------------

    /**
     * 关闭定时器
     */
    public static void stop() {
        Log.i(TAG, "init: 关闭未读消息定时器");
        if (timer != null && timer.service != null && !timer.service.isShutdown() && !timer.service.isTerminated()) {
            // Clearing the field lets a later start create a new executor.
            timer.service.shutdown();
            timer.service = null;
        }
    }
}
