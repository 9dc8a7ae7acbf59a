/*
 * Gathers static helpers used across the app: emptiness and format checks, unit conversion,
 * keyboard and window tweaks, network, Wi-Fi and location lookups, and resolution of file and
 * content-URI paths. The only shared state is three static timestamps. Each belongs to one
 * throttle method, which compares the current time with it and moves it forward only when a call
 * is let through. The no-argument Wi-Fi and IP getters take their context from
 * MyApplication.getContext(), so they can be called where no Context is at hand.
 */
package com.zaltanix.ship.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltanix.ship.application.MyApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AndroidUtil {

    /**
     * 上次有效点击时间
     */
    private static long lastClickTime;

    /**
     * 上次写入网络状态日志的时间
     */
    private static long lastUpdateNetTime;

    /**
     * 上次扫描WIFI的时间
     */
    private static long lastUpdateWifiTime;

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Empties each field between the separators that reads "null", as a null value prints, so it
     * goes out as an empty field; text that only contains the word is kept. For example
     * "1|null|annulled" with "|" becomes "1||annulled".
     */
    public static String blankNullFields(String text, String separator) {
        // Quoting is required because the separator is placed inside a regex, where an unquoted
        // "|" would act as alternation and match empty text.
        String s = Pattern.quote(separator);
        return text.replaceAll("(?<=^|" + s + ")null(?=" + s + "|$)", "");
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isNotEmpty(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return !isNotEmpty(collection);
    }

    public static boolean isEmpty(Object[] array) {
        return !isNotEmpty(array);
    }

    /**
     * 数字（可带负号和小数）
     */
    public static boolean isNumber(String str) {
        // Needs digits on both sides of a dot: "-3.5" and "42" pass, while ".5", "3." and "+1"
        // fail.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isPhoneNumber(String str) {
        // Exactly eleven digits starting with 1, such as 12345678901; spaces, a leading + or a
        // country code make it fail.
        return str != null && str.matches("1\\d{10}");
    }

    public static boolean isMail(String str) {
        return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isNetWorkAvailable(Context context) {
        return NetWorkUtil.isNetWorkAvailable(context);
    }

    /**
     * 800ms内重复点击返回true
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // The state is static, so one throttle covers every caller in the process. The timestamp
        // moves only on an accepted click, so taps at 0, 500 and 1000 ms are accepted, rejected
        // and accepted (1000 − 0 is not under 800).
        if (time - lastClickTime < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 1分钟内重复调用返回true
     */
    public static boolean isFastUpdateNet() {
        long time = System.currentTimeMillis();
        // Same pattern with a 60000 ms window and its own timestamp, so it never throttles the
        // Wi-Fi check below.
        if (time - lastUpdateNetTime < 60000) {
            return true;
        }
        lastUpdateNetTime = time;
        return false;
    }

    public static boolean isFastUpdateWifi() {
        long time = System.currentTimeMillis();
        if (time - lastUpdateWifiTime < 60000) {
            return true;
        }
        lastUpdateWifiTime = time;
        return false;
    }

    /**
     * 日志文件名用日期
     */
    public static String getNowTime() {
        return DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd");
    }

    public static String getNowTime2() {
        return DateUtil.DateToFormatStr(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String getUUID() {
        // Removing the four hyphens leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return 获取失败返回""
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // becomes 5.0 and gives 5 rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 手机最后定位，无定位或无权限返回null
     */
    public static Location getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is preferred; the network provider's fix is used only when GPS has none.
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // A zero measure spec is UNSPECIFIED in both directions, so each row reports its
            // natural height.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so three rows of 40px with a 1px divider give 122;
        // Math.max keeps an empty adapter at height 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static void hideInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token for the input
        // manager.
        hideInput(view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 隐藏键盘并保持隐藏（切换语音输入）
     */
    public static void hideInputAlways(EditText editText, Activity activity) {
        hideInput(editText);
        // The soft-input mode keeps the keyboard from reappearing on later focus changes, which
        // hiding alone would not do.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void showInput(EditText editText) {
        // Focus comes first because showSoftInput acts on the view that currently has focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * @return 读取失败返回空数组
     */
    public static byte[] fileToBytes(File file) {
        // The buffer is sized from the file's length; if the file shrinks before reading,
        // readFully throws EOFException, an IOException, and the empty array is returned.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * 夜间模式：调低窗口亮度，关闭时恢复系统亮度
     */
    public static void setDarkMode(Activity activity, boolean isDarkMode) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 0.1f sets the window to a tenth of full brightness; BRIGHTNESS_OVERRIDE_NONE hands
        // control back to the system setting.
        lp.screenBrightness = isDarkMode ? 0.1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
    }

    public static Ringtone getCurrentRingtone(Context context) {
        // Looks up the device's default notification sound.
        return RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * @return 1 前台, 2 后台运行, 3 未运行
     */
    public static int getAppStatus(Context context, String pkg) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            // Only a process whose name equals pkg exactly counts, so extra processes named like
            // pkg:remote are not matched.
            if (info.processName.equals(pkg)) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 2;
            }
        }
        return 3;
    }

    public static Date dayAddition(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar carries over into the next month and year: January 31 plus 1 day is February 1,
        // and a negative count moves back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private static WifiInfo getWifiInfo(Context context) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    public static String getWifiSSID(Context context) {
        return getWifiInfo(context).getSSID();
    }

    public static String getSSID() {
        return getWifiSSID(MyApplication.getContext());
    }

    public static int getRssi() {
        return getWifiInfo(MyApplication.getContext()).getRssi();
    }

    public static String getIPAddress() {
        return NetWorkUtil.getIPAddress(MyApplication.getContext());
    }

    /**
     * 外部存储可用时用外部文件目录，否则用内部目录
     */
    public static String getSystemFilePath(Context context) {
        // getExternalFilesDir can return null even while storage is mounted, so that case falls
        // back to getFilesDir just as unmounted storage does.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalFilesDir(null) : null;
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static String getRealFilePath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A missing scheme or a file scheme already holds a filesystem path; other URIs, such as
        // content ones, are looked up in the media DATA column.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String data = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Null is returned when the provider gives no cursor or no row.
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
            cursor.close();
        }
        return data;
    }

    /**
     * 目录下文件的绝对路径，按名称升序（日期从旧到新），目录不存在返回null
     */
    public static List<String> getFilesAllName(String dir) {
        // listFiles returns null when the path is missing or not a directory; an existing empty
        // directory gives an empty list instead.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            // Subdirectories are skipped, and sorting full paths within one directory orders them
            // by file name.
            if (file.isFile()) {
                names.add(file.getAbsolutePath());
            }
        }
        Collections.sort(names);
        return names;
    }
}
