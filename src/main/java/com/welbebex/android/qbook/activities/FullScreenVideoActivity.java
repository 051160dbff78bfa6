package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.welbebex.android.qbook.ZipContentProvider;

/**
 * Plays the expansion-zip video named by the extra VideoFile full screen, from the window and
 * position given by the extras mResumeWindow and mResumePosition.
 */
public class FullScreenVideoActivity extends Activity {

    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        MediaSource source = new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "qbook")))
                .createMediaSource(ZipContentProvider.buildUri(getIntent().getStringExtra("VideoFile")));
        // prepare(source) resets the position, so the resume point is applied afterwards.
        player.prepare(source);
        player.seekTo(getIntent().getIntExtra("mResumeWindow", 0), getIntent().getLongExtra("mResumePosition", 0));
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
