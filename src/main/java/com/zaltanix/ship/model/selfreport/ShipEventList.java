/*
 * Response body whose event records arrive under the JSON key "r" and are mapped by Gson into
 * result, alongside the fields inherited from BaseResponse.
 */
package com.zaltanix.ship.model.selfreport;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.request.BaseResponse;

import java.util.List;

/**
 * 重要事件列表
 */
public class ShipEventList extends BaseResponse {

    @SerializedName("r")
    private List<ShipEventRecord> result;


    public List<ShipEventRecord> getResult() {
        return result;
    }

    public void setResult(List<ShipEventRecord> result) {
        this.result = result;
    }
}
