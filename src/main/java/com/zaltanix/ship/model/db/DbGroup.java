/*
 * xUtils entity for ts_ship_group, with one row per group keyed by a caller-assigned groupId,
 * holding the ship's imei, mmsi and user id and a pin flag.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 群组（每条船一个群）
 */
@Table(name = "ts_ship_group")
public class DbGroup {

    /**
     * autoGen = false, so groupId comes from the caller and is never generated; it is a long here,
     * while DbGroupMessage stores its group id as a string.
     */
    @Column(name = "group_id", isId = true, autoGen = false)
    private long groupId;
    @Column(name = "group_name")
    private String groupName;
    /**
     * imei and mmsi are kept as plain text, and nothing here checks their format.
     */
    @Column(name = "imei")
    private String imei;
    @Column(name = "mmsi")
    private String mmsi;
    /**
     * 船舶用户ID
     */
    @Column(name = "user_id")
    private String userId;
    /**
     * 是否置顶
     */
    @Column(name = "is_first")
    private boolean first;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
