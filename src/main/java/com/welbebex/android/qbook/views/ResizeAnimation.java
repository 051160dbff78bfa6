/*
 * prepare must run first, while the view is at full size, because the params it reads become the
 * full state and the corner is worked out from them. Each start then flips the direction in
 * initialize. applyTransformation moves the view's FrameLayout params between the full state and
 * the minimum.
 */
package com.welbebex.android.qbook.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/**
 * Minimises the float video to a third of its size in the corner its additional info names
 * ("min_button;top;right" and the like), and maximises it again: each start goes the other way.
 */
public class ResizeAnimation extends Animation {
    private View view;
    private int fullWidth, fullHeight, fullLeft, fullTop;
    private int minLeft, minTop;
    private boolean toMinimum = false;

    public void prepare(View view, String additionalInfo) {
        this.view = view;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        fullWidth = params.width;
        fullHeight = params.height;
        fullLeft = params.leftMargin;
        fullTop = params.topMargin;
        String info = additionalInfo == null ? "" : additionalInfo;
        // Minimum width is a third. For a view 900 wide at left 30, "right" gives 30 + 900 - 300 =
        // 630, so the small view keeps its right edge at 930; otherwise it keeps its left edge.
        minLeft = info.contains("right") ? fullLeft + fullWidth - fullWidth / 3 : fullLeft;
        minTop = info.contains("bottom") ? fullTop + fullHeight - fullHeight / 3 : fullTop;
        setDuration(300);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // initialize runs on each start, so the first start minimises, the second maximises, and
        // so on.
        toMinimum = !toMinimum;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // part 0 is full size and part 1 is the minimum; maximising runs part from 1 down to 0.
        float part = toMinimum ? interpolatedTime : 1 - interpolatedTime;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Halfway through minimising a 900-wide view: 900 - 0.5 * 600 = 600.
        params.width = Math.round(fullWidth - part * (fullWidth - fullWidth / 3));
        params.height = Math.round(fullHeight - part * (fullHeight - fullHeight / 3));
        params.leftMargin = Math.round(fullLeft + part * (minLeft - fullLeft));
        params.topMargin = Math.round(fullTop + part * (minTop - fullTop));
        // The layout params change the view's real bounds, not just how it is drawn, which is why
        // willChangeBounds returns true.
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
