package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.AnimationOption;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Element;

import java.util.List;

public class AssetAnimationView extends ImageAssetView implements View.OnClickListener, QBookNotifications {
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
   private boolean isLooping = false;
   private double extraScale = 0;
   private Element assetElement;
   public Bitmap[] bitmapsToLoad;
   private int elementId;
   private final int pageNr;
   String authority;
   String bookPath;
   private String identifier;

   /**
    * Fills bitmapsToLoad slot by slot in the background. onDraw skips null slots, so a frame that
    * has not loaded yet is simply not drawn.
    */
   private class DownloadBitmapsFromDB extends AsyncTask<Context, Integer, String> {
        AssetAnimationView assetAnim;
        Element elem;

            private Context mContext;

            public DownloadBitmapsFromDB(Context context, AssetAnimationView view, Element el) {
                mContext = context;
                assetAnim = view;
                elem = el;

            }

            @Override
            protected String doInBackground(Context... contexts) {
                Log.d("Anim:", "Coming here: ");
               for (int i = 0; i < bitmapsToLoad.length; i++) {
                    Log.d("Anim:", "Coming here: " + i);
                    bitmapsToLoad[i] = assetAnim.assets.get(i).getBitmap((int)elem.getWidth(), (int)elem.getHeight());
                }
                return "OK";
            }

            @Override
            protected void onPostExecute(String data) {
                Log.i("TAG", "finished installation thread");
            }
        }

    public AssetAnimationView(Context context, final Element assetElement, double extraScale) {

        super(context);

        this.assetElement = assetElement;

        this.elementId = assetElement.getId();

        setBackgroundColor(Color.TRANSPARENT);

        this.assets = assetElement.getAssets();
        // The element must carry at least one animation option and one basic interaction. Only the
        // first of each is used.
        this.animationOption = assetElement.getAnimationOptions().get(0);
        this.basicInteraction = assetElement.getBasicInteractions().get(0);

        this.extraScale = extraScale;

        this.pageNr = assetElement.getPage().getPageNr();

        Log.d("Anim:", "Playable: " + this.basicInteraction.isPlayable());
        int num = assetElement.getAssets().size();
        bitmapsToLoad = new Bitmap[num];

        // the loop mode follows the animation's loop option
        this.isLooping = this.animationOption.isLoop();

        authority = context.getPackageName();

        bookPath = assetElement.getPage().getBook().getBookPath();
        identifier = assetElement.getIdentifier();

        // Loading bitmaps in asynch thread
        DownloadBitmapsFromDB dFileTask = new DownloadBitmapsFromDB(this.getContext(), this, assetElement);
        dFileTask.execute();

        broadcastReceiver = new BroadcastReceiver() {
            // handle intents that are broadcast
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("QBookNotification.action.PageChanged" == action) {
                    // get the page number from the parameters
                    int newPageNr = intent.getIntExtra("QBookNotification.param.PageNumber", 0);

                    // check whether the page has actually changed
                    if (newPageNr != AssetAnimationView.this.pageNr) {

                        // stop the animation
                        stopAnimation();

                        // reset the frame to the first frame
                        AssetAnimationView.this.frameNr = 0;

                    }

                    // if we've changed to the page we're on, and the autostart flag is set, we should start the animation
                    if (newPageNr == AssetAnimationView.this.pageNr && animationOption.isAutoStart()) {
                        // reset the frame to the first frame then start
                        AssetAnimationView.this.frameNr = 0;

                        startAnimation();
                    }
                }
                else if ("QBookNotification.action.ActivityWindowWillOpen" == action) {
                    stopAnimation();
                    // reset the frame to the first frame
                    AssetAnimationView.this.frameNr = 0;
                }
            }
        };

        this.numFrames = assets.size();
        // Treats the option value as counts of 1/90 second and converts it to milliseconds, so 9
        // gives 100 ms and 4 gives round(44.4) = 44 ms.
        this.loopIntervalMsec = (int) Math.round(this.animationOption.getLoopInterval() * 1000.0 / 90.0);
        this.frameIntervalMsec = (int) Math.round(this.animationOption.getFrameInterval() * 1000.0 / 90.0);
        Log.d("Anim:", "Frame Interval: " + this.frameIntervalMsec);

