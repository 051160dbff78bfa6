/*
 * Plays one video file in a VideoView with a MediaController and reports the outcome through local
 * broadcasts. onCreate and onNewIntent both read a fileName and a startTime from the intent and
 * pass them to playFileRes. That method either finishes the activity for an empty name or points
 * the view at a file under the expansion folder. When the player is prepared it seeks to the
 * stored start time and only starts after the seek completes. Natural completion and the back
 * button each send a different broadcast, and the back-button broadcast carries the position in
 * seconds.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private VideoView mVV;
    /**
     * Start offset in milliseconds, saved by playFileRes and read later in onPrepared.
     */
    private int mStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        String fileName;
        // get parameters from called intent
        Bundle extras = getIntent().getExtras();
        int startTimeParam;
        if (extras != null) {
            fileName = extras.getString("fileName");
            startTimeParam = extras.getInt("startTime");
        } else {
            fileName = "";
            startTimeParam = 0;
        }

        // Get a handler to the VideoView widget
        mVV = (VideoView) findViewById(R.id.myvideoview);
        mVV.setOnCompletionListener(this);
        mVV.setOnPreparedListener(this);

        // Set MediaController on VideoView
        MediaController mc = new MediaController(this);

        mc.setAnchorView(mVV);
        mVV.setMediaController(mc);

        playFileRes(fileName, startTimeParam);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String fileName;
        // get parameters from called intent
        Bundle extras = getIntent().getExtras();
        int startTimeParam;
        if (extras != null) {
            fileName = extras.getString("fileName");
            startTimeParam = extras.getInt("startTime");
        } else {
            fileName = "";
            startTimeParam = 0;
        }

        playFileRes(fileName, startTimeParam);
    }

    /**
     * Returns false and finishes the activity when the name is empty. Otherwise it sets the path
     * and returns true, and playback begins from onPrepared.
     */
    private boolean playFileRes(String mediaName, int startTimeParam) {
        mStartTime = startTimeParam;
        if (mediaName.equals("")) {
            stopPlaying();
            return false;
        } else {
            // Videos live in the expansion (obb) folder
            String expPath = Helpers.getSaveFilePath(this) + "/";
            // Replaces every "/data" in the path. For example, a save path of
            // .../Android/data/<pkg> becomes .../Android/obb/<pkg>/.
            expPath = expPath.replace("/data", "/obb");
            mVV.setVideoPath(expPath + mediaName);
        }

        return true;
    }

    public void stopPlaying() {
        mVV.stopPlayback();
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Looping is disabled so that onCompletion fires when the end is reached.
        mp.setLooping(false);
        mp.seekTo(mStartTime);
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Removing the listener first means that later seeks, such as those made from the
                // MediaController, do not call start again.
                mp.setOnSeekCompleteListener(null);
                mp.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first, and the position is read from the VideoView afterwards.
        Log.d("VidePlayer", "current position: " + mVV.getCurrentPosition());
        Intent intent = new Intent("QBookNotification.action.VideoPlayerStopped");
        // Converted to whole seconds by integer division: 65432 ms is sent as 65.
        intent.putExtra("VideoPlayer.Position", mVV.getCurrentPosition() / 1000);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes any touch event delivered to this listener.
        return true;
    }

}
