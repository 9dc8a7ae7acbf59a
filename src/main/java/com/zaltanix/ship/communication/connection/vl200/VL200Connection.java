/*
 * Drives one socket link to the satellite gateway: writeData stages outgoing queue messages and
 * send transmits them, while incoming frames are either taken as send receipts or cut into
 * reports, acknowledged and posted as events on EventBus. A message over 240 bytes is cut into
 * packs that are sent one at a time, each waiting for a receipt; smaller messages are spliced, at
 * most two, into one frame. currentMode, acceptNewMessage, the two staging holders and the pending
 * timeout runnable are shared by writeData, send, the receive callback and the timeout, and each
 * completion path resets the mode to 0 and reopens the gate. connect must run before send or any
 * query, since those use the socket it creates.
 */
package com.zaltanix.ship.communication.connection.vl200;

import android.os.Handler;

import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.communication.connection.BaseConnection;
import com.zaltanix.ship.communication.connection.SocketConnection;
import com.zaltanix.ship.communication.connection.WriteDataStatus;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.iridium.mo.control.ReceiptReport;
import com.zaltanix.ship.model.iridium.mo.control.UnReadConfirmReport;
import com.zaltanix.ship.model.iridium.mo.control.UnReadReport;
import com.zaltanix.ship.model.iridium.mo.data.MoDataReport;
import com.zaltanix.ship.model.iridium.mt.control.BaseMtControlResponse;
import com.zaltanix.ship.model.iridium.mt.control.EquipFreeResponse;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.GpsStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.NoneUnreadReportResponse;
import com.zaltanix.ship.model.iridium.mt.control.UnreadReportResponse;
import com.zaltanix.ship.model.iridium.mt.data.MtDataReport;
import com.zaltanix.ship.model.selfreport.SpliceReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 铱星的连接类
 */

public class VL200Connection extends BaseConnection {

    private static final String TAG = "VL200Connection";

    /**
     * Time allowed for a gateway receipt before setDelay's callback treats the pack or batch on
     * the wire as unanswered.
     */
    private static final long MAX_TIME_OUT = TimeUnit.SECONDS.toMillis(8);

    //套接字
    private SocketConnection connection;

    /**
     * Used in split mode: values holds the unanswered packs, and index 0 is the one on the wire,
     * removed on receipt or on timeout.
     */
    private SplitPackMessage splitPackMessage = null;
    /**
     * Used in splice mode: holds the joined payload and the queue messages it covers, which are
     * reported together.
     */
    private SplicePackMessage splicePackMessage = null;
    /**
     * Gate checked by writeData. It closes once split mode starts, or once a splice batch takes or
     * refuses its second message, and it reopens only when a send completes or times out.
     */
    private boolean acceptNewMessage = true;


    private int connectionType = 2;

    private int currentMode = 0;  //0 等待发送模式  1 发送分包的模式 2 发送拼包的模式

    /**
     * Stamped by every queryNewMessage call; getNewMessage starts a new query only after more than
     * 2000 ms have passed since this stamp.
     */
    private long lastQueryNewTime = 0;

    /**
     * Non-null while a receipt timeout is pending; setDelay checks it so that only one timeout is
     * armed.
     */
    private Runnable runnable = null;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object, and timeouts run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public void connect() {
        // Only builds the SocketConnection and its listener; connect, failure and disconnect
        // events are ignored, and the work happens in receiveData and sendFail.
        connection = new SocketConnection(Constant.address("10.10.19.19"), 8080, new SocketConnection.SocketConnectionListener() {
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
            public void receiveData(byte[] bytes) {
                if (bytes == null) {
                    return;
                }
                // A receipt is recognized by shape alone: exactly 13 bytes with the control code
                // at byte 4. A receipt that arrives in mode 0 is ignored; any other frame may hold
                // several reports back to back.
                if (bytes.length == 13 && bytes[4] == IridiumConstant.MessageMtIEI.CONTROL) {  //收到网关的回执
                    if (currentMode == 1) { //当前是分包模式
                        // Drops the acknowledged head pack. If it was the last pack, the whole
                        // queue message is reported sent; otherwise the timer is cleared so that
                        // send can arm a fresh one for the next pack.
                        splitPackMessage.values.remove(0);
                        if (splitPackMessage.values.size() == 0) {
                            clearDelay();
                            currentMode = 0;
                            acceptNewMessage = true;
                            sendMsgSucceed(splitPackMessage.getQueueMessage());
                        } else {
                            clearDelay();
                            send();
                        }
                    } else if (currentMode == 2) { //当前是拼包模式
                        // One receipt completes every message spliced into the batch.
                        clearDelay();
                        currentMode = 0;
                        acceptNewMessage = true;
                        sendMsgSucceed(splicePackMessage.getQueueMessages().toArray(new QueueMessage[]{}));
                    }
                } else {
                    List<byte[]> buffers = splitMessage(bytes);
                    if (AndroidUtil.isNotEmpty(buffers)) {
                        for (byte[] buffer : buffers) {
                            parseReport(buffer);
                        }
                    }
                }
            }

            @Override
            public void sendSuccess(byte[] bytes) {

            }

            @Override
            public void sendFail(byte[] bytes) {
                // Retries the same pack or batch; in split mode the head pack is resent because it
                // is removed only on receipt or timeout.
                send();
            }
        });
    }


