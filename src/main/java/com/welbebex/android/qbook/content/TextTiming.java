package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * When a word (location, length in the text) is spoken in the narration, in seconds.
 */
public class TextTiming implements Serializable {
    private final double start;
    private final double duration;
    private final int location;
    private final int length;

    TextTiming(double start, double duration, int location, int length) {
        this.start = start;
        this.duration = duration;
        this.location = location;
        this.length = length;
    }

    public double getStart() {
        return start;
    }

    public double getDuration() {
        return duration;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }
}
