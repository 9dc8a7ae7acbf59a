/*
 * Reply listing report templates. r is an array of ReportList, each a template with its id, parent
 * id, name and items. The item class inherits all its fields from
 * ReportTempItemResponse.ReportTempItem, and Gson reads inherited fields, so the same item JSON
 * parses in both replies.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportListTempDetailResponse extends BaseResponse {

    @SerializedName("r")
    private List<ReportList> reportLists;

    public List<ReportList> getReportLists() {
        return reportLists;
    }

    public void setReportLists(List<ReportList> reportLists) {
        this.reportLists = reportLists;
    }

    /**
     * 报告模板及其子项
     */
    public static class ReportList {
        @SerializedName("id")
        private String id;
        /**
         * Held as text; nothing here links a ReportList to its parent or checks that the parent
         * exists in the same reply.
         */
        @SerializedName("parent_id")
        private String parentId;
        @SerializedName("name")
        private String name;
        /**
         * Elements are the nested subclass, so code written for
         * ReportTempItemResponse.ReportTempItem accepts them through the superclass type.
         */
        @SerializedName("items")
        private List<ReportTempItem> tempItemDetails;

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

        /**
         * Null when items is absent, so check it before iterating a template's items.
         */
        public List<ReportTempItem> getTempItemDetails() {
            return tempItemDetails;
        }

        public void setTempItemDetails(List<ReportTempItem> tempItemDetails) {
            this.tempItemDetails = tempItemDetails;
        }

        /**
         * Same JSON shape as ReportTempItemResponse.ReportTempItem.
         */
        public static class ReportTempItem extends ReportTempItemResponse.ReportTempItem {
        }
    }
}
