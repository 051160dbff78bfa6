/*
 * Robolectric tests that start a test book through TestBook and check what a reader sees and
 * hears. Local broadcasts are captured into lists, elements are found by id on a page fragment,
 * and the main looper's clock is advanced by hand, so postDelayed work such as auto-play
 * countdowns fires on the fake clock. The tests cover page order, loading after a failure, page
 * heights, auto play, language changes and background music.
 */
package com.welbebex.android.qbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.fragments.EndPageFragment;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.ImageAssetView;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book as its reader meets it: pages, canvas, auto play, languages and background music.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTest {

    static List<Intent> listen(Context context, String action) {
        final List<Intent> received = new ArrayList<>();
        // Each call registers a new receiver that stays registered, so the list keeps filling as
        // broadcasts arrive; callers read it after driving the app.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    static Element element(PageFragment page, int id) {
        for (Element element : page.getPage().getElements()) {
            if (element.getId() == id) {
                return element;
            }
        }
        // A wrong id fails the test with the id in the message.
        throw new AssertionError("no element " + id);
    }

    static void idleFor(long millis) {
        // Runs every task on the main looper that falls due within the window, including delayed
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsThePagesInOrderThenTheEndPage() throws Exception {
        QbookMainActivity activity = TestBook.start();
        List<Intent> pageChanges = listen(activity, "QBookNotification.action.PageChanged");
        // Two book pages plus the end page.
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(1, activity.getPageNumber());
        View background = element(TestBook.page(activity, 1), 10).getView();
        assertTrue(background instanceof ImageAssetView);
        assertTrue(background.isAttachedToWindow());
        assertNotNull(background.getBackground());

        activity.viewPager.setCurrentItem(1);
        TestBook.settle(activity);
        // Pager position 1 is reported as page number 2, so page numbers are one more than
        // positions.
        assertEquals(2, pageChanges.get(pageChanges.size() - 1).getIntExtra("QBookNotification.param.PageNumber", 0));
        activity.viewPager.setCurrentItem(2);
        TestBook.settle(activity);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EndPageFragment && f.isVisible()));
    }

    @Test
    public void pageLoadsOnceItsBookIsBackAfterAFailedLoad() throws Exception {
        QbookMainActivity activity = TestBook.start();
        File book = new File(TestBook.folder(activity), "book.db");
        File away = new File(book.getPath() + ".away");
        // With book.db moved aside, the next pause and resume cycle can't load the book; once the
        // file is back, another cycle must load page 1.
        assertTrue(book.renameTo(away));
        TestBook.controller.pause().resume();
        Thread.sleep(300);
        assertTrue(away.renameTo(book));
        TestBook.controller.pause().resume();
        TestBook.settle(activity);
        assertTrue(TestBook.page(activity, 1).isLoaded());
    }

    @Test
    public void pagesShareTheSmallestHeightAndTallerPagesScroll() throws Exception {
        QbookMainActivity activity = TestBook.start();
        PageFragment first = TestBook.page(activity, 1);
        PageFragment second = TestBook.page(activity, 2);
        double scale = first.getPage().getScaleFactor();
        // The expected height is 1024 times the scale, truncated. Both pages get it, and only page
        // 2's content is taller, so only page 2 scrolls.
        assertEquals((int) (1024 * scale), first.scrollView.getHeight());
        assertEquals((int) (1024 * scale), second.scrollView.getHeight());
        assertTrue(second.scrollView.getChildAt(0).getHeight() > second.scrollView.getHeight());
        // Opaque white background behind the page.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) first.getView().getBackground()).getColor());
    }

    @Test
    public void playReadsEachPageAndMovesOnUntilTheEnd() throws Exception {
        QbookMainActivity activity = TestBook.start();
        List<Intent> turnedOff = listen(activity, "QBookNotification.action.AutoPlayTurnedOff");
        ImageView play = activity.getDrawer().getAdapter().getButtons().get("PLAY");
        play.performClick();
        // Lets the posted start of auto play run before the checks.
        idleFor(100);
        assertTrue(activity.getIsAutoPlay());
        assertEquals("PLAY:ON", play.getTag());
        assertTrue(AudioPlayer.getSharedForegroundPlayer().isPlaying());

        // The waits add up on the fake clock: page 2 by 1.6 s after starting, then page 3, the end
        // page, by 2.8 s. There auto play stops and sends its off broadcast exactly once.
        idleFor(1600);
        assertEquals(2, activity.getPageNumber());
        idleFor(1200);
        assertEquals(3, activity.getPageNumber());
        assertFalse(activity.getIsAutoPlay());
        assertEquals(1, turnedOff.size());
        assertEquals("PLAY:OFF", play.getTag());
    }

    @Test
    public void changingTheLanguageReloadsThePagesInIt() throws Exception {
        QbookMainActivity activity = TestBook.start();
        assertEquals("The cat sat", ((AudioTextView) element(TestBook.page(activity, 1), 11).getView()).getText().toString());
        // Index 1 is the second language; its name is what gets stored in the preference.
        activity.changeLanguage(activity.getLanguages().get(1).getName());
        TestBook.settle(activity);
        assertEquals("Maori", PreferenceManager.getDefaultSharedPreferences(activity).getString("Main.CurrentLanguage", ""));
        PageFragment page = TestBook.page(activity, 1);
        // The page is looked up again after settling, and element 12 is the one holding the second
        // language's text.
        assertEquals("Ka noho", ((AudioTextView) element(page, 12).getView()).getText().toString());
    }

    @Test
    public void backgroundMusicFollowsTheOptionsSwitch() throws Exception {
        QbookMainActivity activity = TestBook.start();
        activity.goToPage(2);
        TestBook.settle(activity);
        // Going to page 2 starts the shared background player.
        assertTrue(AudioPlayer.getSharedBackgroundPlayer(activity, null).isPlaying());

        activity.getDrawer().getAdapter().getButtons().get("INFO").performClick();
        idleFor(100);
        Switch music = activity.findViewById(R.id.backgroundMusicSwitch);
        // Switching off stops the music and switching on starts it again; each change gets a short
        // idle for posted work.
        music.setChecked(false);
        idleFor(100);
        assertFalse(AudioPlayer.getSharedBackgroundPlayer(activity, null).isPlaying());
        music.setChecked(true);
        idleFor(100);
        assertTrue(AudioPlayer.getSharedBackgroundPlayer(activity, null).isPlaying());
    }
}
