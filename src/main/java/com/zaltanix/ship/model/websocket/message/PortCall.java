/*
 * Gson model for the content JSON of a port notice, holding the port, parent port, berth,
 * anchorage and wharf names as plain strings.
 */
package com.zaltanix.ship.model.websocket.message;

import com.google.gson.annotations.SerializedName;

/**
 * 港口通知内容（靠泊、锚泊、停航、离港）
 */
public class PortCall {

    /**
     * Each key is optional to Gson: any name the server leaves out stays null, so callers should
     * check each getter before building text from it.
     */
    @SerializedName("port_name")
    private String portName;
    /**
     * A separate key, not derived from portName; both values must come from the server.
     */
    @SerializedName("port_parent_name")
    private String portParentName;
    @SerializedName("berth_name")
    private String berthName;
    @SerializedName("anchor_name")
    private String anchorName;
    @SerializedName("wharf_name")
    private String wharfName;

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getPortParentName() {
        return portParentName;
    }

    public void setPortParentName(String portParentName) {
        this.portParentName = portParentName;
    }

    public String getBerthName() {
        return berthName;
    }

    public void setBerthName(String berthName) {
        this.berthName = berthName;
    }

    public String getAnchorName() {
        return anchorName;
    }

    public void setAnchorName(String anchorName) {
        this.anchorName = anchorName;
    }

    public String getWharfName() {
        return wharfName;
    }

    public void setWharfName(String wharfName) {
        this.wharfName = wharfName;
    }
}
