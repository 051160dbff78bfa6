/*
 * Runs the book screen. onCreate opens book.db from the expansion folder, scales pages to the
 * screen and fills a pager with one fragment per page plus a final end page, with the drawer laid
 * over it. Other components talk to it through local broadcasts with QBookNotification.action
 * names. It receives menu, video, music and text-block events, and it sends page-change, auto-play
 * and parallax events. Page numbers are 1-based and equal the pager index plus one, so the end
 * page's number is the page count plus one. On a page change, the float video state is taken from
 * the shown PageFragment when one matches.
 */
package com.welbebex.android.qbook.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.ZipContentProvider;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.fragments.EndPageFragment;
import com.welbebex.android.qbook.popovers.OptionsPopover;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.ResizeAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: shows the book database found in the expansion folder as pages in a pager, then the
 * end page, with the drawer menu beside them. It acts on the menu, auto play, video and background
 * music broadcasts, and sends the device's rotation for parallax images.
 */
public class QbookMainActivity extends FragmentActivity {
    private static final String TAG = "QbookMainActivity";
    /**
     * Request code that onActivityResult checks to recognise the reply from the photo picker.
     */
    private static final int PICK_PHOTO = 1;

    public QBookViewPager viewPager;
    public MediaController mediaController;
    public static int currentUploadImageId;
    /**
     * Static, so it outlives the activity instance. onActivityResult writes the picked photo under
     * this identifier, so it must be set before the picker starts, because photoFile puts it in
     * the file name.
     */
    public static String currentUploadIdentifier;

