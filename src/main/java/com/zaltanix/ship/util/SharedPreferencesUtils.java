/*
 * Wraps the app's default SharedPreferences with typed static getters and setters and holds the
 * key names used with them. The instance is looked up once, on the first getPreference call, and
 * cached in a static field, so later calls ignore the context passed in. Every setter writes with
 * commit(), which saves synchronously before returning.
 */
package com.zaltanix.ship.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesUtils {
    /**
     * Null until getPreference first runs; being public and static, anything that assigns it
     * changes the store used by all callers.
     */
    public static SharedPreferences mPreference;

    public static void setInteger(Context context, String key, int value) {
        getPreference(context).edit().putInt(key, value).commit();
    }

    public static int getInteger(Context context, String key, int def) {
        return getPreference(context).getInt(key, def);
    }

    public static void setString(Context context, String key, String value) {
        getPreference(context).edit().putString(key, value).commit();
    }

    /**
     * Returns null, not an empty string, when the key is missing.
     */
    public static String getString(Context context, String key) {
        return getPreference(context).getString(key, null);
    }

    public static String getString(Context context, String key, String defStr) {
        return getPreference(context).getString(key, defStr);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPreference(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreference(context).edit().putBoolean(key, value).commit();
    }

    /**
     * The Float is unboxed by putFloat, so a null value throws NullPointerException.
     */
    public static void setFloat(Context context, String key, Float value) {
        getPreference(context).edit().putFloat(key, value).commit();
    }

    public static Float getFloat(Context context, String key, Float def) {
        // A null default is replaced with 0 because getFloat takes a primitive float.
        return getPreference(context).getFloat(key, def == null ? 0 : def);
    }

    public static void setLong(Context context, String key, long value) {
        getPreference(context).edit().putLong(key, value).commit();
    }

    /**
     * Returns a boxed Long, but it is never null since the default is a primitive.
     */
    public static Long getLong(Context context, String key, long def) {
        return getPreference(context).getLong(key, def);
    }

    /**
     * The context only matters on the first call; with the field already set it is ignored.
     */
    public static SharedPreferences getPreference(Context context) {
        if (mPreference == null) {
            mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreference;
    }

    /***********************
     * Keys
     *********************************/
    public static final String LAST_AREA_UPDATE_TIME = "last_area_update_time";
    public static final String LAST_MESSAGE_UPDATE_TIME = "last_message_update_time";
    private static final String SHARED_PREFERENCES_KEY = "sp_ship";
    public static final String DARK_MODE = "dark_mode";
    /**
     * The stored string differs from the constant name; renaming the constant is harmless, but
     * changing the string would lose values already saved under it.
     */
    public static final String IS_FIRST_USE = "is_first_user";
    public static final String IS_FIRST_LOGIN = "is_first_login";
    public static final String USER_ID = "user_id";
    public static final String UPLOAD_FILE_NUMBER = "upload_file_number";
    public static final String USER_NAME = "user_name";
    public static final String USER_HEAD_IMAGE = "user_head_image";
    public static final String USER_ACCOUNT = "user_account";
    public static final String USER_MOBILE = "user_mobile";
    public static final String COMPANY_ID = "company_id";
    public static final String COMPANY_NAME = "company_name";
    public static final String USER_DEPARTMENT = "user_department";
    public static final String USER_POSITION = "user_position";
    public static final String USER_MAIL = "user_mail";
    public static final String COMPANY_ID_C = "c";
    public static final String SHIP_MMSI = "ship_mmsi";
    public static final String SHIP_NAME = "ship_name";
    public static final String PUSH_ID = "push_id";
    public static final String EQUIP_STATUS = "equip_status";
    public static final String EQUIP_STATUS_STIME = "equip_status_stime";
    public static final String LAST_LATITUDE= "last_latitude";
    public static final String LAST_LONGITUDE= "last_longitude";
    public static final String LAST_CHECK_UPDATE= "last_check_update";
    public static final String LAST_NETWORK_TYPE = "last_network_type";
    public static final String LAST_NETWORK_ALERT_TIME = "last_network_alert_time";
    public static final String LAST_NETWORK_CHANGE_ALERT_TIME = "last_network_change_alert_time";
    public static final String LAST_VERSION_NAME = "last_version_name"; //最新版本
    public static final String WIFI_LIST = "wifi_list"; //wifi列表
    public static final String ALARM_LAST_LATITUDE = "alarm_last_latitude";
    public static final String ALARM_LAST_LONGITUDE = "alarm_last_longitude";
}
