package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sinch.android.rtc.calling.CallClient;

/**
 * STAND-IN for the Sinch calling SDK's client, which is not served. With CallClient and Call it
 * plays the calling service and the phone at the far end; callbacks arrive on the main looper, as
 * a real client's do. The client is started asynchronously, on the main looper's next turn.
 */
public class SinchClient {
    private final String userId;
    private final CallClient callClient;
    private final AudioController audioController;
    private boolean started;

    public SinchClient(Context context, String userId) {
        this.userId = userId;
        this.callClient = new CallClient(userId);
        this.audioController = new AudioController(context);
    }

    public void start() {
        // Starting here cannot fail and reports to no listener: isStarted turns true only once
        // this posted task runs on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                started = true;
            }
        });
    }

    public boolean isStarted() {
        return started;
    }

    public CallClient getCallClient() {
        return callClient;
    }

    public AudioController getAudioController() {
        return audioController;
    }

    /**
     * A push payload for this user reaches the calling service. This app takes no incoming calls,
     * so the stand-in only records it in the log.
     */
    public void relayRemotePushNotificationPayload(String payload) {
        Log.i("SinchClient", "push payload for " + userId + ": " + payload);
    }
}