    @Override
    public void disConnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public boolean isConnect() {
        return connection != null && connection.isConnectionAvailable();
    }

    /**
     * 写入要发送的数据
     */
    @Override
    public WriteDataStatus writeData(QueueMessage queueMessage) {
        LogUtil.addLog("VL200Connection-writeData：" + ByteUtil.bytesToHexString(queueMessage.getBytes()));
        // Takes only non-empty messages while the gate is open. Example: a 100-byte message in
        // mode 0 starts a splice batch and leaves the gate open. A following 120-byte message
        // makes 220 bytes, so it is appended and the gate closes. A following 150-byte message
        // would make 250, which is over 240, so it is refused with FAILED, the gate closes, and
        // only the first message stays staged. A 300-byte message goes to split mode instead.
        if (AndroidUtil.isNotEmpty(queueMessage.getBytes()) && acceptNewMessage) {
            switch (currentMode) {
                case 0: //空闲模式

                    if (VL200Util.needSplit(queueMessage.getBytes())) {//判断需要分包
                        // The packs are built once here and sent one by one by send; the gate
                        // stays closed until the last pack is settled.
                        List<byte[]> packs = VL200Util.getSendPack(queueMessage.getBytes());
                        currentMode = 1;
                        splitPackMessage = new SplitPackMessage();
                        splitPackMessage.setQueueMessage(queueMessage);
                        splitPackMessage.setValues(new Vector<>(packs));
                        acceptNewMessage = false; //不再接收发送数据
                        return WriteDataStatus.FULL;
                    } else { //否则进入拼包模式
                        currentMode = 2;
                        splicePackMessage = new SplicePackMessage();
                        splicePackMessage.setBytes(queueMessage.getBytes());
                        splicePackMessage.getQueueMessages().add(queueMessage);
                        acceptNewMessage = true;  //可以接收拼包的消息
                        return WriteDataStatus.FULL;
                    }
                case 1:
                    // Split mode refuses any other message until all its packs are done.
                    acceptNewMessage = false;
                    return WriteDataStatus.FAILED;
                case 2:  //当前发送拼包数据
                    if (VL200Util.hasOutOfLength(splicePackMessage.getBytes(), queueMessage.getBytes())) {  //如果已经超出网关消息限制
                        acceptNewMessage = false; //停止新消息的接收
                        return WriteDataStatus.FAILED;
                    } else {
                        splicePackMessage.setBytes(VL200Util.concatReports(splicePackMessage.getBytes(), queueMessage.getBytes()));
                        splicePackMessage.getQueueMessages().add(queueMessage);
                        acceptNewMessage = false; //停止新消息的接收
                        return WriteDataStatus.FULL;
                    }
                default:
            }
        }
        return WriteDataStatus.FAILED;

    }

    /**
     * 发送消息回执超时
     */
    private void setDelay() {
        // Arms one timeout for whatever send just put on the wire. In split mode a timed-out pack
        // is dropped just like an acknowledged one and the next pack is sent, so the last pack
        // alone decides the outcome: success if it gets a receipt, failure if it times out,
        // whatever happened to earlier packs.
        if (runnable != null) {  //已经开启
            return;
        }
        runnable = () -> {
            if (currentMode == 1) {
                splitPackMessage.values.remove(0);
                if (splitPackMessage.values.size() == 0) {
                    currentMode = 0;
                    acceptNewMessage = true;
                    sendMsgFailed(splitPackMessage.getQueueMessage());
                } else {
                    // The timer must be cleared before send, because send calls setDelay, which
                    // returns early while runnable is still set.
                    clearDelay();
                    send();
                    return;
                }
            } else if (currentMode == 2) { //当前是拼包模式
                currentMode = 0;
                acceptNewMessage = true;
                sendMsgFailed(splicePackMessage.getQueueMessages().toArray(new QueueMessage[]{}));
            }
            // Nulling runnable here lets the next send arm a new timeout.
            clearDelay();
        };
        handler.postDelayed(runnable, MAX_TIME_OUT);
    }

    /**
     * Also runs on every receipt, so a stale timeout cannot fire against the next pack or batch.
     */
    private void clearDelay() {
        handler.removeCallbacks(runnable);
        runnable = null;
    }

