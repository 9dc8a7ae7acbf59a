/*
 * Serves both as the Gson model for server ship events and as the xUtils row for
 * ts_ship_event_record. Fields with a @Column are stored in the table. eventTimeStr and readStr
 * have none, so they exist only while a reply is parsed and are gone after a database round trip.
 */
package com.zaltanix.ship.model.selfreport;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.Date;

/**
 * 船舶重要事件（区域提醒等）。服务器只发 id、event_type、event_time、is_read、content，其余为本地字段
 */
@Table(name = "ts_ship_event_record")
public class ShipEventRecord {

    /**
     * The server's id is the primary key with autoGen false, so it must be set before saving;
     * xUtils will not assign one.
     */
    @SerializedName("id")
    @Column(name = "id", isId = true, autoGen = false)
    private long eventId;
    /**
     * 10 区域提醒
     */
    @SerializedName("event_type")
    @Column(name = "event_type")
    private int eventType;
    /**
     * 服务器事件时间（毫秒字符串）
     */
    @SerializedName("event_time")
    private String eventTimeStr;
    /**
     * 服务器已读标记，"0" 未读
     */
    @SerializedName("is_read")
    private String readStr;
    /**
     * "区域ID~毫秒"
     */
    @SerializedName("content")
    @Column(name = "content")
    private String content;
    /**
     * Stored as a Date in the column send_time. The server's millisecond string arrives in
     * eventTimeStr, so converting it, for example "2000" to new Date(2000L), is a separate step.
     */
    @SerializedName("send_time")
    @Column(name = "send_time")
    private Date eventTime;
    /**
     * The JSON key "read" and the column is_read both map here, while the server's is_read key
     * goes to readStr. The same name therefore means different fields in JSON and in the table.
     */
    @SerializedName("read")
    @Column(name = "is_read")
    private boolean read;
    @SerializedName("mmsi")
    @Column(name = "mmsi")
    private String mmsi;
    @SerializedName("title")
    @Column(name = "title")
    private String title;
    @SerializedName("footer")
    @Column(name = "footer")
    private String footer;
    /**
     * insertTime and readTime, like mmsi, title and footer, are not among the server's keys, so
     * after parsing they stay null until they are set.
     */
    @SerializedName("insert_time")
    @Column(name = "insert_time")
    private Date insertTime;
    @SerializedName("read_time")
    @Column(name = "read_time")
    private Date readTime;

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getEventTimeStr() {
        return eventTimeStr;
    }

    public void setEventTimeStr(String eventTimeStr) {
        this.eventTimeStr = eventTimeStr;
    }

    public String getReadStr() {
        return readStr;
    }

    public void setReadStr(String readStr) {
        this.readStr = readStr;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public Date getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(Date insertTime) {
        this.insertTime = insertTime;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }
}
