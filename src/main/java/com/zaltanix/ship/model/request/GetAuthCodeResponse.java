/*
 * Reply to an auth-code request whose r is a plain string, the image code, not an object.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class GetAuthCodeResponse extends BaseResponse {

    /**
     * 图片验证码，非空时需要显示
     */
    @SerializedName("r")
    private String code;

    /**
     * Null when r is absent.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
