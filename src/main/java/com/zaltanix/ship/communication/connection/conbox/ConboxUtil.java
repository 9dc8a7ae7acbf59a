/*
 * Static helpers that build outgoing gateway frames. getSendPack cuts a message into 260-byte
 * PackageReports that share one message id, serializes each one, wraps it in an MoDataReportConbox
 * and serializes again, giving one frame per chunk. The 240-byte checks decide whether a message
 * needs splitting and whether two payloads may be joined, and concatReports joins them. Each
 * remaining method serializes a QueryReport for one query code: equipment free, equipment status
 * or unread messages.
 */
package com.zaltanix.ship.communication.connection.conbox;

import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.model.iridium.mo.control.QueryReport;
import com.zaltanix.ship.model.iridium.mo.data.MoDataReportConbox;
import com.zaltanix.ship.model.selfreport.PackageReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.IdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConboxUtil {
   

    /**
     * 把数据包按照卫通数据协议数据进行分包处理
     */
    public static List<byte[]> getSendPack(byte[] message) {
        // One id is drawn from IdWorker per call, so every chunk of this message carries the same
        // id; the frames come out in chunk order.
        List<PackageReport> packageReports = splitMessage(message, IdWorker.getId());
        List<byte[]> packs = new ArrayList<>();
        if (AndroidUtil.isNotEmpty(packageReports)) {
            for (PackageReport packageReport : packageReports) {
                byte[] bytes = GenerateByteUtil.getBytes(packageReport);
                MoDataReportConbox moDataReportConbox = new MoDataReportConbox(bytes);
                byte[] bytes1 = GenerateByteUtil.getBytes(moDataReportConbox);
                packs.add(bytes1);
            }
            return packs;
        }
        // Reached when splitMessage yields nothing that the isNotEmpty check accepts, as for an
        // empty message, which makes zero chunks; the caller then gets null instead of a list.
        return null;
    }


    /**
     * Cuts the message into 260-byte chunks numbered from 1, all stamped with the same count and
     * message id. For 600 bytes the count is 600/260 rounded up = 3: orders 1 and 2 carry 260 bytes each,
     * and order 3 carries the last 80.
     */
    private static List<PackageReport> splitMessage(byte[] message, long messageId) {
        int size = 260;
        int count = (message.length + size - 1) / size;
        int order;
        List<PackageReport> packageReports = new ArrayList<>();
        // This fallback is used only when messageId is 0, and both chunk branches make the same
        // choice, so the id cannot differ between chunks.
        long defaultId = IdWorker.getId();
        // Emits every chunk except the last, each exactly 260 bytes, and leaves order at count (or
        // at 1 for an empty message) for the tail step.
        for (order = 1; order < count; order++) {
            PackageReport packageReport = new PackageReport();
            packageReport.setCount(count);
            packageReport.setOrder(order);
            packageReport.setMessageId(messageId != 0 ? messageId : defaultId);
            byte[] bytes = Arrays.copyOfRange(message, size * (order - 1), size * order);
            packageReport.setData(bytes);
            packageReports.add(packageReport);
        }

        // The final chunk can be a full 260 bytes: for 520 bytes count is 2, the loop emits order
        // 1, and this adds order 2 with bytes 260 to 520. For an empty message 0 < 0 fails, so no
        // chunk is made.
        if (size * (order - 1) < message.length) {
            PackageReport packageReport = new PackageReport();
            packageReport.setCount(count);
            packageReport.setOrder(order);
            packageReport.setMessageId(messageId != 0 ? messageId : defaultId);
            byte[] bytes = Arrays.copyOfRange(message, size * (order - 1), message.length);
            packageReport.setData(bytes);
            packageReports.add(packageReport);
        }
        return packageReports;
    }

    public static boolean needSplit(byte[] bytes) {
        // Only lengths over 240 count; a message of exactly 240 bytes is not split.
        return bytes.length > 240;
    }

    public static boolean hasOutOfLength(byte[] bytes, byte[] bytes1) {
        // For 100 and 140 bytes the sum is exactly 240, so the two payloads may still be joined.
        return bytes.length + bytes1.length > 240;
    }

    public static byte[] concatReports(byte[] bytes, byte[] bytes1) {
        return ByteUtil.concat(bytes, bytes1);
    }


    /**
     * 查询设备是否空闲
     */
    public static byte[] getEquipFreeReport() {
        QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.IS_EQUIP_FREE);
        return GenerateByteUtil.getBytes(queryReport);
    }

    public static byte[] getEquipStatus() {
        QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.EQUIP_STATUS);
        return GenerateByteUtil.getBytes(queryReport);
    }

    public static byte[] getNewMessage() {
        QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.UNREAD_MESSAGE);
        return GenerateByteUtil.getBytes(queryReport);
    }

}
