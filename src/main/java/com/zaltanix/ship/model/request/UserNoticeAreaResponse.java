/*
 * Gson reads the JSON array under "r" into a list of UserArea objects, next to the BaseResponse
 * fields. A missing key leaves the list null.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.area.UserArea;

import java.util.List;

public class UserNoticeAreaResponse extends BaseResponse {

    @SerializedName("r")
    private List<UserArea> userAreaList;

    public List<UserArea> getUserAreaList() {
        return userAreaList;
    }

    public void setUserAreaList(List<UserArea> userAreaList) {
        this.userAreaList = userAreaList;
    }
}
