/*
 * Holds the app-wide state and is reached through static methods. onCreate sets up Flurry,
 * restores the backed-up preferences, reschedules the reminders and starts the Sinch client. The
 * account and the allowance list are stored in the default SharedPreferences as Gson JSON. The
 * time getters add the extra free-call milliseconds to sums taken over the allowances. Every
 * static method reads the instance field set in onCreate, so none of them works before the
 * Application has been created.
 */
package com.brirotra.apps.speakeasyproto;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.brirotra.apps.speakeasyproto.model.Account;
import com.brirotra.apps.speakeasyproto.model.Allowance;
import com.brirotra.apps.speakeasyproto.receiver.TaskReceiver;
import com.brirotra.apps.speakeasyproto.util.PrefsBackup;
import com.brirotra.apps.speakeasyproto.util.Utils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sinch.android.rtc.SinchClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class App extends Application {
    public static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
    /** The backend's date format, in UTC. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /** PrefsBackup's folder on the external storage. */
    public static final String DIRECTORY_NAME = "speakeasyproto";
    /** Seconds a number may ring before the next one is dialled. */
    public static final int DEFAULT_PICKUP_TIME_PERIOD = 30;
    /** Milliseconds before the call limit at which the pre-end sound plays. */
    public static final long PRE_END_SOUND_OFFSET = 30000L;
    /** Length of the one free first call that skipping sign-up grants. */
    private static final long FIRST_CALL_FREE_MS = 180000L;

    /**
     * Set once in onCreate; every static accessor below goes through it.
     */
    private static App instance;
    private static final Gson gson = new Gson();
    /**
     * Replaced on each startSinchClient call; getSinchClient hides it until it reports started.
     */
    private SinchClient sinchClient;

    static {
        // SimpleDateFormat uses the device zone by default; setting UTC makes the literal 'Z' in
        // the pattern true for both formatting and parsing.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the static accessors work for the rest of onCreate and for every
        // component started later.
        instance = this;
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
        PrefsBackup.restore();
        TaskReceiver.rescheduleReminders(this);
        startSinchClient();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static String getAppPackageName() {
        return instance.getPackageName();
    }

    /**
     * Looked up on each call; Android caches the default SharedPreferences per name, so the lookup
     * is cheap.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * Skipping sign-up grants the one free first call, once per device: PrefsBackup keeps the
     * keys across reinstalls.
     */
    public void setSignUpSkipped() {
        // The skip time is overwritten on every call. SplashScreenActivity treats any value above
        // 0 as leave to open the call screen without an account.
        preferences().edit().putLong("KEY_SIGN_UP_SKIPPED_AT", System.currentTimeMillis()).commit();
        // The flag guards the grant. A second skip leaves B_KEY_USER_FIRST_CALL_FREE_MS untouched,
        // even if setExtraTime has since lowered it to 0.
        if (!preferences().getBoolean("B_KEY_USER_FIRST_CALL_FREE_SET", false)) {
            preferences().edit().putBoolean("B_KEY_USER_FIRST_CALL_FREE_SET", true)
                    .putLong("B_KEY_USER_FIRST_CALL_FREE_MS", FIRST_CALL_FREE_MS).commit();
            PrefsBackup.backup(true);
        }
    }

    public long getSkippedAt() {
        return preferences().getLong("KEY_SIGN_UP_SKIPPED_AT", 0L);
    }

    /**
     * Returns 0 when no free call was ever granted.
     */
    public long getExtraTime() {
        return preferences().getLong("B_KEY_USER_FIRST_CALL_FREE_MS", 0L);
    }

    /**
     * The value is written and backed up together, so a free call that has been used up stays used
     * up after a restore.
     */
    public void setExtraTime(long extraTime) {
        preferences().edit().putLong("B_KEY_USER_FIRST_CALL_FREE_MS", extraTime).commit();
        PrefsBackup.backup(true);
    }

    /**
     * The remaining call time in ms: what is left of the allowances, plus the extra time.
     */
    public static long getTimeAllowance() {
        // Example: extra 180000, plus allowances of 600000 total with 450000 used and 300000 total
        // with 300000 used, gives 180000 + 150000 + 0 = 330000 ms.
        long time = instance.getExtraTime();
        for (Allowance allowance : getAllowances()) {
            time += allowance.getDurationTotal() - allowance.getDurationUsed();
        }
        return time;
    }

    public static long getAvailableTime() {
        return getTimeAllowance();
    }

    /**
     * The whole call time granted in ms: the allowances' totals, plus the extra time.
     */
    public static long getCallTimeLimit() {
        // The same sum without the used parts. For the example above it is 180000 + 600000 +
        // 300000 = 1080000 ms.
        long time = instance.getExtraTime();
        for (Allowance allowance : getAllowances()) {
            time += allowance.getDurationTotal();
        }
        return time;
    }

    public int getSuccessfulCallCount() {
        return preferences().getInt("KEY_SUCCESSFUL_CALLS", 0);
    }

    public static Account getUserAccount() {
        // Returns null when no account has been stored, because Gson yields null for a null JSON
        // string.
        return gson.fromJson(preferences().getString("KEY_USER_ACCOUNT", null), Account.class);
    }

    public static void setUserAccount(Account account) {
        // The full JSON and separate copies of id, email and state go out in one commit. The
        // account and its state must not be null, since their getters are called directly.
        SharedPreferences.Editor editor = preferences().edit()
                .putString("KEY_USER_ACCOUNT", gson.toJson(account))
                .putString("KEY_USER_ID", account.getId())
                .putString("KEY_USER_EMAIL", account.getEmail())
                .putString("KEY_USER_STATE", account.getState().toString());
        if (account.getActiveCard() != null) {
            editor.putString("KEY_USER_CARD_DIGITS", account.getActiveCard().getLast4());
        } else {
            // Removing the key when there is no active card keeps an earlier account's digits from
            // lingering.
            editor.remove("KEY_USER_CARD_DIGITS");
        }
        editor.commit();
    }

    public static List<Allowance> getAllowances() {
        // A missing key makes Gson return null, so an empty list is returned instead and callers
        // can iterate without a check.
        List<Allowance> allowances = gson.fromJson(preferences().getString("KEY_USER_ALLOWANCES", null),
                new TypeToken<List<Allowance>>() {}.getType());
        return allowances != null ? allowances : new ArrayList<Allowance>();
    }

    public static void setAllowances(List<Allowance> allowances) {
        // Gson writes a null list as the JSON null, which getAllowances reads back as an empty
        // list.
        preferences().edit().putString("KEY_USER_ALLOWANCES", gson.toJson(allowances)).commit();
    }

    public SinchClient getSinchClient() {
        // Returns null both before the first start and while the client has not yet started, so
        // callers must check the result.
        return sinchClient != null && sinchClient.isStarted() ? sinchClient : null;
    }

    public void startSinchClient() {
        // Builds a new client on every call, identified by Utils.getUniqueId(this). Only start()
        // is requested here; the client becomes visible through getSinchClient once isStarted is
        // true.
        sinchClient = new SinchClient(this, Utils.getUniqueId(this));
        sinchClient.start();
    }
}
