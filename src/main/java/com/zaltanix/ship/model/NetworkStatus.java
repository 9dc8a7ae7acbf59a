/*
 * Holds the device's network availability and its network type code, to be passed between
 * components.
 */
package com.zaltanix.ship.model;

public class NetworkStatus {

    private boolean isNetWorkAvailable;

    /**
     * -1 marks a type that has not been set; availability is false by default.
     */
    private int networkType = -1;

    public boolean isNetWorkAvailable() {
        return isNetWorkAvailable;
    }

    public void setNetWorkAvailable(boolean netWorkAvailable) {
        isNetWorkAvailable = netWorkAvailable;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }
}
