/*
 * Sends queued messages to a server over a WebSocket, one at a time, and keeps the link alive with
 * a heartbeat. writeData claims a single-message slot, and send routes the held message by payload
 * kind to a text, multi-text, HTTP POST or binary send. Each sending path clears the slot and
 * reports the outcome to the base class. The listener sets the connected flag and starts the
 * heartbeat on open, stops it on close or failure, and passes incoming frames to WebSocketParser.
 * The flag and socket are static, so all instances share them.
 */
package com.zaltanix.ship.communication.connection.websocket;

import android.support.annotation.Nullable;

import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.BaseConnection;
import com.zaltanix.ship.communication.connection.WriteDataStatus;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.request.BaseResponse;
import com.zaltanix.ship.model.websocket.BaseMsg;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.GsonUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.local_log.LocalLogUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.xutils.common.Callback;

/**
 * desc：WebSocket连接方式
 */
public class WebSocketConnection extends BaseConnection {
    private static final String TAG = "WebSocketConnection";
    /**
     * Holds the message claimed by writeData until it is sent. Each send path nulls it before
     * reporting, so a later disConnect cannot fail the same message again.
     */
    private QueueMessage currentMessage;
    /** The live link, on which WebSocketParser also acknowledges what it receives. */
    static WebSocket webSocket;
    /**
     * Set only in onOpen, and cleared on close, failure or disConnect; volatile, so heartbeat and
     * listener threads see one value.
     */
    private static volatile boolean isConnect = false;

    /**
     * Heartbeat scheduler. It is null whenever no heartbeat runs, and startService builds a new
     * one only after stopService.
     */
    private ScheduledExecutorService service = null;

    /**
     * Guards the one-message slot: writeData sets it false, and each send outcome sets it back to
     * true.
     */
    private volatile boolean acceptNewMessage = true;

    public int getType() {
        return 3;
    }

    public void connect() {
        connectServer();
    }

    /**
     * Does nothing unless connected, so a failure before onOpen leaves a held message in place.
     */
    public void disConnect() {
        if (isConnect) {
            if (webSocket != null) {
                webSocket.cancel();
            }
            stopService();
            isConnect = false;

            if (currentMessage != null) {//当前发送消息未成功，直接失败
                QueueMessage msg = currentMessage;
                currentMessage = null;
                sendMsgFailed(msg);
            }
        }
    }

    /**
     * The flag turns true only in onOpen, so newWebSocket returns before the handshake ends and
     * its result arrives in WebSocketCallBack.
     */
    private synchronized void connectServer() {
        if (!isConnect) {
            String url = Constant.address("ws://message.vessel-push.example:9999/pubservice");
            Request request = new Request.Builder().url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.connectTimeoutMillis();
            webSocket = okHttpClient.newWebSocket(request, new WebSocketCallBack());
            okHttpClient.dispatcher().executorService().shutdown();
        }
    }


