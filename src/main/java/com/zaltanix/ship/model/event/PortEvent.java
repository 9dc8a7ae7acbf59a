/*
 * Holds one port event: a text description and the time it happened.
 */
package com.zaltanix.ship.model.event;

import java.util.Date;

public class PortEvent {

    private String dynamic;//文字描述

    private Date eventTime;//事件发生的时间

    public PortEvent() {
    }

    public String getDynamic() {
        return dynamic;
    }

    public void setDynamic(String dynamic) {
        this.dynamic = dynamic;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
