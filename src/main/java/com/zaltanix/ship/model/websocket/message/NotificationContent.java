/*
 * Gson model for the notify_content JSON text carried by BaseMsg, with a title and a body string.
 * BaseMsg holds that text as a String, so it is parsed separately from the packet.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.SerializedName;

/**
 * 通知栏内容
 */
public class NotificationContent {

    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
