/*
 * Reply to a satellite text send; Gson reads the server-assigned message id from "msg_id"
 * alongside the BaseResponse fields.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * 卫星发送短信的回复（接口 000004）
 */
public class SendMessageResponse extends BaseResponse {

    @SerializedName("msg_id")
    private String msgId;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
