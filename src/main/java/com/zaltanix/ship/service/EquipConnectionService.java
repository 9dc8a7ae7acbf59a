/*
 * Keeps a TCP connection to a fixed device endpoint and moves framed byte messages over it.
 * onCreate registers with EventBus, opens the socket on a new thread, and starts the status and
 * message timers. ByteMessage events reach sendMessage, which queues writes on a single send
 * thread and marks each attached response as sent or failed. A single receive thread reads the
 * stream, splits it into frames, answers with receipts and hands the frames to ReportDispatcher. A
 * heartbeat runs once a second and, when it fails, closes and reopens the socket, which is shared
 * with the sender and receiver.
 */
package com.zaltanix.ship.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.ByteMessageResponse;
import com.zaltanix.ship.model.db.DbGroupMessage;
import com.zaltanix.ship.model.db.DbMessage;
import com.zaltanix.ship.model.iridium.mo.control.ReceiptReport;
import com.zaltanix.ship.model.iridium.mt.control.BaseMtControlResponse;
import com.zaltanix.ship.model.report.DynamicReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.SendReportUtil;
import com.zaltanix.ship.util.equipconn.ReportDispatcher;
import com.zaltanix.ship.util.log.LogUtil;
import com.zaltanix.ship.util.timer.EquipMessageTimer;
import com.zaltanix.ship.util.timer.EquipStatusTimer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备连接服务
 */

public class EquipConnectionService extends Service {

    private static final String TAG = "EquipConnection";

    public static final String IP_ADDRESS = "10.10.100.254" ;//ip地址

    //端口号
    public static final int PORT = 8899;//服务器端口

    /**
     * This field is null until the first successful connect and becomes null again after
     * closeSocket. The sender, receiver and heartbeat all read it.
     */
    private Socket socket = null;

    /**
     * The writer over the socket's output stream. Each successful connect replaces it, and the
     * send thread writes through it.
     */
    private DataOutputStream dataOutputStream = null;

    private InputStream inputStream = null;

    /**
     * With a single worker, two payloads never interleave on the stream.
     */
    private ExecutorService sendThread = Executors.newSingleThreadExecutor();

    /**
     * With a single worker, the read loop queued by a new connect starts only after the previous
     * loop has returned.
     */
    private ExecutorService receivedThread = Executors.newSingleThreadExecutor();

    //定时检测连接
    private ScheduledExecutorService daemonThread = null;


    public EquipConnectionService() {

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // While registered, the service receives posted ByteMessage events in sendMessage;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // This call returns at once. The connect runs on its own thread because onCreate runs on
        // the main thread, where Android rejects network calls.
        createSocket();

        EquipStatusTimer.init().start();

        EquipMessageTimer.init(this).start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return super.onStartCommand(intent, flags, 0);
    }

