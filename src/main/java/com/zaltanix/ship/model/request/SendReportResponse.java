/*
 * Reply to a report send; Gson puts the created report's id, as a string, into id alongside the
 * BaseResponse fields.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * 发送报告的回复（接口 000025）
 */
public class SendReportResponse extends BaseResponse {

    /**
     * 报告 ID
     */
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
