/*
 * Gson model for a pushed area alert, mapping the snake_case keys content_id and send_time, plus
 * mmsi, onto string fields.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.SerializedName;

/**
 * 推送的区域报警内容
 */
public class AreaAlert {

    @SerializedName("content_id")
    private String contentId;

    /**
     * Kept as the raw string from the message; no date parsing happens here.
     */
    @SerializedName("send_time")
    private String sendTime;


    @SerializedName("mmsi")
    private String mmsi;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }
}
