/*
 * Carries the SOS mode state from a control reply as an int tagged at start 8. Note that 0, not 1,
 * is the enabled value.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class SOSResponse extends BaseMtControlResponse {

    /**
     * 00：SOS模式开启
     * 01：SOS模式关闭
     */
    @ParseByte(start = 8)
    private int payload;


    public int getPayload() {
        return payload;
    }

    public void setPayload(int payload) {
        this.payload = payload;
    }
}
