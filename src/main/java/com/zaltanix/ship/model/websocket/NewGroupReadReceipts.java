/*
 * Wraps a list of group message read states so they travel as one object; the list reference is
 * stored as given, not copied.
 */
package com.zaltanix.ship.model.websocket;

import com.zaltanix.ship.model.db.DbGroupMessageStatus;

import java.util.List;

public class NewGroupReadReceipts {
    private List<DbGroupMessageStatus> receipts;

    public NewGroupReadReceipts() {
    }

    public NewGroupReadReceipts(List<DbGroupMessageStatus> receipts) {
        this.receipts = receipts;
    }

    public List<DbGroupMessageStatus> getReceipts() {
        return receipts;
    }

    public void setReceipts(List<DbGroupMessageStatus> receipts) {
        this.receipts = receipts;
    }
}
