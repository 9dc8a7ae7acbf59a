/*
 * Reply listing the items of one report template: r is an array of ReportTempItem, each describing
 * one input field with its label, constraints and choices. The class only carries these values;
 * nothing here applies the length, regex or options to user input.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportTempItemResponse extends BaseResponse {

    /**
     * Null when r is absent; the items keep the order of the reply.
     */
    @SerializedName("r")
    private List<ReportTempItem> itemList;

    public List<ReportTempItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<ReportTempItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * 报告模板子项
     */
    public static class ReportTempItem {
        /**
         * Item id, which ReportDetailResponse uses as the key for a custom report's stored values.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("unit")
        private String unit;
        /**
         * Primitive, so a missing key reads false, and a string value such as "1" also reads false
         * because only "true" parses as true.
         */
        @SerializedName("required")
        private boolean required;
        @SerializedName("catalog")
        private String catalog;
        @SerializedName("type")
        private String type;
        @SerializedName("code")
        private String code;
        /**
         * Primitive, so a missing length reads 0, and a quoted number such as "20" still parses as
         * 20.
         */
        @SerializedName("length")
        private int length;
        /**
         * Pattern kept as text; compiling and applying it is left to the caller, and null means no
         * regex was sent.
         */
        @SerializedName("regex")
        private String regex;
        /**
         * Default text for the input; null when the reply gives none.
         */
        @SerializedName("default_value")
        private String defaultValue;
        /**
         * 可选值
         */
        @SerializedName("options")
        private List<String> options;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public String getCatalog() {
            return catalog;
        }

        public void setCatalog(String catalog) {
            this.catalog = catalog;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        /**
         * Returns 0 both when no length was sent and when the server sends 0, so the two cases
         * cannot be told apart here.
         */
        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getRegex() {
            return regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * Null when options is absent and possibly empty when sent as [], so check both before
         * building choices.
         */
        public List<String> getOptions() {
            return options;
        }

        public void setOptions(List<String> options) {
            this.options = options;
        }
    }
}