    private Book book;
    private Drawer drawer;
    /**
     * When true, each finished text block on the shown page advances one page, until reaching the
     * end page turns it off.
     */
    private boolean isAutoPlay = false;
    private boolean canStop = false;
    /**
     * Resume point of the book video in milliseconds; the stop broadcast sets it and the
     * completion broadcast resets it to 0.
     */
    private int videoPosition = 0;
    private Element floatVideoElement;
    private VideoView floatVideoView;
    private ResizeAnimation floatViewMinimizeAnimation;
    private OptionsPopover optionsPopover;
    private SensorManager sensorManager;
    /**
     * Image views keyed by upload identifier, so a stored photo can be drawn into the view that
     * registered for it.
     */
    private final Map<String, ImageView> imageViews = new HashMap<>();

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A STATUS of "ON" means pressed; any other value, or none, counts as off.
            if (action.equals("QBookNotification.action.MenuButtonClicked")) {
                menuButtonClicked(intent.getStringExtra("NAME"), "ON".equals(intent.getStringExtra("STATUS")));
            } else if (action.equals("QBookNotification.action.VideoPlayerCompleted")) {
                videoPosition = 0;
            } else if (action.equals("QBookNotification.action.VideoPlayerStopped")) {
                // sent in seconds, VideoPlayer starts from milliseconds
                videoPosition = intent.getIntExtra("VideoPlayer.Position", 0) * 1000;
            } else if (action.equals("QBookNotification.action.AllowBackgroundMusicChanged")) {
                backgroundMusicChanged(intent.getBooleanExtra("QBookNotification.param.IsAllowBackgroundMusicOn", true));
            } else if (action.equals("QBookNotification.action.TextBlockFinishedPlaying")) {
                // Advances only when the block belongs to the page shown now, so a late event from
                // a page already left does not skip a page.
                if (isAutoPlay && intent.getIntExtra("QBookNotification.param.PageNumber", 0) == getPageNumber()) {
                    // On the last book page this moves to the end page, and the page change there
                    // turns auto play off.
                    goToPage(getPageNumber() + 1);
                }
            }
        }
    };

    private final SensorEventListener rotationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] rotation = new float[9];
            float[] orientation = new float[3];
            // Turns the rotation-vector sample into a 3x3 matrix, then into azimuth, pitch and
            // roll in radians; pitch and roll are sent in degrees.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            Intent intent = new Intent("QBookNotification.action.ParallaxMoving");
            intent.putExtra("rotationPitch", (float) Math.toDegrees(orientation[1]));
            intent.putExtra("rotationRoll", (float) Math.toDegrees(orientation[2]));
            broadcast(intent);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File bookFile = new File(expansionFolder(), "book.db");
        // Without the database, the activity only shows the missing path and skips all setup, so
        // book, viewPager, drawer and sensorManager stay null.
        if (!bookFile.exists()) {
            TextView message = new TextView(this);
            message.setText("No book at " + bookFile.getPath());
            setContentView(message);
            return;
        }
        // The page canvas is 768x1024 (1024x768 in landscape) scaled to fit the screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean portrait = metrics.heightPixels >= metrics.widthPixels;
        // Takes the smaller of the two ratios so the whole page fits. A 1080x1920 portrait screen
        // gives min(1080/768, 1920/1024) = min(1.406, 1.875) = 1.406.
        double scale = Math.min(metrics.widthPixels / (portrait ? 768.0 : 1024.0), metrics.heightPixels / (portrait ? 1024.0 : 768.0));
        book = new Book(bookFile.getPath(), scale);

        FrameLayout root = new FrameLayout(this);
        viewPager = new QBookViewPager(this);
        // FragmentStatePagerAdapter adds its fragments into the pager's container by id, so the
        // pager needs a fixed id.
        viewPager.setId(R.id.viewPager);
        viewPager.setAdapter(new BookAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageChanged();
            }
        });
        root.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The drawer is added after the pager, so it is drawn on top of it.
        drawer = new Drawer(this, root);
        setContentView(root);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Each name gets the common prefix to form the action that the receiver's if-chain
        // matches.
        for (String action : new String[]{"MenuButtonClicked", "VideoPlayerCompleted", "VideoPlayerStopped",
                "AllowBackgroundMusicChanged", "TextBlockFinishedPlaying"}) {
            manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action." + action));
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // onPageSelected does not fire for the initial page, so the first pageChanged is posted to
        // run later on the UI thread, once the pager has had a chance to create its first
        // fragment.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pageChanged();
            }
        });
    }

    private String expansionFolder() {
        // Each "/data" in the downloader's save path becomes "/obb".
        return Helpers.getSaveFilePath(this).replace("/data", "/obb");
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class BookAdapter extends FragmentStatePagerAdapter {
        BookAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to size-1 are book pages; position size is the end page.
            if (position < book.getPages().size()) {
                PageFragment fragment = PageFragment.newInstance(book.getPages().get(position), QbookMainActivity.this);
                fragment.setLowResImage(book.getPages().get(position).getLowResImage());
                return fragment;
            }
            return EndPageFragment.newInstance(book.getScaleFactor());
        }

        @Override
        public int getCount() {
            // One more than the page count, for the end page; an empty book still shows the end
            // page.
            return book.getPages().size() + 1;
        }
    }

    /**
     * Tells the pages which page shows, takes the shown page's float video, and ends auto play on
     * the end page.
     */
    private void pageChanged() {
        // Only the end page has a number above the page count.
        if (getPageNumber() > book.getPages().size() && isAutoPlay) {
            setAutoPlay(false);
        }
        PageFragment page = currentPageFragment();
        if (page != null) {
            // When no PageFragment matches, as on the end page, the float video fields keep the
            // previous page's values.
            setFloatVideoElement(page.getFloatElement());
            setFloatVideoView(page.getFloatVideoView());
            setFloatViewMinimizeAnimation(page.getFloatViewMinimizeAnimation());
            page.startViewIfNeeded();
        }
        Intent intent = new Intent("QBookNotification.action.PageChanged");
        intent.putExtra("QBookNotification.param.PageNumber", getPageNumber());
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", isAutoPlay);
        broadcast(intent);
    }

    private PageFragment currentPageFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Matches by page number because the fragment manager also holds the off-screen
            // neighbours that the pager keeps alive.
            if (fragment instanceof PageFragment && ((PageFragment) fragment).getPage().getPageNr() == getPageNumber()) {
                return (PageFragment) fragment;
            }
        }
        return null;
    }

    private void menuButtonClicked(String name, boolean on) {
        if ("PLAY".equals(name)) {
            setAutoPlay(on);
        } else if ("RECORDING".equals(name)) {
            Intent intent = new Intent(this, RecordActivity.class);
            intent.putExtra("QBookNotification.param.PageNumber", getPageNumber());
            startActivity(intent);
            // Resets the recording button to its off look as soon as the recorder activity is
            // started.
            drawer.getAdapter().toggleImageView(drawer.getAdapter().getButtons().get("RECORDING"), false);
        } else if ("INFO".equals(name)) {
            // Any open options popover is dismissed first: pressing INFO while off just closes it,
            // and pressing while on replaces it rather than stacking a second one.
            if (optionsPopover != null) {
                optionsPopover.dissmissPopover(false);
                optionsPopover = null;
            }
            if (on) {
                optionsPopover = new OptionsPopover(this, drawer.getAdapter().getButtons().get("INFO"));
                optionsPopover.init(versionName());
                addContentView(optionsPopover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version instead of failing the popover.
            return "";
        }
    }

    private void setAutoPlay(boolean on) {
        isAutoPlay = on;
        // Listeners get separate actions for on and off, plus the page number and the state as
        // extras.
        Intent intent = new Intent(on ? "QBookNotification.action.AutoPlayTurnedOn" : "QBookNotification.action.AutoPlayTurnedOff");
        intent.putExtra("QBookNotification.param.PageNumber", getPageNumber());
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", on);
        broadcast(intent);
    }

    /**
     * The background music element of the shown page plays or pauses through the shared player.
     */
    private void backgroundMusicChanged(boolean on) {
        // The end page has no elements, so nothing changes there.
        if (getPageNumber() > book.getPages().size()) {
            return;
        }
        // Pages are 1-based while the list is 0-based, hence the minus one.
        for (Element element : book.getPages().get(getPageNumber() - 1).getElements()) {
            // Only elements of type 100 whose additional info is "background_music" are played or
            // paused.
            if (element.getType() == 100 && "background_music".equals(element.getAdditionalInfo())) {
                MediaPlayer player = AudioPlayer.getSharedBackgroundPlayer(this, element);
                if (player != null && on) {
                    player.start();
                } else if (player != null && player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    public Book getBook() {
        return book;
    }

    public boolean getIsAutoPlay() {
        return isAutoPlay;
    }

    public Drawer getDrawer() {
        return drawer;
    }

    public ArrayList<Drawer.Language> getLanguages() {
        ArrayList<Drawer.Language> languages = new ArrayList<>();
        for (String name : book.getLanguageNames()) {
            languages.add(new Drawer.Language(name));
        }
        return languages;
    }

    /**
     * Keeps the language and loads the pages again in it.
     */
    public void changeLanguage(String name) {
        // commit writes synchronously, so the new language is stored before the adapter is
        // replaced.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Main.CurrentLanguage", name).commit();
        int item = viewPager.getCurrentItem();
        // A fresh adapter recreates every page fragment; the index is restored without animation
        // so the reader stays on the same page.
        viewPager.setAdapter(new BookAdapter());
        viewPager.setCurrentItem(item, false);
    }

    public void goToPage(int pageNr) {
        // Converts the 1-based page number to the pager index; ViewPager clamps values out of
        // range to the first or last item.
        viewPager.setCurrentItem(pageNr - 1);
    }

    public int getPageNumber() {
        // Returns 0 while the pager does not exist, as when no book was found.
        return viewPager == null ? 0 : viewPager.getCurrentItem() + 1;
    }

    public void playButtonPressed() {
        // Flips auto play and broadcasts the change, then mirrors the new state on the PLAY button
        // when the drawer has one.
        setAutoPlay(!isAutoPlay);
        ImageView playButton = drawer.getAdapter().getButtons().get("PLAY");
        if (playButton != null) {
            drawer.getAdapter().toggleImageView(playButton, isAutoPlay);
        }
    }

    private void playFloatVideo() {
        // Needs a view, an element and at least one asset. Only the first asset is played, and it
        // is read straight from the expansion folder rather than through ZipContentProvider.
        if (floatVideoView != null && floatVideoElement != null && !floatVideoElement.getAssets().isEmpty()) {
            floatVideoView.setVideoPath(expansionFolder() + "/" + floatVideoElement.getAssets().get(0).getFilename());
            floatVideoView.start();
        }
    }

    /**
     * A tap on a page of a book that is not in sign language starts the page's float video.
     */
    public void startVideoPage() {
        // A tap while the video is already playing does nothing, so the video is not restarted.
        if (floatVideoView != null && !floatVideoView.isPlaying()) {
            playFloatVideo();
        }
    }

    /**
     * In a sign-language book, the loaded page's float video is its main video and starts at once.
     */
    public void playMainVideo() {
        if (QBookApplication.getConfigManager().isSignLanguageBook()) {
            // runOnUiThread lets this be called from any thread, since the VideoView must be
            // driven from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playFloatVideo();
                }
            });
        }
    }

    public void playNZVideo() {
        // Resumes the book video from the point the last stop broadcast gave, or from 0 after
        // completion.
        startVideoPlayer(QBookApplication.getConfigManager().bookVideoFile(), videoPosition);
    }

    public void goToSignLanguage() {
        playFloatVideo();
    }

    public void playPartialVideo(String fileName) {
        startVideoPlayer(fileName, 0);
    }

    private void startVideoPlayer(String fileName, int startTime) {
        Intent intent = new Intent(this, VideoPlayer.class);
        intent.putExtra("fileName", fileName);
        // Start time is in milliseconds, matching videoPosition.
        intent.putExtra("startTime", startTime);
        startActivity(intent);
    }

    public Element getFloatVideoElement() {
        return floatVideoElement;
    }

    public void setFloatVideoElement(Element element) {
        floatVideoElement = element;
    }

    public void setFloatVideoView(VideoView videoView) {
        floatVideoView = videoView;
    }

    public void setFloatViewMinimizeAnimation(ResizeAnimation animation) {
        floatViewMinimizeAnimation = animation;
    }

    public void minimizeMaximizeFloatView(Button button) {
        if (floatVideoView != null && floatViewMinimizeAnimation != null) {
            // Does nothing until a page has supplied both the view and its animation.
            floatVideoView.startAnimation(floatViewMinimizeAnimation);
        }
    }

    /**
     * Shows the image over the whole screen while its audio plays; a tap closes it.
     */
    public void showFullScreenImage(Asset image, Asset audio) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (image != null) {
            // A width and height of 0 skip scaling, so the bitmap keeps its decoded size and
            // FIT_CENTER fits it to the screen.
            imageView.setImageBitmap(image.getBitmap(0, 0));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Reuses the shared foreground player, so this audio replaces whatever that player was
        // playing.
        final MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
        if (audio != null) {
            try {
                // reset returns the player to idle, which setDataSource requires; prepare then
                // loads the audio synchronously on this thread.
                player.reset();
                player.setDataSource(this, ZipContentProvider.buildUri(audio.getFilename()));
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e(TAG, "Can't play " + audio.getFilename() + ": " + e.getMessage());
            }
            // The dismiss listener is set only when there is audio; closing the dialog pauses the
            // audio if it is still playing.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            });
        }
        dialog.setContentView(imageView);
        dialog.show();
    }

    private File photoFile(String identifier) {
        // One photo file per identifier in the app's private files folder; a new pick overwrites
        // the old file.
        return new File(getFilesDir(), "photo-" + identifier + ".jpg");
    }

    public void setImageView(String identifier, ImageView imageView) {
        imageViews.put(identifier, imageView);
    }

    public void loadImageFromStorage(String identifier) {
        File file = photoFile(identifier);
        ImageView imageView = imageViews.get(identifier);
        // Does nothing unless both a stored photo and a registered view exist for the identifier.
        if (file.exists() && imageView != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    public void initiatePhotoSelection(int elementId) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    public void startUploadRefresh() {
        // Redraws every registered view that has a stored photo.
        for (String identifier : imageViews.keySet()) {
            loadImageFromStorage(identifier);
        }
    }

    /**
     * The picked photo is kept for the image that asked for it, then shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a reply without a URI.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Copies the picked content into the private photo file in 8 KB chunks, under
        // currentUploadIdentifier.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(photoFile(currentUploadIdentifier))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A failed copy is only logged; the load below then shows whatever file exists for the
            // identifier, if any.
            Log.e(TAG, "Can't keep the photo: " + e.getMessage());
        }
        loadImageFromStorage(currentUploadIdentifier);
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sensorManager is null when onCreate stopped early, and a device without a
        // rotation-vector sensor returns null; either case skips registering.
        Sensor rotation = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            // Registered in onResume and removed in onPause, so parallax events are only sent
            // while the activity is in the foreground.
            sensorManager.registerListener(rotationListener, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(rotationListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // One call removes the receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        AudioPlayer.resetAll();
        super.onDestroy();
    }
}
