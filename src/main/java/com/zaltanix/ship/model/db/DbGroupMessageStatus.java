/*
 * Row mapping for the per-user status of a group message in an xUtils-annotated table. Both msg_id
 * and user_id are marked isId, which matches the composite primary key in createTable. As a
 * result, one row exists per message per user, holding the is_read and is_at flags.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "ts_ship_group_message_status")
public class DbGroupMessageStatus {

    @Column(name = "msg_id", isId = true, autoGen = false)
    private long msgId;
    /**
     * The field is named to, but it is stored in the user_id column, which is half of the key.
     */
    @Column(name = "user_id", isId = true, autoGen = false)
    private String to;
    @Column(name = "is_read")
    private boolean isRead;
    @Column(name = "is_at")
    private boolean isAt;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isAt() {
        return isAt;
    }

    public void setAt(boolean at) {
        isAt = at;
    }

    public static String createTable() {
        return "CREATE TABLE ts_ship_group_message_status (msg_id integer(32), user_id varchar(20), is_read integer(1), is_at integer(1), " +
                "primary key (msg_id, user_id))";
    }
}
