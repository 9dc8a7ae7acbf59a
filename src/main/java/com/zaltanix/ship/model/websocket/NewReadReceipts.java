/*
 * Event wrapping the ids of private messages that were read; the constructor keeps the caller's
 * list itself rather than a copy.
 */
package com.zaltanix.ship.model.websocket;

import java.util.List;

/**
 * 私聊已读回执（消息ID列表）
 */
public class NewReadReceipts {

    private List<Long> receipts;

    public NewReadReceipts() {
    }

    public NewReadReceipts(List<Long> receipts) {
        this.receipts = receipts;
    }

    public List<Long> getReceipts() {
        return receipts;
    }

    public void setReceipts(List<Long> receipts) {
        this.receipts = receipts;
    }
}
