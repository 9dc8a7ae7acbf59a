/*
 * xUtils entity for one voyage in ts_voyage, keyed by a caller-assigned voyageId. It holds route,
 * cargo, review and timing data, with status following the codes listed on its field. Several
 * columns are write-only through this class: reportStatus has no accessors, and reviewResult,
 * hasPlan and createTime have setters only. Serializable lets an instance pass whole through Java
 * serialization.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 航次
 */
@Table(name = "ts_voyage")
public class DbVoyagePlan implements Serializable {

    /**
     * autoGen = false, so voyageId is set by the caller; DbReport and DynamicReport refer to
     * voyages by a string id instead.
     */
    @Column(name = "voyage_id", isId = true, autoGen = false)
    private long voyageId;

    /**
     * -2驳回 -1新航次 0待定 1可开始 2航行中 3已结束 4/5审核结果
     */
    @Column(name = "status")
    private int status;

    /**
     * Has no getter or setter, so outside code can neither read nor change reportStatus through
     * this class.
     */
    @Column(name = "report_status")
    private int reportStatus;

    @Column(name = "voyage_name")
    private String voyageName;

    @Column(name = "departure_port")
    private String departurePort;

    @Column(name = "arrival_port")
    private String arrivalPort;

    @Column(name = "cargo_name")
    private String cargoName;

    @Column(name = "cargo_type")
    private String cargoType;

    /**
     * The cargo amount is a float, so values lose precision beyond about seven significant digits.
     */
    @Column(name = "cargo_mount")
    private float cargoMount;

    /**
     * The review fields are free text; reviewResult can be set but cannot be read back here.
     */
    @Column(name = "reviewer")
    private String reviewer;

    @Column(name = "review_opinion")
    private String reviewOpinion;

    @Column(name = "review_result")
    private String reviewResult;

    /**
     * A new object starts with hasPlan false.
     */
    @Column(name = "has_plan")
    private boolean hasPlan;

    /**
     * startTime and endTime are nullable Dates, and nothing here checks that the end comes after
     * the start.
     */
    @Column(name = "start_time")
    private Date startTime;

    @Column(name = "end_time")
    private Date endTime;

    @Column(name = "create_time")
    private Date createTime;

    public long getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(long voyageId) {
        this.voyageId = voyageId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts any int, with no check against the listed codes.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getVoyageName() {
        return voyageName;
    }

    public void setVoyageName(String voyageName) {
        this.voyageName = voyageName;
    }

    public String getDeparturePort() {
        return departurePort;
    }

    public void setDeparturePort(String departurePort) {
        this.departurePort = departurePort;
    }

    public String getArrivalPort() {
        return arrivalPort;
    }

    public void setArrivalPort(String arrivalPort) {
        this.arrivalPort = arrivalPort;
    }

    public String getCargoName() {
        return cargoName;
    }

    public void setCargoName(String cargoName) {
        this.cargoName = cargoName;
    }

    public String getCargoType() {
        return cargoType;
    }

    public void setCargoType(String cargoType) {
        this.cargoType = cargoType;
    }

    public float getCargoMount() {
        return cargoMount;
    }

    public void setCargoMount(float cargoMount) {
        this.cargoMount = cargoMount;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getReviewOpinion() {
        return reviewOpinion;
    }

    public void setReviewOpinion(String reviewOpinion) {
        this.reviewOpinion = reviewOpinion;
    }

    public void setReviewResult(String reviewResult) {
        this.reviewResult = reviewResult;
    }

    public void setHasPlan(boolean hasPlan) {
        this.hasPlan = hasPlan;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
