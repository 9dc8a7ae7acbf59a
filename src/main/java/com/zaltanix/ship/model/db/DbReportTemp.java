package com.zaltanix.ship.model.db;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "ts_report_list")
public class DbReportTemp implements Serializable {

    @Column(name = "parent_id")
    private int parentTempId;

    @Column(name = "id", isId = true, autoGen = false)
    private int tempId;

    @Column(name = "name")
    private String tempName;

    /**
     * The column is named is_in_user while the field is isInUse, so queries must use the column
     * name.
     */
    @Column(name = "is_in_user")
    private boolean isInUse;

    public int getParentTempId() {
        return parentTempId;
    }

    public void setParentTempId(int parentTempId) {
        this.parentTempId = parentTempId;
    }

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public boolean isInUse() {
        return isInUse;
    }

    public void setInUse(boolean inUse) {
        isInUse = inUse;
    }
}
