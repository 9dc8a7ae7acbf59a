/*
 * Sends queued outgoing messages to a device over a socket and handles the frames the device sends
 * back. writeData only stages a message: a long one is cut into packs (mode 1), and short ones are
 * held so they can be merged (mode 2). The acceptNewMessage flag closes staging once the batch is
 * fixed. send starts a two-second poll that asks the device whether it is free. Each free reply
 * travels through receiveData, splitMessage, parseReport and parseControlReport, and lets
 * receiveEquipFree send one pack or the whole merged batch; finishing or failing a batch calls
 * stopSendThread, which resets mode and staging for the next writeData.
 */
package com.zaltanix.ship.communication.connection.conbox;

import android.os.CountDownTimer;

import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.BaseConnection;
import com.zaltanix.ship.communication.connection.SocketConnection;
import com.zaltanix.ship.communication.connection.WriteDataStatus;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.iridium.mo.control.ReceiptReport;
import com.zaltanix.ship.model.iridium.mo.control.UnReadConfirmReport;
import com.zaltanix.ship.model.iridium.mo.data.MoDataReportConbox;
import com.zaltanix.ship.model.iridium.mt.control.BaseMtControlResponse;
import com.zaltanix.ship.model.iridium.mt.control.EquipFreeResponse;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.GpsStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.NoneUnreadReportResponse;
import com.zaltanix.ship.model.iridium.mt.control.UnreadReportResponse;
import com.zaltanix.ship.model.selfreport.SpliceReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;
import com.zaltanix.ship.util.local_log.LocalLogUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class ConboxConnection extends BaseConnection {

    private static final String TAG = "ConboxConnection";

    /**
     * socket长连接
     */
    private SocketConnection connection;

    private CountDownTimer timer;

    /**
     * 发送线程
     */
    private ScheduledExecutorService sendThread = null;

    /**
     * 拆包发送的消息
     */
    private SplitPackMessage splitPackMessage = null;

    /**
     * 拼接发送的消息
     */
    private SplicePackMessage splicePackMessage = null;

    /**
     * 是否接受新消息
     */
    private boolean acceptNewMessage = true;

    /**
     * 连接类型
     */
    private int connectionType = 2;

    /**
     * 1: 拆包模式
     * 0: 初始化（无模式）
     * 2: 拼接模式
     */
    private int currentMode = 0;

    @Override
    public void connect() {
        // The listener runs incoming bytes through splitMessage and parseReport. A failed local
        // send calls send again, which starts the free poll only if it is not already running.
        connection = new SocketConnection(Constant.address("10.10.100.254"), 8899, new SocketConnection.SocketConnectionListener() {
            @Override
            public void sendFail(byte[] bytes) {
                //本地报文发送失败
                send();
            }

            @Override
            public void receiveData(byte[] bytes) {
                // One read may carry several frames back to back, so they are cut apart before
                // each one is parsed.
                List<byte[]> bytesList = splitMessage(bytes);
                if (AndroidUtil.isNotEmpty(bytesList)){
                    for (byte[] by: bytesList) {
                        parseReport(by);
                    }
                }
            }

            @Override
            public void connect() {
            }

            @Override
            public void connectFailed(Exception e) {

            }

            @Override
            public void disConnect() {
            }

            @Override
            public void sendSuccess(byte[] bytes) {
            }
        });
    }

    @Override
    public void disConnect() {
        // Stopping the poll first also resets the mode and the staging flag, so the next writeData
        // opens a new batch from mode 0.
        stopSendThread();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public boolean isConnect() {
        return connection != null && connection.isConnectionAvailable();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public WriteDataStatus writeData(QueueMessage queueMessage) {
        // Starts as FAILED, so a call made while acceptNewMessage is false returns FAILED without
        // touching the staged batch and without reporting the message as failed.
        WriteDataStatus result = WriteDataStatus.FAILED;
        if (AndroidUtil.isNotEmpty(queueMessage.getBytes())){
            if (acceptNewMessage){
                switch (currentMode){
                    // Mode 0 means nothing is staged yet, so this message opens a new batch.
                    case 0:
                        //需要发送的数据需要拆包
                        if (ConboxUtil.needSplit(queueMessage.getBytes())){
                            //将数据拆包
                            List<byte[]> sendData = ConboxUtil.getSendPack(queueMessage.getBytes());
                            //设置当前模式
                            currentMode = 1;
                            //缓存拆包数据
                            splitPackMessage = new SplitPackMessage();
                            splitPackMessage.setQueueMessage(queueMessage);
                            splitPackMessage.setValues(new Vector<>(sendData));
                            //暂不接收新的消息
                            acceptNewMessage = false;
                            // Staging is now closed until every pack has been sent and
                            // stopSendThread reopens it.
                            result = WriteDataStatus.FULL;
                        }else {
                            //非拆包模式，准备拼接
                            currentMode = 2;
                            //缓存拼接报文内容
                            splicePackMessage = new SplicePackMessage();
                            splicePackMessage.setBytes(queueMessage.getBytes());
                            splicePackMessage.getQueueMessages().add(queueMessage);
                            //可以接收新的消息
                            acceptNewMessage = true;
                            // The batch stays open, so exactly one more message may still be
                            // merged into it.
                            result = WriteDataStatus.FULL;
                        }
                        break;
                    case 1:
                        result = WriteDataStatus.FAILED;
                        //暂不接收新的消息
                        acceptNewMessage = false;
                        break;
                    // Merge mode holds at most two messages: the first leaves staging open, and
                    // the second closes it whether it is merged or rejected for length.
                    case 2:
                        //判断当前消息是否可以与拼接模式的合并
                        if (ConboxUtil.hasOutOfLength(splicePackMessage.getBytes(), queueMessage.getBytes())){
                            //暂不接收新的消息
                            acceptNewMessage = false;
                            result = WriteDataStatus.FAILED;
                        }else {
                            //可以收纳
                            splicePackMessage.setBytes(ConboxUtil.concatReports(splicePackMessage.getBytes(), queueMessage.getBytes()));
                            splicePackMessage.getQueueMessages().add(queueMessage);
                            //暂不接收新的消息
                            acceptNewMessage = false;
                            result = WriteDataStatus.FULL;
                        }
                        break;
                }
            }
        }else{
            // A payload with no bytes is reported as failed at once and FAILED is returned.
            sendMsgFailed(queueMessage);
        }
        return result;
    }

    @Override
    public void send() {
        // Nothing is written here; sending is driven by free replies, and this call only makes
        // sure the poll is running.
        startSendThread();
    }

    @Override
    public void getNewMessage() {
    }

    @Override
    public void getEquipStatus() {
        // The status query goes straight to the socket, outside any staged batch. Its reply
        // arrives as an EQUIP_STATUS control frame handled in parseControlReport.
        if (connection != null && connection.isConnectionAvailable()){
            LogUtil.addLog("ConboxConnection-查询设备状态");
            connection.sendData(ConboxUtil.getEquipStatus());
        }else {
            LogUtil.addLog("ConboxConnection-获取设备信息：连接不可用");
        }
    }

    /**
     * 空闲问询
     */
    private void startSendThread(){
        // A single scheduled thread sends the free query at once and then every two seconds. The
        // null-or-shutdown check keeps repeated send calls from starting a second poll.
        if (sendThread == null || sendThread.isShutdown()){
            sendThread = Executors.newSingleThreadScheduledExecutor();
            sendThread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Exceptions are caught inside the task because an exception escaping a
                    // scheduleAtFixedRate task cancels all later runs.
                    try {
                        sendData(ConboxUtil.getEquipFreeReport());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            },0, 2, TimeUnit.SECONDS);
        }
    }

    private void stopSendThread(){
        if (sendThread != null && !sendThread.isShutdown()){
            // shutdown stops later runs but lets a query that is already running finish.
            sendThread.shutdown();
        }
        // Clearing the mode and reopening staging lets writeData start a new batch. The split and
        // splice caches are left in place, and callers rely on this when they report the result
        // after calling this method.
        acceptNewMessage = true;
        currentMode = 0;
        sendThread = null;
    }

    private void sendData(byte[] bytes){
        LogUtil.addLog("发送CB数据：" + ByteUtil.bytesToHexString(bytes));
        // connection is used without a null check, so this must only run between connect and
        // disConnect.
        connection.sendData(bytes);
    }

    /**
     * 接收空闲
     */
    private void receiveEquipFree(EquipFreeResponse free){
        // Only a reply whose free value is 0 releases data; any other value leaves the batch
        // waiting for the next poll.
        if (free != null && free.getFree() == 0){
            switch (currentMode){
                // Split mode sends exactly one pack per free reply, so a message cut into three
                // packs needs three free replies before success is reported.
                case 1:
                    //拆包发送
                    try {
                        //发送拆包的数据包
                        sendData(splitPackMessage.getValues().get(0));
                        //移除已经发送的数据包
                        splitPackMessage.getValues().remove(0);
                        //已经发送完成
                        if (AndroidUtil.isEmpty(splitPackMessage.getValues())){
                            //停止发送线程
                            stopSendThread();
                            //通知发送成功
                            sendMsgSucceed(splitPackMessage.getQueueMessage());
                        }
                    } catch (Exception e) {
                        // Any exception abandons the whole split message: the remaining packs are
                        // not retried, and the queue message is reported as failed.
                        e.printStackTrace();
                        //停止发送线程
                        stopSendThread();
                        //通知发送失败
                        sendMsgFailed(splitPackMessage.getQueueMessage());
                    }
                    break;
                // Merge mode sends the whole batch on a single free reply.
                case 2:
                    //消息拼接发送
                    try {
                        //拼接的消息数量大于1,作为拼接发送
                        if (splicePackMessage.getQueueMessages().size() > 1){
                            //新的数据包
                            SpliceReport spliceReport = new SpliceReport(splicePackMessage.getQueueMessages().size(), splicePackMessage.getBytes());
                            //包装成CB数据后发送
                            sendData(GenerateByteUtil.getBytes(new MoDataReportConbox(GenerateByteUtil.getBytes(spliceReport))));
                        }else {
                            //作为正常数据，只包装CB数据后发送
                            sendData(GenerateByteUtil.getBytes(new MoDataReportConbox(splicePackMessage.getBytes())));
                        }
                        //停止发送线程
                        stopSendThread();
                        //通知发送成功
                        sendMsgSucceed(splicePackMessage.getQueueMessages().toArray(new QueueMessage[]{}));
                    }catch (Exception e){
                        // Every staged queue message is reported as failed together, just as they
                        // are reported as succeeded together.
                        e.printStackTrace();
                        //停止发送线程
                        stopSendThread();
                        //通知发送失败
                        sendMsgFailed(splicePackMessage.getQueueMessages().toArray(new QueueMessage[]{}));
                    }
                    break;
                default:
                    //正常情况下，currentMode只能为 1 或 2
                    stopSendThread();
                    break;
            }
        }
    }

    /**
     * 切割消息(包括完整包和连带包)
     */
    private List<byte[]> splitMessage(byte[] bytes){
        // Each frame's length is read from its bytes 2 and 3 and covers the whole frame, so fewer
        // than four bytes cannot be framed.
        if (bytes == null || bytes.length < 4){
            return new ArrayList<>();
        }
        byte[] length = new byte[]{bytes[2], bytes[3]};
        int len = ByteUtil.getInt(length);
        int start = 0;
        boolean hasNext = true;
        List<byte[]> bytesList = new ArrayList<>();
        // Example: 10 bytes holding a 6-byte frame and then a 4-byte frame. len 6 copies 0 to 6
        // and start becomes 6. Since 9 < 10, bytes 8 and 9 give len 4, which copies 6 to 10. start
        // becomes 10, the check fails and the loop ends. A length of 0 also ends the loop.
        while (hasNext && len > 0){
            // copyOfRange pads with zero bytes when the declared length runs past the end of the
            // read, so a truncated last frame comes out zero-filled.
            bytesList.add(Arrays.copyOfRange(bytes, start, start + len));
            start += len;
            //当前起始位置加上下一串报文的长度标识是否超标
            if ((start + 3) < bytes.length) {
                //报文长度标识未超标
                //获取下一包的长度标识位
                length = new byte[]{bytes[start + 2], bytes[start + 3]};
                len = ByteUtil.getInt(length);
            }else {
                //报文长度标识已超标
                hasNext = false;
            }
        }
        return bytesList;
    }


    /**
     * 解析数据
     * 数据以及指令
     */
    private void parseReport(byte[] bytes){
        LogUtil.addLog("ConboxConnection-接收数据：" + ByteUtil.bytesToHexString(bytes));
        /**
         * 1. 数据回报
         * 2. 数据指令
         */
        try {
            // Byte 4 separates data frames from control frames. A frame with any other value there
            // is only logged.
            if (bytes[4] == IridiumConstant.MessageMtIEI.DATA){
                //下位机发送数据，上位机确认
                sendData(GenerateByteUtil.getBytes(new ReceiptReport(0x05)));
                //解析数据
                ConboxParser.parseDataReport(bytes);
            }else if (bytes[4] == IridiumConstant.MessageMtIEI.CONTROL){
                //上位机发送指令，下位机确认信号
                BaseMtControlResponse baseMtControlResponse = ParseByteUtil.getObject(bytes, BaseMtControlResponse.class);
                // Every control frame except a receipt is answered with a receipt naming its type,
                // so receipts are never acknowledged back.
                if (baseMtControlResponse.getMessageType() != IridiumConstant.MessageMtControlIEI.RECEIPT){
                    sendData(GenerateByteUtil.getBytes(new ReceiptReport(baseMtControlResponse.getMessageType())));
                }
                //解析指令回报
                parseControlReport(bytes);
            }
        } catch (Exception e) {
            // Any exception, including a frame too short to have byte 4, is caught here and the
            // frame is logged in hex.
            e.printStackTrace();
            LogUtil.addLog("ConboxConnection-parseMessage: error" + ByteUtil.bytesToHexString(bytes));
        }
    }

    /**
     * 解析指令回报
     */
    private void parseControlReport(byte[] bytes){
        // Byte 5 holds the control type, so shorter frames are dropped.
        if (bytes.length < 6){
            return;
        }
        byte msg = bytes[5];
        switch (msg){
            case IridiumConstant.MessageMtControlIEI.EQUIP_STATUS:{
                //查询设备状态
                EquipStatusResponse equipStatusR = ParseByteUtil.getObject(bytes, EquipStatusResponse.class);
                // The status is posted to EventBus subscribers before it is logged.
                EventBus.getDefault().post(equipStatusR);
                if (equipStatusR != null) {
                    LogUtil.addLog("当前信号强度：" + equipStatusR.getSignalIntensity());
                    // When the stored equip_status setting is 1, the signal strength, device id
                    // and stored start time are written to a local log file named after the
                    // current time.
                    if (SharedPreferencesUtils.getInteger(MyApplication.getContext(), "equip_status", -1) == 1) {
                        String sTime = SharedPreferencesUtils.getString(MyApplication.getContext(), "equip_status_stime");
                        String imei = AndroidUtil.isNotEmpty(equipStatusR.getImei1())? equipStatusR.getImei1() : "";
                        LocalLogUtil.setWrite("loongshiplog", AndroidUtil.getNowTime() + ".txt", "SS \uFF1A" + "eTime: " + AndroidUtil.getNowTime2() + "\nsTime: " + sTime + "\nid: " + imei + "\nrssi: " + equipStatusR.getSignalIntensity());
                    }
                }
                break;
            }
            case IridiumConstant.MessageMtControlIEI.UNREAD_MESSAGE: {
                //未读消息回报
                UnreadReportResponse unreadReportR = ParseByteUtil.getObject(bytes, UnreadReportResponse.class);
                //发送确认回报
                sendData(GenerateByteUtil.getBytes(new UnReadConfirmReport(unreadReportR.getMessageNo())));
                //转发消息
                EventBus.getDefault().post(unreadReportR);
                break;
            }
            case IridiumConstant.MessageMtControlIEI.GPS_INFO: {
                //查询设备GPS状态
                GpsStatusResponse gpsStatusR = ParseByteUtil.getObject(bytes, GpsStatusResponse.class);
                //转发消息
                EventBus.getDefault().post(gpsStatusR);
                break;
            }
            case IridiumConstant.MessageMtControlIEI.NONE_UNREAD_MESSAGE: {
                //无未读消息
                NoneUnreadReportResponse noneUnreadReport = ParseByteUtil.getObject(bytes, NoneUnreadReportResponse.class);
                //转发消息
                EventBus.getDefault().post(noneUnreadReport);
                break;
            }
            case IridiumConstant.MessageMtControlIEI.IS_EQUIP_FREE: {
                //接收设备空闲
                EquipFreeResponse equipFreeResponse = ParseByteUtil.getObject(bytes, EquipFreeResponse.class);
                // The free reply is acted on before it is posted, so the staged send happens even
                // if no subscriber is listening.
                receiveEquipFree(equipFreeResponse);
                //转发消息
                EventBus.getDefault().post(equipFreeResponse);
                break;
            }
        }
    }

    /**
     * 拆包发送的消息
     */
    private class SplitPackMessage{
        private QueueMessage queueMessage;
        /**
         * Remaining packs in send order. receiveEquipFree removes index 0 after each send, and the
         * message is done when this is empty.
         */
        private Vector<byte[]> values;

        public QueueMessage getQueueMessage() {
            return queueMessage;
        }

        public void setQueueMessage(QueueMessage queueMessage) {
            this.queueMessage = queueMessage;
        }

        public Vector<byte[]> getValues() {
            return values;
        }

        public void setValues(Vector<byte[]> values) {
            this.values = values;
        }

    }

    /**
     * 拼接发送的消息
     */
    private class SplicePackMessage{
        /**
         * Concatenation of all staged payloads, built with ConboxUtil.concatReports as messages
         * are merged.
         */
        private byte[] bytes;
        /**
         * Starts as an empty list so writeData can add the first message right after construction.
         * It holds every message merged into bytes, and they are reported together on success or
         * failure.
         */
        private List<QueueMessage> queueMessages = new ArrayList<>();

        public byte[] getBytes() {
            return bytes;
        }

        public void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        private List<QueueMessage> getQueueMessages() {
            return queueMessages;
        }

        public void setQueueMessages(List<QueueMessage> queueMessages) {
            this.queueMessages = queueMessages;
        }
    }
}
