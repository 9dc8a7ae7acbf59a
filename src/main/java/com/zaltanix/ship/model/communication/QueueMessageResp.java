/*
 * Outcome of sending one queued message, fixed in the constructor and read through getters only,
 * since no field has a setter.
 */
package com.zaltanix.ship.model.communication;

/**
 * 队列消息发送结果
 */
public class QueueMessageResp {

    private boolean success;

    private int type;

    /**
     * 回执标识（QueueMessage.respStr）
     */
    private String v;

    public QueueMessageResp(boolean success, int type, String v) {
        this.success = success;
        this.type = type;
        this.v = v;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getType() {
        return type;
    }

    public String getV() {
        return v;
    }
}
