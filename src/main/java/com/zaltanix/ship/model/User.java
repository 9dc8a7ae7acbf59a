/*
 * One model serves both as Gson JSON for contacts and group members and as rows of the
 * ts_ship_user table. It is Serializable, so a whole User can travel in an Intent extra, as
 * MessageFragment does when opening a chat.
 */
package com.zaltanix.ship.model;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 联系人 / 群成员
 */
@Table(name = "ts_ship_user")
public class User implements Serializable {

    /**
     * Primary key not generated by the database. It must be set before saving, and saveOrUpdate
     * with an existing id replaces that row.
     */
    @SerializedName("user_id")
    @Column(name = "user_id", isId = true, autoGen = false)
    private String userId;
    @SerializedName("name")
    @Column(name = "name")
    private String name;
    @SerializedName("phone")
    @Column(name = "phone")
    private String phone;
    @SerializedName("head_image")
    @Column(name = "head_image")
    private String headImage;
    /**
     * 职位
     */
    @SerializedName("user_type")
    @Column(name = "user_type")
    private String userType;
    /**
     * "1" 船舶用户
     */
    @SerializedName("user_type_id")
    @Column(name = "user_type_id")
    private String userTypeId;
    @SerializedName("mmsi")
    @Column(name = "mmsi")
    private String mmsi;
    /**
     * "1" 已退出群
     */
    @SerializedName("is_group_delete")
    @Column(name = "is_group_delete")
    private String isGroupDelete;
    /**
     * 入群时间（毫秒）
     */
    @SerializedName("join_time")
    @Column(name = "join_time")
    private long joinTime;
    /**
     * 是否联系人（否则仅为群成员）
     */
    @SerializedName("is_friend")
    @Column(name = "is_friend")
    private boolean friend;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * May be null; MessageFragment copies it into avatar arrays unchanged.
     */
    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserTypeId() {
        return userTypeId;
    }

    public void setUserTypeId(String userTypeId) {
        this.userTypeId = userTypeId;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    /**
     * Flags are kept as strings, so a boolean test needs "1".equals(...) rather than parsing.
     */
    public String getIsGroupDelete() {
        return isGroupDelete;
    }

    public void setIsGroupDelete(String isGroupDelete) {
        this.isGroupDelete = isGroupDelete;
    }

    /**
     * Milliseconds. Because the field is a primitive, it is 0 when the JSON has no join_time.
     */
    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    /**
     * Separates contacts from group-only members, but MessageFragment's list reads every User row
     * regardless of this flag.
     */
    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }
}
