/*
 * xUtils entity for the ts_message table with three columns: id, status and send time.
 */
package com.zaltanix.ship.model.datainterfaces;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.Date;

/**
 * 旧版私聊消息表（以 message_id 为主键）
 */
@Table(name = "ts_message")
public class Message {

    /**
     * autoGen = false means the database does not assign this key, so messageId must be set before
     * the row is saved, and two objects with the same id map to the same row.
     */
    @Column(name = "message_id", isId = true, autoGen = false)
    private long messageId;
    @Column(name = "status")
    private int status;
    @Column(name = "send_time")
    private Date sendTime;

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
