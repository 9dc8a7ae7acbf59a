/*
 * Gson model of a voyage history response, where "r" is an object whose "dt" array holds the
 * voyage plans. Callers reach the plans with getVoyagePlanList().getVoyagePlanList(). The first
 * call returns the HistoryList wrapper and the second returns the list itself.
 */
package com.zaltanix.ship.model.report;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.request.BaseResponse;

import java.util.List;

public class VoyageHistory extends BaseResponse {

    @SerializedName("r")
    private HistoryList voyagePlanList;

    public HistoryList getVoyagePlanList() {
        return voyagePlanList;
    }

    public void setVoyagePlanList(HistoryList voyagePlanList) {
        this.voyagePlanList = voyagePlanList;
    }

    public static class HistoryList {

        @SerializedName("dt")
        List<VoyagePlan> voyagePlanList;

        public List<VoyagePlan> getVoyagePlanList() {
            return voyagePlanList;
        }

        public void setVoyagePlanList(List<VoyagePlan> voyagePlanList) {
            this.voyagePlanList = voyagePlanList;
        }
    }
}
