/*
 * Static helpers for one Android app: they post status and device reports to the server, check for
 * app updates, show the app's dialogs, and format coordinates and timestamps. Network helpers
 * build a pipe-separated value string, attach it as body parameter "v" to a request from
 * BaseRequestParams and post it through the shared HttpClient, then pass the outcome to an
 * optional SimpleCallback. Most dialogs inflate the same resend layout and differ only in their
 * texts and in which callback method each button fires. The update flow runs in order:
 * checkAppUpdate, then showUpdateDialog, then possibly showUpdateNetworkDialog, and ends by
 * starting UpdateService with the download URL. Nothing is kept in static fields, so methods share
 * state only through preferences, the database and the singletons they call.
 */
package com.zaltanix.ship.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.queue.SendMessageQueue;
import com.zaltanix.ship.db.DBHelper;
import com.zaltanix.ship.http.BaseRequestParams;
import com.zaltanix.ship.http.HttpClient;
import com.zaltanix.ship.interfaces.SimpleCallback;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.db.DbGroup;
import com.zaltanix.ship.model.request.AppUpdate;
import com.zaltanix.ship.model.selfreport.InterfaceDataReport;
import com.zaltanix.ship.service.UpdateService;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;

/**
 * Has no instance state; every member is static and works only on its arguments and the app's
 * singletons.
 */
public class Utils {

