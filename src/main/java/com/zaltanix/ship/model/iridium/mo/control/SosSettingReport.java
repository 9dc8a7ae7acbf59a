/*
 * Control report that sets the SOS interval. After the shared header it writes the IEI, then the
 * two-byte payload length 5, then a two-byte interval.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;

public class SosSettingReport extends BaseMoControlReport {

    @GenerateByte(order = 6)
    private byte messageIEI = IridiumConstant.MessageMoControlIEI.SOS_INTERVAL;
    @GenerateByte(order = 7, size = 2)
    private int payloadLength = 0x05;
    /**
     * Only two bytes are reserved for the interval on the wire.
     */
    @GenerateByte(order = 9, size = 2)
    private int interval;

    /**
     * The payload length is added to messageLength, giving 5 + 5 = 10.
     */
    public SosSettingReport(int interval) {
        // Only payloadLength's initial value is used; changing it later leaves messageLength at
        // 10.
        this.interval = interval;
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

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
