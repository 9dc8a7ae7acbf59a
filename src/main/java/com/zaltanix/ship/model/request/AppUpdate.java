/*
 * Maps an app-update server reply. Gson places the object found under the JSON key "r" into an
 * AppUpdateInfo, whose six string fields describe the offered version, the download location, the
 * notes text, the force flag and the release time.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class AppUpdate extends BaseResponse {

    @SerializedName("r")
    private AppUpdateInfo result;

    public AppUpdateInfo getResult() {
        return result;
    }

    public void setResult(AppUpdateInfo result) {
        this.result = result;
    }

    /**
     * Each field stays a String exactly as it comes in the JSON, with no parsing or checks.
     */
    public static class AppUpdateInfo {

        /**
         * 升级对应的版本号
         */
        @SerializedName("appVersion")
        private String appVersion;

        /**
         * 升级对应的区域版本号
         */
        @SerializedName("areaversion")
        private String areaVersion;

        /**
         * 升级APP下载地址
         */
        @SerializedName("appUrl")
        private String appUrl;

        /**
         * 升级文案内容
         */
        @SerializedName("cont")
        private String content;

        /**
         * 是否强制升级
         * 1:强制升级;
         * 0:非强制升级
         */
        @SerializedName("isForceUpdate")
        private String isForceUpdate;

        /**
         * 发布时间
         */
        @SerializedName("releaseTime")
        private String releaseTime;

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        /**
         * Gson matches keys case-sensitively, so this value comes only from the lowercase key
         * "areaversion", unlike appVersion's camel-case key.
         */
        public String getAreaVersion() {
            return areaVersion;
        }

        public void setAreaVersion(String areaVersion) {
            this.areaVersion = areaVersion;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Returns text, not a boolean, so a forced update is the string "1". A missing key leaves
         * this null, so comparing with "1".equals(...) avoids a NullPointerException.
         */
        public String getIsForceUpdate() {
            return isForceUpdate;
        }

        public void setIsForceUpdate(String isForceUpdate) {
            this.isForceUpdate = isForceUpdate;
        }

        /**
         * Kept as the raw string, so any date handling falls to the caller.
         */
        public String getReleaseTime() {
            return releaseTime;
        }

        public void setReleaseTime(String releaseTime) {
            this.releaseTime = releaseTime;
        }
    }
}
