/*
 * Builds a small book on disk for tests and starts the app on it. install fills an SQLite
 * database, whose tables come from the schema asset, with pages, elements, assets and interaction
 * rows. It also writes an expansion zip whose entries hold only their own names. start runs
 * install, clears static state left by earlier tests and gives every media source a 10000 ms
 * duration, so no real decoding is needed. It then launches the main activity and lets settle run
 * the looper until every page fragment reports loaded; page and folder let tests reach a page
 * fragment and the book's files.
 */
package com.welbebex.android.qbook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts a two-page book in two languages, made from the shipped schema, in the expansion folder,
 * with its sounds in the expansion zip.
 */
public final class TestBook {
    /**
     * Each name becomes a zip entry in install whose content is just the name's UTF-8 bytes, so
     * none of these are playable media.
     */
    public static final String[] SOUNDS = {"p1_en.mp3", "p1_mi.mp3", "bird.mp3", "caption.mp3", "clip.mp4"};
    /**
     * Set on each start call and kept static, so callers can drive the last started activity's
     * lifecycle afterwards.
     */
    public static ActivityController<QbookMainActivity> controller;

    /**
     * Installs the book, lets every sound play for 10 s, starts the app and waits for its pages.
     */
    public static QbookMainActivity start() throws Exception {
        install(RuntimeEnvironment.getApplication());
        // Robolectric keeps static fields from test to test: drop the earlier tests' players and receivers.
        AudioPlayer.resetAll();
        // Nulls LocalBroadcastManager's private singleton, so the next getInstance makes a fresh
        // one with no receivers registered by earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Any data source, whatever its bytes, is reported as 10000 ms long, so the shadow players
        // accept the text-only zip entries.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // setup takes the activity from creation through to visible before its pages are waited
        // for.
        controller = Robolectric.buildActivity(QbookMainActivity.class).setup();
        QbookMainActivity activity = controller.get();
        settle(activity);
        return activity;
    }

