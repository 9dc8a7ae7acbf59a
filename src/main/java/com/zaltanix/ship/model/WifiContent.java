/*
 * Plain holder for one Wi-Fi entry's SSID, BSSID and LEVEL, all kept as strings and set without
 * any validation.
 */
package com.zaltanix.ship.model;

public class WifiContent {
    private String SSID;

    private String BSSID;

    /**
     * LEVEL is stored as text, so any numeric comparison must parse it first.
     */
    private String LEVEL;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String sSID) {
        SSID = sSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String bSSID) {
        BSSID = bSSID;
    }

    public String getLEVEL() {
        return LEVEL;
    }

    public void setLEVEL(String lEVEL) {
        LEVEL = lEVEL;
    }
}
