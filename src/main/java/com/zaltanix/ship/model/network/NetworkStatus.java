/*
 * Holds the device's network state as an availability flag plus a connection type code.
 */
package com.zaltanix.ship.model.network;

public class NetworkStatus {
    //网络是否正常
    private boolean isNetWorkAvailable;
    //网络类型，0：连接到移动2G/3G网络，1：连接到WIFI，-1：未检测到网络类型
    private int networkType = -1;

    public boolean isNetWorkAvailable() {
        return isNetWorkAvailable;
    }

    public void setNetWorkAvailable(boolean netWorkAvailable) {
        isNetWorkAvailable = netWorkAvailable;
    }

    /**
     * Reads -1 until setNetworkType is called, so an unset status looks like an undetected
     * network, just as availability starts as false.
     */
    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }
}
