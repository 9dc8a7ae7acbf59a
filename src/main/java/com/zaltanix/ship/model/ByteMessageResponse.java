/*
 * Holds the outcome of sending one satellite message. The message id and tag are fixed at
 * construction, while the success flag and the id list are filled in afterwards.
 */
package com.zaltanix.ship.model;

import java.util.List;

/**
 * 卫星报文发送结果
 */
public class ByteMessageResponse {

    private long messageId;

    /**
     * 01聊天，02阅读回执，03动态报告，04群消息，05群阅读回执
     */
    private String tag;

    /**
     * Stays false until setSuccess is called.
     */
    private boolean success;

    private List<Long> messageIds;

    public ByteMessageResponse(long messageId, String tag) {
        this.messageId = messageId;
        this.tag = tag;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessageIds(List<Long> messageIds) {
        this.messageIds = messageIds;
    }
}