    /**
     * 发送消息
     */
    @Override
    public void send() {
        LogUtil.addLog("VL200Connection-send:发送数据");
        if (currentMode == 1) {  //分包模式 获取当前的消息
            // The head pack is sent without being removed; receiveData or the timeout removes it.
            connection.sendData(splitPackMessage.values.get(0));
            setDelay(); //启动消息回执检查器
        } else if (currentMode == 2) {
            // Whole seconds since the epoch, cast to int.
            int sendId = (int) (System.currentTimeMillis() / 1000);
            // With two spliced messages, the payload is wrapped in a SpliceReport carrying the
            // message count before the MoDataReport wrapper; a lone message goes straight into the
            // MoDataReport. In mode 0 nothing is sent.
            if (splicePackMessage.getQueueMessages().size() > 1) {
                SpliceReport spliceReport = new SpliceReport(splicePackMessage.getQueueMessages().size(), splicePackMessage.getBytes());
                MoDataReport report = new MoDataReport(GenerateByteUtil.getBytes(spliceReport));
                report.setSendId(sendId); //独一无二的发送Id
                setDelay(); //启动消息回执检查器
                connection.sendData(GenerateByteUtil.getBytes(report));
            } else {
                MoDataReport report = new MoDataReport(splicePackMessage.getBytes());
                report.setSendId(sendId); //独一无二的发送Id
                byte[] bytes = GenerateByteUtil.getBytes(report);
                setDelay(); //启动消息回执检查器
                connection.sendData(bytes);
            }
        }
    }


    @Override
    public int getType() {
        return connectionType;
    }

    @Override
    public void getEquipStatus() {
        // The query is sent only over a live link; the answer arrives later as an EQUIP_STATUS
        // control report, which is posted as an event.
        if (connection != null && connection.isConnectionAvailable()) {
            LogUtil.addLog("VL200Connection-查询设备状态");
            //获取设备状态
            connection.sendData(VL200Util.getEquipStatus());
        } else {
            LogUtil.addLog("VL200Connection-获取设备信息：连接不可用");
        }

    }

    @Override
    public void getNewMessage() {
        // Starts a read from message number 0. Follow-up queries from parseReport call
        // queryNewMessage directly and skip this check, but they still move the stamp forward.
        if (System.currentTimeMillis() - lastQueryNewTime > 2000) { //发送间隔大于两秒
            queryNewMessage(0);
        }
    }


    /**
     * 查询新的消息
     */
    private void queryNewMessage(int msgNo) {
        LogUtil.addLog("VL200Connection-queryNewMessage:" + msgNo);
        // The stamp is set before sending, so it counts even when sendData does not deliver the
        // query.
        lastQueryNewTime = System.currentTimeMillis();
        UnReadReport readReport = new UnReadReport(msgNo);
        byte[] bytes = GenerateByteUtil.getBytes(readReport);
        connection.sendData(bytes);
    }


    /**
     * 切割消息
     */
    private List<byte[]> splitMessage(byte[] bytes) {
        // Each report states its own total length in bytes 2 and 3, so reports are cut back to
        // back while a 4-byte header still fits. Example: in a 30-byte buffer whose first report
        // says 18, that report is bytes 0 to 18. The next header, at 18, says 20, so end is
        // min(38, 30) = 30 and the short tail is kept; then 34 > 30 ends the loop.
        int offset = 0;
        List<byte[]> reports = new ArrayList<>();
        while (offset + 4 <= bytes.length) {
            int length = ByteUtil.getInt(new byte[]{bytes[offset + 2], bytes[offset + 3]});
            // A zero or negative length would leave offset unchanged and loop forever, so the rest
            // of the buffer is dropped.
            if (length <= 0) {
                break;
            }
            int end = Math.min(offset + length, bytes.length);
            byte[] report = Arrays.copyOfRange(bytes, offset, end);
            reports.add(report);
            offset = end;
        }
        return reports;
    }


