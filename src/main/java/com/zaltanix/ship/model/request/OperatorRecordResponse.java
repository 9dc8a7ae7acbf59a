/*
 * Gson maps a response body onto this class: the JSON key r becomes a RecordData that holds the
 * string did and, under key dt, a list of OperatorRecord rows, next to the fields BaseResponse
 * parses.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.db.OperatorRecord;

import java.util.List;

public class OperatorRecordResponse extends BaseResponse{

    @SerializedName("r")
    private RecordData recordData;


    public RecordData getRecordData() {
        return recordData;
    }

    public void setRecordData(RecordData recordData) {
        this.recordData = recordData;
    }

    public static class RecordData{
        @SerializedName("did")
        private String did;
        @SerializedName("dt")
        private List<OperatorRecord> list;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public List<OperatorRecord> getList() {
            return list;
        }

        public void setList(List<OperatorRecord> list) {
            this.list = list;
        }
    }
}
