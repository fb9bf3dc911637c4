/*
 * Runs a single outgoing voice call at a time as an Android service. A start/end intent first
 * requests a list of numbers, then dials a random untried one through the Sinch client, and moves
 * on to another number whenever one rings without being answered. All per-call state lives in one
 * CallInfo, which is replaced once the call has fully ended. Timers on a main-thread Handler
 * enforce the pickup timeout, the call limit and a pre-end warning, and drive a one-second
 * progress tick. Observers bound through LocalBinder and a foreground notification both mirror
 * each state change: DONWLOADING, then onCallPrepared, placeCall, INIT, RINGING, CONNECTED and
 * onCallEnded.
 */
package com.brirotra.apps.speakeasyproto.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.brirotra.apps.speakeasyproto.App;
import com.brirotra.apps.speakeasyproto.MainActivity;
import com.brirotra.apps.speakeasyproto.R;
import com.brirotra.apps.speakeasyproto.events.AllowanceListResult;
import com.brirotra.apps.speakeasyproto.events.StringListResult;
import com.brirotra.apps.speakeasyproto.util.AudioPlayer;
import com.brirotra.apps.speakeasyproto.util.EventLogger;
import com.brirotra.apps.speakeasyproto.util.ProgressTone;
import com.brirotra.apps.speakeasyproto.util.Utils;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.brirotra.apps.speakeasyproto.core.log.Logger;

/**
 * Sinch reports progress, establishment, end and push requests for each dialed call through the
 * CallListener methods, because placeCall registers this service on every new call.
 */
public class CallService extends Service implements CallListener {

    /**
     * One action both starts and ends a call: onStartCommand decides from the current state, and
     * the notification's end button sends this same action.
     */
    public static final String callStartEndAction = App.getAppPackageName() + ".CALL_START_END";
    public static final String toggleSpeakerAction = App.getAppPackageName() + ".TOGGLE_SPEAKER";

    /**
     * Guards placeCall and hangUp; Java monitors are reentrant, so placeCall reaching onCallEnded
     * and then placeCall again on the same thread does not block.
     */
    private static final Object callLock = new Object();

    /**
     * Filled only through LocalBinder, which rejects duplicates; each notify method walks it in
     * registration order.
     */
    private List<CallObserver> observers = new ArrayList<>();
    private final IBinder binder = new LocalBinder();

    private SharedPreferences preferences;
    /**
     * Holds the state of the current call; onCallEnded swaps in a fresh instance, so a snapshot
     * handed out earlier keeps the final values of its own call.
     */
    private CallInfo callInfo;
    private ProgressTone ringer;
    private AudioPlayer soundPlayer;
    private AudioController audioController;
    /**
     * Created in onCreate without a Looper argument, so it posts to the thread that created the
     * service; every runnable below runs there.
     */
    private Handler handler;
    private Runnable tickRunnable;
    private Runnable pickupTimeoutRunnable;
    private Runnable callLimitRunnable;
    private Runnable preEndSoundRunnable;

    /**
     * Sends the start/end action; whether this begins or ends a call depends on the state the
     * service holds.
     */
    public static void startCall(Context context) {
        Intent startIntent = new Intent(context, CallService.class);
        startIntent.setAction(callStartEndAction);
        context.startService(startIntent);
    }

    public static void toggleSpeaker(Context context){
        Intent startIntent = new Intent(context, CallService.class);
        startIntent.setAction(toggleSpeakerAction);
        context.startService(startIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        callInfo = new CallInfo();
        ringer = new ProgressTone(this);
        soundPlayer = new AudioPlayer(this);
        handler = new Handler();

        // Reschedules itself before updating, so ticks repeat every second until onCallEnded
        // removes it.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(tickRunnable, 1000);
                updateCallProgress();
            }
        };