    /**
     * 解析获取到的数据
     */
    private void parseReport(byte[] bytes) {
        try {
            // Byte 4 selects data or control, and any other value is ignored. A data report is
            // handled only over a live link: it is acknowledged first, then a copy of its payload
            // is handed to VL200Parser.
            if (bytes[4] == IridiumConstant.MessageMtIEI.DATA) {          //收到的是数据报文
                if (connection.isConnectionAvailable()) {
                    ReceiptReport receiptReport = new ReceiptReport(0x05);
                    connection.sendData(GenerateByteUtil.getBytes(receiptReport));
                    MtDataReport report = ParseByteUtil.getObject(bytes, MtDataReport.class);
                    if (AndroidUtil.isNotEmpty(report.getData())) {
                        VL200Parser.parseDataReport(Arrays.copyOf(report.getData(), report.getData().length)); //解析数据
                    }
                    //查询未读区状态
                    int msgNo = report.getMsgNo();
                    // A message number of 0 means the unread area is empty. Otherwise the next
                    // number is requested and wraps from 0xC0 to 1: 5 leads to a query for 6, and
                    // 0xC0 to a query for 1.
                    if (msgNo == 0) {
                        NoneUnreadReportResponse noneUnreadReportResponse = new NoneUnreadReportResponse();
                        EventBus.getDefault().post(noneUnreadReportResponse);
                    } else {
                        msgNo++;
                        if (msgNo > 0xC0) {
                            msgNo = 0x01;
                        }
                        queryNewMessage(msgNo);
                    }
                }
            } else if (bytes[4] == IridiumConstant.MessageMtIEI.CONTROL) {          //收到的是控制报文
                BaseMtControlResponse response = ParseByteUtil.getObject(bytes, BaseMtControlResponse.class);
                // Every control report except a receipt is answered with a receipt of its own
                // type, so receipts are never acknowledged. parseControlReport runs even when the
                // link is down.
                if (response.getMessageType() != IridiumConstant.MessageMtControlIEI.RECEIPT) {
                    if (connection.isConnectionAvailable()) {
                        ReceiptReport receiptReport = new ReceiptReport(response.getMessageType());
                        connection.sendData(GenerateByteUtil.getBytes(receiptReport));
                    }
                }
                parseControlReport(bytes);
            }
        } catch (Exception e) {
            // A malformed report is logged as hex and skipped; the caller's loop still parses the
            // remaining reports of the same frame.
            e.printStackTrace();
            LogUtil.addLog("parseMessage: error" + ByteUtil.bytesToHexString(bytes));
        }
    }

    private void parseControlReport(byte[] bytes) {
        // Byte 5 holds the control type, so shorter reports are dropped.
        if (bytes.length < 6) {
            return;
        }
        byte type = bytes[5];
        switch (type) {
            case IridiumConstant.MessageMtControlIEI.UNREAD_MESSAGE:  //读取未读区
                UnreadReportResponse unreadReportResponse = ParseByteUtil.getObject(bytes, UnreadReportResponse.class);
                //确认收到查询报文
                UnReadConfirmReport report = new UnReadConfirmReport(unreadReportResponse.getMessageNo());
                // The unread report is confirmed with its message number, and the event is posted
                // only when that confirmation can be sent.
                if (connection.isConnectionAvailable()) {
                    connection.sendData(GenerateByteUtil.getBytes(report));
                    //界面更新
                    EventBus.getDefault().post(unreadReportResponse);
                }
                break;
            case IridiumConstant.MessageMtControlIEI.NONE_UNREAD_MESSAGE: //未读区为空
                NoneUnreadReportResponse noneUnreadReportResponse = ParseByteUtil.getObject(bytes, NoneUnreadReportResponse.class);
                EventBus.getDefault().post(noneUnreadReportResponse);
                break;
            case IridiumConstant.MessageMtControlIEI.IS_EQUIP_FREE: //设备是否空闲
                EquipFreeResponse equipFreeReport = ParseByteUtil.getObject(bytes, EquipFreeResponse.class);
                EventBus.getDefault().post(equipFreeReport);
                break;
            case IridiumConstant.MessageMtControlIEI.GPS_INFO:  //GPS状态
                GpsStatusResponse statusResponse = ParseByteUtil.getObject(bytes, GpsStatusResponse.class);
                EventBus.getDefault().post(statusResponse);
                break;
            case IridiumConstant.MessageMtControlIEI.EQUIP_STATUS:  //设备状态
                EquipStatusResponse equipStatusReport = ParseByteUtil.getObject(bytes, EquipStatusResponse.class);
                EventBus.getDefault().post(equipStatusReport);
                if (equipStatusReport != null) {
                    LogUtil.addLog("当前信号强度：" + equipStatusReport.getSignalIntensity());
                }
                break;
            case IridiumConstant.MessageMtControlIEI.NEW_MESSAGE:
                // A new-message notice starts an unread query through getNewMessage's 2-second
                // check; execution then falls into the empty default.
                getNewMessage();
            default:
        }
    }


    /**
     * 拼包的消息类
     */
    private class SplicePackMessage {
        /**
         * Joined payload of the batch; concatReports grows it when the second message is added.
         */
        private byte[] bytes;
        /**
         * The messages in the order they were staged; all of them receive the same success or
         * failure report.
         */
        private List<QueueMessage> queueMessages = new ArrayList<>();

        public byte[] getBytes() {
            return bytes;
        }

        public void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }

        List<QueueMessage> getQueueMessages() {
            return queueMessages;
        }


    }

    private class SplitPackMessage {
        /**
         * The oversized queue message that is reported once its last pack is settled.
         */
        private QueueMessage queueMessage;
        /**
         * Read directly by the outer class as a queue whose head is the pack on the wire.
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


}
