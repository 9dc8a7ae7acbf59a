/*
 * Tracks the phone's cellular signal strength in dBm. initListener registers a static
 * PhoneStateListener for signal-strength changes. Each callback chooses a reading by network type,
 * stores it for getCurrentSignal and posts it on EventBus as a MobileSignalStatus.
 */
package com.zaltanix.ship.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.model.MobileSignalStatus;

import org.greenrobot.eventbus.EventBus;

/**
 * 获取手机自身信号强度的工具类
 */
public class SignalStrengthUtil extends PhoneStateListener {
    private final static String TAG = "SignalStrengthUtil";

    /***
     * 最小信号强度
     */
    public final static int MIN_SIGNAL = -120;

    /**
     * Holds 1 until the first callback replaces it.
     */
    private static int currentSignal = 1;

    private static PhoneStateListener phoneStateListener = new PhoneStateListener(){
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength){
            super.onSignalStrengthsChanged(signalStrength);
            int strenth = 0;
            TelephonyManager tm = (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String signalInfo = signalStrength.toString();
            // The string form of SignalStrength is split on spaces for the LTE case, where token
            // index 9 is read as dBm; a missing or non-numeric token falls back to MIN_SIGNAL,
            // -120.
            String[] params = signalInfo.split(" ");
            // Without a TelephonyManager, strenth stays 0, and that 0 is still stored and posted.
            if (tm != null) {
                //网络类型，判断获取信号强度的方法
                if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {//4G网络
                    try {
                        strenth = Integer.parseInt(params[9]);//dbm
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        strenth = MIN_SIGNAL;
                    }
                } else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                        || tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                        || tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
                        || tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
                    // For these four 3G types, the CDMA reading is tried first, and the EVDO
                    // reading replaces it when it is below -120 or not negative.
                    strenth = signalStrength.getCdmaDbm();//dbm
                    if(strenth<-120 || strenth>=0) {
                       strenth = signalStrength.getEvdoDbm();
                    }

                }else {//其他网络
                    // Converts the GSM ASU value to dBm: 20 gives -113 + 40 = -73, and 0 gives
                    // -113.
                    int dbm = signalStrength.getGsmSignalStrength();
                    strenth = -113 + 2 * dbm;//dbm
                }
            }
            currentSignal = strenth;

            EventBus.getDefault().post(new MobileSignalStatus(strenth));
        }
    };

    /***
     * 获取手机信号强度，实现PhoneStateListener接口
     * @param context
     */
    public static void initListener(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Registers only when the service exists; repeated calls register the same static
            // listener instance.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    public static int getCurrentSignal() {
        return currentSignal;
    }

}
