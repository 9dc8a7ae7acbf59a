/*
 * Holds the one WebSocket connection, passes text frames to WebSocketDispatch and posts
 * WebSocketStatus events when it connects or drops. After a failure or a close from the server,
 * unless disConnect was called, a one-second timer calls connect until onOpen stops it. Caller
 * threads, OkHttp callbacks and the timer share the connection flags, and most changes happen
 * inside synchronized methods. Callbacks from any socket other than the current one are ignored.
 */
package com.zaltanix.ship.websocket;

import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.model.websocket.WebSocketStatus;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.greenrobot.eventbus.EventBus;

public class WebSocketClient extends WebSocketListener {
    private static final String TAG = "WebSocketClient";
    private static WebSocketClient webSocketClient = new WebSocketClient();
    /**
     * volatile because sendMsg and isConnect() read it without holding the lock.
     */
    private static volatile boolean isConnect = false;
    private WebSocket webSocket = null;
    /**
     * True between opening a socket and its onOpen or onFailure. While it is true, timer ticks do
     * not open parallel sockets.
     */
    private boolean isConnecting = false;
    /**
     * Set by disConnect and cleared by connect. It stops reconnects and makes a late onOpen cancel
     * its socket.
     */
    private static boolean isForceDisconnect = false;

    /**
     * Reconnect timer; null when it is not running.
     */
    private ScheduledExecutorService service = null;

    public static WebSocketClient getInstance() {
        return webSocketClient;
    }

    /**
     * Clears the forced-disconnect flag even when a socket is already open or opening. Each
     * attempt uses a new OkHttpClient. Shutting down its dispatcher executor lets the queued
     * connect finish but takes no new work.
     */
    public synchronized WebSocketClient connect() {
        LogUtil.addLog("连接WebSocket");
        isForceDisconnect = false;
        if (!isConnect && !isConnecting) {
            Request request = new Request.Builder()
                    .url(Constant.address("ws://ws-server.example:9090/pubservice"))
                    .build();
            OkHttpClient client = new OkHttpClient();
            client.connectTimeoutMillis();
            // The stored socket is what the callbacks compare against to ignore old connections.
            webSocket = client.newWebSocket(request, this);
            isConnecting = true;
            client.dispatcher().executorService().shutdown();
        }

        return webSocketClient;
    }

    /**
     * Cancels the socket and posts false only if it was connected. It then stops the reconnect
     * timer, so no further attempts run until connect is called.
     */
    public synchronized WebSocketClient disConnect() {
        isForceDisconnect = true;
        if (webSocket != null) {
            webSocket.cancel();
        }
        isConnecting = false;
        if (isConnect) {
            EventBus.getDefault().post(new WebSocketStatus(false));
            isConnect = false;
        }

        stopTime();
        return webSocketClient;
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Returns false without sending while disconnected; otherwise returns OkHttp's send result.
     */
    public boolean sendMsg(String msg) {
        if (isConnect) {
            LogUtil.addLog("发送WS数据" + msg);
            return webSocket.send(msg);
        } else {
            LogUtil.addLog("发送WS数据失败" + msg);
            return false;
        }
    }

    public boolean sendMsg(byte[] bytes) {
        if (isConnect) {
            LogUtil.addLog("发送WS数据" + ByteUtil.bytesToHexString(bytes));
            ByteString byteString = ByteString.of(bytes);
            return webSocket.send(byteString);
        } else {
            LogUtil.addLog("发送WS数据失败" + ByteUtil.bytesToHexString(bytes));
            return false;
        }
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        if (webSocket != this.webSocket || isForceDisconnect) {
            webSocket.cancel();
            return;
        }
        isConnecting = false;
        isConnect = true;
        stopTime();
        EventBus.getDefault().post(new WebSocketStatus(true));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        LogUtil.addLog("接收WS数据" + text);
        try {
            WebSocketDispatch.dispatch(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
        if (isConnect && webSocket == this.webSocket) {
            webSocket.close(1000, "connect fail");
            isConnect = false;
            EventBus.getDefault().post(new WebSocketStatus(false));
            if (!isForceDisconnect) {
                startTimer();
            }
        }
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        if (isConnect && webSocket == this.webSocket) {
            isConnect = false;
        }
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        LogUtil.addLog("WS异常onFailure: " + t.getMessage() + ";throw:" + t.getMessage());
        if (webSocket != this.webSocket) {
            return;
        }
        isConnecting = false;
        if (isConnect) {
            isConnect = false;
            webSocket.cancel();
            //连接状态订阅
            EventBus.getDefault().post(new WebSocketStatus(false));
        }

        if (!isForceDisconnect) {
            startTimer();
        }

    }

    /**
     * Starts only when no timer exists; stopTime clears the field so a later failure can start it
     * again. The initial delay is 0, so the first retry is immediate.
     */
    private void startTimer() {
        if (service == null) {
            service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.addLog("WS重连");
                        connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 1, TimeUnit.SECONDS);
        }


    }

    /**
     * Called from onOpen and disConnect. Shutdown ends the one-second schedule, and clearing the
     * field lets startTimer run again.
     */
    private void stopTime() {
        if (service != null && !service.isShutdown()) {
            service.shutdown();
            service = null;
        }
    }
}
