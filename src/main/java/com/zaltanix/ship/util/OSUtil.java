/*
 * Reports the device model and whether the phone runs Huawei's EMUI.
 */
package com.zaltanix.ship.util;

import android.os.Build;
import android.text.TextUtils;

public class OSUtil {

    /**
     * 手机型号
     */
    public static String getPhoneModal() {
        return Build.MODEL;
    }

    /**
     * 是否华为EMUI系统
     */
    public static boolean isEMUI() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // A non-empty ro.build.version.emui system property marks EMUI. If the hidden
            // SystemProperties class cannot be reached by reflection, a HUAWEI manufacturer name
            // is used instead.
            return !TextUtils.isEmpty((String) c.getMethod("get", String.class).invoke(null, "ro.build.version.emui"));
        } catch (Exception e) {
            return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
        }
    }
}
