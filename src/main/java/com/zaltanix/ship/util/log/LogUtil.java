/*
 * Central log sink: addLog sends each message to Logcat while open is true. While show is true, it
 * also keeps timestamped LogModel entries in memory and posts each new entry on the default
 * EventBus, but only if something subscribes to LogModel. Turning show off empties the stored
 * list. Any exception inside addLog is printed and swallowed.
 */
package com.zaltanix.ship.util.log;

import android.util.Log;

import java.util.Date;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public class LogUtil {
    private static final String TAG = "LogUtil";
    private static boolean open = true;
    private static   boolean show = false;
    private static LinkedList<LogModel> logModels = new LinkedList<>();

    public static void addLog(String log){
        try {
            if (open) {
                Log.i(TAG, log);
            }
            if (show) {
                LogModel model = new LogModel(log, new Date());
                logModels.add(model);
                // Dropping the oldest entry once size passes 10000 keeps the list at no more than
                // 10000 entries.
                if (logModels.size() > 10000) {
                    logModels.remove(0);
                }
                if (EventBus.getDefault().hasSubscriberForEvent(LogModel.class)) {
                    EventBus.getDefault().post(model);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void setOpen(boolean isOpen){
        if(LogUtil.open != isOpen) {
            LogUtil.open = isOpen;
        }
    }
    public static void setShow(boolean isShow){
        if(LogUtil.show != isShow) {
            LogUtil.show = isShow;
            if(!isShow){
                logModels.clear();
            }
        }
    }

    /**
     * Returns the live list itself, so later addLog calls and setShow(false) change what the
     * caller holds.
     */
    public static LinkedList<LogModel> getLogModels() {
        return logModels;
    }
}
