/*
 * Event carrying the outcome of a send or a read: the tag, a status, the numeric message id, the
 * saved row and a group flag.
 */
package com.zaltanix.ship.model.websocket;

/**
 * 消息确认事件：发送成功或已读
 */
public class Confirmation {

    private String tag;
    private int status;
    private long msgId;
    /**
     * 已保存的 DbMessage 或 DbGroupMessage
     */
    private Object object;
    private boolean group;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * Typed as Object, so check isGroup before casting to the private or the group message class.
     */
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
