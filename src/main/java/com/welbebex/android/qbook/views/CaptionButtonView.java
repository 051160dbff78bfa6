package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

/**
 * The tappable area of a caption toggle button (element 502). on tells whether its panel shows;
 * myRunnable is its pending self-click that turns it off after the audio.
 */
public class CaptionButtonView extends View {
    public boolean on = false;
    public String identifier;
    public Runnable myRunnable;

    public CaptionButtonView(Context context) {
        super(context);
    }
}
