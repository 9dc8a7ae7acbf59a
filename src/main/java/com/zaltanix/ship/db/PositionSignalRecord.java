/*
 * Stores position and signal samples in the ts_position_signal table and also serves as the Gson
 * upload body. The id and sendStatus lack @Expose, so an Expose-only Gson leaves them out while
 * imei, coordinates, signal and time are sent.
 */
package com.zaltanix.ship.db;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 位置与信号记录，上传时只序列化 @Expose 字段
 */
@Table(name = "ts_position_signal")
public class PositionSignalRecord {

    @SerializedName("id")
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Expose
    @SerializedName("imei")
    @Column(name = "imei")
    private String imei;

    /**
     * 纬度，单位 1/600000 度
     */
    @Expose
    @SerializedName("lat")
    @Column(name = "lat")
    private int latitude;

    /**
     * 经度，单位 1/600000 度
     */
    @Expose
    @SerializedName("lon")
    @Column(name = "lon")
    private int longitude;

    @Expose
    @SerializedName("signal")
    @Column(name = "signal")
    private int signal;

    /**
     * GPS 时间
     */
    @Expose
    @SerializedName("time")
    @Column(name = "time")
    private long time;

    /**
     * 0 未上传
     */
    @SerializedName("status")
    @Column(name = "status")
    private int sendStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Raw stored unit. For example, 18000000 means 30 degrees, and the full ±180 degree range is
     * ±108000000, well inside int.
     */
    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Not exposed, so only the local table carries this upload state.
     */
    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }
}
