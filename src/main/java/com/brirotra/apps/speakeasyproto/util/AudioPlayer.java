/*
 * Plays one raw audio resource on the voice-call stream, one clip at a time. play builds a
 * MediaPlayer, wires the completion, error and focus listeners, then prepares it asynchronously;
 * only once it is prepared does it request transient audio focus and start. Every exit path
 * (completion, error, focus loss, denied focus or a setup exception) ends in release. That nulls
 * the player so the next play starts fresh, and every path but denied focus or a setup exception
 * also abandons focus first.
 */
package com.brirotra.apps.speakeasyproto.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.brirotra.apps.speakeasyproto.App;

import com.brirotra.apps.speakeasyproto.core.log.Logger;

public class AudioPlayer {
    private Context context;
    private MediaPlayer mediaPlayer;

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void play(int clip) {
        // A call made while a clip is still held is ignored, not queued or restarted.
        if (mediaPlayer == null) {
            final AudioManager audioManager =
                    (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

            mediaPlayer = new MediaPlayer();

            try {
                // clip is a resource id, turned into an android.resource URI under this app's
                // package.
                Uri audio = Uri.parse("android.resource://" + App.getAppPackageName() + "/" + clip);

                mediaPlayer.setDataSource(App.getContext(), audio);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

                final AudioManager.OnAudioFocusChangeListener focusListener =
                        new AudioManager.OnAudioFocusChangeListener()
                        {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                                        focusChange == AudioManager.AUDIOFOCUS_LOSS)
                                {
                                    try {
                                        audioManager.abandonAudioFocus(this);
                                        // stop can throw IllegalStateException when the player is
                                        // not in a stoppable state, and the catch still releases
                                        // it.
                                        mediaPlayer.stop();
                                        release();

                                    } catch (IllegalStateException e1) {
                                        release();
                                    }
                                }
                            }
                        };

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        audioManager.abandonAudioFocus(focusListener);
                        release();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        audioManager.abandonAudioFocus(focusListener);
                        release();
                        return true;
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The same listener object is passed here and to every abandonAudioFocus
                        // call, because focus is abandoned by listener.
                        int requested = audioManager.requestAudioFocus(
                                focusListener,
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                        if (requested == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mediaPlayer.start();

                        } else {
                            // Without focus the clip is dropped and the player released, so a
                            // later call can try again.
                            release();
                        }
                    }
                });

                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                Logger.log(e, "AudioPlayer error: " + e.getMessage());
                release();
            }
        }
    }

    private void release() {
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
