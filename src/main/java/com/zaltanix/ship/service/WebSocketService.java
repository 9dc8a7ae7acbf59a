/*
 * Keeps the WebSocket link up while this started service lives. onCreate registers for EventBus
 * status events and for connectivity broadcasts, then connects the shared WebSocketClient; each
 * later Wi-Fi or mobile connectivity broadcast triggers another connect. A connected status syncs
 * messages and starts a 60-second heartbeat built from the stored user id. A disconnected status
 * stops the heartbeat and the service itself. onDestroy unregisters both listeners and disconnects
 * the client.
 */
package com.zaltanix.ship.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.model.websocket.WebSocketStatus;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.log.LogUtil;
import com.zaltanix.ship.util.timer.MessageTimer;
import com.zaltanix.ship.websocket.WebSocketClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息推送
 */

public class WebSocketService extends Service {

    private static final String TAG = "WebSocketService";

    /**
     * The heartbeat scheduler. A null value means no heartbeat is running, which webSocketStatus
     * tests before it starts one.
     */
    private ScheduledExecutorService mScheduledExecutorService = null;

    private NetworkReceiver receiver;



    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);

        receiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);

        connect();

    }

    /**
     * Every connect goes through the WebSocketClient singleton, so onCreate and the network
     * receiver act on the same client.
     */
    private void connect(){
        WebSocketClient.getInstance().connect();
    }






    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, 0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by throwing, so a bindService call fails and the service works only
        // when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs on the main thread, and priority 9 places it ahead of lower-priority main-thread
     * subscribers. synchronized keeps the scheduler null check and its creation together.
     */
    @Subscribe(priority = 9,threadMode = ThreadMode.MAIN)
    public synchronized void webSocketStatus(WebSocketStatus status){
        if (status.isConnect()) {
            //socket连接成功开始同步消息
            try {
                // A sync failure is printed and does not stop the heartbeat from starting.
                MessageTimer.init().syncMessage(null);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Repeated connected events keep the running heartbeat instead of scheduling a second
            // one.
            if (mScheduledExecutorService == null) {
                mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.addLog("发送WS心跳");
                        BaseMsg msg = new BaseMsg();
                        // The user id is read on each beat, so an id stored after the link came up
                        // is used by the next beat. The ping is sent only when isNotEmpty accepts
                        // the id.
                        String user = SharedPreferencesUtils.getString(WebSocketService.this,"user_id","");
                        if (AndroidUtil.isNotEmpty(user)) {
                            msg.setFromId(user);
                            msg.setMsgType(1);
                            String ping = GsonUtil.toJson(msg, true);
                            WebSocketClient.getInstance().sendMsg(ping);
                        }
                    }
                }, 0, 60, TimeUnit.SECONDS);
            }
        }else {
            // onDestroy follows stopSelf and also shuts down the scheduler and disconnects the
            // client. Shutting it down here clears the field right away.
            stopSelf();
            if (mScheduledExecutorService != null) {
                mScheduledExecutorService.shutdown();
                mScheduledExecutorService = null;
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //注销订阅的事件
        EventBus.getDefault().unregister(this);
        // The receiver registered in onCreate must be unregistered here, or the service context
        // leaks it.
        unregisterReceiver(receiver);
        if (mScheduledExecutorService != null){
            if (!mScheduledExecutorService.isShutdown()){
                mScheduledExecutorService.shutdown();
            }
            mScheduledExecutorService = null;
        }

        WebSocketClient.getInstance().disConnect();
    }


    /**
     * As an inner class it can call the service's connect. It reacts only when the active network
     * is Wi-Fi or mobile and ignores the loss of connectivity.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager!=null){
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                            ) {
                        //网络状态恢复时调用连接服务器
                        connect();
                    }
                }
            }
        }
    }
}
