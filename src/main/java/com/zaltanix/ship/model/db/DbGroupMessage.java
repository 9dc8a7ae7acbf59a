/*
 * xUtils entity for one group chat message in ts_ship_group_message, keyed by a caller-assigned
 * msgId. Besides content, it keeps delivery state (status and flag), read tracking in three
 * separate read flags, and how the message was sent (sendDevice). The flag column links a sent row
 * to its later acknowledgement, and status moves through the values listed on its field. Every
 * field is a plain bean property with no validation.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.Date;

/**
 * 群聊消息；发送时 to 为 @用户列表的 JSON
 */
@Table(name = "ts_ship_group_message")
public class DbGroupMessage {

    @Column(name = "msg_id", isId = true, autoGen = false)
    private long msgId;
    /**
     * The group id is stored as text, while DbGroup uses a long key, so lookups across the two
     * tables need a conversion.
     */
    @Column(name = "group_id")
    private String groupId;
    /**
     * from and to are SQL keywords, so any hand-written SQL on these columns must quote the names.
     */
    @Column(name = "from")
    private String from;
    @Column(name = "to")
    private String to;
    /**
     * 0 文本、3 语音（内容为本地文件路径）、4-7 港口通知、8 位置、9 报警、10 区域
     */
    @Column(name = "type")
    private int type;
    /**
     * 0 已发送、1 服务器确认、2 已接收、3 已读、5 失败、7 排队中
     */
    @Column(name = "status")
    private int status;
    @Column(name = "content")
    private String content;
    @Column(name = "title")
    private String title;
    @Column(name = "footer")
    private String footer;
    @Column(name = "mmsi")
    private String mmsi;
    @Column(name = "image")
    private String image;
    /**
     * 语音远程地址
     */
    @Column(name = "url")
    private String url;
    @Column(name = "send_time")
    private Date sendTime;
    @Column(name = "update_time")
    private Date updateTime;
    /**
     * read, updateRead and satRead are three independent columns; setting one never changes
     * another, so callers must update each one.
     */
    @Column(name = "is_read")
    private boolean read;
    /**
     * 已读回执是否已发出
     */
    @Column(name = "is_update_read")
    private boolean updateRead;
    @Column(name = "is_sat_read")
    private boolean satRead;
    /**
     * Stored separately from to; nothing here derives it from the JSON held there, so both must be
     * written together when a message is saved.
     */
    @Column(name = "is_at")
    private boolean at;
    /**
     * 是否经设备（卫星）发送
     */
    @Column(name = "is_send_device")
    private boolean sendDevice;
    /**
     * 发送/回执 tag，确认回来后按它找到本条
     */
    @Column(name = "flag")
    private String flag;

    /**
     * Declaring the content constructor removes Java's implicit no-argument constructor, so this
     * explicit one is needed for code that creates instances without arguments, such as
     * reflection-based loading.
     */
    public DbGroupMessage() {
    }

    /**
     * Sets only content. msgId stays 0, every flag stays false, and status stays 0, which the
     * status list names as sent, until the caller changes them.
     */
    public DbGroupMessage(String content) {
        this.content = content;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUpdateRead() {
        return updateRead;
    }

    public void setUpdateRead(boolean updateRead) {
        this.updateRead = updateRead;
    }

    public boolean isSatRead() {
        return satRead;
    }

    public void setSatRead(boolean satRead) {
        this.satRead = satRead;
    }

    public boolean isAt() {
        return at;
    }

    public void setAt(boolean at) {
        this.at = at;
    }

    public boolean isSendDevice() {
        return sendDevice;
    }

    public void setSendDevice(boolean sendDevice) {
        this.sendDevice = sendDevice;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
