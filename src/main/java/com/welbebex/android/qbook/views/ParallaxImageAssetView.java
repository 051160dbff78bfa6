/*
 * An image asset view that tilts and slides itself as the device moves. While attached to a window
 * it listens on a local broadcast for "rotationPitch" and "rotationRoll" extras. setRotationPitch
 * and setRotationRoll clamp these values and turn them into target margin offsets scaled by the
 * parallax intensity, then the view is invalidated. Each onDraw moves the current rotations and
 * offsets one unit toward their targets, adds the offsets to the margins seen on the first draw,
 * and rotates the view about its centre, so a large change takes several draws to reach. The
 * layout params must be FrameLayout.LayoutParams.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.content.Asset;

public class ParallaxImageAssetView extends ImageAssetView  {
    private BroadcastReceiver broadcastReceiver = null;

    private final static String TAG = "ParallaxImageAssetView";
    private int maxRotationPitch = 10;
    private int maxRotationRoll = 6;

    /**
     * Scales the tilt into margin offsets; at the default 0 both offsets stay 0 and only the
     * rotation moves.
     */
    private int mParallaxIntensity = 0;

    private float mRotationPitch = 0.0f;
    private float mRotationRoll = 0.0f;

    private int mCurrentRotationPitch = 0;
    private int mCurrentRotationRoll = 0;

    private int mOriginalLeftMargin = 0;
    private int mOriginalTopMargin = 0;

    private int mCurrentLeftMargin = 0;
    private int mCurrentTopMargin = 0;

    private int mLeftMargin = 0;
    private int mTopMargin = 0;

    /**
     * Set on the first draw, so later offsets are added to the layout's own margins instead of
     * piling onto margins already shifted.
     */
    private Boolean mHasOriginalMargins = false;

    public ParallaxImageAssetView(Context context, Asset asset) {
        super(context, asset);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                float pitch = intent.getFloatExtra("rotationPitch", 0);
                float roll = intent.getFloatExtra("rotationRoll", 0);

                setRotationPitch(pitch);
                setRotationRoll(roll);

                invalidate();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter(
                "QBookNotification.action.ParallaxMoving"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // off its page, the view no longer follows the device
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    public void setParallaxIntensity( int intensity ) {
        this.mParallaxIntensity = intensity;
    }

    public int getParallaxIntensity() {
        return this.mParallaxIntensity;
    }

    /**
     * The next roll update overwrites this value, as the next pitch update overwrites the left
     * one.
     */
    public void setTopMarginAdjust( int topMargin ) {
        this.mTopMargin = topMargin;
    }

    public void setLeftMarginAdjust( int leftMargin ) {
        this.mLeftMargin = leftMargin;
    }

    public void setRotationPitch( float pitch ) {
        if (pitch > this.maxRotationPitch) {
            pitch = this.maxRotationPitch;
        }
        if (pitch < -this.maxRotationPitch) {
            pitch = -this.maxRotationPitch;
        }
        this.mRotationPitch = pitch;

        // Pitch moves the view sideways, against the tilt: pitch 9 at intensity 2 gives (9/3)*2 =
        // 6, negated to -6, then truncated to int. Since pitch is clamped to ±10, the offset stays
        // within about 3.3 times the intensity.
        this.mLeftMargin = (int) (((pitch/3) * mParallaxIntensity)*-1);
    }

    public void setRotationRoll( float roll ) {
        if (roll > this.maxRotationRoll) {
            roll = this.maxRotationRoll;
        }
        if (roll < -this.maxRotationRoll) {
            roll = -this.maxRotationRoll;
        }
        this.mRotationRoll = roll;

        // Roll moves the view vertically, with the tilt: roll 5 at intensity 2 gives (5/2)*2 = 5.
        // Roll is clamped to ±6, so the offset stays within 3 times the intensity.
        this.mTopMargin = (int) ((roll/2) * mParallaxIntensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();

        if (!this.mHasOriginalMargins) {
            this.mOriginalLeftMargin = lp.leftMargin;
            this.mOriginalTopMargin = lp.topMargin;
            this.mHasOriginalMargins = true;
        }

        // Each value steps by at most 1 per draw toward its truncated target. For example, a pitch
        // of 7.8 is aimed at 7, so from 0 it takes seven draws to arrive.
        if ((int)this.mRotationPitch > this.mCurrentRotationPitch) {
            this.mCurrentRotationPitch += 1;
        }

        if ((int)this.mRotationRoll > this.mCurrentRotationRoll) {
            this.mCurrentRotationRoll += 1;
        }

        if ((int)this.mRotationPitch < this.mCurrentRotationPitch) {
            this.mCurrentRotationPitch -= 1;
        }

        if ((int)this.mRotationRoll < this.mCurrentRotationRoll) {
            this.mCurrentRotationRoll -= 1;
        }

        if (this.mLeftMargin > this.mCurrentLeftMargin) {
            this.mCurrentLeftMargin += 1;
        }

        if (this.mLeftMargin < this.mCurrentLeftMargin) {
            this.mCurrentLeftMargin -= 1;
        }

        if (this.mTopMargin > this.mCurrentTopMargin) {
            this.mCurrentTopMargin += 1;
        }

        if (this.mTopMargin < this.mCurrentTopMargin) {
            this.mCurrentTopMargin -= 1;
        }

        // Both margins are rebuilt from the recorded originals on every draw, so the view never
        // drifts by more than the current offset.
        lp.leftMargin = this.mOriginalLeftMargin + this.mCurrentLeftMargin;
        lp.topMargin = this.mOriginalTopMargin + this.mCurrentTopMargin;
        setLayoutParams(lp);

        // Pivoting at the centre makes the rotations tilt the image in place rather than swing it
        // about a corner.
        this.setPivotX(this.getWidth() / 2);
        this.setPivotY(this.getHeight() / 2);

        this.setRotationX(this.mCurrentRotationPitch);
        this.setRotationY(this.mCurrentRotationRoll);
    }
}
