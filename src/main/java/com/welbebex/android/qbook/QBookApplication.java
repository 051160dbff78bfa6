package com.welbebex.android.qbook;

import android.app.Application;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.otto.Bus;

/**
 * The application: holds the event bus, the book's settings and the video handed to the full
 * screen player.
 */
public class QBookApplication extends Application {
    private static Bus eventBus;
    private static ConfigManager configManager;

    public PlayerView CurrentPlayerView;
    public SimpleExoPlayer CurrentVideoPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = new Bus();
        configManager = new ConfigManager(this);
    }

    public static Bus getEventBus() {
        return eventBus;
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }
}