        // Acts only on a dialed call that has not been answered.
        pickupTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(callInfo.call != null && !callInfo.established) {
                    Logger.log("pickup time exceeded");

                    // Number and time are captured before hangup, because the resulting
                    // onCallEnded sees ringing without abortRequested, takes the retry path and
                    // placeCall overwrites phoneNumber.
                    String destination = callInfo.phoneNumber;
                    long abortTime = System.currentTimeMillis();

                    callInfo.call.hangup();

                    RemoteTaskService.reportNoPickup(CallService.this, destination, abortTime);
                    EventLogger.getInstance().logNoPickup(destination);
                }
            }
        };

        // Without a card the call is ended as overtime, which makes onCallEnded report NO_CREDIT
        // or OVERTIME. With a card, any extra time is cleared and the call continues.
        callLimitRunnable = new Runnable() {
            @Override
            public void run() {
                if(callInfo.state != CallSnapshot.State.INACTIVE) {
                    Logger.log("call limit exceeded");

                    // without a stored card the call is cut off at the limit
                    if (!preferences.contains("KEY_USER_CARD_DIGITS")) {
                        soundPlayer.play(R.raw.end);
                        callInfo.overtime = true;
                        callInfo.call.hangup();
                    } else if (App.getInstance().getExtraTime() > 0) {
                        App.getInstance().setExtraTime(0L);
                        updateCallProgress();
                    }
                }
            }
        };

        // The warning sound is only for users without a stored card, since they are the only ones
        // cut off at the limit.
        preEndSoundRunnable = new Runnable() {
            @Override
            public void run() {

                if(!preferences.contains("KEY_USER_CARD_DIGITS")) {
                    Logger.log("play pre end sound");
                    soundPlayer.play(R.raw.overtime);
                }
            }
        };

        // Needed for onLicenseInfoDownloaded and onCallPrepared to receive results; it is undone
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished call is ended before the service goes away. After a normal end the state
        // is already INACTIVE, so this is skipped.
        if(callInfo.state != CallSnapshot.State.INACTIVE) {
            hangUp();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored; START_NOT_STICKY keeps the system from recreating the service
        // with one.
        if(intent != null) {
            if (callStartEndAction.equals(intent.getAction())) {
                if(callInfo.state == CallSnapshot.State.INACTIVE) {
                    if (hasCredit()) {
                        callInfo.startTime = System.currentTimeMillis();
                        beginCall();
                    } else {
                        Logger.log("no card added");
                        // With no credit, onCallEnded runs with a null call and null number. It
                        // takes the final branch, logs the abort as NO_CREDIT and stops the
                        // service.
                        callInfo.overtime = true;
                        onCallEnded(callInfo.call);
                    }
                } else {
                    // Any state other than INACTIVE, including DONWLOADING and RETRY, turns the
                    // same action into a hang-up.
                    hangUp();
                }
            } else if (toggleSpeakerAction.equals(intent.getAction())){
                // Only the stored flag is flipped when no call exists; onCallProgressing reapplies
                // it to the next call.
                boolean enabled = !callInfo.speakerOn;
                setSpeakerOn(enabled);
                EventLogger.getInstance().logSpeakerToggled(callInfo.phoneNumber, enabled);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The numbers arrive later as a StringListResult; onCallPrepared only uses them while the
     * state is DONWLOADING, which startDownloading sets.
     */
    private void beginCall() {
        RemoteTaskService.downloadNumbers(this, App.getUserAccount());
        startDownloading();
    }

    /**
     * Every failure path ends through onCallEnded with whatever call is current, possibly null, so
     * the abort is logged and the service stops.
     */
    private void placeCall() {
        synchronized (callLock) {
            SinchClient client = App.getInstance().getSinchClient();

            if (client != null) {
                if (hasCredit()) {
                    // Numbers that rang without answer are excluded. For example, with available
                    // {A, B} and tried {A}, B is chosen; with tried {A, B}, null is returned.
                    callInfo.phoneNumber = pickNumber(callInfo.triedNumbers);

                    if (callInfo.phoneNumber != null) {
                        // Counts every dial, retries included, and is reported with the start,
                        // abort and end events.
                        ++callInfo.dialCount;

                        callInfo.call = client.getCallClient().callUser(callInfo.phoneNumber, buildCallHeaders());
                        callInfo.call.addCallListener(this);
                        callInfo.callId = callInfo.call.getCallId();
                        // The listener is registered before the state moves to INIT, so observers
                        // hear INIT before any ringing callback.
                        setInitState(callInfo.call);

                        // A null phone number here reaches onCallEnded's final branch, which stops
                        // the retry chain and logs NO_NUMBERS unless overtime or an abort takes
                        // precedence.
                        RemoteTaskService.reportCallPlaced(this);
                    } else {
                        Logger.log("no numbers available");
                        onCallEnded(callInfo.call);
                    }
                } else {
                    Logger.log("no time left");
                    callInfo.overtime = true;
                    onCallEnded(callInfo.call);
                }
            } else {
                // onCallEnded will then log NO_CLIENT. Restarting the client only helps later
                // calls, not this one.
                Logger.log("call client not available");
                onCallEnded(callInfo.call);
                App.getInstance().startSinchClient();
            }
        }
    }

    /**
     * A hang-up before establishment is an abort, which blocks the retry branch in onCallEnded and
     * is logged as USER_ABORT. After establishment it is recorded as the caller's hang-up.
     */
    private void hangUp() {
        synchronized (callLock) {
            if(!callInfo.established) {
                callInfo.abortRequested = true;
            } else {
                callInfo.callerHungUp = true;
            }

            // While numbers are still downloading there is no Sinch call, so the call is ended
            // directly.
            if(callInfo.state == CallSnapshot.State.DONWLOADING) {
                onCallEnded(callInfo.call);
            } else {
                callInfo.call.hangup();
            }
        }
    }

    private Map<String, String> buildCallHeaders() {
        Map<String, String> headers = new HashMap<>(1);
        headers.put("device_locale", Utils.getLocale(this));
        headers.put("device", "android");

        // The user id is sent only when one has been stored.
        String userId = preferences.getString("KEY_USER_ID", null);
        if(userId != null) {
            headers.put("user_id", userId);
        }

        return headers;
    }

    /**
     * Credit means either a positive allowance or a stored card; for the card only the presence of
     * the key is checked.
     */
    private boolean hasCredit() {
        return App.getTimeAllowance() > 0 || preferences.contains("KEY_USER_CARD_DIGITS");
    }

    /**
     * Stays 0 until onCallEstablished sets connectedTime.
     */
    private long getConnectedDuration() {
        return (callInfo.connectedTime > 0L ? System.currentTimeMillis() - callInfo.connectedTime : 0L);
    }

    private long getCallLimit() {
        return App.getCallTimeLimit();
    }

    /**
     * Before connecting, both terms are 0 and the full available time is returned. After
     * connecting it is available minus elapsed: 300000 available and connected 120000 ms ago gives
     * 180000. The result is clamped at 0.
     */
    private long getRemainingTime() {
        long currentTime = System.currentTimeMillis();
        long endTime = (callInfo.connectedTime > 0 ? currentTime : 0);

        return Math.max(0L, App.getAvailableTime() + callInfo.connectedTime - endTime);
    }

    /**
     * Called on each tick and after allowance changes, so the notification and observers share the
     * same numbers.
     */
    private void updateCallProgress() {
        updateNotification();

        notifyProgress(getCallLimit(), getRemainingTime(), getConnectedDuration());
    }

    private void setSpeakerOn(boolean enabled) {
        // The flag is stored even when no client or controller exists; observers are only notified
        // when the audio route actually changed.
        callInfo.speakerOn = enabled;

        if(App.getInstance().getSinchClient() != null) {
            audioController = App.getInstance().getSinchClient().getAudioController();

            if (audioController != null) {
                if (enabled) {
                    audioController.enableSpeaker();
                    notifySpeakerChanged();
                } else {
                    audioController.disableSpeaker();
                    notifySpeakerChanged();
                }
            }
        }
    }

    private void startDownloading() {
        Logger.log("call downloading");
        callInfo.state = CallSnapshot.State.DONWLOADING;
        callInfo.downloadStartTime = System.currentTimeMillis();

        updateNotification();

        notifyDownloading();
    }

    private void setInitState(Call call) {
        Logger.log("call initialized");
        callInfo.state = CallSnapshot.State.INIT;
        callInfo.initTime = System.currentTimeMillis();

        updateNotification();

        notifyInit();
    }

    /**
     * Also called from onCallEstablished when no ringing was reported, so the ringing timestamps,
     * timeout and speaker setting always exist before CONNECTED.
     */
    @Override
    public void onCallProgressing(Call call) {
        Logger.log("call ringing");

        callInfo.state = CallSnapshot.State.RINGING;
        callInfo.call = call;
        callInfo.ringing = true;
        callInfo.ringingTime = System.currentTimeMillis();

        // The preference is in seconds: 30 arms the timeout at 30000 ms. If the call connects
        // first, the runnable finds established set and does nothing.
        handler.postDelayed(pickupTimeoutRunnable,
                preferences.getInt("KEY_PICKUP_TIME_PERIOD", App.DEFAULT_PICKUP_TIME_PERIOD) * 1000);

        setSpeakerOn(callInfo.speakerOn);

        if(!ringer.isPlaying()) {
            ringer.play();
        }

        updateNotification();

        notifyRinging();
    }

    @Override
    public void onCallEstablished(Call call) {
        Logger.log("callDidEstablish");

        if(!callInfo.ringing) {
            onCallProgressing(call);
        }

        callInfo.state = CallSnapshot.State.CONNECTED;
        callInfo.call = call;
        callInfo.established = true;
        callInfo.connectedTime = System.currentTimeMillis();

        // The limit is counted from the connection moment using the current allowance;
        // onLicenseInfoDownloaded may reschedule it later.
        scheduleCallLimit(App.getTimeAllowance());

        handler.postDelayed(tickRunnable, 1000);

        EventLogger.getInstance().logCallStarted(callInfo.phoneNumber, callInfo.dialCount);

        ringer.stop();

        updateNotification();

        notifyConnected();
    }

    @Override
    public void onCallEnded(Call call) {
        Logger.log("callDidEnd");

        callInfo.call = null;

        // All four timers are cleared first, so none fires against the next dial or against the
        // reset state.
        handler.removeCallbacks(pickupTimeoutRunnable);
        handler.removeCallbacks(callLimitRunnable);
        handler.removeCallbacks(preEndSoundRunnable);
        handler.removeCallbacks(tickRunnable);

        // a number that rang but was not picked up is skipped and the next one is dialed
        if(callInfo.phoneNumber != null && !callInfo.established && callInfo.ringing && !callInfo.abortRequested) {
            Logger.log("try another number");

            // Flags are reset so the next dial starts clean, and triedNumbers grows so pickNumber
            // never returns this number again within the call.
            callInfo.state = CallSnapshot.State.RETRY;
            callInfo.triedNumbers.add(callInfo.phoneNumber);
            callInfo.ringing = false;
            callInfo.established = false;
            callInfo.abortRequested = false;

            notifyRetry();

            // May re-enter onCallEnded immediately when no number or credit remains, which then
            // takes the final branch.
            placeCall();
        } else {
            Logger.log("call completely ended");
            callInfo.state = CallSnapshot.State.INACTIVE;

            long endTime = System.currentTimeMillis();

            // With the state INACTIVE, this removes the notification and pushes final progress
            // values to observers.
            updateCallProgress();

            ringer.stop();

            // Reason priority: overtime, then user abort, then missing client, then no number,
            // else NO_REACHABILITY. For example, when the last number rang out and none remained,
            // phoneNumber is null and NO_NUMBERS is logged.
            if(callInfo.abortRequested || !callInfo.established) {
                EventLogger.AbortReason abortReason = EventLogger.AbortReason.NO_REACHABILITY;

                if (callInfo.overtime) {
                    abortReason = EventLogger.AbortReason.NO_CREDIT;
                } else if (callInfo.abortRequested) {
                    abortReason = EventLogger.AbortReason.USER_ABORT;
                } else if(App.getInstance().getSinchClient() == null) {
                    abortReason = EventLogger.AbortReason.NO_CLIENT;
                } else if(callInfo.phoneNumber == null) {
                    abortReason = EventLogger.AbortReason.NO_NUMBERS;
                }

                EventLogger.getInstance().logCallAborted(callInfo.phoneNumber, callInfo.dialCount, abortReason, endTime - callInfo.startTime);
            } else {
                // Reached only for an established call that was not aborted, so connectedTime is
                // set.
                long connectedDurationMillis = endTime - callInfo.connectedTime;

                preferences.edit().putInt("KEY_SUCCESSFUL_CALLS",
                        preferences.getInt("KEY_SUCCESSFUL_CALLS", 0) +1).apply();

                if(App.getInstance().getExtraTime() > 0) {
                    App.getInstance().setExtraTime(0L);
                    updateCallProgress();
                }

                RemoteTaskService.reportCallEnded(this, callInfo.phoneNumber, callInfo.callId, callInfo.connectedTime, endTime);

                // When neither overtime nor the caller ended it, the far side is assumed to have
                // hung up.
                EventLogger.HungUpBy hungUpBy = EventLogger.HungUpBy.TRANSLATOR;

                if (callInfo.overtime) {
                    hungUpBy = EventLogger.HungUpBy.OVERTIME;
                } else if (callInfo.callerHungUp) {
                    hungUpBy = EventLogger.HungUpBy.CALLER;
                }

                // Logs the whole span since the start tap, the wait between INIT and ringing, the
                // wait between ringing and answer, and the talk time.
                EventLogger.getInstance().logCallEnded(callInfo.phoneNumber, endTime - callInfo.startTime,
                        callInfo.ringingTime - callInfo.initTime, callInfo.connectedTime - callInfo.ringingTime,
                        connectedDurationMillis, callInfo.dialCount, hungUpBy);
            }

            updateNotification();

            notifyEnded();

            // The speaker is reset to on so that observers are notified with the same default the
            // fresh CallInfo starts with.
            setSpeakerOn(true);
            callInfo = new CallInfo();

            // onDestroy then finds the state INACTIVE and does not try to hang up again.
            stopSelf();
        }
    }

    /**
     * The warning is scheduled PRE_END_SOUND_OFFSET before the limit, and only when the limit is
     * longer than that offset.
     */
    private void scheduleCallLimit(long timeLimit) {
        handler.postDelayed(callLimitRunnable, timeLimit);

        if(timeLimit - App.PRE_END_SOUND_OFFSET > 0) {
            handler.postDelayed(preEndSoundRunnable, timeLimit - App.PRE_END_SOUND_OFFSET);
        }
    }

    /**
     * Each callback receives the live CallInfo rather than a copy, so later reads reflect ongoing
     * changes until the instance is replaced.
     */
    public interface CallObserver {
        void onDownloading(CallSnapshot callInfo);
        void onInit(CallSnapshot callInfo);
        void onRinging(CallSnapshot callInfo);
        void onConnected(CallSnapshot callInfo);
        void onEnded(CallSnapshot callInfo);
        void onRetry(CallSnapshot callInfo);
        void onProgress(long callLimit, long remainingTime, long connectedDuration);
        void onSpeakerChanged(boolean isOn);
    }

    /**
     * A read-only view of CallInfo for observers and binder clients.
     */
    public interface CallSnapshot {

        enum State {
            INACTIVE,
            /**
             * Spelled as shown throughout the service; it marks the wait for the number list.
             */
            DONWLOADING,
            INIT,
            RINGING,
            CONNECTED,
            RETRY
        }

        State getState();

        String getPhoneNumber();

        boolean isEstablished();

        boolean isAbortRequested();

        long getConnectedTime();

        int getDialCount();

        boolean isCallerHungUp();

        boolean isOvertime();
    }

    /**
     * One instance per call; the service mutates its public fields directly.
     */
    private class CallInfo implements CallSnapshot {
        public Call call;
        public String callId;
        public State state = State.INACTIVE;
        public String phoneNumber;
        /**
         * Defaults to on, matching the reset in onCallEnded.
         */
        public boolean speakerOn = true;
        /**
         * availableNumbers is replaced by onCallPrepared; triedNumbers collects numbers that rang
         * without answer during this call.
         */
        public Set<String> availableNumbers = new HashSet<>();
        public Set<String> triedNumbers = new HashSet<>();
        public boolean ringing = false;
        public boolean established = false;
        public boolean abortRequested = false;
        /**
         * Epoch milliseconds; 0 means that stage was not reached.
         */
        public long startTime = 0L;
        public long downloadStartTime = 0L;
        public long initTime = 0L;
        public long ringingTime = 0L;
        public long connectedTime = 0L;
        public int dialCount = 0;
        public boolean callerHungUp = false;
        public boolean overtime = false;

        @Override
        public State getState() {
            return state;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public boolean isEstablished() {
            return established;
        }

        @Override
        public boolean isAbortRequested() {
            return abortRequested;
        }

        @Override
        public long getConnectedTime() {
            return connectedTime;
        }

        @Override
        public int getDialCount() {
            return dialCount;
        }

        @Override
        public boolean isCallerHungUp() {
            return callerHungUp;
        }

        @Override
        public boolean isOvertime() {
            return overtime;
        }

        public boolean isSpeakerOn() {
            return speakerOn;
        }
    }

    /**
     * Recomputes the remaining time as allowance minus talk time so far: an allowance of 300000
     * with 100000 elapsed reschedules the limit at 200000.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicenseInfoDownloaded(AllowanceListResult res) {
        if(callInfo.state != CallSnapshot.State.INACTIVE) {
            long remainingTime = App.getTimeAllowance();

            if (callInfo.established) {
                long timeNow = System.currentTimeMillis();
                remainingTime -= timeNow - callInfo.connectedTime;
            }

            // With nothing left and no card the call ends as overtime; otherwise both timers are
            // replaced for a connected call.
            if (remainingTime <= 0L && !preferences.contains("KEY_USER_CARD_DIGITS")) {
                callInfo.overtime = true;
                callInfo.call.hangup();
            } else {
                if (callInfo.established) {
                    handler.removeCallbacks(callLimitRunnable);
                    handler.removeCallbacks(preEndSoundRunnable);

                    scheduleCallLimit(remainingTime);
                }
            }
        }

        // Runs even when no call is active, so observers still see the new allowance.
        updateCallProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallPrepared(StringListResult res) {
        if(callInfo.state == CallSnapshot.State.DONWLOADING) {
            // A null list becomes an empty set, so pickNumber returns null and the call ends as
            // NO_NUMBERS.
            callInfo.availableNumbers = (res.names == null ? Collections.<String>emptySet(): new HashSet<>(res.names));
            placeCall();
        }
    }

    /**
     * Shuffling a copy gives a random order without touching the stored set. Null is returned when
     * the set is empty or fully blacklisted.
     */
    private String pickNumber(Set<String> blacklisted) {
        List<String> copy = new ArrayList<>(callInfo.availableNumbers);
        Collections.shuffle(copy);

        String chosen = null;

        for (String num : copy) {
            if(!blacklisted.contains(num)) {
                chosen = num;
                break;
            }
        }

        return chosen;
    }

    private void updateNotification() {
        // 100 is used both as the foreground id and for cancel, so the notification posted below
        // is the one removed here.
        if(callInfo == null || callInfo.state == CallSnapshot.State.INACTIVE) {
            stopForeground(true);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(100);
        } else {
            long durationMsecs = getConnectedDuration();
            long remainingMsecs = getRemainingTime();
            long limitMsecs = getCallLimit();

            // Minutes and seconds, e.g. 185000 ms gives "03:05".
            String durationText = String.format("%02d:%02d", (durationMsecs / 1000) / 60, (durationMsecs / 1000) % 60);
            String remainingText = String.format("%02d:%02d", (remainingMsecs / 1000) / 60, (remainingMsecs / 1000) % 60);
            String limitText = String.format("%02d:%02d", (limitMsecs / 1000) / 60, (limitMsecs / 1000) % 60);

            // When a limit or remaining time is known, shows "limit / remaining", such as "10:00 /
            // 03:05"; otherwise shows the elapsed duration.
            String subStr = (remainingMsecs > 0 || limitMsecs > 0 ? limitText + " / " + remainingText : durationText);

            String contentText = getString(R.string.notification_msg_duration, subStr);

            Intent callIntent = new Intent(this, CallService.class);
            callIntent.setAction(callStartEndAction);

            // The button sends the start/end action, which onStartCommand turns into a hang-up or
            // an abort while a call is active.
            PendingIntent endingIntent = PendingIntent.getService(this, 0,
                    callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this, R.color.blue_default))
                    .setContentTitle(callInfo.state == CallSnapshot.State.CONNECTED ?
                        getString(R.string.notification_title_connected) :
                        getString(R.string.notification_title_calling))
                    .setContentText(contentText)
                    .addAction(R.drawable.ic_end_call, callInfo.state == CallSnapshot.State.CONNECTED ?
                        getString(R.string.action_hangup_call) :
                        getString(R.string.action_abort_call), endingIntent)
                    .setAutoCancel(false);

            Intent mainIntent = new Intent(this, MainActivity.class);

            builder.setContentIntent(PendingIntent.getActivity(this, 100, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Keeps the service in the foreground while a call is in progress, and refreshes the
            // text each time it is called.
            startForeground(100, builder.build());
        }
    }

    @Override
    public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        Logger.log("onShouldSendPushNotification");

        for (PushPair pp : pushPairs) {
            RemoteTaskService.sendSinchPushMessage(this, new String(pp.getPushData()), pp.getPushPayload());
        }
    }

    private void notifyDownloading() {
        for (CallObserver observer : observers) {
            observer.onDownloading(callInfo);
        }
    }

    private void notifyInit() {
        for (CallObserver observer : observers) {
            observer.onInit(callInfo);
        }
    }

    private void notifyRinging() {
        for (CallObserver observer : observers) {
            observer.onRinging(callInfo);
        }
    }

    private void notifyConnected() {
        for (CallObserver observer : observers) {
            observer.onConnected(callInfo);
        }
    }

    private void notifyEnded() {
        for (CallObserver observer : observers) {
            observer.onEnded(callInfo);
        }
    }

    private void notifyRetry() {
        for (CallObserver observer : observers) {
            observer.onRetry(callInfo);
        }
    }

    private void notifyProgress(long callLimit, long remainingTime, long connectedDuration) {
        for (CallObserver observer : observers) {
            observer.onProgress(callLimit, remainingTime, connectedDuration);
        }
    }

    /**
     * Reads the flag from callInfo, which setSpeakerOn has just updated.
     */
    private void notifySpeakerChanged() {
        for (CallObserver observer : observers) {
            observer.onSpeakerChanged(callInfo.isSpeakerOn());
        }
    }

    /**
     * In-process binding only; getCallInfo returns the live CallInfo, and the time getters compute
     * fresh values on each call.
     */
    public class LocalBinder extends Binder {
        public void addObserver(CallObserver observer) {
            if(!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void removeObserver(CallObserver observer) {
            observers.remove(observer);
        }

        public CallSnapshot getCallInfo() {
            return callInfo;
        }

        public long getElapsed() {
            return getConnectedDuration();
        }

        public long getCallLimit() {
            return CallService.this.getCallLimit();
        }

        public long getRemainingTime(){
            return CallService.this.getRemainingTime();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance.
        return binder;
    }
}
