/*
 * Identifies one mentioned user by id, serialized as "u_id"; @Expose lets Gson include it when
 * configured to honor only exposed fields.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AtUser {
    @Expose
    @SerializedName("u_id")
    private String atUserId;

    public AtUser() {
    }

    public AtUser(String atUserId) {
        this.atUserId = atUserId;
    }

    public String getAtUserId() {
        return atUserId;
    }

    public void setAtUserId(String atUserId) {
        this.atUserId = atUserId;
    }
}
