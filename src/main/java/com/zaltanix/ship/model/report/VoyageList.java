/*
 * Gson model of a voyage-plan list response whose "r" key holds the plan array directly, with no
 * wrapper object in between.
 */
package com.zaltanix.ship.model.report;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.request.BaseResponse;

import java.util.List;

public class VoyageList extends BaseResponse {

    /**
     * Null when "r" is missing from the JSON.
     */
    @SerializedName("r")
    private List<VoyagePlan> voyagePlanList;

    public List<VoyagePlan> getVoyagePlanList() {
        return voyagePlanList;
    }

    public void setVoyagePlanList(List<VoyagePlan> voyagePlanList) {
        this.voyagePlanList = voyagePlanList;
    }
}
