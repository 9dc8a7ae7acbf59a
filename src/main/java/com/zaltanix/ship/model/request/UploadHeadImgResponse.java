/*
 * Reply to a head image upload; Gson reads the nested object under "r" into Result, whose url
 * holds the new address.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class UploadHeadImgResponse extends BaseResponse {

    /**
     * Null when "r" is absent, so check it before calling getUrl.
     */
    @SerializedName("r")
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        /**
         * 头像地址
         */
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
