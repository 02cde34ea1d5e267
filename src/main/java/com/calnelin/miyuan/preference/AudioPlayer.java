/*
 * Holds one shared MediaPlayer and plays a file path through it. Playback goes either to the music
 * stream or, for the earpiece, to the voice call stream with the audio mode set to
 * in-communication and the speakerphone off. Each play first stops and releases the previous
 * player. Natural completion, a playback error and a failed start all end in finish, which
 * releases the player, restores the normal audio mode and tells the single registered listener.
 */
package com.calnelin.miyuan.preference;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.calnelin.miyuan.app.AppConfig;

/**
 * Plays one voice file at a time, through the speaker or the earpiece.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer mediaPlayer;
    private OnPlaybackCompleteListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnPlaybackCompleteListener {
        void onComplete();
    }

    /**
     * Created lazily on the first call and then kept in the static field.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Told when a playback ends by itself or fails; stop() tells nobody.
     */
    public void setOnPlaybackCompleteListener(OnPlaybackCompleteListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Stops any current playback first. A file that cannot be played is reported as complete,
     * after the caller's click handling has finished.
     */
    public void play(String path, boolean earpiece, boolean looping) {
        stop();
        AudioManager audioManager = getAudioManager();
        if (earpiece) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(earpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(looping);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and finish runs once.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The player that failed is remembered so the posted check can tell whether it is
            // still current.
            final MediaPlayer failed = mediaPlayer;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If play or stop ran before this post was handled, mediaPlayer is another
                    // player or null, and the stale failure must not stop or report the newer
                    // playback.
                    if (mediaPlayer == failed) {
                        finish();
                    }
                }
            });
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Runs whenever a player is released, so an earpiece playback does not leave the
            // device in communication mode.
            getAudioManager().setMode(AudioManager.MODE_NORMAL);
        }
    }

    private void finish() {
        stop();
        if (listener != null) {
            listener.onComplete();
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) AppConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
