package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * STAND-IN for the Sinch calling SDK's call client. A new call first asks its caller to send a
 * push to the callee; the far end then rings, answers or hangs up through the Call's public calls.
 */
public class CallClient {
    private final String userId;
    private Call currentCall;

    public CallClient(String userId) {
        this.userId = userId;
    }

    public Call callUser(String toUserId, Map<String, String> headers) {
        Call call = new Call();
        try {
            JSONObject payload = new JSONObject()
                    .put("callId", call.getCallId())
                    .put("from", userId)
                    .put("to", toUserId)
                    .put("headers", new JSONObject(headers));
            call.requestPush(Collections.singletonList(new PushPair(toUserId.getBytes(), payload.toString())));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        currentCall = call;
        return call;
    }

    /**
     * The latest call, for whoever plays the translator's phone at the far end.
     */
    public Call getCurrentCall() {
        return currentCall;
    }
}
