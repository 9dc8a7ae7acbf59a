/*
 * One WebSocket packet, read and written by Gson with the same JSON keys in both directions.
 * msgType together with contentType decides what content and notifyContent hold. Every field is
 * marked @Expose, so the class also works with a Gson built to skip unexposed fields.
 */
package com.zaltanix.ship.model.websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * WebSocket 消息包，收发都用同一组 JSON 键
 */
public class BaseMsg {

    /**
     * 服务器消息ID（数字字符串）
     */
    @Expose
    @SerializedName("msg_id")
    private String msgId;
    /**
     * "01"+uuid 发送消息，"02"/"05"+uuid 已读回执
     */
    @Expose
    @SerializedName("tag")
    private String tag;
    /**
     * 1 心跳、2 消息、3 通知、4 确认、5 群消息、6 群通知、7 群确认
     */
    @Expose
    @SerializedName("msg_type")
    private int msgType;
    /**
     * 0 文本、3 语音、4-7 港口通知、10 区域报警、11 已读回执；确认包中为状态
     */
    @Expose
    @SerializedName("content_type")
    private int contentType;
    @Expose
    @SerializedName("from_id")
    private String fromId;
    @Expose
    @SerializedName("to_id")
    private String toId;
    @Expose
    @SerializedName("group_id")
    private String groupId;
    /**
     * An int here, while SyncMessage carries is_at as a string, so the two sources need converting
     * before they are compared.
     */
    @Expose
    @SerializedName("is_at")
    private int isAt;
    /**
     * 毫秒时间戳
     */
    @Expose
    @SerializedName("time")
    private String time;
    /**
     * 内容 JSON 文本
     */
    @Expose
    @SerializedName("content")
    private String content;
    /**
     * 通知 JSON 文本 {title, content}
     */
    @Expose
    @SerializedName("notify_content")
    private String notifyContent;

    /**
     * Numeric text, while Confirmation keeps msgId as a long, so moving it across needs
     * Long.parseLong.
     */
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getIsAt() {
        return isAt;
    }

    public void setIsAt(int isAt) {
        this.isAt = isAt;
    }

    /**
     * Milliseconds as a string; Long.parseLong turns "1500" into 1500L for new Date(long), and it
     * throws on null.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the nested JSON text unparsed; turning it into a content object such as
     * Communication or PortCall is a second Gson step.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * No setter exists, so only Gson deserialization fills this field; an outgoing message built
     * in code leaves it null.
     */
    public String getNotifyContent() {
        return notifyContent;
    }
}
