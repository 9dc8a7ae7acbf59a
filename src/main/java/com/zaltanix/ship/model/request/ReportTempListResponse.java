/*
 * Gson fills this reply by reading the JSON key "r" into a flat list of report templates. It also
 * reads whatever fields BaseResponse declares, since Gson includes superclass fields.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportTempListResponse extends BaseResponse {

    /**
     * Stays null when the reply has no "r" key, and an empty JSON array gives an empty list.
     */
    @SerializedName("r")
    private List<ReportTemp> reportTempList;

    public List<ReportTemp> getReportTempList() {
        return reportTempList;
    }

    public void setReportTempList(List<ReportTemp> reportTempList) {
        this.reportTempList = reportTempList;
    }

    /**
     * 报告模板
     */
    public static class ReportTemp {
        @SerializedName("id")
        private String id;
        /**
         * Kept as the raw string from the server; nothing here links it to another entry in the
         * list.
         */
        @SerializedName("parent_id")
        private String parentId;
        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
