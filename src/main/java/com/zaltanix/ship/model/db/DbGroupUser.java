/*
 * xUtils entity for group members in ts_ship_group_user, with one row per group and user pair.
 * Both key fields carry isId, and createTable supplies the SQL that declares the pair as the
 * composite primary key. Because of that key, one user can appear in many groups and a group holds
 * many users. Membership ending is tracked through the delete flag column.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.Date;

/**
 * 群成员，group_id 与 user_id 为联合主键
 */
@Table(name = "ts_ship_group_user")
public class DbGroupUser {

    @Column(name = "group_id", isId = true, autoGen = false)
    private long groupId;
    @Column(name = "user_id", isId = true, autoGen = false)
    private String userId;
    @Column(name = "user_name")
    private String userName;
    @Column(name = "user_position")
    private String userPosition;
    @Column(name = "head_image")
    private String headImage;
    /**
     * 是否已退出群
     */
    @Column(name = "is_delete")
    private boolean delete;
    @Column(name = "insert_time")
    private Date insertTime;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPosition() {
        return userPosition;
    }

    public void setUserPosition(String userPosition) {
        this.userPosition = userPosition;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public Date getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(Date insertTime) {
        this.insertTime = insertTime;
    }

    /**
     * DDL mirroring the annotations, with the composite primary key (group_id, user_id).
     */
    public static String createTable() {
        // Only returns the statement; the caller must run it. Without IF NOT EXISTS, the statement
        // fails on a database where the table already exists. SQLite does not enforce the varchar
        // lengths, and insert_time and is_delete are integer columns that hold the Date and the
        // boolean.
        return "CREATE TABLE ts_ship_group_user (group_id integer(32), user_id varchar(20), user_name varchar(50), " +
                "user_position varchar(50), head_image varchar(200), is_delete integer(1), insert_time integer, " +
                "primary key (group_id, user_id))";
    }
}
