/*
 * Gson model for the content JSON of a text message, a single "content" string; @Expose keeps it
 * even when unexposed fields are skipped.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 文本消息内容
 */
public class Communication {

    @Expose
    @SerializedName("content")
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
