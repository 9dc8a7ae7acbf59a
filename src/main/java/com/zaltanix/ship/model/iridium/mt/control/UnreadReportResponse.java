/*
 * Decodes one unread-message reply into a message index of length 2 at start 8 and a
 * variable-length byte payload right after it.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class UnreadReportResponse extends BaseMtControlResponse{

    /**
     * 存放是第几条消息  如0为第1条
     * */
    @ParseByte(length = 2,start = 8)
    private int messageNo;

    /**
     * ASCII码RawStaticData   可变字节
     * */
    @ParseByte(length = 0,start = 10)
    private byte[] payload;


    public int getMessageNo() {
        return messageNo;
    }

    public void setMessageNo(int messageNo) {
        this.messageNo = messageNo;
    }

    /**
     * messageNo fills starts 8 and 9, so the payload begins at 10. The array is returned as
     * stored, not copied.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
