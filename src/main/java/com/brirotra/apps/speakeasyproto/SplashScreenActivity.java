/*
 * Chooses the next screen in a fixed order. A view intent with data comes first, even over a
 * stored account. Then comes a pending account, then a stored account or an earlier skip, and
 * onboarding last. Every branch except the pending one starts its screen and finishes at once. The
 * pending branch registers on EventBus and moves on only when the refresh result arrives;
 * onDestroy unregisters it if the activity goes away first.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brirotra.apps.speakeasyproto.events.AccountResult;
import com.brirotra.apps.speakeasyproto.model.Account;
import com.brirotra.apps.speakeasyproto.receiver.TaskReceiver;
import com.brirotra.apps.speakeasyproto.services.RemoteTaskService;
import com.brirotra.apps.speakeasyproto.util.EventLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: counts app starts, schedules the reminders on the first start, and opens the
 * screen that fits the stored account, or the new-password form for a password-reset link.
 */
public class SplashScreenActivity extends BaseActivity {
    /**
     * One day in ms: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long REMINDER_ONE_DELAY = 24 * 60 * 60 * 1000L;
    /**
     * Seven days in ms: 604800000.
     */
    private static final long REMINDER_TWO_DELAY = 7 * 24 * 60 * 60 * 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing counter reads as 0, so the first launch yields 1.
        int appStarts = preferences.getInt("KEY_APP_STARTS", 0) + 1;
        // apply writes in the background; the count is read again only on the next launch.
        preferences.edit().putInt("KEY_APP_STARTS", appStarts).apply();
        if (appStarts == 1) {
            long now = System.currentTimeMillis();
            // The times are absolute wall-clock ms: a first start at T stores T + 86400000 and T +
            // 604800000. commit writes them before scheduleReminders runs.
            preferences.edit().putLong("KEY_SHOW_REMINDER_ONE", now + REMINDER_ONE_DELAY)
                    .putLong("KEY_SHOW_REMINDER_TWO", now + REMINDER_TWO_DELAY).commit();
            EventLogger.getInstance().logNotificationScheduled("KEY_SHOW_REMINDER_ONE");
            EventLogger.getInstance().logNotificationScheduled("KEY_SHOW_REMINDER_TWO");
            TaskReceiver.scheduleReminders(this);
        }

        Uri link = getIntent().getData();
        Account account = App.getUserAccount();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null) {
            // Email and token come from the link's query; either is null if it is missing.
            open(new Intent(this, OnboardingActivity.class).putExtra("EXTRA_TYPE", 3)
                    .putExtra("EXTRA_EMAIL", link.getQueryParameter("email"))
                    .putExtra("EXTRA_TOKEN", link.getQueryParameter("token")));
        } else if (account != null && account.getState() == Account.AccountState.PENDING) {
            // the pending screen opens once the refresh has stored the account's state
            EventBus.getDefault().register(this);
            RemoteTaskService.refreshAccount(this);
        } else if (account != null || App.getInstance().getSkippedAt() > 0) {
            open(new Intent(this, MainActivity.class));
        } else {
            open(new Intent(this, OnboardingActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountRefreshed(AccountResult.ActiveResult result) {
        // Unregistering before opening keeps a later ActiveResult from opening the pending screen
        // a second time.
        EventBus.getDefault().unregister(this);
        open(new Intent(this, PendingUserActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Only the pending branch registers, and only until its result arrives, so registration
        // has to be checked here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void open(Intent intent) {
        startActivity(intent);
        // Finishing keeps the splash off the back stack, so Back from the opened screen does not
        // return here.
        finish();
    }
}
