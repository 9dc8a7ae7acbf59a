/*
 * Gson model for the content JSON of a read receipt, holding the read message's id as a string
 * under "msg_id". The one-argument constructor sets it directly.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.SerializedName;

/**
 * 已读回执内容
 */
public class CommunicationReceipt {

    @SerializedName("msg_id")
    private String msgId;

    public CommunicationReceipt() {
    }

    public CommunicationReceipt(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
