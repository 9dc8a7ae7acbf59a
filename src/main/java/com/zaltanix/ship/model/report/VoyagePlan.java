/*
 * Describes one voyage plan that is both a row of the ts_voyage_plan table, through the xUtils
 * column annotations, and an object Gson can read, through SerializedName. It implements
 * Serializable so a whole plan can be passed as one value. Only status and exeStatus have setters,
 * so they are the only fields that public methods can change after a plan is loaded or parsed.
 */
package com.zaltanix.ship.model.report;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 航次计划
 */
@Table(name = "ts_voyage_plan")
public class VoyagePlan implements Serializable {

    /**
     * Database-generated local primary key. It has no getter and no SerializedName, and it is a
     * separate value from the voyageId key.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int autoId;

    @SerializedName("voyage_id")
    @Column(name = "voyage_id")
    private String voyageId;

    @SerializedName("voyage_name")
    @Column(name = "voyage_name")
    private String voyageName;

    /**
     * 状态码"0"~"9"，"9"为历史航次
     */
    @Column(name = "status")
    private String status;

    /**
     * 执行状态，见VoyagePlanStatus.EXE_*
     */
    @Column(name = "exe_status")
    private int exeStatus;

    /**
     * route and owner, like status, have no SerializedName, so their JSON keys follow the field
     * names under the Gson instance's naming policy.
     */
    @Column(name = "route")
    private String route;

    @Column(name = "owner")
    private String owner;

    @SerializedName("cargo_type")
    @Column(name = "cargo_type")
    private String cargoType;

    /**
     * Distance and time stay as the server's text, so any arithmetic first needs parsing by the
     * caller.
     */
    @SerializedName("total_distance")
    @Column(name = "total_distance")
    private String totalDistance;

    @SerializedName("total_time")
    @Column(name = "total_time")
    private String totalTime;

    public String getVoyageId() {
        return voyageId;
    }

    public String getVoyageName() {
        return voyageName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getExeStatus() {
        return exeStatus;
    }

    /**
     * Takes a raw int with no range check, so any value can be stored, including one outside the
     * EXE_ constants.
     */
    public void setExeStatus(int exeStatus) {
        this.exeStatus = exeStatus;
    }

    public String getRoute() {
        return route;
    }

    public String getOwner() {
        return owner;
    }

    public String getCargoType() {
        return cargoType;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public String getTotalTime() {
        return totalTime;
    }
}
