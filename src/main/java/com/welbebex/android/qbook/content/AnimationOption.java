/*
 * Holds the immutable playback settings of one frame animation. The settings are set once by a
 * package-private constructor and read through getters, and the class is Serializable.
 */
package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * How a frame animation plays. Intervals are in 1/90 s.
 */
public class AnimationOption implements Serializable {
    private final boolean loop;
    private final boolean autoStart;
    private final boolean freezesWhenDone;
    /**
     * Wait between loops in 1/90 s units, so 45 means half a second.
     */
    private final int loopInterval;
    /**
     * Time each frame stays shown, in the same units, so 9 is 0.1 s.
     */
    private final int frameInterval;

    AnimationOption(boolean loop, boolean autoStart, boolean freezesWhenDone, int loopInterval, int frameInterval) {
        this.loop = loop;
        this.autoStart = autoStart;
        this.freezesWhenDone = freezesWhenDone;
        this.loopInterval = loopInterval;
        this.frameInterval = frameInterval;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isFreezesWhenDone() {
        return freezesWhenDone;
    }

    public int getLoopInterval() {
        return loopInterval;
    }

    public int getFrameInterval() {
        return frameInterval;
    }
}
