/*
 * Control report acknowledging a message by its id; the constructor always sets the IEI to the
 * receipt query constant.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.constant.IridiumConstant;

public class ReceiptReport extends BaseMoControlReport {
    @GenerateByte(order = 5)
    private byte messageIEI;
    @GenerateByte(order = 6, size = 2)
    private int payloadLength = 4;
    @GenerateByte(order = 7)
    private int messageId;

    /**
     * payloadLength is already 4 from its initializer, so messageLength becomes 4 + 5 = 9; later
     * changes to payloadLength leave it there.
     */
    public ReceiptReport(int messageId){
        this.messageId = messageId;
        setMessageIEI(IridiumConstant.MessageMoQueryIEI.RECEIPT);
        setMessageLength(payloadLength + getMessageLength());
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
