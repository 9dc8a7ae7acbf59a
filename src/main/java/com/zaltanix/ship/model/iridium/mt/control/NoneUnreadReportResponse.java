/*
 * Carries the single raw value of a no-unread-mode control reply, tagged at start 8 and kept as a
 * byte rather than an int.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class NoneUnreadReportResponse extends BaseMtControlResponse {


    /**
     * 01--无未读模式
     * 00--无未读模式
     * */
    @ParseByte(start = 8)
    private byte payload;


    public byte getPayload() {
        return payload;
    }

    public void setPayload(byte payload) {
        this.payload = payload;
    }
}
