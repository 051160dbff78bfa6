/*
 * Immutable named point made by Page.loadViewPorts, which multiplies the stored x and y by the
 * book's scale factor first, so they are already canvas pixels.
 */
package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * A named scroll position of a page, in canvas pixels.
 */
public class Viewport implements Serializable {
    private final String identifier;
    private final double x;
    private final double y;

    Viewport(String identifier, double x, double y) {
        this.identifier = identifier;
        this.x = x;
        this.y = y;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
