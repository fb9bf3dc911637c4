package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.PushPair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the Sinch calling SDK's call. Listener callbacks are posted to the main looper.
 * remoteRings, remoteAnswers and remoteHangsUp play the phone at the far end.
 */
public class Call {
    private enum State { INITIATING, RINGING, ESTABLISHED, ENDED }

    private final String callId = UUID.randomUUID().toString();
    private final List<CallListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.INITIATING;

    Call() {
    }

    public String getCallId() {
        return callId;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public void hangup() {
        if (state != State.ENDED) {
            state = State.ENDED;
            post(State.ENDED, null);
        }
    }

    public void remoteRings() {
        if (state == State.INITIATING) {
            state = State.RINGING;
            post(State.RINGING, null);
        }
    }

    public void remoteAnswers() {
        if (state == State.INITIATING || state == State.RINGING) {
            state = State.ESTABLISHED;
            post(State.ESTABLISHED, null);
        }
    }

    public void remoteHangsUp() {
        hangup();
    }

    void requestPush(List<PushPair> pushPairs) {
        post(State.INITIATING, pushPairs);
    }

    /**
     * The listener list is copied when the task runs, not when it is posted, so a listener added
     * right after callUser still gets the push request.
     */
    private void post(final State event, final List<PushPair> pushPairs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : new ArrayList<>(listeners)) {
                    if (event == State.INITIATING) {
                        listener.onShouldSendPushNotification(Call.this, pushPairs);
                    } else if (event == State.RINGING) {
                        listener.onCallProgressing(Call.this);
                    } else if (event == State.ESTABLISHED) {
                        listener.onCallEstablished(Call.this);
                    } else {
                        listener.onCallEnded(Call.this);
                    }
                }
            }
        });
    }
}
