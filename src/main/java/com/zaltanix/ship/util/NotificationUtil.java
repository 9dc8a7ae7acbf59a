/*
 * Posts system notifications whose tap sends a broadcast to NotificationReceiver. The three send
 * methods differ only in the intent extras and the notify id, and each creates the package-named
 * channel on Android O and later before posting. clearNotification removes a notification by its
 * id.
 */
package com.zaltanix.ship.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zaltanix.ship.R;
import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.receiver.NotificationReceiver;

public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    public static void sendMessageNotification(Context context, int notifyId, String title, String content, String pushUserId, String sendUserId) {
        // The channel id is the package name and must match the channel created below. On O and
        // later, sound and vibration come from the channel, not from the builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyApplication.getContext().getPackageName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content);
        builder.setTicker(content);
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("push_user_id", pushUserId);
        intent.putExtra("push_from_user", sendUserId);
        intent.putExtra("push_type", 0);
        // Request code 0 on the same receiver gives every notification here the same
        // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, so tapping any older
        // notification delivers the extras of the most recent one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(defaultSoundUri);
        // Pattern: 0 ms delay, vibrate 300 ms, pause 300 ms, vibrate 300 ms.
        builder.setVibrate(new long[]{0, 300, 300, 300});

        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // 8.0 以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(MyApplication.getContext().getPackageName(), TAG,
                            NotificationManager.IMPORTANCE_DEFAULT);
            // Calling this on every post is allowed. Creating an existing channel again does not
            // reset the importance the user chose.
            notificationManager.createNotificationChannel(channel);
        }
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notifyId, builder.build());

    }

    public static void sendEventNotification(Context context, int notifyId, String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyApplication
                .getContext().getPackageName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content);
        builder.setTicker(content);
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, NotificationReceiver.class);
        // push_type 6 is the only extra. Compared with message notifications, it carries no user
        // ids.
        intent.putExtra("push_type", 6);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(defaultSoundUri);
        builder.setVibrate(new long[]{0, 300, 300, 300});

        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // 8.0 以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(MyApplication.getContext().getPackageName(), TAG,
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notifyId, builder.build());
    }

    public static void sendReportNotification(Context context, String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                MyApplication
                .getContext().getPackageName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content);

        builder.setTicker(content);
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, NotificationReceiver.class);
        // push_type 5 marks report notifications for the receiver.
        intent.putExtra("push_type", 5);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(defaultSoundUri);
        builder.setVibrate(new long[]{0, 300, 300, 300});

        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // 8.0 以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(MyApplication.getContext().getPackageName(), TAG,
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Always uses id 0, so each report notification replaces the last one, and also any other
        // notification posted here with id 0.
        notificationManager.notify(0, builder.build());
    }

    public static void clearNotification(Context context, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only this app's notification with this id posted without a tag, and does nothing
        // if none is showing.
        notificationManager.cancel(notifyId);
    }

}
