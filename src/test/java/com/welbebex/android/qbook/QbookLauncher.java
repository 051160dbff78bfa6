/*
 * Runs as a JUnit test so that a book file can be viewed without a device. It stages the book
 * database and optional zip where the app reads its expansion data and gives every media file a
 * fixed length. It then advances the main looper in step with the wall clock and draws the window
 * into a PNG. The qualifiers fix the screen at 384 by 512 dp at xhdpi, which is 768 by 1024
 * pixels.
 */
package com.welbebex.android.qbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welbebex.android.qbook.activities.QbookMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which plays the device: it puts the book database named by
 * -Dqbook.book (and the expansion zip named by -Dqbook.zip, if any) in the expansion folder, starts
 * QbookMainActivity, lets it run for -Dqbook.seconds and saves the screen to -Dqbook.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h512dp-xhdpi")
public class QbookLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder is the downloader's save path with every "/data" replaced by "/obb". mkdirs
        // leaves an existing folder as it is.
        File folder = new File(com.google.android.vending.expansion.downloader.Helpers.getSaveFilePath(context).replace("/data", "/obb"));
        folder.mkdirs();
        Files.copy(new File(System.getProperty("qbook.book")).toPath(), new File(folder, "book.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String zip = System.getProperty("qbook.zip", "");
        if (!zip.isEmpty()) {
            // The zip is copied only when qbook.zip is set and not empty. It is named as main
            // expansion file version 1 for this package.
            Files.copy(new File(zip).toPath(), new File(folder, "main.1." + context.getPackageName() + ".obb").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The device's media engine: every sound and video plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        QbookMainActivity activity = Robolectric.buildActivity(QbookMainActivity.class).setup().get();
        // qbook.seconds must parse as an int, otherwise parseInt throws. The default of 3 seconds
        // gives about 30 turns of the loop.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("qbook.seconds", "3"));
        while (System.currentTimeMillis() < end) {
            // Each turn advances the looper by 100 ms and also sleeps 100 ms of real time. This
            // keeps simulated time close to real time so that work on other threads can keep up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which must not be zero for createBitmap
        // to succeed.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The default path is relative to the working directory, and its folder must already exist
        // for the stream to open.
        File png = new File(System.getProperty("qbook.png", "target/qbook-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
