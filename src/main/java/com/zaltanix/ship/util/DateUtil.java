/*
 * Formats and parses dates with SimpleDateFormat in the default locale, and answers simple day and
 * elapsed-time questions.
 */
package com.zaltanix.ship.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String DateToFormatStr(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // Each call builds its own formatter, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @return 解析失败返回null
     */
    public static Date str2Date(String str, String pattern) {
        try {
            // Only ParseException is caught; a null str or an invalid pattern still throws.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isToday(Date date) {
        return DateUtils.isToday(date.getTime());
    }

    /**
     * 距timeMillis已过去的毫秒数
     */
    public static long calLastedTime(long timeMillis) {
        return System.currentTimeMillis() - timeMillis;
    }
}
