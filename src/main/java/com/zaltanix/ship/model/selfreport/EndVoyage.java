/*
 * Plain holder for a voyage id and its end time, with no byte-layout annotations, unlike the
 * report classes in this package.
 */
package com.zaltanix.ship.model.selfreport;

import java.util.Date;

/**
 * 结束航行参数内容
 */
public class EndVoyage {

    private long voyageId;

    private Date endTime;

    public long getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(long voyageId) {
        this.voyageId = voyageId;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
