/*
 * View model for one conversation row, filled by callers through setters; it does no parsing or
 * storage itself.
 */
package com.zaltanix.ship.model.view;

/**
 * 会话列表的一项
 */
public class FragmentMessage {

    /**
     * 会话对方ID（用户或群）
     */
    private String toUserId;
    private String userName;
    /**
     * 是否有@我的消息
     */
    private boolean at;
    private String latestMessage;
    /**
     * 未读数
     */
    private int newCount;
    /**
     * 最新消息时间（毫秒）
     */
    private long time;
    /**
     * An array, so one row can hold several image references. It is null until setHeadImage is
     * called, and the setter keeps the caller's array.
     */
    private String[] headImage;

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isAt() {
        return at;
    }

    public void setAt(boolean at) {
        this.at = at;
    }

    public String getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(String latestMessage) {
        this.latestMessage = latestMessage;
    }

    /**
     * Zero by default, so a row built without setNewCount reads as having no unread messages.
     */
    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String[] getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String[] headImage) {
        this.headImage = headImage;
    }
}
