/*
 * Holds one piece of a split message, annotated both for a byte layout and for storage in the
 * ts_package_report table through xUtils. Position and piece count follow the type header, then a
 * four-byte message id, then raw bytes from offset 8.
 */
package com.zaltanix.ship.model.selfreport;

import com.zaltanix.ship.annotation.GenerateByte;
import com.zaltanix.ship.annotation.ParseByte;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 分包数据
 */
@Table(name = "ts_package_report")
public class PackageReport extends BaseSelfReport{



    /**
     * Starts at offset 2 and count starts at 3, which leaves one byte for each.
     */
    @GenerateByte(order = 2)
    @ParseByte(start = 2)
    @Column(name = "order")
    private int order;

    @GenerateByte(order = 3)
    @ParseByte(start = 3)
    @Column(name = "count")
    private int count;

    @GenerateByte(order = 4,size = 4)
    @ParseByte(start = 4,length = 4)
    @Column(name = "message_id")
    private  long messageId;

    @GenerateByte(order = 5)
    @ParseByte(start = 8,length = 0)
    @Column(name = "data")
    private byte[]  data;

    /**
     * Sets message type -1 on each instance made through this constructor, the only one declared.
     */
    public PackageReport() {
        this.setMessageType((byte) -1);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
