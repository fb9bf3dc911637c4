/*
 * Each public static helper builds a JSON body, mostly holding the stored account's token, and
 * queues it through start as an intent whose action names the endpoint. onHandleIntent runs on the
 * IntentService worker thread, one intent at a time, and posts that body. For account actions it
 * stores the account and its allowances in App before posting the event. Success and failure post
 * the same event class for a given action, so a subscriber has to check which constructor filled
 * it.
 */
package com.brirotra.apps.speakeasyproto.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brirotra.apps.speakeasyproto.App;
import com.brirotra.apps.speakeasyproto.R;
import com.brirotra.apps.speakeasyproto.events.AccountResult;
import com.brirotra.apps.speakeasyproto.events.AllowanceListResult;
import com.brirotra.apps.speakeasyproto.events.EmptyResult;
import com.brirotra.apps.speakeasyproto.events.StringListResult;
import com.brirotra.apps.speakeasyproto.model.Account;
import com.brirotra.apps.speakeasyproto.model.Allowance;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends the app's requests to the backend (POST base URL/api/ACTION with a JSON body) off the main
 * thread, and posts each result on EventBus as the type its subscriber takes. A failure posts the
 * same type with the HTTP status and body, or -1 and the exception's message.
 */
public class RemoteTaskService extends IntentService {
    /**
     * The intent extra that carries the request body as a JSON string.
     */
    private static final String EXTRA_BODY = "EXTRA_BODY";
    private static final Gson gson = new Gson();

    public RemoteTaskService() {
        super("RemoteTaskService");
    }

    /**
     * Carries the HTTP status so onHandleIntent can report it; any other IOException reports -1.
     */
    private static class HttpException extends IOException {
        final int status;

        HttpException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The answer arrives as AccountResult.ExpiredResult in both outcomes.
     */
    public static void createUser(Context context, String email, String passwordHash, String languagePair, boolean skipped) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("passwordHash", passwordHash);
        body.addProperty("languagePair", languagePair);
        body.addProperty("skipped", skipped);
        start(context, "createUser", body);
    }

