/*
 * A page is created by Book with its id, number and unscaled size. Its three load methods each
 * replace one list (elements, the page's own event triggers, viewports) using a database the
 * caller opens and closes. The low-res image is read on demand from the book file on each call.
 * Width, height and viewport coordinates come out in canvas pixels, scaled by the book's scale
 * factor.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.welbebex.android.qbook.activities.QbookMainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the book. Its elements, event triggers and viewports are read from the book database
 * for the current language when the page is shown.
 */
public class Page implements Serializable {
    private final Book book;
    private final int id;
    private final int pageNr;
    private final double width;
    private final double height;
    private List<Element> elements = new ArrayList<>();
    private List<EventTriggerOption> eventTriggers = new ArrayList<>();
    public List<Viewport> viewPorts = new ArrayList<>();

    Page(Book book, int id, int pageNr, double width, double height) {
        this.book = book;
        this.id = id;
        this.pageNr = pageNr;
        this.width = width;
        this.height = height;
    }

    public void loadElements(SQLiteDatabase db, String language, QbookMainActivity activity) {
        List<Element> loaded = new ArrayList<>();
        // Rows with a NULL language belong to every language; ordering by id fixes the element
        // order.
        Cursor c = db.rawQuery("SELECT id, type, identifier, x, y, width, height, parent_id, group_order, additional_info, text,"
                + " is_parallax, parallax_intensity, audio_loop, auto_start FROM elements"
                + " WHERE page_id = ? AND (language IS NULL OR language = ?) ORDER BY id", new String[]{String.valueOf(id), language});
        while (c.moveToNext()) {
            loaded.add(new Element(this, c));
        }
        c.close();
        // Element details are loaded only after the row cursor has been closed.
        for (Element element : loaded) {
            element.load(db, language);
        }
        // The new list replaces the old one only after every element has loaded, so if a query
        // throws, the previous list is kept.
        elements = loaded;
    }

    public void loadEventTriggers(SQLiteDatabase db, String language, QbookMainActivity activity) {
        // element_id IS NULL keeps only triggers of the page itself; element triggers are read by
        // Element.load.
        eventTriggers = EventTriggerOption.load(db, "page_id = ? AND element_id IS NULL", String.valueOf(id), language);
    }

    public void loadViewPorts(SQLiteDatabase db, String language, QbookMainActivity activity) {
        List<Viewport> loaded = new ArrayList<>();
        // Viewports are not filtered by language.
        Cursor c = db.rawQuery("SELECT identifier, x, y FROM viewports WHERE page_id = ? ORDER BY id", new String[]{String.valueOf(id)});
        while (c.moveToNext()) {
            // Scaled when read, e.g. a stored x of 200 with scale factor 0.5 gives 100.
            loaded.add(new Viewport(c.getString(0), c.getDouble(1) * getScaleFactor(), c.getDouble(2) * getScaleFactor()));
        }
        c.close();
        viewPorts = loaded;
    }

    /**
     * The small picture of the whole page shown while the page loads, or null.
     */
    public Bitmap getLowResImage() {
        return Asset.readBitmap(book.getBookPath(), "SELECT low_res_image FROM pages WHERE id = ?", id);
    }

    public Book getBook() {
        return book;
    }

    public List<Element> getElements() {
        return elements;
    }

    public List<EventTriggerOption> getEventTriggers() {
        return eventTriggers;
    }

    public double getWidth() {
        // E.g. a stored width of 768 with scale factor 1.25 gives 960 canvas pixels.
        return width * getScaleFactor();
    }

    public double getHeight() {
        return height * getScaleFactor();
    }

    public int getId() {
        return id;
    }

    public int getPageNr() {
        return pageNr;
    }

    public double getScaleFactor() {
        return book.getScaleFactor();
    }
}
