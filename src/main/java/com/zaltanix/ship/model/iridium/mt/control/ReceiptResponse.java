/*
 * Carries a receipt reply's single raw byte, tagged for parsing at start 8, with a plain getter
 * and setter.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class ReceiptResponse extends BaseMtControlResponse {


    @ParseByte(start = 8)
    private byte payload;


    public byte getPayload() {
        return payload;
    }

    public void setPayload(byte payload) {
        this.payload = payload;
    }
}
