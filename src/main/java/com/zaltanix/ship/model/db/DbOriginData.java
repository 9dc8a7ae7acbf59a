/*
 * Keeps a raw received payload in ts_origin_data next to the message id it belongs to.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 收到的 WebSocket 原始内容
 */
@Table(name = "ts_origin_data")
public class DbOriginData {

    /**
     * autoGen = true, so the database assigns id on insert; the two-argument constructor leaves it
     * 0.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private long id;
    /**
     * Not a key, so several rows can hold the same msgId.
     */
    @Column(name = "msg_id")
    private long msgId;
    @Column(name = "data")
    private String data;

    public DbOriginData() {
    }

    public DbOriginData(long msgId, String data) {
        this.msgId = msgId;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
