/*
 * Stores all filled-in values of one report as a single string, under the same app_id key as
 * DbReport.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 自定义报告内容
 */
@Table(name = "ts_report_detail")
public class DbReportDetail {

    @Column(name = "app_id", isId = true, autoGen = false)
    private long reportId;

    /**
     * "项Id,值,项Id,值,"
     */
    @Column(name = "value")
    private String value;

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Item values must not contain commas, since commas also separate the ids from the values.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
