/*
 * Robolectric tests for the page elements of the test book, each driven the way a reader would
 * drive it. They tap the page canvas at base page coordinates, click element views, send sensor
 * events and local broadcasts, and pause and resume the activity. Results are read from views,
 * media players, shared preferences, started intents and, through reflection, private fields of
 * the element views. The static helpers share one coordinate rule: touch scales base coordinates
 * by the page's scale factor. shown and showFor render a view into a bitmap to observe what it
 * draws frame by frame.
 */
package com.welbebex.android.qbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.kiwadigital.android.qbook.R;
import com.suke.widget.SwitchButton;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.views.AssetAnimationView;
import com.welbebex.android.qbook.views.AssetAnimationView1;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.AudioView;
import com.welbebex.android.qbook.views.CaptionButtonView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.ParallaxImageAssetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.welbebex.android.qbook.BookTest.element;
import static com.welbebex.android.qbook.BookTest.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each kind of page element doing its job on its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageElementsTest {

    /**
     * A touch on the page canvas at base page coordinates.
     */
    static void touch(PageFragment page, int action, double x, double y) {
        // Base coordinates are multiplied by the page's scale factor and cast to float, so with a
        // scale of 0.5 a touch at (650, 150) lands at (325, 75) on the canvas. The event goes
        // straight to the scroll view's first child, skipping the scroll view itself.
        double scale = page.getPage().getScaleFactor();
        page.scrollView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) (x * scale), (float) (y * scale), 0));
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself. A field inherited
     * from a superclass throws NoSuchFieldException rather than being found.
     */
    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * This is a depth-first, pre-order search that checks the root itself first. It returns the
     * first match in child order, or null when none is found.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The colour near the top left corner of the view's next drawing.
     */
    static int shown(View view) {
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
        // out. Pixel (1, 1) also needs it to be at least 2 by 2.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(1, 1);
    }

    /**
     * Lets that many milliseconds pass, drawing the view whenever it asks to be drawn, as a screen does.
     */
    static void showFor(View view, long millis) {
        // The clock moves in 5 ms steps and rounds up: 50 gives 10 steps, while 52 would give 11
        // steps, or 55 ms. A draw happens only when the view has been invalidated, so a view that
        // asks for no redraw is not drawn.
        for (long time = 0; time < millis; time += 5) {
            idleFor(5);
            if (view.isDirty()) {
                shown(view);
            }
        }
    }

    static int highlights(AudioTextView view) {
        Spannable text = view.getSpannableText();
        // Every ForegroundColorSpan over the whole text counts, so the result is the number of
        // highlighted ranges, not characters.
        return text.getSpans(0, text.length(), ForegroundColorSpan.class).length;
    }

    @Test
    public void parallaxImageTiltsWithTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor is added before the book starts so that the parallax view can
        // find it when it registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        QbookMainActivity activity = TestBook.start();
        ParallaxImageAssetView sky = (ParallaxImageAssetView) element(TestBook.page(activity, 2), 20).getView();

        // turned 20 degrees about the x axis
        double half = Math.toRadians(20) / 2;
        // The values form a unit quaternion for a 20 degree turn about x: sin(10°) in the x slot
        // and cos(10°) as the scalar, with y and z at 0.
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[]{(float) Math.sin(half), 0, 0, (float) Math.cos(half)}).build());
        idleFor(50);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            sky.draw(canvas);
        }
        // The view is drawn three times before rotationX is read, so the -3 degree check depends
        // on these draws and not only on the sensor event.
        assertEquals(-3f, sky.getRotationX(), 0.01f);

        // taken off its page, it no longer follows the device
        Object pitch = field(sky, "mRotationPitch");
        ((ViewGroup) sky.getParent()).removeView(sky);
        // The pitch is captured before the view is removed. A ParallaxMoving notification with
        // pitch 9 must then leave the field equal to the captured value.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("QBookNotification.action.ParallaxMoving").putExtra("rotationPitch", 9f));
        idleFor(10);
        assertEquals(pitch, field(sky, "mRotationPitch"));
    }

    @Test
    public void captionButtonShowsItsPanelWhileItsAudioPlays() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        CaptionButtonView button = (CaptionButtonView) element(page, 14).getView();
        View panel = element(page, 15).getView();
        // The panel starts hidden. The click shows it and sets the button's on flag, and after
        // 2100 ms the test expects both to be reset.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        button.performClick();
        assertTrue(button.on);
        assertEquals(View.VISIBLE, panel.getVisibility());
        idleFor(2100);
        assertFalse(button.on);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void videoElementPlaysInAPlayerWhoseButtonGoesFullScreen() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 2);
        // The player's control view is found by type within the page's views. Clicking its
        // full-screen button must start FullScreenVideoActivity with the clip's file name.
        PlaybackControlView controls = find(page.getView(), PlaybackControlView.class);
        assertNotNull(controls);
        controls.findViewById(R.id.exo_fullscreen_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("clip.mp4", started.getStringExtra("VideoFile"));
    }

    @Test
    public void languageButtonSwitchesToTheLanguageOfItsIndex() throws Exception {
        QbookMainActivity activity = TestBook.start();
        element(TestBook.page(activity, 1), 19).getView().performClick();
        // The default of "" cannot pass, so the click must store the language under the
        // current-language key.
        assertEquals("Maori", PreferenceManager.getDefaultSharedPreferences(activity).getString("Main.CurrentLanguage", ""));
    }

    @Test
    public void floatVideoStartsOnATapAndMinimisesWithItsButton() throws Exception {
        QbookMainActivity activity = TestBook.start();
        activity.goToPage(2);
        TestBook.settle(activity);
        PageFragment page = TestBook.page(activity, 2);
        // A DOWN followed by an UP at the same base point makes the tap that starts the float
        // video.
        touch(page, MotionEvent.ACTION_DOWN, 10, 10);
        touch(page, MotionEvent.ACTION_UP, 10, 10);
        VideoView video = (VideoView) element(page, 29).getView();
        // The video is expected to be read from a file under the obb folder for this package, not
        // from inside the app.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/obb/" + activity.getPackageName() + "/sign.mp4"));
        assertTrue(video.isPlaying());

        int width = video.getLayoutParams().width;
        find(page.getView(), android.widget.Button.class).performClick();
        idleFor(400);
        // The first button click shrinks the video to a third of its width using integer division,
        // so 600 becomes 200. The second click restores the full width. Each resize is given 400
        // ms.
        assertEquals(width / 3, video.getLayoutParams().width);
        find(page.getView(), android.widget.Button.class).performClick();
        idleFor(400);
        assertEquals(width, video.getLayoutParams().width);
    }

    @Test
    public void soundPlaysOnTapAndLoopingSoundFollowsThePage() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        // Base point (650, 150) lies on element 13, the tapped sound. Its private MediaPlayer
        // field is read to see that it plays.
        touch(page, MotionEvent.ACTION_DOWN, 650, 150);
        touch(page, MotionEvent.ACTION_UP, 650, 150);
        assertTrue(((MediaPlayer) field(element(page, 13).getView(), "player")).isPlaying());

        activity.goToPage(2);
        TestBook.settle(activity);
        // The looping sound uses the shared background player. It plays on page 2 and must stop
        // once page 1 is shown again.
        MediaPlayer music = AudioPlayer.getSharedBackgroundPlayer(activity, null);
        assertTrue(music.isPlaying());
        activity.goToPage(1);
        TestBook.settle(activity);
        assertFalse(music.isPlaying());
    }

    @Test
    public void animationPlaysOnTapAndStopsWhenAWindowOpens() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        AssetAnimationView wave = (AssetAnimationView) element(page, 16).getView();
        touch(page, MotionEvent.ACTION_DOWN, 350, 350);
        touch(page, MotionEvent.ACTION_UP, 350, 350);
        // The private running flag shows the animation started on the tap. An
        // ActivityWindowWillOpen notification must clear it.
        assertTrue((Boolean) field(wave, "running"));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("QBookNotification.action.ActivityWindowWillOpen"));
        idleFor(10);
        assertFalse((Boolean) field(wave, "running"));
    }

    @Test
    public void animationShowsItsFramesAndKeepsItsPaceWhenTappedAgain() throws Exception {
        // the frames load at once, as soon as the view is made
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With AsyncTasks run inline on the calling thread, each shown call gives the next frame,
        // so two draws show cyan and then magenta.
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        AssetAnimationView wave = (AssetAnimationView) element(page, 16).getView();
        touch(page, MotionEvent.ACTION_DOWN, 350, 350);
        touch(page, MotionEvent.ACTION_UP, 350, 350);
        assertEquals(Color.CYAN, shown(wave));
        assertEquals(Color.MAGENTA, shown(wave));

        // tapped again while it plays, it starts over, still one frame each 100 ms
        touch(page, MotionEvent.ACTION_DOWN, 350, 350);
        // The second tap comes 50 ms after the first. The checks fall 80 ms and 130 ms after the
        // second tap, which is 130 ms and 180 ms after the first.
        touch(page, MotionEvent.ACTION_UP, 350, 350);
        showFor(wave, 50);
        touch(page, MotionEvent.ACTION_DOWN, 350, 350);
        touch(page, MotionEvent.ACTION_UP, 350, 350);
        showFor(wave, 80);
        assertTrue((Boolean) field(wave, "running"));
        showFor(wave, 50);
        assertFalse((Boolean) field(wave, "running"));
    }

    @Test
    public void framePlayerShowsItsFramesOnEveryPassThroughALayout() throws Exception {
        QbookMainActivity activity = TestBook.start();
        // 17 assets: the start frame, then two frames from asset 15 on
        AssetAnimationView1 flip = new AssetAnimationView1(activity, element(TestBook.page(activity, 1), 34), 0);
        // The view is laid out at 10 by 10 so that shown can draw it into a bitmap.
        flip.layout(0, 0, 10, 10);
        assertEquals(Color.GRAY, shown(flip));
        assertEquals(Color.MAGENTA, shown(flip));
        assertEquals(Color.CYAN, shown(flip));
        flip.requestLayout();
        // requestLayout followed by measure and layout runs a full layout pass, as the framework
        // would. After it, the next frame must be magenta again, not the start frame.
        flip.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        flip.layout(0, 0, 10, 10);
        assertEquals(Color.MAGENTA, shown(flip));
    }

    @Test
    public void resumedPageRebuildsItsElementsAndLetsTheOldOnesGo() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        View bird = element(page, 13).getView();
        // The page 2 video player is captured before the pause and resume so that its released
        // flag can be checked afterwards.
        Object video = field(TestBook.page(activity, 2), "videoPlayer");
        TestBook.controller.pause().resume();
        TestBook.settle(activity);
        touch(page, MotionEvent.ACTION_DOWN, 650, 150);
        touch(page, MotionEvent.ACTION_UP, 650, 150);
        // After the resume, element 13 is a new view. The old view's player field is null while
        // the new view's player plays the tapped sound.
        assertNull(field(bird, "player"));
        assertTrue(((MediaPlayer) field(element(page, 13).getView(), "player")).isPlaying());
        assertTrue((Boolean) field(video, "playerReleased"));
    }

    @Test
    public void eachVideoOfAPageGetsItsOwnPreparedPlayer() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 2);
        // reloaded on resume, the page is built before the screen takes its views
        TestBook.controller.pause().resume();
        // The wait uses Thread.sleep rather than the looper, allowing up to 500 steps of 10 ms, or
        // 5 seconds, for the reload to finish elsewhere.
        for (int i = 0; i < 500 && !page.isLoaded(); i++) {
            Thread.sleep(10);
        }
        TestBook.settle(activity);
        ViewGroup canvas = (ViewGroup) page.scrollView.getChildAt(0);
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            PlayerView video = find(canvas.getChildAt(i), PlayerView.class);
            // A player shared by several PlayerViews is counted once. Each distinct player must
            // hold exactly one media item, and the page must have two of them.
            if (video != null && !players.contains(video.getPlayer())) {
                players.add(video.getPlayer());
                assertEquals(1, video.getPlayer().getMediaItemCount());
            }
        }
        assertEquals(2, players.size());
    }

    @Test
    public void tapOnAWordPlaysItHighlighted() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        AudioTextView text = (AudioTextView) element(page, 11).getView();
        touch(page, MotionEvent.ACTION_DOWN, 200, 820);
        touch(page, MotionEvent.ACTION_UP, 200, 820);
        idleFor(10);
        MediaPlayer narration = AudioPlayer.getSharedForegroundPlayer();
        assertTrue(narration.isPlaying());
        // Tapping one word starts the shared narration at 500 ms or later and highlights one
        // range. After another 500 ms the narration has stopped and no highlight is left.
        assertTrue(narration.getCurrentPosition() >= 500);
        assertEquals(1, highlights(text));
        idleFor(500);
        assertFalse(narration.isPlaying());
        assertEquals(0, highlights(text));
    }

    @Test
    public void dragOverWordsPlaysThatRangeHighlighted() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 1);
        AudioTextView text = (AudioTextView) element(page, 11).getView();
        touch(page, MotionEvent.ACTION_DOWN, 130, 820);
        touch(page, MotionEvent.ACTION_MOVE, 200, 820);
        touch(page, MotionEvent.ACTION_MOVE, 270, 820);
        touch(page, MotionEvent.ACTION_UP, 270, 820);
        MediaPlayer narration = AudioPlayer.getSharedForegroundPlayer();
        assertTrue(narration.isPlaying());
        // Dragging from x 130 to 270 covers three words, so playback starts at position 0 with
        // three highlighted ranges. It still plays after 1100 ms and has stopped after 1600 ms.
        assertEquals(0, narration.getCurrentPosition());
        assertEquals(3, highlights(text));
        idleFor(1100);
        assertTrue(narration.isPlaying());
        idleFor(500);
        assertFalse(narration.isPlaying());
    }

    @Test
    public void textShowsTheTextBoxValueTypedOnAnEarlierPage() throws Exception {
        QbookMainActivity activity = TestBook.start();
        AudioTextView greeting = (AudioTextView) element(TestBook.page(activity, 2), 32).getView();
        EditText name = TestBook.page(activity, 1).getEditTexts().get(0);
        name.setText("Ann");
        // The first text box on page 1 is filled in and committed with the Done action before page
        // 2 is shown.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.goToPage(2);
        idleFor(100);
        assertEquals("Hello Ann!", greeting.getText().toString());
        assertTrue(greeting.hasFieldReplacement());
        // Only the page 2 greeting uses the text box value; the page 1 text has no field
        // replacement.
        assertFalse(((AudioTextView) element(TestBook.page(activity, 1), 11).getView()).hasFieldReplacement());
    }

    @Test
    public void zipProviderServesTheBooksSoundsAndRefusesMissingOnes() throws Exception {
        Context context = TestBook.start();
        try (java.io.InputStream in = context.getContentResolver().openInputStream(ZipContentProvider.buildUri("bird.mp3"))) {
            // The test book's entry holds its own name as its bytes, so the content read through
            // the provider can be compared with the name. readAllBytes reads the stream to its
            // end.
            assertEquals("bird.mp3", new String(in.readAllBytes(), "UTF-8"));
        }
        try {
            // A missing entry must throw FileNotFoundException. The AssertionError is not caught
            // by that catch clause, so a stream returned for a missing name fails the test.
            context.getContentResolver().openInputStream(ZipContentProvider.buildUri("missing.mp3"));
            throw new AssertionError("a missing sound was served");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void viewportLinkScrollsThePage() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 2);
        element(page, 21).getView().performClick();
        // The link scrolls to base y 800 times the scale factor, cut to an int, so a scale of 0.5
        // gives 400.
        assertEquals((int) (800 * page.getPage().getScaleFactor()), page.scrollView.getScrollY());
    }

    @Test
    public void textBoxAndSwitchKeepTheirValues() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 2);
        EditText notes = find(page.getView(), EditText.class);
        // A focus loss is sent both before and after the text is set; the saved value is read only
        // after the second one.
        notes.getOnFocusChangeListener().onFocusChange(notes, false);
        notes.setText("Seen a whale");
        notes.getOnFocusChangeListener().onFocusChange(notes, false);
        find(page.getView(), SwitchButton.class).toggle();
        // After the switch is toggled, 1000 ms pass before the preferences are read. Each value is
        // stored under "Textbox-" followed by the view's name.
        idleFor(1000);
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Seen a whale", settings.getString("Textbox-textview-notes", ""));
        assertEquals("checked", settings.getString("Textbox-switch-sound", ""));
    }

    @Test
    public void pickedPhotoShowsInItsImage() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment page = TestBook.page(activity, 2);
        element(page, 31).getView().performClick();
        // The image element asks for content through a started-for-result GET_CONTENT intent.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4 by 4 PNG in the cache folder stands in for the photo the user picked.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the result to the activity for the same intent. The picked file's
        // URI is then expected to give element 30 a drawable.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(((ImageView) element(page, 30).getView()).getDrawable());
    }

    @Test
    public void inputFieldIsKeptLockedUntilResetUserData() throws Exception {
        QbookMainActivity activity = TestBook.start();
        EditText name = TestBook.page(activity, 1).getEditTexts().get(0);
        name.setText("Ann");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Committing the name disables the field and stores "Ann" under Textbox-name.
        assertFalse(name.isEnabled());
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Ann", settings.getString("Textbox-name", ""));

        // Element 26 on page 2 resets the user data, which must remove the stored name key
        // entirely.
        element(TestBook.page(activity, 2), 26).getView().performClick();
        assertFalse(settings.contains("Textbox-name"));
    }

    @Test
    public void linksOpenTheirPageWebAddressAndPdf() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment second = TestBook.page(activity, 2);
        element(second, 23).getView().performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/"), web.getData());

        element(second, 28).getView().performClick();
        // The PDF link opens a dialog holding a PDFView, taken here as the latest dialog shown.
        Dialog pdf = ShadowDialog.getLatestDialog();
        assertTrue(pdf.isShowing());
        assertNotNull(pdf.findViewById(R.id.pdfView));
        assertTrue(pdf.findViewById(R.id.pdfView) instanceof PDFView);

        // The page link on page 1 must make page 2 the current page.
        element(TestBook.page(activity, 1), 17).getView().performClick();
        assertEquals(2, activity.getPageNumber());
    }
}
