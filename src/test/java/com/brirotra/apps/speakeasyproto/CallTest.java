/*
 * Drives the call button end to end against the Call returned by farEnd() and the local backend.
 * Each test sets up a user, clicks the call button, makes the far end ring, answer or hang up, and
 * moves time on. It then checks the button colour, the call notification, the events in answers()
 * and what the backend recorded. Button state is read from rendered pixels, so the class runs
 * under native graphics.
 */
package com.brirotra.apps.speakeasyproto;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brirotra.apps.speakeasyproto.events.StringListResult;
import com.brirotra.apps.speakeasyproto.receiver.PushReceiver;
import com.sinch.android.rtc.calling.Call;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With native graphics, View.draw puts real pixels into the bitmap that buttonColors samples, and
 * every colour check depends on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest extends AppTestSupport {
    /** The colour at the button's centre and at its ring's 3 o'clock. */
    private int[] buttonColors(MainActivity main) {
        return buttonColors(main, R.id.btn_call);
    }

    /**
     * Renders the view into an ARGB bitmap of its own size and samples two pixels. For a 200 by
     * 200 button these are (100, 50) and (198, 100). The view must already be laid out with a
     * non-zero size.
     */
    private int[] buttonColors(MainActivity main, int id) {
        View button = main.findViewById(id);
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        return new int[]{bitmap.getPixel(button.getWidth() / 2, button.getHeight() / 4),
                bitmap.getPixel(button.getWidth() - 2, button.getHeight() / 2)};
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void connectedCallShowsProgressAndItsNotificationEndsIt() throws Exception {
        MainActivity main = registeredUserOnMain("caller@example.com");
        assertEquals(color(R.color.blue_default), buttonColors(main)[0]);

        click(main, R.id.btn_call);
        assertEquals(color(R.color.yellow), buttonColors(main)[0]);
        // pushes holds {data, payload} pairs, so index 1 is the JSON payload of the first push the
        // click sent.
        String payload = backend.pushes.get(0)[1];
        assertTrue(payload, payload.matches(".*\"to\":\"\\+4930.*"));
        assertTrue(payload, payload.contains("\"user_id\":\"" + App.getUserAccount().getId() + "\""));
        assertTrue(payload, payload.contains("\"device\":\"android\""));

        farEnd().remoteRings();
        pump();
        farEnd().remoteAnswers();
        // wait(60) is what later shows up as Length=60 in the call-ended event.
        wait(60);
        assertEquals(color(R.color.green_valid), buttonColors(main)[0]);
        // the orange progress wedge shows in the ring, under the circle's shadow
        assertTrue(Color.red(buttonColors(main)[1]) > 200);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
        assertEquals("Time: 10:00 / 09:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the first action of the call notification (id 100) hangs up as the caller, just
        // as the button would.
        notification.actions[0].actionIntent.send();
        pump();

        assertEquals(color(R.color.blue_default), buttonColors(main)[0]);
        assertTrue(answers(), answers().contains("Call ended {Attempts=1, Hung up=\"CALLER\", Length=60"));
        // The backend gives a new account 600000 ms and charges endTime minus connectedTime. So 60
        // s of talk leaves 600000 - 60000 = 540000.
        assertEquals(540000L, App.getTimeAllowance());
        assertTrue(backend.log.toString().contains("\"connectedTime\""));
    }

    @Test
    public void translatorHangingUpEndsTheFreeCallAndNoCreditIsLeft() throws Exception {
        MainActivity main = skippedUserOnMain();
        // freeCall ends with the translator hanging up, so the free call is spent. The next click
        // is refused before any dialling, hence Attempts=0.
        freeCall(main);
        assertTrue(answers(), answers().contains("Hung up=\"TRANSLATOR\""));

        click(main, R.id.btn_call);
        assertTrue(answers(), answers().contains("Call aborted {Attempts=0, Length="));
        assertTrue(answers(), answers().contains("Type=\"NO_CREDIT\"}"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void limitWithoutCardCutsTheCallAfterTheWarningAndOffersMoreTime() throws Exception {
        MainActivity main = skippedUserOnMain();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (String clip : new String[]{"overtime", "end"}) {
            // ShadowMediaPlayer needs a MediaInfo for each data source it is given. Both raw clips
            // get one with a 300 ms length so they can be prepared and played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                    + app.getPackageName() + "/" + app.getResources().getIdentifier(clip, "raw", app.getPackageName()))),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        click(main, R.id.btn_call);
        farEnd().remoteAnswers();
        // At 140 s no audio focus has been asked for yet. By 160 s the warning clip has asked for
        // focus on the voice-call stream while the call is still connected.
        wait(140);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        wait(20);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(color(R.color.green_valid), buttonColors(main)[0]);

        wait(30);
        assertTrue(answers(), answers().contains("Hung up=\"OVERTIME\""));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(main, PeriodEndActivity.class);
    }

    @Test
    public void withACardTheCallGoesOnPastTheLimit() throws Exception {
        register(openOnboarding(), "card@example.com", "secret");
        // The card is given before activation, so the account fetched afterwards already carries
        // activeCard.
        backend.giveCard("card@example.com", "visa", "4242");
        activate("card@example.com");
        PendingUserActivity pending = follow(launch(null), PendingUserActivity.class);
        click(pending, R.id.btn_continue);
        MainActivity main = follow(pending, MainActivity.class);

        click(main, R.id.btn_call);
        farEnd().remoteAnswers();
        // 700 s runs past the 600 s allowance of a new account, yet the call stays connected
        // because of the card.
        wait(700);
        assertEquals(color(R.color.green_valid), buttonColors(main)[0]);
        click(main, R.id.btn_call);
        assertTrue(answers(), answers().contains("Hung up=\"CALLER\", Length=700"));
        // The backend charges at most what is left: min(700000, 600000 - 0) = 600000 ms. So the
        // allowance ends at zero, not below it.
        assertEquals(0L, App.getTimeAllowance());
    }

    @Test
    public void unansweredNumbersAreReportedAndTheNextIsDialledUntilNoneIsLeft() throws Exception {
        OnboardingActivity onboarding = openOnboarding();
        choosePair(onboarding, 1);
        click(onboarding, R.id.btn_skip);
        MainActivity main = follow(onboarding, MainActivity.class);

        click(main, R.id.btn_call);
        Call first = farEnd();
        first.remoteRings();
        wait(30);
        // A skipped user has no account, so the report carries token null. The backend then
        // returns an empty allowance list.
        assertTrue(backend.log.toString(), backend.log.toString().contains("reportNoPickup: {\"token\":null,\"number\":\"+4420700"));
        // Ringing 30 s without an answer makes the app dial a new Call, and the button stays
        // yellow meanwhile.
        assertNotSame(first, farEnd());
        assertEquals(color(R.color.yellow), buttonColors(main)[0]);

        farEnd().remoteRings();
        wait(30);
        // The second number also goes unanswered. Two 30 s waits give Length=60, and with no
        // number left the call ends as NO_NUMBERS.
        assertTrue(answers(), answers().contains("Call aborted {Attempts=2, Length=60"));
        assertTrue(answers(), answers().contains("Type=\"NO_NUMBERS\"}"));
        assertEquals(color(R.color.blue_default), buttonColors(main)[0]);
    }

    @Test
    public void callerAbortsBeforeTheAnswer() throws Exception {
        MainActivity main = skippedUserOnMain();
        click(main, R.id.btn_call);
        farEnd().remoteRings();
        pump();
        click(main, R.id.btn_call);
        assertTrue(answers(), answers().contains("Type=\"USER_ABORT\"}"));
    }

    @Test
    public void callThatFailsBeforeRingingIsNotRetried() throws Exception {
        MainActivity main = skippedUserOnMain();
        click(main, R.id.btn_call);
        // Hanging up before any ringing is not redialled, unlike an unanswered call, so Attempts
        // stays 1.
        farEnd().remoteHangsUp();
        pump();
        assertTrue(answers(), answers().contains("Call aborted {Attempts=1, Length=0, Number="));
        assertTrue(answers(), answers().contains("Type=\"NO_REACHABILITY\"}"));
    }

    @Test
    public void callWithoutAStartedClientIsAbortedAndStartsTheClient() throws Exception {
        MainActivity main = skippedUserOnMain();
        // the client restarts: it is started on the main looper's next turn
        App.getInstance().startSinchClient();
        // performClick runs no looper turn, so the restart queued above has not happened yet when
        // the button is pressed.
        main.findViewById(R.id.btn_call).performClick();
        callService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // the number list arrives before that turn
        EventBus.getDefault().post(new StringListResult(Collections.singletonList("+4930100001")));
        // Without a started client the call is aborted as NO_CLIENT. Only pump() lets the queued
        // restart run, after which the client exists.
        assertTrue(answers(), answers().contains("Type=\"NO_CLIENT\"}"));
        pump();
        assertNotNull(App.getInstance().getSinchClient());
    }

    @Test
    public void speakerToggles() throws Exception {
        MainActivity main = skippedUserOnMain();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(main, R.id.btn_speaker);
        assertFalse(audio.isSpeakerphoneOn());
        // Colour 0 is fully transparent. The button shows no fill there while the speaker is off
        // and the default blue while it is on.
        assertEquals(0, buttonColors(main, R.id.btn_speaker)[0]);
        click(main, R.id.btn_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(color(R.color.blue_default), buttonColors(main, R.id.btn_speaker)[0]);
        assertTrue(answers(), answers().contains("Speaker toggled {To state=\"Off\"}"));
    }

    @Test
    public void pushPayloadIsRelayedToTheCallingClient() {
        String action = app.getPackageName() + ".PUSH_MESSAGE";
        // Only the broadcast that carries the Sinch extra reaches the client, so the SinchClient
        // tag logs exactly one line, ending with that JSON.
        app.sendBroadcast(new Intent(action));
        app.sendBroadcast(new Intent(action).putExtra(PushReceiver.INTENT_EXTRA_SINCH_KEY, "{\"call\":1}"));
        pump();
        List<ShadowLog.LogItem> relayed = ShadowLog.getLogsForTag("SinchClient");
        assertEquals(1, relayed.size());
        assertTrue(relayed.get(0).msg.endsWith(": {\"call\":1}"));
    }
}
