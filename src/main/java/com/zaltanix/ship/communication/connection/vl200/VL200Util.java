/*
 * Splits an outgoing byte payload into numbered pieces of at most 260 bytes and serializes each
 * piece as a data report. It also checks sizes against a 240-byte limit and builds two serialized
 * query reports. getSendPack drives splitMessage, which gives every piece the same message id.
 */
package com.zaltanix.ship.communication.connection.vl200;

import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.model.iridium.mo.control.QueryReport;
import com.zaltanix.ship.model.iridium.mo.data.MoDataReport;
import com.zaltanix.ship.model.selfreport.PackageReport;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.IdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VL200Util {

    /**
     * Each piece's PackageReport is serialized, and those bytes become the payload of one
     * MoDataReport, kept in piece order; null comes back when isNotEmpty rejects the piece list.
     */
    public static List<byte[]> getSendPack(byte[] all) {
        List<PackageReport> items = splitMessage(all, IdWorker.getId());
        List<byte[]> datas = new ArrayList<>();
        if (AndroidUtil.isNotEmpty(items)) {
            for (PackageReport item : items) {
                datas.add(GenerateByteUtil.getBytes(new MoDataReport(GenerateByteUtil.getBytes(item))));
            }
            return datas;
        }
        return null;
    }

    private static List<PackageReport> splitMessage(byte[] all, long id) {
        long itemId = IdWorker.getId();
        // This is ceiling division: 600 bytes gives (600+259)/260 = 3 pieces, 520 gives 2, and 0
        // gives 0.
        int count = (all.length + 259) / 260;
        List<PackageReport> items = new ArrayList<>();
        int i = 1;
        // Makes the full 260-byte pieces 1 to count-1, with order numbers starting at 1.
        for (; i < count; i++) {
            PackageReport item = new PackageReport();
            item.setCount(count);
            item.setOrder(i);
            // A zero id falls back to itemId, so all pieces still share one id.
            item.setMessageId(id != 0 ? id : itemId);
            item.setData(Arrays.copyOfRange(all, (i - 1) * 260, i * 260));
            items.add(item);
        }

        // Adds the last, possibly short piece: for 600 bytes the loop ends at i = 3 and this
        // copies bytes 520 to 600. For empty input, 0 < 0 fails and no piece is made.
        if ((i - 1) * 260 < all.length) {
            PackageReport item = new PackageReport();
            item.setCount(count);
            item.setOrder(i);
            item.setMessageId(id != 0 ? id : itemId);
            item.setData(Arrays.copyOfRange(all, (i - 1) * 260, all.length));
            items.add(item);
        }
        return items;
    }

    /**
     * Exactly 240 bytes does not count as needing a split.
     */
    public static boolean needSplit(byte[] data) {
        return data.length > 240;
    }

    public static boolean hasOutOfLength(byte[] allData, byte[] realData) {
        return allData.length + realData.length > 240;
    }

    public static byte[] concatReports(byte[] allData, byte[] realData) {
        return ByteUtil.concat(allData, realData);
    }

    public static byte[] getEquipFreeReport() {
        QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.IS_EQUIP_FREE);
        return GenerateByteUtil.getBytes(queryReport);
    }

    public static byte[] getEquipStatus() {
        QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.EQUIP_STATUS);
        return GenerateByteUtil.getBytes(queryReport);
    }
}
