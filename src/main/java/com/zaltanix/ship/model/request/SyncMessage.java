/*
 * One message from a sync reply, read by Gson with every field as a string, so callers convert
 * numbers, flags and times themselves.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * 同步的单条消息，数字均以字符串传输，时间为毫秒
 */
public class SyncMessage {

    /**
     * The server's id kept as text; Long.parseLong turns it into a number and throws on null or on
     * non-digit text.
     */
    @SerializedName("msg_id")
    private String messageId;
    /**
     * 0 文本、3 语音、4-7 港口通知、8 位置、9 报警、10 区域
     */
    @SerializedName("msg_type")
    private String msgType;
    @SerializedName("from_id")
    private String fromId;
    @SerializedName("to_id")
    private String toId;
    @SerializedName("group_id")
    private String groupId;
    /**
     * 语音为 "url~本地文件名"
     */
    @SerializedName("content")
    private String content;
    /**
     * Milliseconds as a string: for example, "1500" parses to 1500L, and new Date(1500L) is 1.5
     * seconds after the epoch.
     */
    @SerializedName("send_time")
    private String sendTime;
    /**
     * "1" 已读
     */
    @SerializedName("is_read")
    private String isRead;
    /**
     * isAt and isSendBySat are strings here, while BaseMsg carries is_at as an int, so values from
     * the two sources need converting before they are compared.
     */
    @SerializedName("is_at")
    private String isAt;
    @SerializedName("is_send_by_sat")
    private String isSendBySat;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getIsAt() {
        return isAt;
    }

    public void setIsAt(String isAt) {
        this.isAt = isAt;
    }

    public String getIsSendBySat() {
        return isSendBySat;
    }

    public void setIsSendBySat(String isSendBySat) {
        this.isSendBySat = isSendBySat;
    }
}