    /**
     * Runs the main looper until every page fragment has loaded and shown its views.
     */
    public static void settle(QbookMainActivity activity) throws InterruptedException {
        // Up to 200 rounds of idle plus a 20 ms sleep, about 4 s; the sleep lets page loading on
        // other threads advance between idles. If pages never load, the loop just ends and no
        // error is raised here.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean loaded = true;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // A fragment that is not a PageFragment counts as loaded, so with no page
                // fragments attached the loop stops after the first idle.
                loaded &= !(fragment instanceof PageFragment) || ((PageFragment) fragment).isLoaded();
            }
            if (loaded) {
                break;
            }
            Thread.sleep(20);
        }
        // One last pause and idle, run whether or not loading finished, so work posted just after
        // the last check also runs.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached page fragment whose page number matches, or null when none does.
     */
    public static PageFragment page(QbookMainActivity activity, int pageNr) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageFragment && ((PageFragment) fragment).getPage().getPageNr() == pageNr) {
                return (PageFragment) fragment;
            }
        }
        return null;
    }

    public static File folder(Context context) {
        // Helpers gives <storage>/Android/data/<package>, and replace turns it into
        // <storage>/Android/obb/<package>; replace acts on every "/data" in the string, including
        // any inside the storage root.
        return new File(Helpers.getSaveFilePath(context).replace("/data", "/obb"));
    }

    public static void install(Context context) throws Exception {
        // a player thread of an earlier test may have set up storage in that test's folder: use this test's own
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external"));
        // The folder must exist before the database and the zip are created in it.
        File folder = folder(context);
        folder.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "book.db"), null);
        try (InputStream in = context.getAssets().open("book_schema.sql")) {
            // The \A delimiter makes the whole schema one token; the multiline pattern then blanks
            // every line that starts with --.
            String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
            // Statements are cut at each ';' and blank pieces are skipped, so the schema must not
            // contain ';' inside a statement.
            for (String statement : schema.split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        }
        row(db, "book", 768, 1024);
        row(db, "languages", 1, "English");
        row(db, "languages", 2, "Maori");
        // Page 2 is 2048 high, which leaves room for its lowest element: greeting at y 1980,
        // height 50, ends at 2030.
        row(db, "pages", 1, 1, 768, 1024, png(Color.LTGRAY));
        row(db, "pages", 2, 2, 768, 2048, null);
        // elements: id, page, language, type, identifier, x, y, w, h, parent, group, info, text, parallax, intensity, loop, auto start
        element(db, 10, 1, null, 1, "background", 0, 0, 768, 1024, 0, null, null, 0, 0);
        // Elements 11 and 12 share one box and differ only in language and text.
        element(db, 11, 1, "English", 300, "text", 100, 800, 568, 100, 0, null, "The cat sat", 0, 0);
        element(db, 12, 1, "Maori", 300, "text", 100, 800, 568, 100, 0, null, "Ka noho", 0, 0);
        element(db, 13, 1, null, 100, "bird", 600, 100, 100, 100, 0, null, null, 0, 0);
        element(db, 14, 1, null, 502, "caption", 50, 50, 100, 100, 0, null, null, 0, 0);
        // Element 15 names element 14 as its parent.
        element(db, 15, 1, null, 1, "panel", 20, 20, 200, 100, 14, null, null, 0, 0);
        element(db, 16, 1, null, 2, "wave", 300, 300, 100, 100, 0, null, null, 0, 0);
        element(db, 17, 1, null, 500, "next", 650, 900, 100, 100, 0, null, null, 0, 0);
        element(db, 18, 1, null, 600, "name", 300, 600, 200, 50, 0, null, null, 0, 0);
        element(db, 19, 1, null, 5001, "maori", 650, 650, 100, 100, 0, null, null, 0, 0);
        // Element 20 is the only element with nonzero parallax and intensity, 1 and 5.
        element(db, 20, 2, null, 1, "sky", 0, 0, 768, 500, 0, null, null, 1, 5);
        element(db, 21, 2, null, 400, "down", 600, 50, 100, 100, 0, null, null, 0, 0);
        element(db, 22, 2, null, 100, "sea", 0, 0, 10, 10, 0, "background_music", null, 0, 0);
        element(db, 23, 2, null, 500, "web", 50, 600, 100, 100, 0, null, null, 0, 0);
        element(db, 24, 2, null, 200, "clip", 100, 700, 400, 300, 0, null, null, 0, 0);
        element(db, 25, 2, null, 50001, "notes", 100, 1100, 400, 200, 0, "textview-notes", null, 0, 0);
        element(db, 26, 2, null, 500, "reset", 600, 1100, 100, 100, 0, "reset_user_data", null, 0, 0);
        element(db, 27, 2, null, 50001, "sound", 600, 1300, 100, 50, 0, "switch-sound", null, 0, 0);
        element(db, 28, 2, null, 500, "guide", 50, 1400, 100, 100, 0, "pdf;2", null, 0, 0);
        element(db, 29, 2, null, 34, "sign", 200, 1500, 300, 210, 0, "min_button;top;right", null, 0, 0);
        element(db, 30, 2, null, 10, "photo", 100, 1750, 200, 200, 0, "photo", null, 0, 0);
        element(db, 31, 2, null, 500, "pick", 400, 1750, 100, 100, 0, "access_photo", null, 0, 0);
        element(db, 32, 2, null, 300, "greeting", 100, 1980, 400, 50, 0, null, "Hello {name}!", 0, 0);
        element(db, 33, 2, null, 200, "clip2", 520, 700, 200, 150, 0, null, null, 0, 0);
        // a frame player's element (no view of its own on the page): start frame, then frames from asset 15
        element(db, 34, 1, null, 3, "flip", 0, 0, 20, 20, 0, null, null, 0, 0);
        // element always writes 0 for loop and auto start, so element 22's flags are switched on
        // after insertion.
        db.execSQL("UPDATE elements SET audio_loop = 1, auto_start = 1 WHERE id = 22");
        // image and asset fill the same assets table, so their ids must not clash: 1 to 15 here,
        // then 100 to 116.
        image(db, 1, 10, "image", null, Color.rgb(255, 236, 179));
        asset(db, 2, 11, "audio", "p1_en.mp3", null, 1.5);
        asset(db, 3, 12, "audio", "p1_mi.mp3", null, 1.0);
        asset(db, 4, 13, "audio", "bird.mp3", null, 1.0);
        image(db, 5, 14, "image", "normal", Color.BLUE);
        image(db, 6, 14, "image", "selected", Color.RED);
        asset(db, 7, 14, "audio", "caption.mp3", null, 2.0);
        image(db, 8, 15, "image", null, Color.GREEN);
        image(db, 9, 16, "image", null, Color.CYAN);
        image(db, 10, 16, "image", null, Color.MAGENTA);
        image(db, 11, 20, "image", null, Color.rgb(179, 229, 252));
        asset(db, 12, 22, "audio", "bird.mp3", null, 1.0);
        asset(db, 13, 24, "video", "clip.mp4", null, 3.0);
        asset(db, 14, 29, "video", "sign.mp4", null, 3.0);
        asset(db, 15, 33, "video", "clip.mp4", null, 3.0);
        // Element 34 gets 17 images, ids 100 to 116, all gray except 115 cyan and 116 magenta, the
        // same colours as element 16's images 9 and 10.
        for (int i = 0; i < 17; i++) {
            image(db, 100 + i, 34, "image", null, i == 15 ? Color.CYAN : i == 16 ? Color.MAGENTA : Color.GRAY);
        }
        row(db, "animation_options", 16, 0, 1, 1, 0, 9);
        row(db, "animation_options", 34, 1, 0, 0, 0, 9);
        // Interactions point at elements 16, 17, 18, 19, 23, 26, 28, 31 and 34 by id; the third
        // value is null only for 16 and 34.
        row(db, "basic_interactions", 1, 16, null, 1);
        row(db, "basic_interactions", 2, 17, "2", 0);
        row(db, "basic_interactions", 3, 18, "input://textbox/name", 0);
        row(db, "basic_interactions", 4, 19, "1", 0);
        row(db, "basic_interactions", 5, 23, "https://example.org/", 0);
        row(db, "basic_interactions", 6, 26, "name", 0);
        row(db, "basic_interactions", 7, 28, "guide.pdf", 0);
        row(db, "basic_interactions", 8, 31, "photo", 0);
        row(db, "basic_interactions", 9, 34, null, 0);
        // triggers: id, page, element, language, target, delay, auto start, viewport
        row(db, "event_triggers", 1, 1, null, "English", "wave", 500, 0, 0);
        // The 'bottom' target named here is the viewport defined on the next line, on page 2 at
        // 800.
        row(db, "event_triggers", 2, 2, 21, null, "bottom", 0, 0, 1);
        row(db, "viewports", 1, 2, "bottom", 0, 800);
        // words of "The cat sat" and when they are spoken
        row(db, "sub_texts", 1, 11, 0, "The", 100, 800, 60, 40, 0, 3);
        row(db, "sub_texts", 2, 11, 0, "cat", 170, 800, 60, 40, 4, 3);
        row(db, "sub_texts", 3, 11, 0, "sat", 240, 800, 60, 40, 8, 3);
        row(db, "text_timings", 1, 11, 0.0, 0.5, 0, 3);
        row(db, "text_timings", 2, 11, 0.5, 0.5, 4, 3);
        row(db, "text_timings", 3, 11, 1.0, 0.5, 8, 3);
        // 1.5 for element 11 equals the duration given to its English audio, asset 2.
        row(db, "auto_play_page_durations", 1, 11, 1.5);
        row(db, "auto_play_page_durations", 2, 0, 1.0);
        db.close();

        // The zip is named main.1.<package>.obb and written beside book.db.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "main.1." + context.getPackageName() + ".obb")))) {
            for (String sound : SOUNDS) {
                zip.putNextEntry(new ZipEntry(sound));
                zip.write(sound.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
    }

    /**
     * Builds one '?' per value and binds the values in order, so each row must list all of the
     * table's columns in schema order; a null becomes SQL NULL and a byte array a blob.
     */
    private static void row(SQLiteDatabase db, String table, Object... values) {
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < values.length; i++) {
            marks.append(", ?");
        }
        db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
    }

    /**
     * Fills all 17 values of an elements row, always with -1 for group and 0 for loop and auto
     * start.
     */
    private static void element(SQLiteDatabase db, int id, int page, String language, int type, String identifier, int x, int y,
                                int width, int height, int parent, String info, String text, int parallax, int intensity) {
        row(db, "elements", id, page, language, type, identifier, x, y, width, height, parent, -1, info, text, parallax, intensity, 0, 0);
    }

    /**
     * Passes id twice, so the third column repeats it; the last column stays null.
     */
    private static void asset(SQLiteDatabase db, int id, int element, String type, String file, String info, double duration) {
        row(db, "assets", id, element, id, type, file, info, duration, null);
    }

    /**
     * Same columns as asset, but with no file name, a zero duration and the PNG bytes in the last
     * column.
     */
    private static void image(SQLiteDatabase db, int id, int element, String type, String info, int color) {
        row(db, "assets", id, element, id, type, null, info, 0, png(color));
    }

    /**
     * An 8 by 8 bitmap filled with one colour and encoded as PNG, which is lossless, so the
     * quality of 100 has no effect.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