    //建立TCP连接
    private synchronized void createSocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connect is skipped when an open socket already exists; connect repeats this
                // check while holding the lock.
                if (null == socket || socket.isClosed()) {
                    connect();
                }
            }
        }).start();

    }

    /**
     * Synchronized on the service, so concurrent reconnects from the heartbeat, sender and
     * receiver run one at a time; a link another of them has just opened is kept, as a second one
     * would go unread.
     */
    private synchronized void connect() {
        if (null != socket && !socket.isClosed()) {
            return;
        }
        try {
            LogUtil.addLog("连接设备中");
            // The Socket constructor blocks until it connects or throws. If it throws, socket
            // keeps its previous null or closed value and the output stream is not replaced.
            socket = new Socket(Constant.address(IP_ADDRESS), PORT);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            //接收报文线程
            receivedMessage();

        } catch (IOException e) {
            LogUtil.addLog("连接失败:"+e.getMessage());
            e.printStackTrace();
        }finally {
            // This runs after both success and failure. After a failed connect, socket is null or
            // closed, so the next heartbeat throws and its catch calls connect again; failed
            // connects are therefore retried about once a second.
            startDaemonThread();
        }
    }


    //心跳检测包
    private synchronized void startDaemonThread(){
            // A scheduler is created only when none exists or the old one was shut down, so
            // repeated connects share one heartbeat.
            if (null==daemonThread || daemonThread.isShutdown() || null == daemonThread) {
                daemonThread = Executors.newSingleThreadScheduledExecutor();
                daemonThread.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogUtil.addLog("发送设备心跳");
                            // sendUrgentData sends one byte of TCP urgent data and throws when the
                            // socket is closed or broken. A null socket throws as well, and both
                            // cases lead to the reconnect below.
                            socket.sendUrgentData(0xff);
                        }catch (Exception e){
                            e.printStackTrace();
                            LogUtil.addLog("检测到连接中断，开始重连");
                            // Closing first means connect finds no open socket and builds a new
                            // one. Because this thread holds the service lock during connect,
                            // reconnects from the sender and receiver wait until it finishes.
                            closeSocket();
                            connect();
                        }
                    }
                },0,1, TimeUnit.SECONDS);
            }

    }




    //关闭连接
    private synchronized void closeSocket() {
        // Setting the fields to null lets each caller detect the closed state with a null check.
        if (null != socket) {
            try {
                if (socket.isConnected()) {
                    socket.close();
                }
                dataOutputStream = null;
                inputStream = null;
                socket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs on an EventBus background thread. Writes go through the single send thread, so payloads
     * leave in the order they were queued. If the socket is still unconnected after the inline
     * reconnect, the message is not sent and failure responses are reported.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void sendMessage(final ByteMessage bytes) {
        // This reconnect takes the service lock on the calling thread, so the send waits until the
        // connect attempt finishes.
        if (null == socket || socket.isClosed() ) {
            LogUtil.addLog("发送消息时设备信道异常");
            closeSocket();
            connect();
        }
            if (null != socket && socket.isConnected()) {
                sendThread.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            LogUtil.addLog("run: 发送数据："+ByteUtil.bytesToHexString(bytes.getPayLoad()));
                            // dataOutputStream is read when the task runs, not when it was queued.
                            // After a reconnect the payload goes to the new socket; after
                            // closeSocket the field is null, the write throws, and control goes to
                            // the catch.
                            dataOutputStream.write(bytes.getPayLoad());
                            dataOutputStream.flush();
                            postResponses(bytes, true);
                        } catch (Exception e) {
                            //关闭设备连接
                            LogUtil.addLog("发送报文异常，重新连接设备:"+e.getMessage());
                            // The reconnect happens before the failure is reported, so the
                            // responses are posted only after the new connect attempt.
                            closeSocket();
                            connect();
                            e.printStackTrace();
                            postResponses(bytes, false);


                        }
                    }
                });
            } else {
                postResponses(bytes, false);
            }
    }

    /**
     * Marks each of the message's responses sent or failed. Responses are posted only when a
     * subscriber exists; otherwise receiveSendStatus writes the result to the database directly.
     */
    private void postResponses(ByteMessage bytes, boolean success) {
        if (AndroidUtil.isNotEmpty(bytes.getResponseList())) {
            for (ByteMessageResponse e : bytes.getResponseList()) {
                e.setSuccess(success);
                // The subscriber check is made for each response. With no subscriber,
                // receiveSendStatus runs on the current thread, which is the send thread or the
                // caller's thread.
                if (EventBus.getDefault().hasSubscriberForEvent(ByteMessageResponse.class)) {
                    EventBus.getDefault().post(e);
                } else {
                    receiveSendStatus(e);
                }
            }
        }
    }


    /**
     * Reads up to 2000 bytes at a time. The bytes of a frame that is not yet complete stay in the
     * buffer, and the next read completes it.
     */
    private void receivedMessage() {
        receivedThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stream is taken from the socket when the loop starts. A later reconnect
                    // replaces the socket, but this loop keeps reading the old stream until that
                    // stream ends or fails.
                    inputStream = socket.getInputStream();
                    byte[] buffer = new byte[2000];
                    int length;
                    ByteArrayOutputStream bais = new ByteArrayOutputStream();
                    // read blocks until data arrives. A return of -1 at end of stream ends the
                    // loop, and so does any exception, which is printed.
                    while ((length = inputStream.read(buffer)) != -1) {
                        bais.write(buffer, 0, length);
                        LogUtil.addLog("接收返回："+ByteUtil.bytesToHexString(bais.toByteArray()));
                        //接收报文-拆分报文-解析报文-转发订阅服务
                        byte[] received = bais.toByteArray();
                        // used adds up the lengths of the returned frames, so splitMessage must
                        // return complete frames in order from the start of the buffer. For
                        // example, 45 buffered bytes split into frames of 20 and 15 give used =
                        // 35, and the last 10 bytes are written back to wait for the next read.
                        List<byte[]> messages = SendReportUtil.splitMessage(received);
                        int used = 0;
                        for (byte[] message : messages) {
                            parseMessage(message);
                            used += message.length;
                        }
                        bais.flush();
                        // Resetting and then writing back keeps only the unconsumed tail. When no
                        // frame is found, used is 0 and the whole buffer is kept.
                        bais.reset();
                        bais.write(received, used, received.length - used);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void parseMessage(byte[] messages) {
        try {
            // Byte 4 of the frame chooses the branch. A value of 5 sends a receipt built for 0x05
            // and dispatches with 0. A value of 6 parses a control header and dispatches with 1.
            // Any other value is dropped. A frame shorter than 5 bytes throws, and the catch logs
            // its hex.
            if (messages[4] == 5) { //mo
                ReceiptReport dr = new ReceiptReport((byte) 0x05);//回执
                // sendMessage is called directly, not through EventBus, so the receipt is queued
                // from the receive thread and any inline reconnect happens on that thread.
                sendMessage(new ByteMessage(null, GenerateByteUtil.getBytes(dr)));
                ReportDispatcher.dispatch(messages, 0);
            } else if (messages[4] == 6) { //mt
                BaseMtControlResponse b = ParseByteUtil.getObject(messages, BaseMtControlResponse.class);
                // The receipt echoes the message type parsed from the frame.
                if (23 != b.getMessageType()) {
                    //消息类型23不发送回执
                    ReceiptReport dr = new ReceiptReport(b.getMessageType());//回执
                    sendMessage(new ByteMessage(null, GenerateByteUtil.getBytes(dr)));
                }
                ReportDispatcher.dispatch(messages, 1);

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.addLog("parseMessage: error" + ByteUtil.bytesToHexString(messages));
        }
    }

    /**
     * Uses the same routing by byte 4 as parseMessage, but sends no receipt and never touches the
     * socket, so as a static method it needs no running service. It logs through Log rather than
     * LogUtil.
     */
    public static void parseMessageTest(byte[]messages){

        try {
            Log.i(TAG, "run: 接收拆分："+ByteUtil.bytesToHexString(messages));
            if (messages[4] == 5) { //mo
                ReportDispatcher.dispatch(messages, 0);
            } else if (messages[4] == 6) { //mt
                ReportDispatcher.dispatch(messages, 1);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "parseMessage: error" + ByteUtil.bytesToHexString(messages));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket is closed before the executors are shut down, which makes a read blocked in
        // the receive loop throw and end.
        closeSocket();
        if (null != sendThread) {
            if (!sendThread.isShutdown()) {
                // shutdown lets an already queued send finish but accepts no new tasks.
                sendThread.shutdown();
            }
            sendThread.shutdown();
            sendThread = null;
        }
        if (null != receivedThread) {
            if (!receivedThread.isShutdown()) {
                receivedThread.shutdown();
            }
            receivedThread = null;
        }
        if (null != daemonThread) {
            if (!daemonThread.isShutdown()) {
                daemonThread.shutdown();
            }
            daemonThread = null;
        }

        EquipStatusTimer.stop();
        EquipMessageTimer.stop();


        //注销订阅的事件
        EventBus.getDefault().unregister(this);
    }

    /**
     * Used when no ByteMessageResponse subscriber exists. The response tag chooses the table, the
     * message id parsed as a long finds the row, and the success flag updates it. An unknown tag
     * does nothing. A non-numeric id or a null tag throws, and the exception is printed.
     */
    public void receiveSendStatus(ByteMessageResponse response){
        try {
        switch (response.getTag()) {
            case "01": //聊天
                DbMessage dbMessage = DBHelper.getDbManager()
                        .selector(DbMessage.class)
                        .where("msg_id", "=", Long.valueOf(response.getMessageId()))
                        .findFirst();
                // Only rows still at status 7 change: success sets 0 and failure sets 5, so a
                // later response for the same id leaves the row alone.
                if ((null != dbMessage) && dbMessage.getStatus() == 7) {
                    if (response.isSuccess()) {
                        dbMessage.setStatus(0);
                    } else {
                        dbMessage.setStatus(5);
                    }
                    DBHelper.getDbManager().update(dbMessage);
                }
                break;
            case "02": //阅读回执
                DbMessage dbMessage2 = DBHelper.getDbManager()
                        .selector(DbMessage.class)
                        .where("msg_id", "=", Long.valueOf(response.getMessageId()))
                        .findFirst();
                // Read receipts are marked only on success, and a failure leaves the row
                // unchanged.
                if ((null != dbMessage2) && response.isSuccess()) {
                    dbMessage2.setUpdateRead(true);
                    DBHelper.getDbManager().update(dbMessage2);
                }
                break;
            case "04": //群消息发送
                DbGroupMessage dbGroupMessage = DBHelper.getDbManager()
                        .selector(DbGroupMessage.class)
                        .where("msg_id", "=", Long.valueOf(response.getMessageId()))
                        .findFirst();
                if ((null != dbGroupMessage) && dbGroupMessage.getStatus() == 7) {
                    if (response.isSuccess()) {
                        dbGroupMessage.setStatus(0);
                    } else {
                        dbGroupMessage.setStatus(5);
                    }
                    DBHelper.getDbManager().update(dbGroupMessage);
                }
                break;
            case "05": //群消息阅读回执
                DbGroupMessage dbGroupMessage2 = DBHelper.getDbManager()
                        .selector(DbGroupMessage.class)
                        .where("msg_id", "=", Long.valueOf(response.getMessageId()))
                        .findFirst();
                if ((null != dbGroupMessage2) && response.isSuccess()) {
                    dbGroupMessage2.setSatRead(true);
                    DBHelper.getDbManager().update(dbGroupMessage2);
                }
                break;
            case "03": //动态上报
                DynamicReport dynamicReport = DBHelper.getDbManager()
                        .selector(DynamicReport.class)
                        .where("report_id", "=", Long.valueOf(response.getMessageId()))
                        .findFirst();
                // Reports are updated whatever their current status, unlike the message cases.
                if (null != dynamicReport) {
                    if (response.isSuccess()) {
                        dynamicReport.setSendStatus(0);
                    } else {
                        dynamicReport.setSendStatus(5);
                    }
                    DBHelper.getDbManager().update(dynamicReport);
                }
                break;
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
