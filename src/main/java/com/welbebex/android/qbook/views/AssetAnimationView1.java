package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.AnimationOption;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Element;

import java.util.List;

public class AssetAnimationView1 extends ImageAssetView implements View.OnClickListener, QBookNotifications {
    private static final String TAG = "AssetAnimationView";

    private AnimationOption animationOption = null;
    private BasicInteraction basicInteraction = null;
    private List<Asset> assets = null;
    private int frameNr = 0;
    private int numFrames = 0;
    private int loopIntervalMsec = 0;
    private int frameIntervalMsec = 0;
    private boolean running = false;
    private Bitmap startFrame = null;
    private boolean isLooping = true;
    private double extraScale = 0;
    public Bitmap[] bitmapsToLoad;

    private final int pageNr;

    /**
     * Up to 45 frame bitmaps are decoded synchronously on the thread that constructs the view.
     */
    public AssetAnimationView1(Context context, Element assetElement,double extraScale) {

        super(context);

        this.setBackgroundColor(Color.TRANSPARENT);


        this.assets = assetElement.getAssets();
        Log.d("Anim:", assetElement.getAssets().size() + "");
        int num = assetElement.getAssets().size();
        this.bitmapsToLoad = new Bitmap[num];
        this.animationOption = assetElement.getAnimationOptions().get(0);
        this.basicInteraction = assetElement.getBasicInteractions().get(0);

        this.extraScale = extraScale;

        this.pageNr = assetElement.getPage().getPageNr();
        // load up to 45 frames starting at asset 15
        int j =15;
        // Assets 15 to 59 as far as the element has them fill the first slots of bitmapsToLoad, and
        // any slots beyond stay null.
        for(int i = 0; i< 45 && j < num; i++)
        {
            this.bitmapsToLoad[i] = this.assets.get(j).getBitmap((int)assetElement.getWidth(), (int)assetElement.getHeight());
            j++;
        }


        this.broadcastReceiver = new BroadcastReceiver() {
            // handle intents that are broadcast
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("QBookNotification.action.PageChanged" == action) {
                    // get the page number from the parameters
                    int newPageNr = intent.getIntExtra("QBookNotification.param.PageNumber", 0);

                    // check whether the page has actually changed
                    if (newPageNr != AssetAnimationView1.this.pageNr) {

                        // stop the animation
                        stopAnimation();

                        // reset the frame to the first frame
                        AssetAnimationView1.this.frameNr = 0;

                    }

                }
                else if ("QBookNotification.action.ActivityWindowWillOpen" == action) {
                    stopAnimation();
                    // reset the frame to the first frame
                    AssetAnimationView1.this.frameNr = 0;
                }
            }
        };

        // The frames the loading loop above has filled, at least one.
        this.numFrames = Math.max(1, Math.min(45, num - 15));
        // Option values count 1/90 second: 9 gives 100 ms and 4 gives round(44.4) = 44 ms.
        this.loopIntervalMsec = (int) Math.round(this.animationOption.getLoopInterval() * 1000.0 / 90.0);
        this.frameIntervalMsec = (int) Math.round(this.animationOption.getFrameInterval() * 1000.0 / 90.0);

        if(this.basicInteraction.isPlayable())
        {
            // onLayout decides by isPlayable() directly. This flag is only reported through
            // isLooping().
            this.isLooping = false; // If this asset is clickable, we won't set the looping flag...
        }

        Asset bgBitmapFile = assetElement.getAssets().get(0);
        bgBitmapFile.setExtraScale(extraScale);
        this.startFrame = bgBitmapFile.getBitmap((int)assetElement.getWidth(), (int)assetElement.getHeight());



        Log.d("Anim:", "After init" + assetElement.getAssets().size());


