/*
 * One flag gates both touch paths: when it is off, the pager neither takes swipes from its
 * children nor handles them itself. setCurrentItem still changes pages.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The book's pager; swiping can be switched off while words are selected.
 */
public class QBookViewPager extends ViewPager {
    private boolean isScrollEnabled = true;

    public QBookViewPager(Context context) {
        super(context);
    }

    public void setIsScrollEnabled(boolean enabled) {
        isScrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips super, so ViewPager never starts tracking a drag.
        return isScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollEnabled && super.onTouchEvent(ev);
    }
}
