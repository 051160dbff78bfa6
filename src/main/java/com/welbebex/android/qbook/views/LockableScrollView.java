/*
 * One flag gates both touch entry points; scrollTo and other calls from code bypass them.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical scroll view whose scrolling by touch can be switched off; scrollTo still works.
 */
public class LockableScrollView extends ScrollView {
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves touches to the children, so taps on page content still work while
        // locked.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling off, touches sent to this view itself are reported unhandled.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
