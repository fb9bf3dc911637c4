/*
 * Schedules and shows up to two reminder notifications whose due times are stored as
 * epoch-millisecond longs in the default shared preferences, under "KEY_SHOW_REMINDER_ONE" and
 * "KEY_SHOW_REMINDER_TWO". scheduleReminders checks each key. A future time sets an alarm that
 * later broadcasts back to this receiver with the key as an extra, while a past, positive time
 * shows the reminder at once. Showing removes the key first, then checks that reminder's own
 * condition before posting the notification and logging it.
 */
package com.brirotra.apps.speakeasyproto.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirotra.apps.speakeasyproto.App;
import com.brirotra.apps.speakeasyproto.R;
import com.brirotra.apps.speakeasyproto.SplashScreenActivity;
import com.brirotra.apps.speakeasyproto.util.EventLogger;
import com.brirotra.apps.speakeasyproto.util.Notifications;
import com.brirotra.apps.speakeasyproto.util.Utils;

public class TaskReceiver extends BroadcastReceiver {
    private static final String ACTION_SHOW_REMINDER_NOTIFICATION =
            "com.brirotra.apps.speakeasyproto.SHOW_REMINDER_NOTIFICATION";

    private static final String EXTRA_REMINDER_PREFS_KEY =
            "EXTRA_REMINDER_PREFS_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the reminder action is handled; its extra names which preference key the alarm was
        // set for.
        if (intent.getAction().equals(ACTION_SHOW_REMINDER_NOTIFICATION)) {
            String reminderPrefsKey = intent.getStringExtra(EXTRA_REMINDER_PREFS_KEY);
            // A missing or blank key gives nothing to look up, so the broadcast is dropped.
            if (Utils.isNotBlank(reminderPrefsKey)) {
                showReminderNotification(context, reminderPrefsKey);
            }
        }
    }


    private static void showReminderNotification(Context context, String preferencesKey) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is removed before any check, so a reminder whose condition fails, or an unknown
        // key, is discarded rather than retried, and later scheduling passes read 0 and skip it.
        sp.edit().remove(preferencesKey).apply();
        String title;
        String msg;
        switch (preferencesKey) {
            case "KEY_SHOW_REMINDER_ONE":
                // A missing start count reads as 0; for example 1 stored start shows reminder one,
                // while 2 or more skips it for good.
                if (sp.getInt("KEY_APP_STARTS", 0) < 2) {
                    title = context.getString(R.string.notification_title_reminder_one);
                    msg = context.getString(R.string.notification_msg_reminder_one);
                } else {
                    return;
                }
                break;
            case "KEY_SHOW_REMINDER_TWO":
                // Shown only after at least one successful call.
                if (App.getInstance().getSuccessfulCallCount() > 0) {
                    title = context.getString(R.string.notification_title_reminder_two);
                    msg = context.getString(R.string.notification_msg_reminder_two);
                } else {
                    return;
                }
                break;
            default:
                return;
        }

        // The id comes from the hash of the action plus the key, so reposting the same reminder
        // replaces its notification, while the two reminders get separate ids.
        Notifications.show(context, title, msg, null, true, SplashScreenActivity.class, null,
                (ACTION_SHOW_REMINDER_NOTIFICATION + preferencesKey).hashCode(), null, true);
        EventLogger.getInstance().logNotificationDisplayed(preferencesKey);
    }

    public static void scheduleReminders(final Context context) {
        scheduleReminderIfDue(context, "KEY_SHOW_REMINDER_ONE");
        scheduleReminderIfDue(context, "KEY_SHOW_REMINDER_TWO");
    }

    private static void scheduleReminderIfDue(Context context, String preferencesKey) {
        // A missing key reads as 0, which neither branch below acts on.
        long reminderTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(preferencesKey, 0);
        // For example, a time one hour ahead sets an alarm, a time already past shows the reminder
        // now, and 0 or a negative value does nothing.
        if (reminderTimestamp > System.currentTimeMillis()) {
            setAlarm(context, reminderTimestamp, preferencesKey);
        } else if (reminderTimestamp > 0) {
            showReminderNotification(context, preferencesKey);
        }
    }

    private static void setAlarm(final Context context, final long time, String preferencesKey) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TaskReceiver.class);
        intent.setAction(ACTION_SHOW_REMINDER_NOTIFICATION);
        intent.putExtra(EXTRA_REMINDER_PREFS_KEY, preferencesKey);
        // a distinct request code per reminder keeps each alarm and its extra apart
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, preferencesKey.hashCode(), intent, 0);
        // An RTC alarm does not wake the device, so it is delivered once the device is next awake.
        // Setting it again for the same key replaces the earlier alarm because the PendingIntent
        // matches.
        alarmManager.set(AlarmManager.RTC, time, alarmIntent);
    }

    /**
     * Runs the same due-time checks as scheduleReminders, so alarms that were lost are set again
     * and overdue reminders are shown.
     */
    public static void rescheduleReminders(final Context context) {
        scheduleReminders(context);
    }
}
