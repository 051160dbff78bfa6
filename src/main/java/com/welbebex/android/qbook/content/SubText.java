/*
 * An immutable value, apart from the public parent_sub_text_id, made by Element.load with its box
 * already multiplied by the scale factor. Its getters therefore return canvas pixels without
 * scaling again. location and length index into the element's text; AudioTextView uses them as
 * span bounds.
 */
package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * A word of a text element: its box on the canvas and its place (location, length) in the text.
 */
public class SubText implements Serializable {
    private final int id;
    private final String name;
    /**
     * Back reference to the element whose text this word belongs to.
     */
    private final Element element;
    private final double x, y, width, height;
    private final int location;
    private final int length;
    /**
     * 0 marks a top-level word; AudioTextView skips sub-texts with any other value.
     */
    public int parent_sub_text_id;

    SubText(int id, String name, Element element, double x, double y, double width, double height, int location, int length, int parentSubTextId) {
        this.id = id;
        this.name = name;
        this.element = element;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.location = location;
        this.length = length;
        this.parent_sub_text_id = parentSubTextId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Element getElement() {
        return element;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }
}
