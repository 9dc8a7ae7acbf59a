/*
 * Describes an upload packet as a sequence of length-prefixed fields: a version byte, then for
 * each of sender, receiver, group id, tag, file name and type a four-byte length followed by its
 * text, and finally a four-byte content length and the raw content bytes. The GenerateByte order
 * values 1 to 15 fix that sequence. The full constructor fills each length from the value beside
 * it, so a length and its value stay consistent only when they are built that way or set together.
 */
package com.zaltanix.ship.model.websocket.message;

import com.zaltanix.ship.annotation.GenerateByte;

/**
 * 上传语音报文
 */
public class UpLoadVoiceReport {

    //版本标识，一个字节，固定1
    @GenerateByte(order = 1)
    private  byte version =  1;
    //发送消息用户名长度，4个字节
    @GenerateByte(order = 2,size = 4)
    private  long fromLength;
    //发送消息用户名,可变字段
    @GenerateByte(order = 3)
    private  String from; // 发送者id


    //接收者 id的长度
    @GenerateByte(order = 4,size = 4)
    private long toLength;
    //接收者id
    @GenerateByte(order = 5)
    private String to;

    //群组id
    @GenerateByte(order = 6,size = 4)
    private long groupIdLength;
    /**
     * Preceded by its four-byte length at order 6, like every text field in this class.
     */
    @GenerateByte(order = 7)
    private String  groupId;

    //tag 标签
    @GenerateByte(order = 8,size = 4)
    private long tagLength;
    @GenerateByte(order = 9)
    private String  tag;

    //文件名
    @GenerateByte(order = 10,size = 4)
    private long fileNameLength;
    @GenerateByte(order = 11)
    private String  fileName;


    //文件类型
    @GenerateByte(order = 12,size = 4)
    private long lengthType;
    @GenerateByte(order = 13)
    private String  type;


    /**
     * Filled from content.length by the full constructor; setContent does not update it, so set
     * both together.
     */
    @GenerateByte(order = 14,size = 4)
    private long contentLength;

    //消息内容，可变字段
    @GenerateByte(order = 15)
    private  byte[] content;

    /**
     * Leaves every length at 0 and each reference field null; only version keeps its default of 1.
     */
    public UpLoadVoiceReport() {
    }

    /**
     * Each text length is the byte count in the platform default charset, not the character count,
     * so "船" gives 3 under UTF-8 rather than 1; content's length is its array length. Any null
     * argument throws NullPointerException partway through.
     */
    public UpLoadVoiceReport(String from, String to, String groupId, String tag, String fileName, String type, byte[] content) {
        this.from = from;
        this.fromLength = from.getBytes().length;
        this.to = to;
        this.toLength = to.getBytes().length;
        this.groupId = groupId;
        this.groupIdLength = groupId.getBytes().length;
        this.tagLength = tag.getBytes().length;
        this.tag = tag;
        this.fileName = fileName;
        this.fileNameLength = fileName.getBytes().length;
        this.type = type;
        this.lengthType = type.getBytes().length;
        this.content = content;
        this.contentLength = content.length;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public long getFromLength() {
        return fromLength;
    }

    public void setFromLength(long fromLength) {
        this.fromLength = fromLength;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Changing the sender here leaves fromLength as it was; call setFromLength with the new byte
     * count too.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public long getToLength() {
        return toLength;
    }

    public void setToLength(long toLength) {
        this.toLength = toLength;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getGroupIdLength() {
        return groupIdLength;
    }

    public void setGroupIdLength(long groupIdLength) {
        this.groupIdLength = groupIdLength;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getTagLength() {
        return tagLength;
    }

    public void setTagLength(long tagLength) {
        this.tagLength = tagLength;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getFileNameLength() {
        return fileNameLength;
    }

    public void setFileNameLength(long fileNameLength) {
        this.fileNameLength = fileNameLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getLengthType() {
        return lengthType;
    }

    public void setLengthType(long lengthType) {
        this.lengthType = lengthType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
