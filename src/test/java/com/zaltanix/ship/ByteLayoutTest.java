/*
 * Checks the app's byte layouts. GenerateByteUtil writes a model to bytes, ParseByteUtil reads
 * bytes back into a model, and VL200Util splits a payload into packs. Expected frames are given as
 * hex strings and compared through ByteUtil, so any change to field order, width or header shows
 * up as a string mismatch.
 */
package com.zaltanix.ship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zaltanix.ship.communication.connection.vl200.VL200Util;
import com.zaltanix.ship.model.iridium.mo.control.UnReadReport;
import com.zaltanix.ship.model.iridium.mt.control.EquipStatusResponse;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.model.selfreport.PackageReport;
import com.zaltanix.ship.util.ByteUtil;
import com.zaltanix.ship.util.GenerateByteUtil;
import com.zaltanix.ship.util.ParseByteUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ByteLayoutTest {

    @Test
    public void interfaceReportIsWrittenByOrderAndReadBack() {
        byte[] name = ByteUtil.hexStringToBytes("800005");
        // The message id keeps only its low four bytes on the wire.
        byte[] bytes = GenerateByteUtil.getBytes(new InterfaceDataReport(name, "1001|a", 0x501020304L));
        // The frame is 2 + 4 + 2 + 3 + 6 = 17 bytes, and 17 is 0x0011, which matches the length
        // read back below; 0x501020304 drops its top byte 0x05 and becomes 01020304.
        assertEquals("0101" + "01020304" + "0011" + "800005" + "313030317c61", ByteUtil.bytesToHexString(bytes));

        InterfaceDataReport read = ParseByteUtil.getObject(bytes, InterfaceDataReport.class);
        assertEquals(0x01020304L, read.getMessageId());
        assertEquals(bytes.length, read.getLength());
        assertArrayEquals(name, read.getInterfaceName());
        assertEquals("1001|a", read.getContent());
    }

    @Test
    public void controlFieldsFollowOrderNotDeclaration() {
        // The constructor argument 0x0102 ends up as the last two bytes of the frame.
        assertEquals("eb90000b86100006000102", ByteUtil.bytesToHexString(GenerateByteUtil.getBytes(new UnReadReport(0x0102))));
    }

    @Test
    public void statusReplyIsReadByOffset() {
        byte[] frame = ByteUtil.hexStringToBytes("eb90002c06080027" + "010103042400"
                + "333536393338303335363433383039" + "333536393338303335363433383130");
        EquipStatusResponse status = ParseByteUtil.getObject(frame, EquipStatusResponse.class);
        // Each value comes from its offset in the frame, so the header in front of the fields must
        // keep exactly this length.
        assertEquals(3, status.getSignalIntensity());
        assertEquals(0x24, status.getVoltage());
        assertEquals("356938035643809", status.getImei1());
    }

    @Test
    public void messageOfWholePacksAnnouncesJustThosePacks() {
        // 520 zero bytes make exactly two packs; each pack records its 1-based order and the total
        // count of 2.
        List<byte[]> packs = VL200Util.getSendPack(new byte[520]);
        assertEquals(2, packs.size());
        for (int i = 0; i < packs.size(); i++) {
            // The pack follows the 12-byte MO data header.
            PackageReport pack = ParseByteUtil.getObject(Arrays.copyOfRange(packs.get(i), 12, packs.get(i).length), PackageReport.class);
            assertEquals(i + 1, pack.getOrder());
            assertEquals(2, pack.getCount());
        }
    }
}
