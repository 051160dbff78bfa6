package com.welbebex.android.qbook.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Element;

/**
 * Plays its element's audio: on tap, or driven by the page when it loops or starts on its own.
 * An element whose additional info is "background_music" plays through the app's shared background
 * player, and only while background music is allowed in the options.
 */
public class AudioView extends View implements View.OnClickListener {
    private static final String TAG = "AudioView";
    private final Element element;
    private MediaPlayer player;

    public AudioView(Context context, Element element) {
        super(context);
        this.element = element;
    }

    private boolean isBackgroundMusic() {
        return "background_music".equals(element.getAdditionalInfo());
    }

    public void startAudioPlayback() {
        try {
            if (isBackgroundMusic()) {
                if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("Sound.BackgroundMusic", true)) {
                    return;
                }
                player = AudioPlayer.getSharedBackgroundPlayer((QbookMainActivity) getContext(), element);
            } else if (player == null) {
                player = new QMediaPlayer((QbookMainActivity) getContext(), element);
                player.setLooping(element.isAudioLoop());
            } else {
                player.seekTo(0);
            }
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "Can't play the audio of " + element.getIdentifier() + ": " + e.getMessage());
        }
    }

    /**
     * Background music pauses where it is; other sounds start from the beginning next time.
     */
    public void stopAudioPlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
            if (!isBackgroundMusic()) {
                player.seekTo(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        startAudioPlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null && !isBackgroundMusic()) {
            player.release();
            player = null;
        }
    }
}
