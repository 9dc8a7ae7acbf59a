/*
 * Maps an end-voyage reply whose JSON key "r" holds the voyage ID directly as a string, not as a
 * nested object.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class EndVoyageResponse extends BaseResponse {

    /**
     * 航次ID
     */
    @SerializedName("r")
    private String voyageId;

    public String getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(String voyageId) {
        this.voyageId = voyageId;
    }
}
