/*
 * Reply telling whether a voyage is in progress: r holds a Result whose plan_id names the current
 * plan.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class CurrentVoyageResponse extends BaseResponse {

    /**
     * Null when r is absent, so check it before calling getPlanId.
     */
    @SerializedName("r")
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        /**
         * 当前航次ID，空表示没有进行中的航次
         */
        @SerializedName("plan_id")
        private String planId;

        /**
         * A missing plan_id reads as null, which is a different case from the empty value, so
         * callers checking for no voyage meet both.
         */
        public String getPlanId() {
            return planId;
        }

        public void setPlanId(String planId) {
            this.planId = planId;
        }
    }
}
