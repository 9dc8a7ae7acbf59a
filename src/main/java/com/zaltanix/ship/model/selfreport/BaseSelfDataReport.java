/*
 * Adds a four-byte message id and a two-byte length after the inherited self-report header;
 * subclasses increase length by the size of the body they append.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;

/**
 * 自检数据报文基类
 */
public class BaseSelfDataReport extends BaseSelfReport{

    @GenerateByte(order = 2,size = 4)
    @ParseByte(start = 2,length = 4)
    private long messageId;

    /**
     * Defaults to 8, the offset where every subclass body begins, so a report with an empty body
     * has length 8.
     */
    @GenerateByte(order = 3,size = 2)
    @ParseByte(start = 6,length = 2)
    private int length = 8;

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
