/*
 * Classifies the active connection into app-level codes: no network, cellular, plain WiFi, or one
 * of two satellite links reached over WiFi. getCurrentNetWork is the core. The string, stability
 * and satellite checks all call it again, so each answers from a fresh connectivity query.
 * Satellite links are recognised only by the first nine characters of the WiFi IP address, which
 * getIPAddress builds from the WifiManager's integer. isWifi and isNetWorkAvailable read the
 * ConnectivityManager directly and do not apply the satellite rule.
 */
package com.zaltanix.ship.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zaltanix.ship.constant.Constant;

public class NetWorkUtil {
    private static final String TAG = "NetWorkUtil";

    /**
     * 蜂窝网络
     */
    public static final int CELLULAR_NETWORK=0;
    /**
     * Wifi
     */
    public static final int WIFI=1;
    /**
     * 卫星通信网络
     */
    public static final int SAT_CONBOX = 2;

    public static final int SAT_VL200 = 3;

    /**
     * 无网络
     */
    public static final int NONE_NETWORK= -1;

    /**
     * Indexed by the codes 0 to 3, with the two satellite codes sharing one label. NONE_NETWORK is
     * handled by the callers because -1 is not a valid index.
     */
    private static final String[] NETWORK_STATUS={"蜂窝网络","WIFI网络","卫星网络","卫星网络"};

    /**
     * 获取当前网络状态
     * @param ctx 上下文
     * @return 见NetWorkUtil所定义的枚举值 {@link #NONE_NETWORK} {@link #CELLULAR_NETWORK} {@link #WIFI}
     */
    public static int getCurrentNetWork(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager!=null){
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null || ! networkInfo.isConnected()){
                return NONE_NETWORK;
            }
            // Connection types other than mobile and WiFi fall out of the switch and report
            // NONE_NETWORK.
            switch (networkInfo.getType()){
                case ConnectivityManager.TYPE_MOBILE:
                    return CELLULAR_NETWORK;
                case ConnectivityManager.TYPE_WIFI:
                    String ip = NetWorkUtil.getIPAddress(ctx);
                    if (ip == null || "".equals(ip) || ip.length() < 9) {
                        return NONE_NETWORK;
                    } else if (ip.substring(0, 9).equals(Constant.IP_ADDRESS_CONBOX.substring(0, 9))) {
                        return SAT_CONBOX;
                    } else if (ip.substring(0, 9).equals(Constant.IP_ADDRESS_VL200.substring(0, 9))) {
                        return SAT_VL200;
                    }
                    return WIFI;
            }
        }
        return NONE_NETWORK;
    }

    public static String getCurrentNetWorkStr(Context ctx){
        int networkType = getCurrentNetWork(ctx);
        return networkType == NONE_NETWORK ? "无网络" : NETWORK_STATUS[networkType];
    }

    public static String getCurrentNetWorkStr(int networkType) {
        // Only -1 to 3 are valid here; any other code throws ArrayIndexOutOfBoundsException.
        return networkType == NONE_NETWORK ? "无网络" : NETWORK_STATUS[networkType];
    }

    //判断网络类型：wifi
    public static boolean isWifi(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifi = false;
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Checks only the type of the active network, not whether it is connected, and a
            // satellite link over WiFi also counts.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }
        }
        return isWifi;
    }


    /**
     * 判断网络是否连接，是用来断定网络状态的，如果没有网络提示无网络
     *
     * @param context
     * @return
     */
    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Tests isAvailable, not the isConnected used by getCurrentNetWork, so the two can
            // disagree.
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断网络连接是否稳定
     *
     * @param context
     * @return
     */
    public static boolean isNetworkNormal(Context context) {
        //获取当前网络类型
        int currentNetWork = getCurrentNetWork(context);
        //返回当前网络状态
        boolean netWorkNormal = false;
        // Satellite links count as not normal even when connected, so callers treat them apart
        // from WiFi and cellular.
        switch (currentNetWork) {
            case NONE_NETWORK:
            case SAT_CONBOX:
            case SAT_VL200:
                netWorkNormal =  false;
                break;
            case WIFI:
            case CELLULAR_NETWORK:
                netWorkNormal = true;
                break;
            default:
                break;

        }
        return netWorkNormal;
    }

    /**
     * 判断网络是否是卫星网络
     *
     * @param context
     * @return
     */
    public static boolean isSatNetwork(Context context) {
        //获取当前网络类型
        int currentNetWork = getCurrentNetWork(context);
        return currentNetWork == SAT_VL200 || currentNetWork == SAT_CONBOX;
    }

    /**
     * 获取当前连接网络的ip地址
     *
     * @param context
     * @return
     */
    public static String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            int ipAddress = info.getIpAddress();
            return (ipAddress & 0xFF) + "." +
                    ((ipAddress >> 8) & 0xFF) + "." +
                    ((ipAddress >> 16) & 0xFF) + "." +
                    (ipAddress >> 24 & 0xFF);
        } else {
            return "";
        }
    }

}
