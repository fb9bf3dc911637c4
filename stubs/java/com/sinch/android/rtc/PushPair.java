package com.sinch.android.rtc;

/**
 * STAND-IN for the Sinch calling SDK's push pair: the data and payload of a push that the caller
 * is asked to send to the callee.
 */
public class PushPair {
    private final byte[] pushData;
    private final String pushPayload;

    public PushPair(byte[] pushData, String pushPayload) {
        this.pushData = pushData;
        this.pushPayload = pushPayload;
    }

    public byte[] getPushData() {
        return pushData;
    }

    public String getPushPayload() {
        return pushPayload;
    }
}
