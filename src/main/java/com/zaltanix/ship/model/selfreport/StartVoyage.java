/*
 * Plain holder for a voyage id and its start time, the counterpart of EndVoyage, with no
 * serialization annotations of its own.
 */
package com.zaltanix.ship.model.selfreport;

import java.util.Date;

/**
 * 开始航行参数
 */
public class StartVoyage {

    private long voyageId;

    private Date startTime;

    public long getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(long voyageId) {
        this.voyageId = voyageId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