    /**
     * Sends "reason|alive|currentMillis" in one of two ways. When alive is 0 the report is built
     * as a binary InterfaceDataReport and queued on SendMessageQueue. Any other value posts it
     * over HTTP.
     */
    public static void uploadNetworkStatus(Context context, String reason, final int alive, SimpleCallback callback) {
        final SimpleCallback simpleCallback = callback;
        String value;
        // The queued branch never calls the callback, so a caller passing alive 0 must not wait
        // for success or error.
        if (alive == 0) {
            value = reason + "|" + alive + "|" + System.currentTimeMillis();
            InterfaceDataReport report = new InterfaceDataReport(ByteUtil.hexStringToBytes("000011"), value, IdWorker.getId());
            QueueMessage message = new QueueMessage(0, 0, -1, null);
            // GenerateByteUtil turns the report into bytes, and the queue message carries those
            // bytes.
            message.setBytes(GenerateByteUtil.getBytes(report));
            SendMessageQueue.getInstance().addMessage(message);
        } else {
            value = reason + "|" + alive + "|" + System.currentTimeMillis();
            BaseRequestParams params = BaseRequestParams.getRequestParams("000011");
            params.addBodyParameter("v", value);
            // Cancellation counts as failure, just like an error, so the caller sees exactly one
            // of success or error for each completed HTTP request.
            HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    if (simpleCallback != null) {
                        simpleCallback.success(response);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (simpleCallback != null) {
                        simpleCallback.error();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    if (simpleCallback != null) {
                        simpleCallback.error();
                    }
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Posts a device description made from the reason, the imei (which appears twice), "Android",
     * the OS release, the manufacturer, the app version name and a trailing "1". The context is
     * used only to read the version name.
     */
    public static void uploadPhoneInfo(Context context, String reason, String operator, final String imei, SimpleCallback callback) {
        final SimpleCallback simpleCallback = callback;
        String value = reason + "|" + imei + "|Android|" + Build.VERSION.RELEASE + "|" + Build.MANUFACTURER + "|" + AndroidUtil.getAppVersionName(context) + "|" + imei + "|" + "1";
        BaseRequestParams params = BaseRequestParams.getRequestParams("000013");
        params.addBodyParameter("v", value);
        // Same callback mapping as uploadNetworkStatus: success passes the raw response string
        // through, and error or cancel both call error().
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (simpleCallback != null) {
                    simpleCallback.success(response);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (simpleCallback != null) {
                    simpleCallback.error();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (simpleCallback != null) {
                    simpleCallback.error();
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Shows a modal spinner dialog and returns it. The caller owns the dialog and must dismiss it,
     * because it cannot be cancelled with back or with outside taps.
     */
    public static Dialog showLoadingView(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_loading_view, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        TextView loadingText = (TextView) contentView.findViewById(R.id.loading_text);
        ImageView loadingImage = (ImageView) contentView.findViewById(R.id.loading_image);
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_image_alawys);
        // A linear interpolator keeps the spin at a constant speed; the loaded animation would
        // otherwise use its own easing.
        Interpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        loadingText.setText(msg);
        loadingImage.startAnimation(rotateAnimation);
        VdsAgent.showDialog(dialog);
        // Cancelable is turned off after the dialog is shown, so the dialog is on screen before
        // the flag changes.
        dialog.setCancelable(false);
        return dialog;

    }

    /**
     * Formats a coordinate stored in units of 1/600000 degree as degrees and decimal minutes plus
     * a hemisphere letter. For example 7500000 gives 12.5°, shown as "12°30.000′N". N_S_E_W equal
     * to 0 picks N or S, and any other value picks E or W.
     */
    public static String getLatLngStr(double Lat, int N_S_E_W) {
        try {
            //格式化
            String[] N_S = {"N", "S"};//南北
            String[] E_W = {"E", "W"};//东西
            // Divides by 600000 to get decimal degrees. The sign is kept here only to choose the
            // hemisphere later.
            double Lat2 = Lat / 600000.0;
            StringBuilder sb = new StringBuilder();
            // The whole degrees come from truncating toward zero. The fractional part of the
            // absolute value, times 60, gives the minutes to three decimals: -7500000 gives 12 and
            // 30.000.
            sb.append(Math.abs((int) (Lat2))).append("°").append(new DecimalFormat("#0.000").format(Math.abs(Lat2) % 1 * 60)).append("′");
            if (N_S_E_W == 0) {
                // The test is strictly greater than zero, so a value of exactly 0 is labelled S
                // (or W).
                sb.append(Lat2 > 0 ? N_S[0] : N_S[1]);
            } else {
                sb.append(Lat2 > 0 ? E_W[0] : E_W[1]);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if formatting threw; the caller then gets an empty string instead of an
        // exception.
        return "";
    }

    /**
     * "12°30.00′S 121°15.00′E" -> {-7500000, 72750000} (1/600000°); null when the text does not match
     */
    public static double[] getPositionByStr(String str) {
        // Matches the whole string: latitude degrees°minutes′ and N or S, then whitespace, then
        // longitude in the same form. The hemisphere letters are matched without regard to case.
        Matcher m = Pattern.compile("(\\d+)°(\\d+(.\\d+)?)′([S|N])\\s+?(\\d+)°(\\d+(.\\d+)?)′([E|W])", Pattern.CASE_INSENSITIVE).matcher(str);
        if (!m.matches()) {
            return null;
        }
        // Degrees plus minutes/60, scaled by 600000, gives the same unit getLatLngStr reads. For
        // example 45°6.5′ becomes (45 + 0.108333) × 600000 = 27065000. A degree field too long for
        // an int throws NumberFormatException.
        double lat = (Integer.parseInt(m.group(1)) + Double.parseDouble(m.group(2)) / 60) * 600000;
        double lon = (Integer.parseInt(m.group(5)) + Double.parseDouble(m.group(6)) / 60) * 600000;
        // S and W make the value negative, which matches the sign rule getLatLngStr uses to choose
        // the letter.
        return new double[]{"S".equalsIgnoreCase(m.group(4)) ? -lat : lat, "W".equalsIgnoreCase(m.group(8)) ? -lon : lon};
    }

    /**
     * Maps a report type code from 0 to 6 to its title string resource. Any other code, including
     * negative codes, falls back to the unknown-status string.
     */
    public static int getReportType(int type) {
        switch (type) {
            case 0:
                return R.string.text_event_depart_title;
            case 1:
                return R.string.report_type_noon;
            case 2:
                return R.string.report_type_voyage;
            case 3:
                return R.string.text_event_anchor_title;
            case 4:
                return R.string.text_event_berth_title;
            case 5:
                return R.string.report_type_location;
            case 6:
                return R.string.report_type_alarm;
            default:
                return R.string.voyage_status_unknown;
        }
    }

    /**
     * Builds a chat-style label for a timestamp by counting calendar days between today and the
     * date, both taken at local midnight. 0 days gives "HH:mm", 1 gives the yesterday template,
     * under 7 gives a weekday template, and older dates give "MM-dd HH:mm" or, in another year,
     * "yyyy-MM-dd HH:mm".
     */
    public static String getCommunicateTime(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        // Rounding the gap between midnights, rather than truncating it, absorbs days of 23 or 25
        // hours at daylight-saving changes. For example, now Wednesday 10:00 and the date Monday
        // 23:00 gives 2 days, so the label is the Monday template with "23:00".
        long days = Math.round((startOfDay(calendar) - startOfDay(dateCalendar)) / 86400000.0);
        if (days == 0) {
            return DateUtil.DateToFormatStr(date, "HH:mm");
        } else if (days == 1) {
            String dateStr = DateUtil.DateToFormatStr(date, "HH:mm");
            return String.format(context.getString(R.string.date_yesterday), dateStr);
        } else if (days < 7) {
            String timeStr = DateUtil.DateToFormatStr(date, "HH:mm");
            // Uses Calendar's numbering, where Sunday is 1 and Saturday is 7. Each template is a
            // format string that receives the "HH:mm" time.
            switch (dateCalendar.get(Calendar.DAY_OF_WEEK)) {
                case 2:
                    return String.format(context.getString(R.string.date_monday), timeStr);
                case 3:
                    return String.format(context.getString(R.string.date_tuesday), timeStr);
                case 4:
                    return String.format(context.getString(R.string.date_wednesday), timeStr);
                case 5:
                    return String.format(context.getString(R.string.date_thursday), timeStr);
                case 6:
                    return String.format(context.getString(R.string.date_friday), timeStr);
                case 7:
                    return String.format(context.getString(R.string.date_saturday), timeStr);
                case 1:
                    return String.format(context.getString(R.string.date_sunday), timeStr);
            }
            return DateUtil.DateToFormatStr(date, "MM-dd HH:mm");
        } else if (calendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)) {
            return DateUtil.DateToFormatStr(date, "MM-dd HH:mm");
        } else {
            return DateUtil.DateToFormatStr(date, "yyyy-MM-dd HH:mm");
        }
    }

    /**
     * Works on a clone so that the caller's Calendar keeps its time. It returns the epoch millis
     * of local midnight on the same day, in the calendar's own time zone.
     */
    private static long startOfDay(Calendar c) {
        Calendar day = (Calendar) c.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * Wraps checkAppUpdate in a loading dialog. The dialog is dismissed whether the callback
     * reports success or error.
     */
    public static void appUpdate(final Context context, final boolean shouldDownload) {
        final Dialog dialog = showLoadingView(context, context.getString(R.string.text_check_update));
        checkAppUpdate(context, shouldDownload, new SimpleCallback() {
            @Override
            public void success(String result) {
                dialog.dismiss();
            }

            @Override
            public void error() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the app version with the fixed suffix "|0|0|zh" and reacts to the reply. A non-null
     * result opens the update dialog with its download URL; a null result shows a "no latest
     * version" toast. The callback fires only from onSuccess and onError.
     */
    public static void checkAppUpdate(final Context context, final boolean shouldDownload, final SimpleCallback simpleCallback) {
        String appVersion = AndroidUtil.getAppVersionName(context);
        String value = appVersion + "|0|0|zh";
        final BaseRequestParams params = BaseRequestParams.getRequestParams("010009");
        params.addBodyParameter("v", value);
        HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The caller is told of success before the response is parsed, so a loading dialog
                // closes before any update dialog appears.
                if (simpleCallback != null) {
                    simpleCallback.success(response);
                }
                AppUpdate appUpdate = GsonUtil.getObject(response, AppUpdate.class);
                // If GsonUtil returns null for the response, neither a dialog nor a toast is
                // shown.
                if (appUpdate != null) {
                    AppUpdate.AppUpdateInfo result = appUpdate.getResult();
                    if (result != null) {
                        Utils.showUpdateDialog(context, result.getAppUrl(), shouldDownload);
                    } else {
                        Toast toast = Toast.makeText(context, R.string.toast_no_latest_version, Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network or server error, the user sees a generic system-error toast before
                // the callback gets error().
                Toast toast = Toast.makeText(context, R.string.toast_system_error, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                if (simpleCallback != null) {
                    simpleCallback.error();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Throttles update checks to one per 24 hours using the "last_check_update" preference. A true
     * result also stores the current time, so calling this method counts as doing the check. With
     * no stored value the default is 0, so the first call returns true.
     */
    public static boolean shouldCheckUpdate(Context context) {
        long lastUpdateTime = SharedPreferencesUtils.getLong(context, "last_check_update", 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime > 24 * 60 * 60 * 1000) {
            SharedPreferencesUtils.setLong(context, "last_check_update", currentTime);
            return true;
        }
        return false;
    }

    /**
     * Offers the update. Confirm dismisses the dialog, then either asks again when the current
     * network is not Wi-Fi, or starts UpdateService with the URL under the extra "app_update_url".
     * Cancel only dismisses.
     */
    public static void showUpdateDialog(final Context context, final String url, final boolean shouldDownload) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_message_resend, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        TextView content = (TextView) contentView.findViewById(R.id.alert_dialog_content);
        TextView cancel = (TextView) contentView.findViewById(R.id.message_resend_cancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.message_resend_send);

        content.setText(R.string.text_new_version);
        cancel.setText(R.string.text_update_cancel);
        confirm.setText(R.string.text_update_confirm);
        VdsAgent.showDialog(dialog);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                // Any network type other than NetWorkUtil.WIFI goes through the second dialog, so
                // on mobile data the download starts only after a further click.
                if (NetWorkUtil.getCurrentNetWork(context) != NetWorkUtil.WIFI) {
                    showUpdateNetworkDialog(context, url);
                } else {
                    // Both branches show the background-download toast and start the same service
                    // intent.
                    if (shouldDownload) {
                        Toast toast = Toast.makeText(context, R.string.text_download_background, Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                        Intent intent = new Intent(context, UpdateService.class);
                        intent.putExtra("app_update_url", url);
                        context.startService(intent);
                    } else {
                        Toast toast = Toast.makeText(context, R.string.text_download_background, Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                        Intent intent = new Intent(context, UpdateService.class);
                        intent.putExtra("app_update_url", url);
                        context.startService(intent);
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for a second confirmation before downloading without Wi-Fi. The message_resend_send
     * view, labelled text_update_cancel, starts UpdateService. The message_resend_cancel view,
     * labelled text_update_confirm, only dismisses the dialog.
     */
    public static void showUpdateNetworkDialog(final Context context, final String url) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_message_resend, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        TextView content = (TextView) contentView.findViewById(R.id.alert_dialog_content);
        TextView cancel = (TextView) contentView.findViewById(R.id.message_resend_cancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.message_resend_send);

        content.setText(R.string.text_update_wifi_status);
        cancel.setText(R.string.text_update_confirm);
        confirm.setText(R.string.text_update_cancel);
        VdsAgent.showDialog(dialog);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                Toast toast = Toast.makeText(context, R.string.text_download_background, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                Intent intent = new Intent(context, UpdateService.class);
                intent.putExtra("app_update_url", url);
                context.startService(intent);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the exit prompt. The message_resend_cancel view, which shows text_exit_confirm, calls
     * success(null). The message_resend_send view, which shows text_exit_cancel, calls error().
     * Callers therefore treat success as "exit". The listener may be null.
     */
    public static void showExitAlert(Context context, final SimpleCallback listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_message_resend, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        TextView content = (TextView) contentView.findViewById(R.id.alert_dialog_content);
        TextView cancel = (TextView) contentView.findViewById(R.id.message_resend_cancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.message_resend_send);
        content.setText(R.string.text_exit_alert);
        cancel.setText(R.string.text_exit_confirm);
        confirm.setText(R.string.text_exit_cancel);
        VdsAgent.showDialog(dialog);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    listener.error();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    listener.success(null);
                }
            }
        });

    }

    /**
     * Uses the same button layout and callback mapping as showExitAlert, with the current-voyage
     * message. success(null) comes from the view labelled text_exit_confirm, and error() from the
     * view labelled text_exit_cancel.
     */
    public static void showCurrentVoyageAlert(Context context, final SimpleCallback listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_message_resend, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        TextView content = (TextView) contentView.findViewById(R.id.alert_dialog_content);
        TextView cancel = (TextView) contentView.findViewById(R.id.message_resend_cancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.message_resend_send);
        content.setText(R.string.dialog_voyage_alert);
        cancel.setText(R.string.text_exit_confirm);
        confirm.setText(R.string.text_exit_cancel);
        VdsAgent.showDialog(dialog);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    listener.error();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    listener.success(null);
                }
            }
        });
    }

    /**
     * Asks before deleting a report. The view labelled read_report_delete calls success(null), and
     * the view labelled text_exit_cancel calls error(). Either button dismisses the dialog first.
     */
    public static void deleteReportAlert(Context context, final SimpleCallback listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_message_resend, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        TextView content = (TextView) contentView.findViewById(R.id.alert_dialog_content);
        TextView cancel = (TextView) contentView.findViewById(R.id.message_resend_cancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.message_resend_send);
        content.setText(R.string.read_report_delete_alert);
        cancel.setText(R.string.read_report_delete);
        confirm.setText(R.string.text_exit_cancel);
        VdsAgent.showDialog(dialog);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    listener.error();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    listener.success(null);
                }
            }
        });
    }

    /**
     * delete -> success(null), edit -> error()
     */
    public static void showReportMenu(Activity activity, View anchor, final SimpleCallback listener) {
        // The menu item ids 0 and 1 are what the click handler tests, so the callback mapping
        // depends on these ids and not on item order.
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 0, 0, R.string.read_report_delete);
        menu.getMenu().add(0, 1, 1, R.string.read_report_edit);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener is used without a null check, so callers must pass one.
                if (item.getItemId() == 0) {
                    listener.success(null);
                } else {
                    listener.error();
                }
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
        menu.show();
    }

    /**
     * Encodes the bitmap as JPEG, lowering quality in steps of 10 from 100 until it is no larger
     * than 500 KB or quality reaches 0. It writes the result to the external storage root and
     * recycles the bitmap, so the caller must not use the bitmap afterwards.
     */
    public static File compressImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Integer division by 1024 means up to 500 × 1024 + 1023 bytes still passes. For example,
        // 600 KB at quality 100 gets a retry at 90, then 80, and so on, giving at most ten
        // re-encodes.
        while (baos.toByteArray().length / 1024 > 500 && options > 0) {
            // The stream is cleared before each re-encode so that only the latest attempt remains.
            baos.reset();
            options -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            int length = baos.toByteArray().length;
        }
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        // The name is a timestamp to the second, so two calls within the same second produce the
        // same path and the later one overwrites the earlier.
        File file = new File(Environment.getExternalStorageDirectory(), dateStr + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            // Write and open failures are only printed. The File is returned anyway, so callers
            // cannot assume it exists or holds data.
            e.printStackTrace();
        }
        recycleBitmap(bitmap);
        return file;
    }

    /**
     * Accepts any number of bitmaps and skips null entries and bitmaps that are already recycled.
     * Calling it twice on the same bitmap therefore has no further effect.
     */
    public static void recycleBitmap(Bitmap... bitmaps) {
        if (bitmaps == null) {
            return;
        }
        for (Bitmap bm : bitmaps) {
            if (null != bm && !bm.isRecycled()) {
                bm.recycle();
            }
        }
    }


    /**
     * Shows a 24-hour TimePicker in a plain dialog. Confirm reports the chosen hour and minute
     * through the listener, passing a null dialog and 0 seconds. Cancel only dismisses, and the
     * listener is never called.
     */
    public static void showTimePicker(Context context, final TimePickerDialog.OnTimeSetListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_time_picker, null);
        dialog.setContentView(contentView);
        final TimePicker timePicker = (TimePicker) contentView.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        // Tints the picker's selection lines with the given colour resource, which is resolved in
        // setNumberPickerDivider.
        setTimePickerDivider(context, timePicker, R.color.colorPrimary);
        TextView cancel = (TextView) contentView.findViewById(R.id.button_cancel);
        TextView confirm = (TextView) contentView.findViewById(R.id.button_confirm);
        cancel.setText(R.string.text_cancel);
        confirm.setText(R.string.text_confirm);
        VdsAgent.showDialog(dialog);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if (listener != null) {
                    // getCurrentHour returns 0–23 because of the 24-hour setting.
                    listener.onTimeSet(null, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
            }
        });
    }

    /**
     * Finds the hour and minute NumberPickers inside the TimePicker through the platform's own
     * view ids "hour" and "minute" in the "android" package, then recolours each one.
     */
    private static void setTimePickerDivider(Context context, TimePicker timePicker, int colorId) {
        Resources system = Resources.getSystem();
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");

        NumberPicker hourNumberPicker = (NumberPicker) timePicker.findViewById(hourNumberPickerId);
        NumberPicker minuteNumberPicker = (NumberPicker) timePicker.findViewById(minuteNumberPickerId);
        setNumberPickerDivider(context, hourNumberPicker, colorId);
        setNumberPickerDivider(context, minuteNumberPicker, colorId);
    }

    /**
     * Replaces NumberPicker's private "mSelectionDivider" drawable through reflection and then
     * redraws. Any reflection failure is printed and ignored, which leaves the default divider.
     */
    private static void setNumberPickerDivider(Context context, NumberPicker numberPicker, int colorId) {
        int count = numberPicker.getChildCount();
        // The same field is set once for each child view. The result does not change with the
        // number of children, as long as there is at least one; a picker with no children is left
        // unchanged.
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, colorId));
                dividerField.set(numberPicker, colorDrawable);
                numberPicker.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Clears the group's "first" flag and saves it locally, then tells the server with
     * "deviceId|groupId". The server reply is ignored. A DbException stops the method before the
     * post, so the server is told only after a successful save.
     */
    public static void setFirst(String deviceId, DbGroup group) {
        group.setFirst(false);
        try {
            DBHelper.getDbManager().saveOrUpdate(group);
            String value = deviceId + "|" + group.getGroupId();
            BaseRequestParams params = BaseRequestParams.getRequestParams("000067");
            params.addBodyParameter("v", value);
            HttpClient.getHttpClient().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to open the system Wi-Fi picker. The dialog has no separate cancel handler in this
     * code.
     */
    public static void noneNetworkAlert(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(context, R.layout.layout_none_network_alert, null);
        dialog.setContentView(contentView);
        TextView connect = (TextView) contentView.findViewById(R.id.none_network_alert_connect);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_normal);
        VdsAgent.showDialog(dialog);

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                // The activity is started from the application context, not an Activity. Android
                // requires FLAG_ACTIVITY_NEW_TASK for that.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Returns the "recordings" folder under the app's system file path. The folder is not created
     * here.
     */
    public static String getRecordingPath(Context context) {
        return AndroidUtil.getSystemFilePath(context) + "/recordings";
    }



}
