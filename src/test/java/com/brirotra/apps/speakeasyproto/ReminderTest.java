/*
 * Checks the two reminder notifications. The first launch schedules an alarm for each. When an
 * alarm fires or the app starts again, a reminder shows only if its condition holds. The tests
 * steer those conditions through the number of app starts, a finished call and time moved forward
 * by days.
 */
package com.brirotra.apps.speakeasyproto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends AppTestSupport {
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void firstStartSchedulesBothAndEachAlarmShowsOnlyWhenItsConditionHolds() throws Exception {
        launch(null);
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertTrue(answers(), answers().contains("Notification scheduled {Type=\"KEY_SHOW_REMINDER_TWO\"}"));

        // one start so far: reminder one shows; no successful call yet: reminder two does not
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Firing every scheduled alarm by hand plays the part of their times having come.
            alarm.operation.send();
        }
        pump();
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.notification_title_reminder_one), title(notifications().getAllNotifications().get(0)));
    }

    @Test
    public void dueRemindersAreCheckedAtStartAndLaterOnesLeftToTheirAlarms() throws Exception {
        freeCall(skippedUserOnMain());
        launch(null);
        // 2 * 24 * 3600 = 172800 s, which moves the clock two days on.
        wait(2 * 24 * 3600);

        // reminder one is due, but the app has started twice; reminder two is not due yet
        App.getInstance().onCreate();
        pump();
        assertEquals(0, notifications().size());

        // Six more days, eight in all, make reminder two due, and this start shows it.
        wait(6 * 24 * 3600);
        App.getInstance().onCreate();
        pump();
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.notification_title_reminder_two), title(notifications().getAllNotifications().get(0)));
    }
}
