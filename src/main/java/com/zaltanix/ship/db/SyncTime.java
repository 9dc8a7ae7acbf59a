/*
 * Table row in ts_sync_time pairing a user id with a sync time. The id is generated by the
 * database on insert.
 */
package com.zaltanix.ship.db;

import java.util.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 事件同步记录
 */
@Table(name = "ts_sync_time")
public class SyncTime {

    /**
     * Filled by the database on insert and not tied to userId, so whether a user has one row or
     * many is up to callers.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "time")
    private Date time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
