package com.sinch.android.rtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * STAND-IN for the Sinch calling SDK's audio controller: routes call audio through the device's
 * AudioManager.
 */
public class AudioController {
    private final AudioManager audioManager;

    AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void enableSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    public void disableSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }
}
