/*
 * xUtils entity for one custom template report in ts_report. The key is the client-side reportId,
 * not the server id, and the template and voyage the report belongs to are stored alongside it.
 * Its filled values are stored in DbReportDetail, which shares the same app_id key. Serializable
 * lets a whole report pass through Java serialization.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 自定义（模板）报告
 */
@Table(name = "ts_report")
public class DbReport implements Serializable {

    /**
     * 服务器报告Id
     */
    @Column(name = "id")
    private long id;

    /**
     * 客户端报告Id: the key, so the server's copy of a report replaces the local one
     */
    @Column(name = "app_id", isId = true, autoGen = false)
    private long reportId;

    /**
     * 2发送中 3已提交 6已删除
     */
    @Column(name = "report_status")
    private int reportStatus;

    /**
     * A second status column, separate from reportStatus, with no getter or setter, so it cannot
     * be read or set through this class.
     */
    @Column(name = "status")
    private int status;

    @Column(name = "c_time")
    private Date cTime;

    @Column(name = "name")
    private String name;

    @Column(name = "temp_id")
    private int tempId;

    @Column(name = "parent_temp_id")
    private int parentTempId;

    /**
     * The voyage id is stored as text, while DbVoyagePlan keys voyages by a long.
     */
    @Column(name = "voyage_id")
    private String voyageId;

    @Column(name = "voyage_name")
    private String voyageName;

    @Column(name = "report_time")
    private Date reportTime;

    public Date getcTime() {
        return cTime;
    }

    public void setcTime(Date cTime) {
        this.cTime = cTime;
    }

    /**
     * id has a setter but no getter, so it is written to the row but cannot be read back through
     * this class.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public int getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(int reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    /**
     * Like id, parentTempId has only a setter.
     */
    public void setParentTempId(int parentTempId) {
        this.parentTempId = parentTempId;
    }

    public String getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(String voyageId) {
        this.voyageId = voyageId;
    }

    public String getVoyageName() {
        return voyageName;
    }

    public void setVoyageName(String voyageName) {
        this.voyageName = voyageName;
    }

    public Date getReportTime() {
        return reportTime;
    }

    public void setReportTime(Date reportTime) {
        this.reportTime = reportTime;
    }
}
