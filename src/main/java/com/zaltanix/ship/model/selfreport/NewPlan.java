/*
 * Plain holder for a new voyage plan: the id and weight are primitives, names and ports are
 * strings, and times are java.util.Date objects.
 */
package com.zaltanix.ship.model.selfreport;

import java.util.Date;

/**
 * 新航次计划
 */
public class NewPlan {

    /**
     * Defaults to 0 when never set, since it is a primitive long.
     */
    private long voyageId;

    private String voyageName;

    private String departurePort;

    private String arrivalPort;

    private String cargoName;

    private String cargoType;

    /**
     * A float defaults to 0.0f and keeps about seven significant digits, so very large weights are
     * rounded.
     */
    private float weight;

    /**
     * Date is mutable and the setter keeps the caller's object, so changing that Date later also
     * changes this plan.
     */
    private Date createTime;

    private Date startTime;

    private Date endTime;

    public long getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(long voyageId) {
        this.voyageId = voyageId;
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

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
