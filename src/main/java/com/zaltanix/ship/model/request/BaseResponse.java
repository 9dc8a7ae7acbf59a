/*
 * Base of every reply class in this package. Subclasses add their payload beside error_code and
 * error_message in the same JSON object, usually under the key r.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * Common reply fields: "0" or empty error_code means success.
 */
public class BaseResponse {

    /**
     * Kept as a string, so success checks compare text, and a missing key leaves it null.
     */
    @SerializedName("error_code")
    private String errorCode;

    @SerializedName("error_message")
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