    /**
     * The answer arrives as AccountResult.FailedResult in both outcomes.
     */
    public static void loginUser(Context context, String email, String passwordHash) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("passwordHash", passwordHash);
        start(context, "loginUser", body);
    }

    public static void resetPassword(Context context, String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        start(context, "resetPassword", body);
    }

    /**
     * The answer arrives as AccountResult.CancelledResult in both outcomes.
     */
    public static void updatePassword(Context context, String email, String passwordHash, String token) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("passwordHash", passwordHash);
        body.addProperty("token", token);
        start(context, "updatePassword", body);
    }

    /** Refreshes the stored account by its token. */
    public static void refreshAccount(Context context) {
        // With no stored account the body carries a null token, which Gson's addProperty writes as
        // JSON null.
        start(context, "refreshAccount", withToken(App.getUserAccount()));
    }

    /** The translators' numbers for the language pair chosen on the onboarding screen. */
    public static void downloadNumbers(Context context, Account account) {
        // The account is passed in rather than read from App. The language pair is null if none
        // was ever stored.
        JsonObject body = withToken(account);
        body.addProperty("languagePair", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("KEY_SELECTED_LANGUAGE_PAIR", null));
        start(context, "downloadNumbers", body);
    }

    public static void reportCallPlaced(Context context) {
        // On success the allowance list in the reply is stored and posted.
        start(context, "reportCallPlaced", withToken(App.getUserAccount()));
    }

    public static void reportCallEnded(Context context, String number, String callId, long connectedTime, long endTime) {
        JsonObject body = withToken(App.getUserAccount());
        body.addProperty("number", number);
        body.addProperty("callId", callId);
        body.addProperty("connectedTime", connectedTime);
        body.addProperty("endTime", endTime);
        start(context, "reportCallEnded", body);
    }

    public static void reportNoPickup(Context context, String number, long time) {
        JsonObject body = withToken(App.getUserAccount());
        body.addProperty("number", number);
        body.addProperty("time", time);
        start(context, "reportNoPickup", body);
    }

    public static void sendSinchPushMessage(Context context, String pushData, String payload) {
        JsonObject body = new JsonObject();
        body.addProperty("pushData", pushData);
        body.addProperty("payload", payload);
        start(context, "sendPush", body);
    }

    /**
     * Shared by every request that needs a token; a null account gives a null token instead of an
     * exception.
     */
    private static JsonObject withToken(Account account) {
        JsonObject body = new JsonObject();
        body.addProperty("token", account != null ? account.getToken() : null);
        return body;
    }

    /**
     * Intents carry strings, so the body is serialized here and parsed back in onHandleIntent. The
     * action string is reused as the endpoint name in post.
     */
    private static void start(Context context, String action, JsonObject body) {
        context.startService(new Intent(context, RemoteTaskService.class).setAction(action)
                .putExtra(EXTRA_BODY, body.toString()));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        JsonObject body = JsonParser.parseString(intent.getStringExtra(EXTRA_BODY)).getAsJsonObject();
        EventBus bus = EventBus.getDefault();
        try {
            // Any status of 400 or more, like a network failure, jumps to the catch below.
            String response = post(action, body);
            switch (action) {
                case "createUser":
                    // storeAccount makes a second request for the allowances before this event is
                    // posted, so subscribers find App already updated.
                    bus.post(new AccountResult.ExpiredResult(storeAccount(response)));
                    break;
                case "loginUser":
                    bus.post(new AccountResult.FailedResult(storeAccount(response)));
                    break;
                case "resetPassword":
                    bus.post(new EmptyResult());
                    break;
                case "updatePassword":
                    bus.post(new AccountResult.CancelledResult(storeAccount(response)));
                    break;
                case "refreshAccount":
                    bus.post(new AccountResult.ActiveResult(storeAccount(response)));
                    // The list posted here is read back from App, where storeAccount has just
                    // written it.
                    bus.post(new AllowanceListResult(App.getAllowances()));
                    break;
                case "downloadNumbers":
                    // The reply is a JSON array of strings and is not stored.
                    bus.post(new StringListResult(gson.<List<String>>fromJson(response,
                            new TypeToken<List<String>>() {}.getType())));
                    break;
                case "reportCallPlaced":
                case "reportCallEnded":
                    // Both report calls answer with the new allowance list, which replaces the
                    // stored one.
                    bus.post(new AllowanceListResult(storeAllowances(response)));
                    break;
            }
        } catch (IOException e) {
            // Example: a 401 reply gives code 401 with the reply body as message; a refused
            // connection gives -1 with the exception's message.
            int code = e instanceof HttpException ? ((HttpException) e).status : -1;
            String message = e.getMessage();
            switch (action) {
                case "createUser":
                    bus.post(new AccountResult.ExpiredResult(code, message));
                    break;
                case "loginUser":
                    bus.post(new AccountResult.FailedResult(code, message));
                    break;
                case "resetPassword":
                    bus.post(new EmptyResult(code, message));
                    break;
                case "updatePassword":
                    bus.post(new AccountResult.CancelledResult(code, message));
                    break;
                case "refreshAccount":
                    // A failed refresh posts no allowance list.
                    bus.post(new AccountResult.ActiveResult(code, message));
                    break;
                case "downloadNumbers":
                    bus.post(new StringListResult(code, message));
                    break;
                case "reportCallPlaced":
                case "reportCallEnded":
                    bus.post(new AllowanceListResult(code, message));
                    break;
            }
        }
    }

    /** Stores the account and its allowances through App. */
    private Account storeAccount(String json) throws IOException {
        // The allowances request uses the token from this reply. The account is written only after
        // that request succeeds; if it fails, the IOException leaves the stored account unchanged
        // and the action's failure event is posted.
        Account account = gson.fromJson(json, Account.class);
        JsonObject body = withToken(account);
        storeAllowances(post("allowances", body));
        App.setUserAccount(account);
        return account;
    }

    private static List<Allowance> storeAllowances(String json) {
        // Gson yields null for an empty reply. App then stores JSON null, which getAllowances
        // reads as an empty list.
        List<Allowance> allowances = gson.fromJson(json, new TypeToken<List<Allowance>>() {}.getType());
        App.setAllowances(allowances);
        return allowances;
    }

    private String post(String action, JsonObject body) throws IOException {
        // The base URL comes from the backend_base_url string resource, and the action is appended
        // after /api/.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                getString(R.string.backend_base_url) + "/api/" + action).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the declared charset.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so for 400 and above
            // the error stream is read instead.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) {
                throw new HttpException(status, text);
            }
            return text;
        } finally {
            // Runs after a success and after every exception.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until end of stream, holding the whole reply in memory.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8, whatever charset the reply declares.
        return bytes.toString("UTF-8");
    }
}
