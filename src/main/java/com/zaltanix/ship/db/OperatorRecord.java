/*
 * Gson model of one voyage operation record. It maps JSON keys such as operate_type and head_img
 * onto fields and carries only Gson annotations, with no database ones.
 */
package com.zaltanix.ship.db;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 航次操作记录
 */
public class OperatorRecord {

    /**
     * 操作类型，enum_operate_type 的下标
     */
    @SerializedName("operate_type")
    private Integer operateType;

    @SerializedName("name")
    private String name;

    @SerializedName("update_time")
    private Date updateTime;

    @SerializedName("head_img")
    private String headImg;

    public Integer getOperateType() {
        return operateType;
    }

    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }
}
