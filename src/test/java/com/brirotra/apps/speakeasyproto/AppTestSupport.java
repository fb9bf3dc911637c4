/*
 * Base for Robolectric tests that drive the whole app. Before each test it starts BackendServer on
 * the port named in backend_base_url and binds CallService to a single instance. After each test
 * it stops the server and resets EventBus. pump alternates idling the main looper with running
 * queued service intents until none are left. The flow helpers (launch, onboarding, registration,
 * activation, calls) all end with a pump, so the app is idle when they return.
 */
package com.brirotra.apps.speakeasyproto;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.brirotra.apps.speakeasyproto.services.CallService;
import com.brirotra.apps.speakeasyproto.services.RemoteTaskService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowLog;

import com.sinch.android.rtc.calling.Call;

import java.io.IOException;
import java.time.Duration;
import java.lang.reflect.Field;
import java.net.URL;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: the backend stand-in on the port of the base-URL setting, the
 * services that the app starts run in turn, and the activities that it opens launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected BackendServer backend;
    protected Application app;
    /**
     * One instance for the whole test; both bindService and started commands reach it.
     */
    protected CallService callService;

    @Before
    public void startBackend() throws IOException {
        // Robolectric creates the App before @Before runs, so the instance is already set.
        app = App.getInstance();
        String url = app.getString(R.string.backend_base_url);
        // The port is the text after the last colon, so a base URL ending in :8080 gives 8080; the
        // URL must end in a port with no path after it.
        backend = BackendServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        callService = Robolectric.buildService(CallService.class).create().get();
        // Makes MainActivity's bindService connect to this callService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallService.class), callService.onBind(null));
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        // EventBus's default bus is static: a fresh one for each test
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // Setting the private static field to null makes getDefault build a new bus, which drops
        // the subscribers this test left behind.
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the services the app started and the main looper, until nothing is left. */
    protected void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        do {
            // Idles first so main-thread work, such as EventBus MAIN deliveries, runs before the
            // next service intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowApp.getNextStartedService();
            if (intent == null) {
                break;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(RemoteTaskService.class.getName())) {
                // Each RemoteTaskService intent gets a fresh service and runs on the test thread
                // before the loop continues.
                Robolectric.buildIntentService(RemoteTaskService.class, intent).create().handleIntent();
            } else if (service.equals(CallService.class.getName())) {
                // Every command uses start id 1. Intents for any other service are dequeued and
                // ignored.
                callService.onStartCommand(intent, 0, 1);
            }
        } while (true);
    }

    /** Launches what the given activity started last, as the host would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) throws ClassNotFoundException {
        // Pumps first so an activity started from a pending request has already been recorded.
        pump();
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        // The second pump lets the new activity's requests and bindings settle.
        pump();
        return controller.get();
    }

    protected OnboardingActivity openOnboarding() throws Exception {
        // With no account and no skip, the splash opens onboarding.
        return follow(launch(null), OnboardingActivity.class);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    protected void choosePair(OnboardingActivity onboarding, int index) {
        ((Spinner) onboarding.findViewById(R.id.spinner_lang_pairs)).setSelection(index);
        pump();
    }

    /** Fills the registration form in and sends it. */
    protected void register(OnboardingActivity onboarding, String email, String password) {
        type(onboarding, R.id.input_email, email);
        type(onboarding, R.id.input_email_2, email);
        type(onboarding, R.id.input_password, password);
        choosePair(onboarding, 0);
        ((CheckBox) onboarding.findViewById(R.id.checkbox_terms)).setChecked(true);
        click(onboarding, R.id.btn_go);
    }

    /** The link that the backend logged last, with the given words in its line. */
    protected String linkFromBackendLog(String words) {
        String link = null;
        for (String line : backend.log) {
            if (line.contains(words)) {
                // The link is the last space-separated word of the line. A later match overwrites
                // an earlier one, and null means no line matched.
                link = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return link;
    }

    /** Follows the account's activation link, as its owner would. */
    protected void activate(String email) throws IOException {
        // Reading the stream sends the GET request to the backend, as a browser following the link
        // would.
        new URL(linkFromBackendLog("activation link for " + email)).openStream().close();
    }

    /** Registers, activates the account, and starts the app again: through the pending screen to the call screen. */
    protected MainActivity registeredUserOnMain(String email) throws Exception {
        register(openOnboarding(), email, "secret");
        activate(email);
        // follow asserts that this second launch ends on the pending screen.
        PendingUserActivity pending = follow(launch(null), PendingUserActivity.class);
        click(pending, R.id.btn_continue);
        return follow(pending, MainActivity.class);
    }

    protected MainActivity skippedUserOnMain() throws Exception {
        OnboardingActivity onboarding = openOnboarding();
        click(onboarding, R.id.btn_skip);
        return follow(onboarding, MainActivity.class);
    }

    protected Call farEnd() {
        // Works only once the Sinch client has started and a call exists; otherwise a null is
        // dereferenced.
        return App.getInstance().getSinchClient().getCallClient().getCurrentCall();
    }

    protected void wait(int seconds) {
        // idleFor advances the looper clock and fires the timers due in that span, then the
        // services are pumped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        pump();
    }

    /** A free call, answered and hung up by the translator after ten seconds. */
    protected void freeCall(MainActivity main) {
        click(main, R.id.btn_call);
        // The far end answers at once, so the ten seconds count as connected time.
        farEnd().remoteAnswers();
        wait(10);
        farEnd().remoteHangsUp();
        pump();
    }

    /** The events that reached the Answers stand-in. */
    protected String answers() {
        StringBuilder events = new StringBuilder();
        // Collected from the log tag Answers, one message per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    protected SplashScreenActivity launch(Intent intent) {
        // setup runs create, start and resume; pump then lets the splash's requests finish.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        pump();
        return splash;
    }
}
