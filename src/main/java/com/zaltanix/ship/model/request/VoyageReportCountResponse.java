/*
 * Maps a voyage count reply. Gson reads the "r" object into a Count holding the plan count and the
 * report count.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class VoyageReportCountResponse extends BaseResponse {

    @SerializedName("r")
    private Count count;

    public Count getCount() {
        return count;
    }

    public void setCount(Count count) {
        this.count = count;
    }

    /**
     * Both totals arrive as strings, so arithmetic needs a conversion first, for example "3" to 3
     * through Integer.parseInt, which throws on null or non-numeric text.
     */
    public static class Count {

        /**
         * 计划数量
         */
        @SerializedName("plancount")
        private String planCount;

        /**
         * 报告数量
         */
        @SerializedName("reportcount")
        private String reportCount;

        public String getPlanCount() {
            return planCount;
        }

        public void setPlanCount(String planCount) {
            this.planCount = planCount;
        }

        public String getReportCount() {
            return reportCount;
        }

        public void setReportCount(String reportCount) {
            this.reportCount = reportCount;
        }
    }
}
