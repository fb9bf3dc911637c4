/*
 * Posts one notification built from the given title, message, optional image and target activity.
 * Tapping it opens the activity on top of its manifest parent stack and dismisses the
 * notification. id serves as both the notify id and the pending intent request code, so reposting
 * the same id replaces the earlier notification and refreshes its extras.
 */
package com.brirotra.apps.speakeasyproto.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.brirotra.apps.speakeasyproto.R;

/**
 * A notification utility.
 */
public class Notifications {
    public static void show(Context context, String title, String message, Bitmap image,
                            boolean allowTicker, Class<?> activity, Bundle extras, int id,
                            PendingIntent onDismiss, boolean vibrate)
    {
        // The expanded view shows the full message, where the collapsed content text may be cut
        // short.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(style)
                .setAutoCancel(true);

        if (image != null) {
            builder.setLargeIcon(image);
        }

        if (vibrate) {
            // The ticker is set only for vibrating notifications, and then only when allowTicker
            // is true.
            if (allowTicker) {
                builder.setTicker(title + " - " + message);
            }

            // The pattern gives off and on durations in milliseconds: start at once, buzz 200,
            // pause 200, buzz 200, which makes two short pulses.
            builder.setVibrate(new long[] { 0L, 200L, 200L, 200L });
        }

        Intent intent = new Intent(context, activity);

        if (extras != null) {
            intent.putExtras(extras);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntentWithParentStack(intent);

        // FLAG_UPDATE_CURRENT keeps an existing pending intent with the same request code but
        // replaces its extras with the new ones.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        if (onDismiss != null) {
            builder.setDeleteIntent(onDismiss);
        }

        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        notifyManager.notify(id, notification);
    }
}
