/*
 * Reads the report-list reply, whose r comes in two shapes. A custom adapter on the result field
 * turns either shape into one Result object. For an array, Result itself, being an ArrayList,
 * holds one Report per element. For an object, only its simple array is read into
 * simpleReportList. Report and SimpleReport are plain Gson beans that keep every value, times
 * included, as strings.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReportListResponse extends BaseResponse {

    /**
     * JsonAdapter routes r through Result.Reader. Gson's default list handling would expect an
     * array and reject the object form, and it would also never fill the simple field of a list
     * subclass.
     */
    @SerializedName("r")
    @JsonAdapter(Result.Reader.class)
    private Result result;

    /**
     * Null when r is missing or is JSON null, because in both cases the Reader produces nothing
     * for the field.
     */
    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * "r" is a JSON array of Report (the report manager's list), or an object whose "simple" holds
     * a voyage's dynamic reports (the report history).
     */
    public static class Result extends ArrayList<Report> {

        /**
         * Filled only in the object form and null in the array form; in the object form the list
         * part of Result stays empty, so callers check the part that matches the reply they
         * requested.
         */
        @SerializedName("simple")
        private List<SimpleReport> simpleReportList;

        public List<SimpleReport> getSimpleReportList() {
            return simpleReportList;
        }

        public void setSimpleReportList(List<SimpleReport> simpleReportList) {
            this.simpleReportList = simpleReportList;
        }

        /**
         * Stateless and package-private; Gson builds it from the annotation using its implicit
         * no-argument constructor.
         */
        static class Reader implements JsonDeserializer<Result> {
            @Override
            public Result deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                // A new Result is returned for every shape that reaches here, so a string or
                // number in r gives an empty list with a null simpleReportList, not an error.
                Result result = new Result();
                // Array form: each element goes back through the context, so Report still uses
                // Gson's normal field mapping and SerializedName keys.
                if (json.isJsonArray()) {
                    for (JsonElement report : json.getAsJsonArray()) {
                        // Elements are appended in JSON order, so list order matches the reply,
                        // and a JSON null element is added as a null entry.
                        result.add(context.<Report>deserialize(report, Report.class));
                    }
                } else if (json.isJsonObject()) {
                    // Object form: only simple is read and other keys are ignored. If simple is
                    // missing, get returns null, the context turns that into null, and
                    // simpleReportList stays null.
                    result.simpleReportList = context.deserialize(json.getAsJsonObject().get("simple"),
                            new TypeToken<List<SimpleReport>>() { }.getType());
                }
                // The array branch and the object branch never both run, so one part of the result
                // is always left unfilled.
                return result;
            }
        }
    }

    /**
     * 自定义报告，时间为秒
     */
    public static class Report {
        /**
         * A string id, so a number sent by the server arrives as its text, for example 42 becomes
         * "42".
         */
        @SerializedName("id")
        private String id;
        @SerializedName("app_id")
        private String appId;
        /**
         * temp_id and parent_temp_id are held as text; nothing in this class looks up or checks
         * the templates they name.
         */
        @SerializedName("temp_id")
        private String tempId;
        @SerializedName("parent_temp_id")
        private String parentTempId;
        /**
         * create_time and report_time are seconds as text, so Java millisecond times need parsing
         * and multiplying by 1000: "120" becomes 120000 ms.
         */
        @SerializedName("create_time")
        private String createTime;
        @SerializedName("report_time")
        private String reportTime;
        /**
         * Voyage id and name are copied per report, so reports from several voyages can sit in one
         * list.
         */
        @SerializedName("voyage_id")
        private String voyageId;
        @SerializedName("voyage_name")
        private String voyageName;
        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getTempId() {
            return tempId;
        }

        public void setTempId(String tempId) {
            this.tempId = tempId;
        }

        public String getParentTempId() {
            return parentTempId;
        }

        public void setParentTempId(String parentTempId) {
            this.parentTempId = parentTempId;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getReportTime() {
            return reportTime;
        }

        public void setReportTime(String reportTime) {
            this.reportTime = reportTime;
        }

        public String getVoyageId() {
            return voyageId;
        }

        public void setVoyageId(String voyageId) {
            this.voyageId = voyageId;
        }

        public String getVoyageName() {
            return voyageName;
        }

        public void setVoyageName(String voyageName) {
            this.voyageName = voyageName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * 动态报告摘要，时间为秒
     */
    public static class SimpleReport {
        /**
         * Summary id as text; the full dynamic report comes from the detail reply's report key.
         */
        @SerializedName("id")
        private String id;
        /**
         * 报告类型 0..4
         */
        @SerializedName("report_type")
        private String reportType;
        /**
         * Seconds as text like the other times here: "90" means 90000 ms once parsed and
         * multiplied by 1000.
         */
        @SerializedName("update_time")
        private String updateTime;
        @SerializedName("course")
        private String course;
        /**
         * Course and speed stay as the server's text, with no units or ranges checked here.
         */
        @SerializedName("speed")
        private String speed;
        /**
         * The anchor_ and berth_ fields each pair a place name with a time in seconds, and either
         * pair can be null when the reply omits it.
         */
        @SerializedName("anchor_name")
        private String anchorName;
        @SerializedName("anchor_time")
        private String anchorTime;
        @SerializedName("berth_name")
        private String berthName;
        @SerializedName("berth_time")
        private String berthTime;
        /**
         * ETA is text too, so any date handling belongs to the caller.
         */
        @SerializedName("eta")
        private String eta;
        /**
         * day_fo, day_do and day_fw are separate text values whose getters keep the upper-case
         * suffixes FO, DO and FW.
         */
        @SerializedName("day_fo")
        private String dayFO;
        @SerializedName("day_do")
        private String dayDO;
        @SerializedName("day_fw")
        private String dayFW;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Returns the type as text, for example "3", so compare it with string literals or parse
         * it first; nothing here checks that it is in range.
         */
        public String getReportType() {
            return reportType;
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public String getCourse() {
            return course;
        }

        public void setCourse(String course) {
            this.course = course;
        }

        public String getSpeed() {
            return speed;
        }

        public void setSpeed(String speed) {
            this.speed = speed;
        }

        public String getAnchorName() {
            return anchorName;
        }

        public void setAnchorName(String anchorName) {
            this.anchorName = anchorName;
        }

        public String getAnchorTime() {
            return anchorTime;
        }

        public void setAnchorTime(String anchorTime) {
            this.anchorTime = anchorTime;
        }

        public String getBerthName() {
            return berthName;
        }

        public void setBerthName(String berthName) {
            this.berthName = berthName;
        }

        public String getBerthTime() {
            return berthTime;
        }

        public void setBerthTime(String berthTime) {
            this.berthTime = berthTime;
        }

        public String getEta() {
            return eta;
        }

        public void setEta(String eta) {
            this.eta = eta;
        }

        public String getDayFO() {
            return dayFO;
        }

        public void setDayFO(String dayFO) {
            this.dayFO = dayFO;
        }

        public String getDayDO() {
            return dayDO;
        }

        public void setDayDO(String dayDO) {
            this.dayDO = dayDO;
        }

        public String getDayFW() {
            return dayFW;
        }

        public void setDayFW(String dayFW) {
            this.dayFW = dayFW;
        }
    }
}
