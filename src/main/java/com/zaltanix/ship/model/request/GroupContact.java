/*
 * One entry of the Contacts groups list: a ship's group with its id, its ship identifiers, a pin
 * flag and its member Users, filled by Gson from snake_case keys.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.User;

import java.util.List;

/**
 * 群组（每条船一个群）
 */
public class GroupContact {

    /**
     * A long, unlike the string ids in the other replies, so a group_id that is not a number makes
     * Gson fail the whole parse.
     */
    @SerializedName("group_id")
    private long groupId;
    @SerializedName("ship_name")
    private String shipName;
    @SerializedName("imei")
    private String imei;
    /**
     * 1 置顶
     */
    @SerializedName("is_first")
    private int isFirst;
    /**
     * MMSI and IMEI are kept as text, so leading zeros survive.
     */
    @SerializedName("mmsi")
    private String mmsi;
    /**
     * Null when the reply omits users; an empty group comes out as an empty list only if the
     * server sends [].
     */
    @SerializedName("users")
    private List<User> users;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Returns the raw int; a missing is_first reads as 0 because the field is primitive.
     */
    public int getIsFirst() {
        return isFirst;
    }

    public void setIsFirst(int isFirst) {
        this.isFirst = isFirst;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
