/*
 * Control report confirming an unread message by its id. After the header it writes the IEI, the
 * two-byte payload length, and the two-byte message id.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;

public class UnReadConfirmReport extends BaseMoControlReport {
    @GenerateByte(order = 5)
    private byte messageIEI = IridiumConstant.MessageMoControlIEI.UNREAD_MESSAGE_CONFIRM;
    @GenerateByte(order = 6, size = 2)
    private int payloadLength = 5;
    /**
     * Only two bytes are written for the id.
     */
    @GenerateByte(order = 7, size = 2)
    private int messageId;

    /**
     * Uses the initialized payloadLength of 5, so messageLength becomes 5 + 5 = 10.
     */
    public UnReadConfirmReport(int messageId) {
        this.messageId = messageId;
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

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}
