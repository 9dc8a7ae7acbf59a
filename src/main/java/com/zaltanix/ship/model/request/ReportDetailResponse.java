/*
 * Reply for one report's details, with two payload keys: report for a dynamic report, and r for a
 * custom report's values. A key absent from the reply leaves its field null, so callers read
 * whichever one matches the kind of report they asked for.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.report.DynamicReport;

import java.util.Map;

public class ReportDetailResponse extends BaseResponse {

    /**
     * 动态报告详情（时间字段为秒）
     */
    @SerializedName("report")
    private DynamicReport report;

    /**
     * 自定义报告详情：模板项ID -> 值
     */
    @SerializedName("r")
    private Map<String, String> map;

    public DynamicReport getReport() {
        return report;
    }

    public void setReport(DynamicReport report) {
        this.report = report;
    }

    /**
     * Keys are the ids of ReportTempItem entries, so look values up with the item ids from a
     * template reply; items without a value are simply absent.
     */
    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
