/*
 * Stores one on/off switch per row in ts_notify_setting, keyed by an id that the caller assigns
 * rather than the database.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 提醒设置：id 0 船岸信息提醒，id 1 船岸通知提醒
 */
@Table(name = "ts_notify_setting")
public class DbNotifySetting {

    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    /**
     * A new object defaults to false, so a setting counts as closed until it is set.
     */
    @Column(name = "is_open")
    private boolean open;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
