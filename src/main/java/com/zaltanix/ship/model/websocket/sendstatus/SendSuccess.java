/*
 * Event listing the tags of messages that were sent successfully; the constructor keeps the
 * caller's list, not a copy.
 */
package com.zaltanix.ship.model.websocket.sendstatus;

import java.util.List;

public class SendSuccess {

    /**
     * 消息 tag 列表
     */
    private List<String> tag;

    public SendSuccess() {
    }

    public SendSuccess(List<String> respStrList) {
        this.tag = respStrList;
    }

    public List<String> getTag() {
        return tag;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }
}
