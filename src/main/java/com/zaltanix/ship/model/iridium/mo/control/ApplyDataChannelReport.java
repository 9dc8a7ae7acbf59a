/*
 * Builds the control message requesting a data channel, carrying a four-byte random value. After
 * the inherited header, the fields are written in GenerateByte order: the IEI, then the two-byte
 * payload length, then the random value.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;

public class ApplyDataChannelReport extends BaseMoControlReport {
    @GenerateByte(order = 6)
    private byte messageIEI = IridiumConstant.MessageMoControlIEI.APPLY_DATA_CHANNEL;
    /**
     * Payload length is fixed at 7 here; the constructor adds it to messageLength, giving 12.
     */
    @GenerateByte(order = 7, size = 2)
    private int payloadLength = 0x07;
    /**
     * Four bytes are written, so the full int range of random fits.
     */
    @GenerateByte(order = 9, size = 4)
    private int random;

    /**
     * Lengths are summed only once, here; a later setPayloadLength call does not update
     * messageLength.
     */
    public ApplyDataChannelReport(int random) {
        this.random = random;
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

    public int getRandom() {
        return random;
    }

    public void setRandom(int random) {
        this.random = random;
    }
}
