package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * What a tap on an element does: a command (a page number, URL, PDF, field, ...) or playing it.
 */
public class BasicInteraction implements Serializable {
    private final String command;
    private final boolean playable;

    BasicInteraction(String command, boolean playable) {
        this.command = command;
        this.playable = playable;
    }

    public String getCommand() {
        return command;
    }

    public boolean isPlayable() {
        return playable;
    }
}