        this.setWillNotDraw(false);

    }

    public boolean isLooping() {
        return this.isLooping;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // call the underlying super-implementation
        super.onLayout(changed, left, top, right, bottom);


        // if this is a 'playable' asset, then draw the first frame after
        // the onLayout function is called so that it is displayed on top of the
        // image asset.
        // A running animation goes on where it is through a new layout.
        if (this.basicInteraction.isPlayable()) {
            postInvalidate();
        } else if (!this.running) {
            startAnimation();
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {

        // first call the underlying super-implementation
        super.onDraw(canvas);

        // then, clear the canvas by drawing a transparent rectangle over the entire canvas
        canvas.drawColor(Color.TRANSPARENT);


        // if no start frame is set, draw the current frame of the animation...
        if (this.startFrame == null) {
            Log.d(TAG,"Draw Frame "+ this.frameNr+" from " + this.numFrames);
            Bitmap bitmap = this.bitmapsToLoad[this.frameNr];

            if((bitmap != null) && (!bitmap.isRecycled())) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        // otherwise, if a 'start frame' has been provided...
        else {
            // The start frame comes from asset 0, while the animated frames begin at asset 15. It
            // is drawn unscaled at the view origin.
            canvas.drawBitmap(this.startFrame, 0, 0, null);
        }

        if (this.running) {
            // a frame asked for by an earlier draw or run is dropped, so the frames keep their pace
            removeCallbacks(nextFrame);

            // increment the current frame number
            this.frameNr += 1;

            // .. if we've just displayed the final frame, we're either going to repeat in a loop, or
            // we're going to freeze the animation on that final frame, or we want to
            // return to the first frame
            if (this.frameNr == this.numFrames) {
                // set the frame to the first frame
                this.frameNr = 0;

                // and set the 'running' flag to false (this will stop the animation)
                this.running = false;

                // if we want to repeat in a loop, we'll call invalidate again, but this time using the
                // deferring version because we want the thread to relinquish control for the duration
                // of the loop interval (looping animations have their own duration of time they want
                // to wait between repeats)
                if (this.animationOption.isLoop()) {
                    // set the flag to running again
                    this.running = true;
                    postDelayed(nextFrame, this.loopIntervalMsec);
                }

                // if the animation freezes when it's finished, we'll set the frame to
                // the final frame
                else if (this.animationOption.isFreezesWhenDone()) {
                    // running is already false here, so the next draw holds the last frame.
                    this.frameNr = this.numFrames - 1;
                }

                // otherwise, default behaviour will return to the first frame
                else {
                    this.frameNr = 0;
                }
            }
            // otherwise, we want to repeat by relinquishing control of the thread for an interval
            // between frames...
            else {
                postDelayed(nextFrame, this.frameIntervalMsec);
            }
            // if we've loaded a start frame, clear it now that the animation is running
            if (this.startFrame != null) {
                // The first running draw still shows the start frame and moves frameNr to 1. On
                // the first pass the frames shown are slots 1 on, with slot 0 shown only on
                // repeats.
                this.startFrame.recycle();
                this.startFrame = null;
            }
        }
    }

    public void startAnimation() {
        // start the animation by setting the frame to the first frame
        this.frameNr = 0;

        // set the animation to running
        this.running = true;

        // invalidate the view to trigger an onDraw
        invalidate();
    }

    /**
     * The queued draw runs after running is cleared, so the frame does not advance. frameNr is
     * kept unless the caller resets it.
     */
    public void stopAnimation() {
        // trigger a final redraw
        invalidate();

        // stop the animation
        this.running = false;
    }

    @Override
    public void onClick(View v) {
        Log.w(TAG, "onClick BASIC INTERACTION not implemented");

        // stop a running animation before restarting it
        if(this.running) {
            stopAnimation();
        }

        if (this.basicInteraction.isPlayable()) {
            this.setBackgroundColor(Color.TRANSPARENT);
            // startAnimation resets frameNr, so a click always replays from the first frame.
            startAnimation();
        } else {
            Log.w(TAG, "BASIC INTERACTION not implemented");
        }
    }

    private final BroadcastReceiver broadcastReceiver;

    /**
     * Shows the next frame; onDraw keeps one of it pending at most.
     */
    private final Runnable nextFrame = () -> invalidate();

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // listen for page changes while on the page
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.broadcastReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(broadcastReceiver);
    }
}
