/*
 * Keeps one shared MediaPlayer for foreground sound and one looping player for background sound,
 * each built on the first request and held in static fields. Callers get the same instance until
 * resetAll stops, releases and clears both, after which the next request builds a fresh player.
 */
package com.welbebex.android.qbook.views;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Element;

public class AudioPlayer {
    private static MediaPlayer backgroundPlayer;
    private static MediaPlayer foregroundPlayer;


    public AudioPlayer() {
    }

    public static MediaPlayer getSharedForegroundPlayer() {
        if(foregroundPlayer == null) {
           try {
                foregroundPlayer = new MediaPlayer();
                foregroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return(foregroundPlayer);
    }

    /**
     * The activity and element are used only when the player is first built; later calls return
     * the existing player, whatever arguments they pass.
     */
    public static MediaPlayer getSharedBackgroundPlayer(QbookMainActivity activity, Element assetElement) {
        if(backgroundPlayer == null) {
           try {
                backgroundPlayer = new QMediaPlayer(activity, assetElement);
                backgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                backgroundPlayer.setLooping(true);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return(backgroundPlayer);

    }

    public static void resetAll() {
        if(foregroundPlayer != null) {
            if(foregroundPlayer.isPlaying())
                foregroundPlayer.stop();

            foregroundPlayer.release();
        }

        if(backgroundPlayer != null) {
            if(backgroundPlayer.isPlaying())
                backgroundPlayer.stop();

            backgroundPlayer.release();
        }

        // Clearing the fields after release makes the next getter call build a new player instead
        // of returning a released one.
        AudioPlayer.foregroundPlayer = null;
        AudioPlayer.backgroundPlayer = null;
    }
}
