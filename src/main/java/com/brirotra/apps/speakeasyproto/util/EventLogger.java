/*
 * Sends named analytics events to both Crashlytics Answers and Flurry through one shared path.
 * Each public log method builds a map of string attributes and, for call events, a separate map of
 * numeric metrics, then passes them to sendEvent. sendEvent copies both maps into an Answers
 * CustomEvent. It then merges the numbers into the string map as text, so Flurry receives the same
 * attributes. One lazily created instance is shared via getInstance. The two enums name who ended
 * a call and why it was aborted, and their constant names are sent as attribute values.
 */
package com.brirotra.apps.speakeasyproto.util;

import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.brirotra.apps.speakeasyproto.App;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class EventLogger {

    /**
     * Set on the first getInstance call; the logger keeps no other state.
     */
    private static EventLogger instance;

    private EventLogger() {
    }

    /**
     * Creates the logger on first use; every later call returns that same object.
     */
    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logScreen(final String screenName) {
        final Map<String, String> screenData = new HashMap<>();
        screenData.put("Screen", screenName);
        logEvent("Screen displayed", screenData);
    }

    /**
     * Events without attributes pass null, which sendEvent replaces with an empty map.
     */
    public void logSignedUp() {
        logEvent("Signed Up", null);
    }

    public void logLoggedIn() {
        logEvent("Logged In", null);
    }

    public void logPasswordReset() {
        logEvent("Password Reset", null);
    }

    public void logPasswordUpdated() {
        logEvent("Password Updated", null);
    }

    public void logSignUpSkipped() {
        logEvent("SignUp Skipped", null);
    }

    public void logCardAdded(String cardBrand) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("Brand", cardBrand);
        logEvent("Card added", parameters);
    }

    public void logDiscountCodeAdded(String discount) {
        final Map<String, String> discountCodeData = new HashMap<String, String>();
        discountCodeData.put("Code", discount);
        logEvent("Discount Code added", discountCodeData);
    }


    /**
     * The callee is added only when non-null, so the "Number" attribute is absent rather than
     * null; the attempt count travels as a numeric metric.
     */
    public void logCallStarted(final String lastCallee, final int attempts) {
        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCallee != null) {
            callData.put("Number", lastCallee);
        }
        final Map<String, Number> callMetrics = new HashMap<String, Number>();
        callMetrics.put("Attempts", attempts);
        sendEvent("Call started", callData, callMetrics);
    }


    /**
     * Each duration is in seconds under its own metric key. hungUpBy must be non-null because its
     * name() is sent as "Hung up".
     */
    public void logCallEnded(final String lastCallee,
                             final long totalCallDurationSeconds,
                             final long callDurationReachingSeconds,
                             final long callDurationRingingSeconds,
                             final long callDurationConnectingSeconds,
                             final int attempts, final HungUpBy hungUpBy) {
        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCallee != null) {
            callData.put("Number", lastCallee);
        }
        callData.put("Hung up", hungUpBy.name());
        final Map<String, Number> callMetrics = new HashMap<String, Number>();
        callMetrics.put("Length", totalCallDurationSeconds);
        callMetrics.put("Length reaching", callDurationReachingSeconds);
        callMetrics.put("Length ringing", callDurationRingingSeconds);
        callMetrics.put("Length call", callDurationConnectingSeconds);
        callMetrics.put("Attempts", attempts);
        sendEvent("Call ended", callData, callMetrics);
    }

    /**
     * The constant name, such as "OVERTIME", is the attribute value sent for call-ending and
     * rating events.
     */
    public enum HungUpBy {CALLER, TRANSLATOR, OVERTIME}


    /**
     * reason must be non-null; its constant name is recorded under "Type" beside the aborted
     * duration and attempts.
     */
    public void logCallAborted(String lastCalledNumber, int callAttempts, AbortReason reason, long callDurationAborted) {
        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCalledNumber != null) {
            callData.put("Number", lastCalledNumber);
        }
        callData.put("Type", reason.name());
        final Map<String, Number> callMetrics = new HashMap<>();
        callMetrics.put("Length", callDurationAborted);
        callMetrics.put("Attempts", callAttempts);
        sendEvent("Call aborted", callData, callMetrics);
    }

    public enum AbortReason {NO_REACHABILITY, NO_NUMBERS, NO_CLIENT, USER_ABORT, OVERTIME, NO_CREDIT}

    public void logNoPickup(final String lastCallee) {
        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCallee != null) {
            callData.put("Number", lastCallee);
        }
        logEvent("No pickup", callData);
    }


    /**
     * A rating reason is attached only when non-blank. The float rating goes in as a metric, so
     * for example 4.5 reaches Flurry as the text "4.5".
     */
    public void logCallRated(final String lastCallee,
                             final long totalCallDurationSeconds,
                             final HungUpBy hungUpBy,
                             final float rating,
                             final String ratingReason) {

        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCallee != null) {
            callData.put("Number", lastCallee);
        }
        callData.put("Hung up", hungUpBy.name());
        if (Utils.isNotBlank(ratingReason)) {
            callData.put("Reason", ratingReason);
        }
        final Map<String, Number> callMetrics = new HashMap<String, Number>();
        callMetrics.put("Length call", totalCallDurationSeconds);
        callMetrics.put("Rating", rating);
        sendEvent("Call rated", callData, callMetrics);
    }

    public void logCallNotRated(final String lastCallee, final long totalCallDurationSeconds, final HungUpBy hungUpBy) {
        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCallee != null) {
            callData.put("Number", lastCallee);
        }
        callData.put("Hung up", hungUpBy.name());
        final Map<String, Number> callMetrics = new HashMap<String, Number>();
        callMetrics.put("Length call", totalCallDurationSeconds);
        sendEvent("Call not rated", callData, callMetrics);
    }


    public void logSpeakerToggled(final String lastCallee, final boolean speakerOn) {
        final Map<String, String> callData = new HashMap<String, String>();
        if (lastCallee != null) {
            callData.put("Number", lastCallee);
        }
        callData.put("To state", speakerOn ? "On" : "Off");
        logEvent("Speaker toggled", callData);
    }


    /**
     * The callback name is always recorded, while a blank error message is left out.
     */
    public void logSinClientError(String callbackMethod, String errorMessage) {
        final Map<String, String> data = new HashMap<String, String>();
        data.put("Event", callbackMethod);
        if (Utils.isNotBlank(errorMessage)) {
            data.put("Error", errorMessage);
        }
        logEvent("Sin Client", data);
    }


    /**
     * The id is recorded under "Type"; TaskReceiver passes its reminder preference key here.
     */
    public void logNotificationScheduled(String notificationId) {
        final Map<String, String> data = new HashMap<>();
        data.put("Type", notificationId);
        logEvent("Notification scheduled", data);
    }

    public void logNotificationDisplayed(String notificationId) {
        final Map<String, String> data = new HashMap<>();
        data.put("Type", notificationId);
        logEvent("Notification displayed", data);
    }

    private void logEvent(final String eventName, final Map<String, String> parameters) {
        sendEvent(eventName, parameters, null);
    }


    /**
     * Every log method ends here, so a change in this method affects all events for both services.
     */
    private void sendEvent(final String eventName, Map<String, String> parameters, final Map<String, Number> numericParameters) {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        // Replacing null lets the attribute loop and the numeric merge below run without null
        // checks.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        // collect the relevant parameters for publishing data
        final CustomEvent parameterizedEvent = new CustomEvent(eventName);
        // String attributes are copied to Answers first, before the map is enlarged with numeric
        // text.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            parameterizedEvent.putCustomAttribute(entry.getKey(), entry.getValue());
        }
        if (numericParameters != null) {
            for (Map.Entry<String, Number> entry : numericParameters.entrySet()) {
                parameterizedEvent.putCustomAttribute(entry.getKey(), entry.getValue());
                // This adds to the caller's map, so numbers go to Answers as numbers and to Flurry
                // as text; for example, long 42 becomes "42".
                parameters.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        Answers.getInstance().logCustom(parameterizedEvent);

        // Flurry gets the merged string map, so it sees both string and numeric attributes under
        // the same keys.
        FlurryAgent.logEvent(eventName, parameters);
    }
}
