/*
 * Plays a looping tone from a raw resource on the voice-call stream. play stops and releases any
 * current track, loads the resource fully into a static AudioTrack and starts it, and stop
 * releases the track. isPlaying only reports whether a track is held, not whether sound is still
 * coming out.
 */
package com.brirotra.apps.speakeasyproto.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.brirotra.apps.speakeasyproto.R;

import java.io.FileInputStream;
import java.io.IOException;

import com.brirotra.apps.speakeasyproto.core.log.Logger;

public class ProgressTone {
    private Context context;
    private AudioTrack track;

    public ProgressTone(Context context) {
        this.context = context.getApplicationContext();
    }

    public void play() {
        stop();

        try {
            track = loadTone(context);

            track.play();

        } catch (Exception e) {
            Logger.log(e, "Could not play progress tone");
        }
    }

    public void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    public boolean isPlaying() {
        return track != null;
    }


// ------------------------------------------------------------------------------------------------
// Load audio track

    private static AudioTrack loadTone(Context context) throws IOException {
        AssetFileDescriptor sound = context.getResources().openRawResourceFd(R.raw.progress_tone);
        int soundLength = (int) sound.getLength();

        // The resource bytes are fed straight in as 16 kHz mono 16-bit PCM, and static mode needs
        // a buffer sized to hold the whole sound.
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                soundLength,
                AudioTrack.MODE_STATIC);

        byte[] soundData = new byte[soundLength];
        readFully(sound, soundData);
        sound.close();

        audioTrack.write(soundData, 0, soundData.length);
        // Loop points count frames, and a mono 16-bit frame is 2 bytes. So 32000 bytes give end
        // frame 16000, which is one second at 16 kHz; the loop count is 30.
        audioTrack.setLoopPoints(0, soundData.length / 2, 30);

        return audioTrack;
    }


// ------------------------------------------------------------------------------------------------
// Read fully

    private static void readFully(AssetFileDescriptor sound, byte[] buffer) throws IOException {
        int offset = 0;

        FileInputStream stream = sound.createInputStream();

        while (offset < buffer.length) {
            int bytesRead = stream.read(buffer, offset, buffer.length - offset);

            // A short read just continues from the new offset. At end of stream, the rest of the
            // buffer stays zero.
            if (bytesRead == -1) {
                break;
            }

            offset += bytesRead;
        }
        stream.close();
    }
}
