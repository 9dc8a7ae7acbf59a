/*
 * Generic control query whose IEI is chosen by the caller, followed by a two-byte payload length
 * and a single payload byte initialized to 1.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;

public class QueryReport extends BaseMoControlReport {

    @GenerateByte(order = 5)
    private byte messageIEI;
    @GenerateByte(order = 6, size = 2)
    private int payloadLength = 4;
    @GenerateByte(order = 7)
    private byte payload = 0x01;

    /**
     * Field initializers run before this body, so payloadLength is already 4 and messageLength
     * becomes 5 + 4 = 9.
     */
    public QueryReport(byte messageIEI) {
        this.messageIEI = messageIEI;
        setMessageLength(getMessageLength() + payloadLength);
    }

    public byte getMessageIEI() {
        return messageIEI;
    }

    public void setMessageIEI(byte messageIEI) {
        this.messageIEI = messageIEI;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public byte getPayload() {
        return payload;
    }

    public void setPayload(byte payload) {
        this.payload = payload;
    }
}
