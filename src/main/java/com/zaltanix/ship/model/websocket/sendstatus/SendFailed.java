/*
 * Event listing the tags of messages whose send failed; the constructor keeps the caller's list,
 * not a copy.
 */
package com.zaltanix.ship.model.websocket.sendstatus;

import java.util.List;

public class SendFailed {

    /**
     * 消息 tag 列表
     */
    private List<String> tag;

    public SendFailed() {
    }

    public SendFailed(List<String> respStrList) {
        this.tag = respStrList;
    }

    public List<String> getTag() {
        return tag;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }
}
