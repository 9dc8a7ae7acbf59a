/*
 * Routes raw device frames by channel: type 0 frames go unchanged to the single registered data
 * listener. Type 1 frames are read by the control byte at index 5, parsed into a typed response
 * object and posted on the default EventBus. State lives in two static slots shared by every
 * caller: a map of control receipts and one data receipt. A data receipt must be registered before
 * type 0 frames arrive, or they are dropped. Other type values and unknown control bytes are
 * ignored.
 */
package com.zaltanix.ship.util.equipconn;

import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.iridium.BaseReceipt;
import com.zaltanix.ship.model.iridium.mo.control.UnReadConfirmReport;
import com.zaltanix.ship.model.iridium.mt.control.EquipFreeResponse;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.GpsStatusResponse;
import com.zaltanix.ship.model.iridium.mt.control.NoneUnreadReportResponse;
import com.zaltanix.ship.model.iridium.mt.control.UnreadReportResponse;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.ParseByteUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ReportDispatcher {
    // 设备消息分发器
    // 数据消息交给数据监听器，控制消息解析后通过 EventBus 发布
    // ******** 控制命令 ********
    private static Map<String, BaseReceipt> mapControl = new HashMap<>();
    // ******** 数据通道 ********
    private static BaseReceipt data = null;


    /**
     * Keys the receipt by the string ByteUtil.bytesToHexString gives for a one-byte array holding
     * its message type, so a later receipt with the same type replaces the earlier one.
     */
    public static void registerControlListener(BaseReceipt receipt) {
        mapControl.put(ByteUtil.bytesToHexString(new byte[]{receipt.getMessageType()}), receipt);
    }

    public static void registerDataListener(BaseReceipt re) {
        // Only one data receipt is kept: registering again replaces it, and passing null stops
        // type 0 delivery.
        data = re;
    }

    public static void dispatch(byte[] request, int type) {
        // 根据请求的类型 进行分发
        if (type == 0) {
            // With no data receipt registered, type 0 frames are discarded without notice.
            if (data != null) {
                data.receivedMessage(request);
            }
        } else if (type == 1) {
            // Byte index 5 holds the control identifier, so a type 1 frame shorter than 6 bytes
            // throws ArrayIndexOutOfBoundsException here.
            switch (request[5]) {
                case IridiumConstant.MessageMtControlIEI.EQUIP_STATUS:
                    // 设备状态回复 内部先进行解析 然后提交到 EventBus（由引用方接收）
                    EquipStatusResponse equipStatusResponse = ParseByteUtil.getObject(request, EquipStatusResponse.class);
                    // The parse result is posted before the null check below, which guards only
                    // the signal log line.
                    EventBus.getDefault().post(equipStatusResponse);
                    if (equipStatusResponse != null) {
                        LogUtil.addLog("当前信号强度：" + equipStatusResponse.getSignalIntensity());
                    }
                    break;
                case IridiumConstant.MessageMtControlIEI.GPS_INFO:
                    // GPS状态回复 内部先进行解析 然后提交到 EventBus（由引用方接收）
                    GpsStatusResponse gpsStatusResponse = ParseByteUtil.getObject(request, GpsStatusResponse.class);
                    EventBus.getDefault().post(gpsStatusResponse);
                    break;
                case IridiumConstant.MessageMtControlIEI.UNREAD_MESSAGE:
                    // 存在未读信息回复 内部先进行解析 发送确认后提交到 EventBus（由引用方接收）
                    UnreadReportResponse unreadReportResponse = ParseByteUtil.getObject(request, UnreadReportResponse.class);
                    // A null parse ends this case with nothing posted, because the confirmation
                    // needs the message number.
                    if (unreadReportResponse == null) {
                        break;
                    }
                    UnReadConfirmReport report = new UnReadConfirmReport(unreadReportResponse.getMessageNo());
                    // The confirmation bytes are wrapped with a null first argument and posted
                    // before the unread response itself.
                    ByteMessage message = new ByteMessage(null, GenerateByteUtil.getBytes(report));
                    EventBus.getDefault().post(message);
                    EventBus.getDefault().post(unreadReportResponse);
                    break;
                case IridiumConstant.MessageMtControlIEI.NONE_UNREAD_MESSAGE:
                    // 不存在未读信息回复 内部先进行解析 然后提交到 EventBus（由引用方接收）
                    NoneUnreadReportResponse noneUnreadReportResponse = ParseByteUtil.getObject(request, NoneUnreadReportResponse.class);
                    EventBus.getDefault().post(noneUnreadReportResponse);
                    break;
                case IridiumConstant.MessageMtControlIEI.IS_EQUIP_FREE:
                    // 查询运营信息回复 内部先进行解析 然后提交到 EventBus（由引用方接收）
                    EquipFreeResponse equipFreeResponse = ParseByteUtil.getObject(request, EquipFreeResponse.class);
                    EventBus.getDefault().post(equipFreeResponse);
                    break;
                // Unknown control identifiers are dropped without logging.
                default:
                    break;
            }

        }
    }
}
