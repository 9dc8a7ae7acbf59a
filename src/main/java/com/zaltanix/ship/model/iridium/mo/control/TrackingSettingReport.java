/*
 * Control report that sets the tracking interval: the IEI, a two-byte payload length, then a
 * two-byte interval following the shared header.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;

public class TrackingSettingReport extends BaseMoControlReport {
    @GenerateByte(order = 5)
    private byte messageIEI = IridiumConstant.MessageMoControlIEI.TRACKING_INTERVAL;
    @GenerateByte(order = 6, size = 2)
    private int payloadLength = 5;
    @GenerateByte(order = 7, size = 2)
    private int interval;

    public TrackingSettingReport(int interval) {
        this.interval = interval;
        // Adds the literal 5 rather than payloadLength. Both are 5 now, giving messageLength 10,
        // but the two must be changed together.
        setMessageLength(getMessageLength() + 5);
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
