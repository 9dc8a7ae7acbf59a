/*
 * Maps a report submission reply. It reads the ship ID from "did" and the report ID from "id" at
 * the top level rather than under "r".
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubmitReportResponse extends BaseResponse {

    /**
     * 船 ID
     */
    @Expose
    @SerializedName("did")
    private String did;

    /**
     * 报告 ID
     */
    @Expose
    @SerializedName("id")
    private String reportId;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