    class WebSocketCallBack extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            isConnect = true;
            acceptNewMessage = true;//连接后重置为可接收消息状态
            startService();//连接后开始发送心跳
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            LogUtil.addLog("WebSocketConnection-onMessage:" + text);
            WebSocketParser.parseMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            WebSocketParser.parseMessage(bytes.toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {

        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Unlike disConnect, a normal close does not fail a held message.
            isConnect = false;
            stopService();//关闭后停止心跳
            LogUtil.addLog("WebSocketConnection-onClose:" + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
            // When connected, disConnect already stops the heartbeat. The extra stopService covers
            // a failure before onOpen, when disConnect does nothing.
            disConnect();
            stopService();
            t.printStackTrace();
            LogUtil.addLog("WebSocketConnection-onFailure:" + t.getMessage());
        }
    }

    /**
     * Starts a heartbeat every 5 seconds, first tick at once, only if a user id is stored;
     * otherwise it stops any running heartbeat. The id is read once, so a change applies only
     * after a restart.
     */
    private void startService() {
        LogUtil.addLog(TAG + "startService.");
        final String userId = SharedPreferencesUtils.getString(MyApplication.getContext(), "user_id", "");
        if (AndroidUtil.isNotEmpty(userId)) {
            if (service == null) {
                service = Executors.newSingleThreadScheduledExecutor();

                service.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.addLog(TAG + "-Send heart beat.");

                        // Each tick also logs the send-queue size to a file and refreshes the
                        // Wi-Fi list on Wi-Fi. Each step is skipped while its fast-change check is
                        // true.
                        if (!AndroidUtil.isFastUpdateNet()) {//网络变换太频繁，不写了
                            LocalLogUtil.setWrite("loongshiplog", AndroidUtil.getNowTime() + ".txt", "QL ：time: " + AndroidUtil.getNowTime2() + "\nsize: " + SendMessageQueue.getMessageSize());
                        }

                        if (!AndroidUtil.isFastUpdateWifi()) {
                            if (NetWorkUtil.isWifi(MyApplication.getContext())) {
                                MyApplication.getWifiList();
                            }
                        }

                        // The heartbeat is a BaseMsg with msgType 1 and the user id as sender,
                        // sent as JSON text; when disconnected, the tick only logs.
                        BaseMsg baseMsg = new BaseMsg();
                        if (AndroidUtil.isNotEmpty(userId)) {
                            baseMsg.setFromId(userId);
                            baseMsg.setMsgType(1);
                            String ret = GsonUtil.toJson(baseMsg, true);
                            if (isConnect) {
                                // OkHttp's send returns false when the frame cannot be queued,
                                // such as after the socket closes.
                                if (!webSocket.send(ret)) {
                                    LogUtil.addLog(TAG + "-heart beat: Send heart beat failed");
                                }
                            } else {
                                LogUtil.addLog(TAG + "-heart beat: Disconnected");
                            }
                        }
                    }
                }, 0, 5, TimeUnit.SECONDS);
            }
        } else {
            stopService();
        }
    }

    private synchronized void stopService() {
        if (service != null) {
            if (!service.isShutdown()) {
                // shutdownNow interrupts a running tick. The field is nulled even when already
                // shut down, so a new scheduler can be built.
                service.shutdownNow();
            }
            service = null;
        }
    }


    @Override
    public boolean isConnect() {
        return isConnect;
    }

    @Override
    public void getEquipStatus() {
        //WebSocket连接不需要该值
    }

    private void sendData(String sendDataStr) {
        LogUtil.addLog("WS发送数据：" + sendDataStr);
        // Frees the slot before sending, so writeData can take the next message once this result
        // is reported.
        acceptNewMessage = true;
        if (isConnect && webSocket != null) {
            if (webSocket.send(sendDataStr)) {
                QueueMessage msg = currentMessage;
                currentMessage = null;
                sendMsgSucceed(msg);
            } else {
                QueueMessage msg = currentMessage;
                currentMessage = null;
                sendMsgFailed(msg);
            }
        } else {
            QueueMessage msg = currentMessage;
            currentMessage = null;
            sendMsgFailed(msg);
        }
    }

    private void sendData(byte[] sendDataBuffer) {
        QueueMessage msg = currentMessage;
        currentMessage = null;
        acceptNewMessage = true;
        if (isConnect) {
            if (webSocket.send(ByteString.of(sendDataBuffer))) {
                sendMsgSucceed(msg);
            } else {
                sendMsgFailed(msg);
            }
        } else {
            sendMsgFailed(msg);
        }
    }

    @Override
    public WriteDataStatus writeData(QueueMessage msg) {
        if (acceptNewMessage) {
            acceptNewMessage = false;
            currentMessage = msg;
            return WriteDataStatus.FULL;
        } else {
            return WriteDataStatus.FAILED;
        }
    }

    @Override
    public void send() {
        if (currentMessage != null) {
            if (AndroidUtil.isNotEmpty(currentMessage.getStr())) {
                sendData(currentMessage.getStr());
            } else if (AndroidUtil.isNotEmpty(currentMessage.getStringList())) {
                QueueMessage msg = currentMessage;
                currentMessage = null;
                acceptNewMessage = true;
                WebSocket ws = webSocket;
                // Checked once; the local ws keeps the loop on one socket even if the static field
                // changes.
                boolean sent = isConnect && ws != null;
                for (String sendDataStr : msg.getStringList()) {
                    LogUtil.addLog("WS发送数据：" + sendDataStr);
                    // After the first refused send, && skips ws.send for the remaining strings,
                    // which are still logged. With three strings and the second refused, two are
                    // tried, one is queued, and failure is reported.
                    sent = sent && ws.send(sendDataStr);
                }
                if (sent) {
                    sendMsgSucceed(msg);
                } else {
                    sendMsgFailed(msg);
                }
            } else if (AndroidUtil.isNotEmpty(currentMessage.getUrl())) {
                httpRequest(currentMessage.getUrl(), currentMessage.getMap());
            } else if (AndroidUtil.isNotEmpty(currentMessage.getBytes())) {
                sendData(currentMessage.getBytes());
            }
        }
    }

    @Override
    public void getNewMessage() {
        //WebSocket连接服务器是通过推送的方式
    }

    /**
     * Posts the URL with the map as parameters and no retries. The held message moves to a final
     * local for the asynchronous callback. acceptNewMessage stays false until a callback runs, so
     * no new message is accepted during the request.
     */
    private void httpRequest(String url, Map<String, String> params) {
        BaseRequestParams requestParams = BaseRequestParams.getRequestParamsForExternal(url);
        if (AndroidUtil.isNotEmpty(params)) {
            for (String key : params.keySet()) {
                requestParams.addParameter(key, params.get(key));
            }
        }
        requestParams.setMaxRetryCount(0);
        final QueueMessage queueMessage = currentMessage;
        currentMessage = null;
        LogUtil.addLog(TAG + "-发送请求：" + requestParams.toString());
        HttpClient.getHttpClient().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                acceptNewMessage = true;
                try {
                    LogUtil.addLog(TAG + "-httpResponse:" + result);
                    BaseResponse response = GsonUtil.getObject(result, BaseResponse.class);
                    // An error code of "0" or an empty one counts as success. Any other code, or a
                    // body that parses to null, fails the message.
                    if (response != null && ("0".equals(response.getErrorCode()) || AndroidUtil.isEmpty(response.getErrorCode()))) {
                        sendMsgSucceed(queueMessage);
                    } else if (response == null) {
                        sendMsgFailed(queueMessage);
                    } else {
                        sendMsgFailed(queueMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.addLog(TAG + "-httpError:" + e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                final QueueMessage msg = queueMessage;
                acceptNewMessage = true;
                sendMsgFailed(msg);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // A cancelled request frees the slot and fails the message, as an error does.
                final QueueMessage msg = queueMessage;
                acceptNewMessage = true;
                sendMsgFailed(msg);
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
