package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * How long auto play stays on a page, in seconds, and the text element that narrates it.
 */
public class AutoPlayPageDuration implements Serializable {
    private final int elementId;
    private final double duration;

    AutoPlayPageDuration(int elementId, double duration) {
        this.elementId = elementId;
        this.duration = duration;
    }

    public int getElementId() {
        return elementId;
    }

    public double getDuration() {
        return duration;
    }
}