        if(this.basicInteraction.isPlayable())
        {
            // A playable asset never auto-starts from onLayout; a click starts it. onDraw still
            // checks animationOption.isLoop(), so a clicked playable animation can still repeat.
            this.isLooping = false; // If this asset is clickable, we won't set the looping flag...
        }

        // Load the first bitmap of the animation again to use it as a start frame
        // to be drawn while the animation is being loaded.
        Asset bgBitmapFile = assetElement.getAssets().get(0);
        bgBitmapFile.setExtraScale(extraScale);
        this.startFrame = bgBitmapFile.getBitmap((int)assetElement.getWidth(), (int)assetElement.getHeight());

        // onDraw drives the frame stepping, so drawing must be enabled. stopAnimation may disable
        // it again.
        this.setWillNotDraw(false);
    }

    public boolean isAutoStart() {
       return this.animationOption.isAutoStart();
    }

    public boolean isLooping() {
       return this.isLooping;
    }

    public String getIdentifier () { return this.identifier;}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // call the underlying super-implementation
        super.onLayout(changed, left, top, right, bottom);

        Log.d(TAG, "onLayout: Elementid: " + this.elementId + ",isLooping: " + this.isLooping);

        // onLayout can run many times, and each run restarts from frame 0 while isLooping is still
        // true.
        if (this.isLooping) {
            // if the animation is looping, start up the animation.
            startAnimation();

        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {

        // first call the underlying super-implementation
        super.onDraw(canvas);
        // then, clear the canvas by drawing a transparent rectangle over the entire canvas
        canvas.drawColor(Color.TRANSPARENT);


        Rect destRect = new Rect(0, 0, (int) assetElement.getWidth(), (int) assetElement.getHeight());


        // if no start frame is set, draw the current frame of the animation...
        if (this.startFrame == null) {
              // frameNr stays within 0..numFrames-1 because of the wrap below. bitmapsToLoad is
              // sized to the asset count, which equals numFrames.
              Bitmap bitmap = this.bitmapsToLoad[this.frameNr];

              if((bitmap != null) && (!bitmap.isRecycled())) {
                  Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                  // Scales the whole bitmap into the element's width x height at the view origin.
                  canvas.drawBitmap(bitmap, sourceRect, destRect, null);
              }
        }

        // otherwise, if a 'start frame' has been provided...
        else {
            Rect sourceRect = new Rect(0, 0, startFrame.getWidth(), startFrame.getHeight());
            canvas.drawBitmap(this.startFrame, sourceRect, destRect, null);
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
                // Clearing isLooping after a full pass keeps a later onLayout from restarting the
                // animation. Repeating from here on depends only on animationOption.isLoop().
                this.isLooping = false;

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
                    // running is already false here, so the next draw keeps showing the last
                    // frame.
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

        if(this.startFrame == null) {
            Log.w(TAG, "StartFrame is NULL");
        }
        else
        {
            Log.w(TAG, "StartFrame is not NULL");
        }


        // invalidate the view to trigger an onDraw
        this.setWillNotDraw(false);
        invalidate();
    }

    /**
     * invalidate only queues a draw. That draw runs after this method returns and sees running
     * already false, so it paints once without advancing the frame. frameNr is left as it is
     * unless the caller resets it.
     */
    public void stopAnimation() {
        // trigger a final redraw
        invalidate();

        // stop the animation
        this.running = false;
        this.isLooping = false;

        // Only keep the view drawing if the animation starts automatically
        if (!isAutoStart())
           this.setWillNotDraw(true);
    }

    @Override
    public void onClick(View v) {
        Log.w(TAG, "onClick BASIC INTERACTION not implemented");

        // stop a running animation before restarting it
        if(this.running) {
            Log.w(TAG, "Running true");
            stopAnimation();
        }

        if (this.basicInteraction.isPlayable()) {
            this.setBackgroundColor(Color.TRANSPARENT);
            // startAnimation resets frameNr, so every click plays from the first frame.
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
      LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
      LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
   }

   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(broadcastReceiver);
   }
}
