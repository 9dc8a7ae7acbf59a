/*
 * Holds one log entry's text and the time it was recorded; both are set once in the constructor
 * and only read afterwards.
 */
package com.zaltanix.ship.util.log;

import java.util.Date;

public class LogModel {

    /**
     * 日志内容
     */
    private String log;

    /**
     * 记录时间
     */
    private Date time;

    public LogModel(String log, Date time) {
        this.log = log;
        this.time = time;
    }

    public String getLog() {
        return log;
    }

    public Date getTime() {
        return time;
    }
}
