/*
 * Row type for the xUtils table ts_signal: an integer id that the database generates, plus the
 * integer columns sig and insert_time, read and written by their @Column names.
 */
package com.zaltanix.ship.model.view;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "ts_signal")
public class Signal {

    /**
     * isId with autoGen marks id as the primary key, and the database fills it in on insert.
     */
    @Column(name = "id",isId = true,autoGen = true)
    private int id;

    @Column(name = "sig")
    private int sig;

    @Column(name = "insert_time")
    private int insertTime;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSig() {
        return sig;
    }

    public void setSig(int sig) {
        this.sig = sig;
    }

    public int getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(int insertTime) {
        this.insertTime = insertTime;
    }

    @Override
    public String toString() {
        return "Signal{" +
                "id=" + id +
                ", sig=" + sig +
                ", insertTime=" + insertTime +
                '}';
    }
}
