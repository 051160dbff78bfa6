/*
 * Robolectric tests that drive the drawer, the options popover, the end page and several
 * stand-alone views and fragments by clicking their views. Each test then checks the result
 * through a captured local notification, a started intent, shared preferences, a file on disk or
 * the state of a view. Most tests start the book through TestBook.start; the two paint tests build
 * PaintActivity directly. Notifications are captured with listen before the click that sends them,
 * and the clicks are followed by idleFor before the captured list or the views are read.
 */
package com.welbebex.android.qbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.adapters.ImageAdapter;
import com.welbebex.android.qbook.adapters.TutorialAdapter;
import com.welbebex.android.qbook.fragments.FragmentMenu;
import com.welbebex.android.qbook.fragments.RecordControllerFragment;
import com.welbebex.android.qbook.popovers.BrushPopover;
import com.welbebex.android.qbook.popovers.OptionsPopover;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.BrushView;
import com.welbebex.android.qbook.views.FragmentImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static com.welbebex.android.qbook.BookTest.idleFor;
import static com.welbebex.android.qbook.BookTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer, the options popover, the end page and the callable parts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest {

    @Test
    public void paintActivityDrawerShowsPaintAndShareAndSendsClicks() {
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class).setup().get();
        List<Intent> clicks = listen(activity, "QBookNotification.action.MenuButtonClicked");
        // The ListView has no id to look up, so it is reached by climbing from the first drawer
        // row's image: image, then the row's root, then the list. This depends on the row layout
        // nesting the image exactly one level deep.
        ListView list = (ListView) activity.findViewById(android.R.id.content).getRootView().findViewById(R.id.Drawer_Menu_ImageView).getParent().getParent();
        assertEquals(2, list.getAdapter().getCount());
        ImageView paint = list.getChildAt(0).findViewById(R.id.Drawer_Menu_ImageView);
        // Each drawer image carries its name and on/off state as a "NAME:STATE" tag, and the
        // assertions read state through that tag.
        assertEquals("PAINT:ON", paint.getTag());
        assertEquals("SHARE:OFF", list.getChildAt(1).findViewById(R.id.Drawer_Menu_ImageView).getTag());

        paint.performClick();
        idleFor(10);
        // One click flips PAINT from ON to OFF. The captured notification carries the button name
        // and the new status as separate extras.
        assertEquals("PAINT:OFF", paint.getTag());
        assertEquals("PAINT", clicks.get(0).getStringExtra("NAME"));
        assertEquals("OFF", clicks.get(0).getStringExtra("STATUS"));
    }

    @Test
    public void optionsPopoverControlsDoTheirJobs() throws Exception {
        QbookMainActivity activity = TestBook.start();
        List<Intent> musicChanges = listen(activity, "QBookNotification.action.AllowBackgroundMusicChanged");
        // The drawer adapter keys its buttons by name, so the INFO button is fetched directly
        // rather than by position.
        activity.getDrawer().getAdapter().getButtons().get("INFO").performClick();
        idleFor(10);
        // The popover is found by climbing two parents from its view flipper. Checking
        // isAttachedToWindow confirms that the INFO click really added it.
        OptionsPopover popover = (OptionsPopover) activity.findViewById(R.id.viewFlipper).getParent().getParent();
        assertTrue(popover.isAttachedToWindow());

        popover.findViewById(R.id.creditsButton).performClick();
        // The credits button shows flipper child 1 and the back button returns to child 0.
        assertEquals(1, ((ViewFlipper) popover.findViewById(R.id.viewFlipper)).getDisplayedChild());
        popover.findViewById(R.id.backButton).performClick();
        assertEquals(0, ((ViewFlipper) popover.findViewById(R.id.viewFlipper)).getDisplayedChild());

        ((Switch) popover.findViewById(R.id.backgroundMusicSwitch)).setChecked(false);
        idleFor(10);
        // The default passed to getBooleanExtra is true, the opposite of the expected value. A
        // notification that lacks the extra therefore fails as well.
        assertFalse(musicChanges.get(0).getBooleanExtra("QBookNotification.param.IsAllowBackgroundMusicOn", true));

        // reset is refused while the narration is protected
        File recording = AudioRecorderView.getRecordingFile(activity, 1);
        // An empty recording for page 1 is created so that a reset has a file to delete. The
        // assertion on createNewFile proves that no such file existed beforehand.
        recording.getParentFile().mkdirs();
        assertTrue(recording.createNewFile());
        ((Switch) popover.findViewById(R.id.useMyNarrationSwitch)).setChecked(true);
        ((Switch) popover.findViewById(R.id.protectMyNarrationSwitch)).setChecked(true);
        popover.findViewById(R.id.resetMyNarrationBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // In this confirmation dialog the negative button goes ahead with the reset, as the second
        // run shows. Here the protect switch is on, so the file must survive.
        idleFor(10);
        assertTrue(recording.exists());
        ((Switch) popover.findViewById(R.id.protectMyNarrationSwitch)).setChecked(false);
        popover.findViewById(R.id.resetMyNarrationBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(10);
        assertFalse(recording.exists());
        // With protection off, the same confirmation deletes the recording and stores false for
        // the use-my-narration setting. The default of true means an unset key would fail the
        // check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Narration.UseMyNarration", true));

        popover.findViewById(R.id.feedbackBtn).performClick();
        // After the feedback click, the test waits 300 ms before checking that the popover is
        // detached. Only the first recipient of the send intent is compared.
        idleFor(300);
        assertFalse(popover.isAttachedToWindow());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Constants.SUPPORT_MAIL_ADDRESSES[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void recordingButtonOpensTheRecorderForTheCurrentPage() throws Exception {
        QbookMainActivity activity = TestBook.start();
        activity.goToPage(2);
        // The test settles on page 2 before pressing RECORDING because the started intent must
        // name the page being shown.
        TestBook.settle(activity);
        activity.getDrawer().getAdapter().getButtons().get("RECORDING").performClick();
        idleFor(10);
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.welbebex.android.qbook.activities.RecordActivity", record.getComponent().getClassName());
        // The default of 0 cannot pass, so the page extra must be present and equal to 2.
        assertEquals(2, record.getIntExtra("QBookNotification.param.PageNumber", 0));
    }

    @Test
    @Config(qualifiers = "land")
    public void endPageStoreButtonOpensTheConfiguredStoreItem() throws Exception {
        QbookMainActivity activity = TestBook.start();
        activity.goToPage(3);
        TestBook.settle(activity);
        activity.findViewById(R.id.btnPlayStore).performClick();
        assertEquals(Uri.parse("market://details?id=com.kiwadigital.android.qbook"), shadowOf(activity).getNextStartedActivity().getData());

        // turned, the end page keeps its buttons' size
        int width = activity.findViewById(R.id.btnPlayStore).getLayoutParams().width;
        // The button width is read before recreate and compared with the width on the new activity
        // instance, which is fetched again through the controller.
        TestBook.controller.recreate();
        TestBook.settle(TestBook.controller.get());
        assertEquals(width, TestBook.controller.get().findViewById(R.id.btnPlayStore).getLayoutParams().width);
    }

    @Test
    public void brushPopoverShowsTheBrushAndItsSize() {
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class).setup().get();
        BrushPopover popover = new BrushPopover(activity, (android.view.View) null);
        // The brush is initialised with opaque blue in ARGB form and size 130, with no listener.
        popover.init(0xFF0000FF, 130, null);
        activity.addContentView(popover, new android.widget.FrameLayout.LayoutParams(400, 400));
        idleFor(10);
        // A brush size of 130 must show as progress 50 on the size slider. The brush preview is
        // expected as the first child of its parent view.
        assertEquals(50, ((SeekBar) popover.findViewById(R.id.seekBar)).getProgress());
        assertTrue(((android.view.ViewGroup) popover.findViewById(R.id.brushParentView)).getChildAt(0) instanceof BrushView);
        assertTrue(popover.getMaxWidth() > 0);
    }

    @Test
    public void menuRecorderAndPagerPartsShowTheirContent() throws Exception {
        QbookMainActivity activity = TestBook.start();
        FragmentMenu menu = new FragmentMenu();
        RecordControllerFragment controller = new RecordControllerFragment();
        // commitNow runs the transaction synchronously, so both fragments have views as soon as it
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).add(android.R.id.content, controller).commitNow();
        assertEquals(3, ((ListView) menu.getView().findViewById(R.id.list_view)).getAdapter().getCount());
        assertNotNull(controller.getView());

        ViewPager gallery = new ViewPager(activity);
        gallery.setAdapter(new ImageAdapter(activity));
        activity.addContentView(gallery, new android.widget.FrameLayout.LayoutParams(200, 200));
        ViewPager tutorial = new ViewPager(activity);
        // The tutorial adapter takes the fragment manager, and the pager needs an id for its pages
        // to be placed by container. generateViewId gives an id that does not clash with layout
        // ids.
        tutorial.setId(android.view.View.generateViewId());
        tutorial.setAdapter(new TutorialAdapter(activity.getSupportFragmentManager()));
        activity.addContentView(tutorial, new android.widget.FrameLayout.LayoutParams(200, 200));
        idleFor(10);
        assertNotNull(((ImageView) gallery.getChildAt(0)).getDrawable());
        boolean shown = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The |= accumulates across all fragments, so one FragmentImageView with a drawable is
            // enough to pass, whatever else the manager holds.
            shown |= fragment instanceof FragmentImageView && ((ImageView) fragment.getView()).getDrawable() != null;
        }
        assertTrue(shown);
    }
}
