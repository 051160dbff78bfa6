/*
 * Opens the book's SQLite file read-only in the constructor and reads four things: the base canvas
 * size, the pages ordered by page number, the language names ordered by id and the auto-play
 * duration of each page. It then closes the database. Each Page keeps a back reference to this
 * Book, through which pages and elements reach the book path and scale factor. Element rows are
 * not read here; Page.loadElements does that later with a database the caller opens.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The book read from its SQLite database: its pages (without their elements, which each page loads
 * when shown), its languages and the auto-play duration of each page.
 */
public class Book implements Serializable {
    private final String bookPath;
    private final double scaleFactor;
    /**
     * The 768 x 1024 defaults stay when the book table has no row; the constructor replaces them
     * only from its first row.
     */
    private int baseWidth = 768;
    private int baseHeight = 1024;
    private final List<Page> pages = new ArrayList<>();
    private final List<String> languageNames = new ArrayList<>();
    private final Map<Integer, AutoPlayPageDuration> autoPlayPageDurations = new HashMap<>();

    public Book(String bookPath, double scaleFactor) {
        this.bookPath = bookPath;
        this.scaleFactor = scaleFactor;
        // NO_LOCALIZED_COLLATORS skips Android's localized collator setup, so the file needs no
        // android_metadata table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            Cursor c = db.rawQuery("SELECT base_width, base_height FROM book", null);
            if (c.moveToFirst()) {
                baseWidth = c.getInt(0);
                baseHeight = c.getInt(1);
            }
            c.close();
            c = db.rawQuery("SELECT id, page_nr, width, height FROM pages ORDER BY page_nr", null);
            while (c.moveToNext()) {
                // The list follows page_nr order, so a page's index in the list equals its page
                // number only if page numbers are consecutive from 0.
                pages.add(new Page(this, c.getInt(0), c.getInt(1), c.getDouble(2), c.getDouble(3)));
            }
            c.close();
            c = db.rawQuery("SELECT name FROM languages ORDER BY id", null);
            while (c.moveToNext()) {
                languageNames.add(c.getString(0));
            }
            c.close();
            c = db.rawQuery("SELECT page_nr, element_id, duration FROM auto_play_page_durations", null);
            while (c.moveToNext()) {
                // The map is keyed by page_nr, so a later row for the same page replaces an
                // earlier one.
                autoPlayPageDurations.put(c.getInt(0), new AutoPlayPageDuration(c.getInt(1), c.getDouble(2)));
            }
            c.close();
        } finally {
            // The finally block closes the database even when a query throws.
            db.close();
        }
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<String> getLanguageNames() {
        return languageNames;
    }

    public String getBookPath() {
        return bookPath;
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Keyed by page number.
     */
    public Map<Integer, AutoPlayPageDuration> getAutoPlayPageDurations() {
        return autoPlayPageDurations;
    }
}
