/*
 * Gson model for the content JSON of a received voice message. url and file_name are read as plain
 * strings, and missing keys stay null.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.SerializedName;

/**
 * 收到的语音消息内容
 */
public class DownloadVoiceReport {

    @SerializedName("file_name")
    private String fileName;
    @SerializedName("url")
    private String url;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
