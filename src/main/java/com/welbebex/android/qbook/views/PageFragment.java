/*
 * Shows one book page as a fragment. A background thread reads the page's elements, event triggers
 * and viewports from the book's SQLite database, builds one view per element according to its
 * type, and posts each attachment to the UI thread through handler. Taps on the page surface are
 * hit-tested against tappable audio and animation views; touches on words of text elements either
 * select a range of words, played with highlighting, or fire the clickable span of a single word.
 * Local broadcasts about page changes and auto-play stop video, lock scrolling and schedule
 * animation triggers on triggersHandler. onCreateView must run before loading; onResume starts a
 * load while loadReserved is set, and onStop and onDestroy set the cancel flag that the element
 * loop checks.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.ZipContentProvider;
import com.welbebex.android.qbook.activities.Drawer;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.AutoPlayPageDuration;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.EventTriggerOption;
import com.welbebex.android.qbook.content.Page;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextTiming;
import com.welbebex.android.qbook.content.Viewport;
import com.suke.widget.SwitchButton;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one page's view tree and the lists of element views from the last load; clearElementViews
 * empties the lists before a reload, and loadElementContents refills them as it posts view
 * attachments to the UI thread.
 */
public class PageFragment extends Fragment implements View.OnTouchListener, QBookNotifications {
    private static final String TAG = "PageFragment";
    private static final String STORETEXT = "storetext.txt";
    /**
     * Shared by every instance; the page-change broadcast hides it when it is set.
     */
    public static UniversalMediaController media_Controller;
    /**
     * Audio of the toggle button most recently switched on; HideAllPanels stops it.
     */
    private AudioView currentAudioView;
    /**
     * Float element, its VideoView and its minimize animation, recorded while loading the page's
     * last type 33 or 34 element and handed to the activity.
     */
    private Element floatElement;
    private VideoView floatVideoView;
    private ResizeAnimation floatViewMinimizeAnimation;

    /**
     * Toggle buttons and viewport links built by the last load; startViewIfNeeded auto-clicks the
     * ones whose identifier matches captionButtonIdentifierToStart. Both stay null until
     * loadElementContents runs.
     */
    private List<CaptionButtonView> buttons;
    private List<ClickableLinkView> links;
    private PlayerView mExoPlayerView;
    private MediaSource mVideoSource;
    private FrameLayout mFullScreenButton;
    private ImageView mFullScreenIcon;
    private RelativeLayout mRelativeLayoutVideo;
    private Dialog mFullScreenDialog;
    /**
     * Playback window and position captured when the full-screen button is tapped, passed to the
     * full-screen activity so playback continues there.
     */
    private int mResumeWindow;
    private long mResumePosition;
    /**
     * Last ExoPlayer built for this page; the page-change broadcast stops it when another page
     * becomes current.
     */
    private SimpleExoPlayer videoPlayer;
    private UniversalVideoView video_player_view;

    /**
     * Size of the minimize button placed on a floating video's corner, set from the page scale
     * factor in newInstance.
     */
    private int minButtonWidth;
    private int minButtonHeight;

    private Page page = null;

    /**
     * Audio view that plays while the page is visible: a looping or auto-start audio element.
     * setMenuVisibility, onResume and onPause start and stop it.
     */
    private AudioView loopSoundView = null;
    /**
     * Mirrors the last setMenuVisibility call; decides whether a newly attached loop sound starts
     * and whether the float video is handed to the activity during loading.
     */
    private boolean isVisible = false;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Auto-play state from the last broadcast; passed to each text view built during loading.
     */
    private boolean isAutoPlay = false;
    /**
     * Text views that take part in touch selection. Each one is added only in the posted runnable
     * that attaches it, so a text view is never hit-tested before it is on screen.
     */
    private final ArrayList<AudioTextView> audioTextViews = new ArrayList<>();

    /**
     * Animation views, used for trigger lookup by identifier and for restarting on visibility.
     */
    private final ArrayList<AssetAnimationView> animationViews = new ArrayList<>();
    /**
     * Views hit-tested by onTouch on ACTION_UP. Each entry is also a View, which onTouch relies on
     * when it casts it. Filled with non-looping animation views and with audio views that neither
     * loop nor auto-start.
     */
    private final ArrayList<View.OnClickListener> clickableViews = new ArrayList<>();

    /**
     * Every text view built by a load, added on the loading thread before the view is attached,
     * unlike audioTextViews.
     */
    private final ArrayList<AudioTextView> totalAudioTextViews = new ArrayList<>();

    /**
     * Single-line text boxes built for type 600 elements, in creation order.
     */
    private final ArrayList<EditText> listEditText = new ArrayList<>();

    /**
     * The page-sized layer that receives every element view and all touches on the page surface;
     * it sits inside scrollView.
     */
    private FrameLayout pageView = null;
    public LockableScrollView scrollView = null;

    private Context context = null;

    /**
     * Button whose state HideAllPanels sets to off.
     */
    private CaptionButtonView lastCaptionButtonView = null;
    private boolean mExoPlayerFullscreen = false;

    /**
     * Builds a fragment for page, keeping the page both in a field and as the serializable "Page"
     * argument that onCreate reads back. The minimize button size scales a 60 by 62 base with
     * rounding: a scale factor of 1.5 gives 90 by 93 pixels.
     */
    public static PageFragment newInstance(Page page, QbookMainActivity activity)
    {
        PageFragment pageFragment = new PageFragment();
        pageFragment.page = page;
        Bundle args = new Bundle();
        args.putSerializable("Page", page);
        pageFragment.setArguments(args);
        pageFragment.minButtonWidth = (int)Math.round(page.getScaleFactor()*60);
        pageFragment.minButtonHeight = (int)Math.round(page.getScaleFactor()*62);

        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "onCreate");

        // Reads the page back from the arguments; without arguments the page is null.
        page = (Page)( this.getArguments() == null ? null : this.getArguments().getSerializable("Page"));
        // Bound to the looper of the thread running onCreate, the UI thread, so the loading thread
        // posts every view attachment through it.
        handler = new Handler();
        // Full-screen dialog whose back press falls through to the default handling.
        mFullScreenDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen){
            public void onBackPressed(){
                super.onBackPressed();
            }
        };
    }

    /**
     * Called with true when this page becomes the pager's visible page and with false when it
     * stops being it; the loop sound and animations follow that state.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.isVisible = menuVisible;
        Log.w(TAG, "Page: " + this.page.getPageNr() + " setMenuVisibility " + menuVisible);

        // if looping sound exists control playback
        if (this.loopSoundView != null) {
            if (menuVisible){
                this.loopSoundView.startAudioPlayback();
            } else {
                this.loopSoundView.stopAudioPlayback();
            }
        }

        // On becoming visible, only animations that both loop and auto-start restart; the rest are
        // redrawn in their current state. Nothing is stopped here when the page is hidden.
        if (animationViews != null) {
            for (AssetAnimationView assetAnimationView : animationViews) {
                if (menuVisible) {
                    if (assetAnimationView.isLooping() && assetAnimationView.isAutoStart()) {
                        assetAnimationView.startAnimation();
                    } else {
                        assetAnimationView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Size of the main frame, 768 by 1024 or 1024 by 768 scaled by the page scale factor; set in
     * onCreateView and compared with the page size by isPageScrollEnable.
     */
    int mainWidth = 0;
    int mainHeight = 0;

    /**
     * Receives every touch on pageView. On lift it first hit-tests clickableViews itself, then
     * hands every event to the word-selection logic with a flag telling whether a view was tapped.
     * Returning true keeps the rest of the gesture coming to this listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean tappedOnElement = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP){
            // Outside sign-language and comic books, any lift on the page asks the activity to
            // start its video page.
            if (!QBookApplication.getConfigManager().isSignLanguageBook() && !QBookApplication.getConfigManager().isComic()) {
                if (getActivity() instanceof QbookMainActivity) {
                    ((QbookMainActivity) getActivity()).startVideoPage();
                }
            }

            Log.i(TAG, "Touch coordinates : " + String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()) + ", View: " + v.getClass().getName());
            for (View.OnClickListener onClickListener : clickableViews) {
                View clickableView = (View) onClickListener;
                float xBorder = clickableView.getX();
                float yBorder = clickableView.getY();
                float rightBorder = clickableView.getX() + clickableView.getWidth();
                float bottomBorder = clickableView.getY() + clickableView.getHeight();
                // Bounds are strict on all four sides, so a tap exactly on a view's edge does not
                // fire it, and overlapping views can all fire for the same tap. The event and view
                // coordinates are both relative to pageView.
                if (x > xBorder && x < rightBorder && y > yBorder && y < bottomBorder) {
                    // Fire that click
                    onClickListener.onClick(clickableView);
                    tappedOnElement = true;
                }
            }

            // hide the keyboard if any field is in focus
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }
        // Runs for down, move and up alike; for up it runs after the views above have been
        // clicked.
        handleTextTouch(v, event, tappedOnElement);
        return true;
    }

    /**
     * Routes the gesture to the three word-selection steps; while the activity reports auto-play,
     * word touches are ignored entirely.
     */
    private void handleTextTouch(View v, MotionEvent event, boolean handled){
        QbookMainActivity mainActivity = (QbookMainActivity)getActivity();
        if (mainActivity.getIsAutoPlay()) {
            return;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            handleTextTouchedDown((int)event.getX(), (int)event.getY());
        } else if (action == MotionEvent.ACTION_MOVE) {
            handleTextTouchedMove((int)event.getX(), (int)event.getY());
        } else if (action == MotionEvent.ACTION_UP){
            handleTextTouchedUp((int)event.getX(), (int)event.getY(), handled);
        }
    }

    private SubText firstTouchedWord = null;
    private SubText lastTouchedWord = null;
    /**
     * Starts a selection: clears highlights of text views without a field replacement, stops all
     * text audio and broadcasts that this page's text block finished. If a word is under the
     * finger, its timing is remembered and both the pager and the vertical scroll are locked, so a
     * drag selects words instead of scrolling.
     */
    private void handleTextTouchedDown(int x, int y){
        for (AudioTextView textView : audioTextViews) {
            if(!textView.hasFieldReplacement())
                textView.cleanHightlights();
        }
        stopAudioTextViewsPlayback();

        Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
        intent.putExtra("QBookNotification.param.PageNumber", this.page.getPageNr());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        firstTouchedWord = getSubTextByXY(x, y);

        if (firstTouchedWord == null){
            return;
        } else {
            lastTouchedWord = null;
        }

        if (firstTouchedWord != null){
            firstTextTiming = getTextTimingForSubText(firstTouchedWord);
            ((QbookMainActivity)getActivity()).viewPager.setIsScrollEnabled(false);
            scrollView.setScrollingEnabled(false);
        }

        if (firstTouchedWord != null){
            Log.i(TAG, "StartTouched word: " + firstTouchedWord.getName());
        } else {
            Log.i(TAG, "StartTouched word: null");
        }
    }

    /**
     * True when the page size, truncated to whole pixels, differs from the main frame in either
     * dimension. With a scale factor of 1 in portrait the main frame is 768 by 1024, so a 768 by
     * 2048 page scrolls and a 768 by 1024 page does not.
     */
    private boolean isPageScrollEnable(){
        boolean widthOverflow= (int) page.getWidth() != mainWidth;
        boolean heightOverflow= (int) page.getHeight() != mainHeight;
        return widthOverflow || heightOverflow;
    }

    TextTiming firstTextTiming = null;
    TextTiming lastTextTiming = null;
    /**
     * Extends the selection as the finger moves. A word without a timing, or one whose timing
     * starts before the current last word's, is ignored, so the selection only grows forward in
     * reading time. Once two distinct words are known, every text view highlights the range
     * between their timings.
     */
    private void handleTextTouchedMove(int x, int y)
    {
        SubText subText = getSubTextByXY(x, y);
        if (subText == null) return;

        TextTiming textTiming = getTextTimingForSubText(subText);
        if (textTiming == null) return;

        if (lastTextTiming != null) {
            if (textTiming.getStart() < lastTextTiming.getStart()) {
                return;
            }
        }

        // Covers a drag that began off any word: the first word reached becomes the start of the
        // range.
        if (firstTouchedWord == null) {
            firstTouchedWord = subText;
            firstTextTiming = textTiming;
        } else if (firstTouchedWord != subText) {
            lastTouchedWord = subText;
            lastTextTiming = textTiming;
        }

        if (firstTouchedWord != null && lastTouchedWord != null && firstTouchedWord != lastTouchedWord) {
            for (AudioTextView textView : audioTextViews) {
                textView.highlighIfNeeded(firstTextTiming, lastTextTiming);
            }
            return;
        }
    }

    /**
     * Ends the gesture: unlocks the pager, restores page scrolling per isPageScrollEnable, then
     * plays the selected range or treats the touch as a tap on one word, and finally clears the
     * selection state for the next gesture.
     */
    private void handleTextTouchedUp(int x, int y, boolean handled){
        ((QbookMainActivity)getActivity()).viewPager.setIsScrollEnabled(true);
        scrollView.setScrollingEnabled(isPageScrollEnable());

        // A touch that hit no word and fired no view is announced as a plain screen tap.
        if (firstTouchedWord == null) {
            if (!handled) {
                Intent intent = new Intent("QBookNotification.action.UserTappedOnScreen");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }

        SubText subText = getSubTextByXY(x, y);

        TextTiming textTiming = null;
        if (subText != null){
            textTiming = getTextTimingForSubText(subText);
        }

        if (textTiming != null && subText != null) {
            // The lift word becomes the end only if it is later in reading time than the end so
            // far.
            if (lastTextTiming == null || (textTiming.getStart() > lastTextTiming.getStart())) {
                lastTouchedWord = subText;
                lastTextTiming = textTiming;
            }
        }

        // For a range, each text view plays audio from the first timing to the last, and each of
        // its timings whose start lies in that range gets the selected color.
        if (firstTouchedWord != null && lastTouchedWord != null && firstTouchedWord != lastTouchedWord) {
            for (AudioTextView textView : audioTextViews) {
                List<TextTiming> timings = textView.getTimmings();
                textView.playAudioFrom(firstTextTiming, lastTextTiming);
                Spannable result = textView.getSpannableText();
                for (TextTiming timing : timings) {
                    if (timing.getStart() >= firstTextTiming.getStart() && timing.getStart() <= lastTextTiming.getStart()) {
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor(textView.getColorforTextTiming(timing, textView.textAttributesSelected)));
                        textView.AddSpan(foregroundColorSpan);
                        result.setSpan(foregroundColorSpan, timing.getLocation(), timing.getLocation() + timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Each word's color is removed when its audio ends: the delay is the
                        // word's duration plus its offset from the first selected word. A word at
                        // 3.5 s lasting 0.4 s, in a range starting at 2.0 s, loses its color after
                        // round(1000 × (0.4 + 1.5)) = 1900 ms.
                        handler.postDelayed(textView.removeTextTimingTask(foregroundColorSpan), (int) Math.round(1000.0 * (timing.getDuration() + (timing.getStart() - firstTextTiming.getStart()))));
                    }
                }
                textView.startHightlights();
            }
            Log.d(TAG, "First word: " + firstTouchedWord.getName() + ", last: " + lastTouchedWord.getName());
        } else {
            // A tap on a single word, or a drag that stayed on one word, fires that word's
            // clickable span.
            if (firstTouchedWord != null) {
                Log.i(TAG, "Clicked: " + firstTouchedWord.getName());
                handleSingleWordTouch(firstTouchedWord);
            }
        }

        firstTextTiming = null;
        firstTouchedWord = null;
        lastTextTiming = null;
        lastTouchedWord = null;
    }

    /**
     * Matches spans by sub-text id rather than by object, so every text view holding a span for
     * that word gets the click.
     */
    private void handleSingleWordTouch(SubText subText){
        // iterate over all AudioTextViews as we need to check if any of them has that word in clickable span
        for (AudioTextView textView : audioTextViews) {
            for (ClickableWordsSpan wordsSpan : textView.listClickableWordsSpan) {
                if (wordsSpan.subText != null && wordsSpan.subText.getId() == subText.getId()) {
                    wordsSpan.onClick(textView);
                }
            }
        }
    }

    /**
     * Compares character location and length with each timing of the word's own element; the first
     * exact match wins, and null means the word has no timing, which makes the move and lift steps
     * skip it.
     */
    private TextTiming getTextTimingForSubText(SubText subText){
        Element element = subText.getElement();
        List<TextTiming> timings = element.getTextTimings();
        for (TextTiming textTiming : timings) {
            if (textTiming.getLocation() == subText.getLocation() && textTiming.getLength() == subText.getLength()) {
                return textTiming;
            }
        }
        return null;
    }

    /**
     * Wraps stopAudioTextViewsPlayback so it can be posted on a handler.
     */
    public Runnable stopAudopTextViewsPlaybackTask(){
        return new Runnable() {
            @Override
            public void run() {
                stopAudioTextViewsPlayback();
            }
        };
    }

    private void stopAudioTextViewsPlayback(){
        Log.i(TAG, "stopAudioTextViewsPlayback()");
        for (AudioTextView audioTextView : audioTextViews) {
            audioTextView.stopTextAudioAnimation();
        }
    }

    /**
     * Returns the first word whose box, grown by wordTouchZoneBorder on every side, contains the
     * point; left and top edges are exclusive, right and bottom inclusive. With the 5-pixel
     * border, a word at x 100 that is 40 wide matches x from 96 through 145. Text views with a
     * field replacement are skipped, and the search follows the order of audioTextViews and then
     * of each element's sub texts.
     */
    private SubText getSubTextByXY(int x, int y){
        for (AudioTextView audioTextView : audioTextViews) {
            if(audioTextView.hasFieldReplacement())
                continue;
            Element element = audioTextView.element;
            List<SubText> subtexts = element.getSubTexts();
            for (SubText subText : subtexts) {
                int xBorder = (int)(subText.getX()) - wordTouchZoneBorder;
                int yBorder = (int)(subText.getY()) - wordTouchZoneBorder;
                int rightBorder = xBorder + (int)(subText.getWidth() + wordTouchZoneBorder * 2);
                int bottomBorder = yBorder + (int)(subText.getHeight() + wordTouchZoneBorder * 2);
                if (x > xBorder && x <= rightBorder && y > yBorder && y <= bottomBorder){
                    return subText;
                }
            }
        }

        return null;
    }

    /**
     * Extra touch margin in pixels around each word; also sizes the word touch zone views built
     * for text elements.
     */
    private int wordTouchZoneBorder = 5;

    /**
     * Part of the view tree only for pages wider than the main frame.
     */
    private HorizontalScrollView horizontalScrollView = null;

    /**
     * Builds the nested frames: mainView, an optional horizontal scroller, the vertical
     * LockableScrollView, and pageView sized to the page. It also clears the word selection,
     * registers the broadcast receiver and shows the low-resolution placeholder if one was set.
     * Element views are not built here; they come from the loading thread.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container,
                              Bundle savedInstanceState)
    {
        mainWidth = 0;
        mainHeight = 0;
        int orientation = getResources().getConfiguration().orientation;
        // Portrait rounds the scaled size while landscape truncates it: with a scale factor of
        // 1.333, portrait gives 1024 by 1365 and landscape 1364 by 1023.
        if (orientation == Configuration.ORIENTATION_PORTRAIT ){
            mainWidth = (int)Math.round(768*page.getScaleFactor());
            mainHeight = (int)Math.round(1024 * page.getScaleFactor());
        } else {
            mainWidth = (int)(1024 * page.getScaleFactor());
            mainHeight = (int)(768 * page.getScaleFactor());
        }
        Log.i("KIWA_I_F", "onCreateView");
        // Kept for the loading thread and for onDestroy, which uses it to unregister the receiver.
        context = container.getContext();

        FrameLayout.LayoutParams paramsPage = new FrameLayout.LayoutParams((int)page.getWidth(), (int)page.getHeight());

        // The frame's height is the smallest page height in the whole book, so all pages share one
        // viewport height: heights 1024, 900 and 1100 give 900.
        int maxHeight = 0;
        for (Page tempPage : this.page.getBook().getPages()) {
            if (maxHeight != 0) {
                // use the smallest page height for all pages
                if (tempPage.getHeight() < maxHeight) {
                    maxHeight = (int) tempPage.getHeight();
                }
            } else {
                maxHeight = (int) tempPage.getHeight();
            }
        }
        // Make sure the height of the page doesn't exceed the main screen
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int maxScreenHeight = metrics.heightPixels;
        // Capped at the display height: on an 800-pixel-high display the 900 above becomes 800.
        if (maxHeight > maxScreenHeight) {
            maxHeight = maxScreenHeight;
        }
        FrameLayout.LayoutParams paramsMain = new FrameLayout.LayoutParams(mainWidth, maxHeight);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE ){
            paramsMain.gravity = Gravity.CENTER;
        } else {
            paramsMain.gravity = Gravity.CENTER_VERTICAL;
        }

        FrameLayout mainView = new FrameLayout(container.getContext());
        if (QBookApplication.getConfigManager().isComic()) {
            mainView.setBackgroundColor(Color.BLACK);
        } else {
            mainView.setBackgroundColor(Color.WHITE);
        }
        // A configured background color, when not empty, replaces the black or white default; it
        // must be a string that Color.parseColor accepts.
        String bgColor = QBookApplication.getConfigManager().backgroundColor();
        if (!bgColor.isEmpty()) {
            mainView.setBackgroundColor(Color.parseColor(bgColor));
        }

        horizontalScrollView = new HorizontalScrollView(container.getContext());
        scrollView = new LockableScrollView(container.getContext());
        pageView = new FrameLayout(container.getContext());
        // All touches on the page surface reach onTouch, including ones over word touch zones,
        // which are plain image views.
        pageView.setOnTouchListener(this);
        pageView.setBackgroundColor(Color.TRANSPARENT);

        // Only a page wider than the main frame gets the horizontal scroller, which then wraps the
        // vertical one.
        if (this.page.getWidth() > mainWidth){
            mainView.addView(horizontalScrollView, paramsMain);
            horizontalScrollView.addView(scrollView, paramsMain);
        } else {
            mainView.addView(scrollView, paramsMain);
        }
        scrollView.addView(pageView, paramsPage);

        // a page that fits the main view doesn't scroll
        if (!isPageScrollEnable()){
            scrollView.setScrollingEnabled(false);
        }

        // A new view starts with no word selection left from an earlier gesture.
        firstTextTiming = null;
        firstTouchedWord = null;

        lastTextTiming = null;
        lastTouchedWord = null;

        // One receiver serves all three actions registered below.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("QBookNotification.action.PageChanged")){
                    // The pager's item index starts at 0 and page numbers at 1, so this stops the
                    // player whenever a page other than this one becomes current.
                    if (((QbookMainActivity)getActivity()).viewPager.getCurrentItem() + 1 != page.getPageNr()) {
                        if (videoPlayer != null){
                            videoPlayer.stop();
                        }
                    }

                    if (media_Controller != null) {
                        media_Controller.hide();
                    }
                }

                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn")){
                    // Turning auto-play on returns to the top and locks scrolling.
                    scrollView.scrollTo(0, 0);
                    scrollView.setScrollingEnabled(false);
                }

                // Turning auto-play off cancels every pending trigger and unlocks scrolling. Every
                // other action, page changes and auto-play on included, falls into the else
                // branch.
                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff")){
                    isAutoPlay = false;
                    triggersHandler.removeCallbacksAndMessages(null);
                    scrollView.setScrollingEnabled(true);
                } else {
                    int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                    isAutoPlay = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
                    Log.i(TAG, "isAutoplay " + isAutoPlay);

                    // When the broadcast carries auto-play on for this page, animations that don't
                    // auto-start are stopped and every page event trigger is posted with its own
                    // start delay.
                    if (isAutoPlay == true && pageNumber == page.getPageNr()) {
                        resetAnimations();
                        if (page.getEventTriggers() != null) {
                            for (final EventTriggerOption eventTrigger : page.getEventTriggers()) {
                                Log.d("AnimDebug", "Animation scheduled: " + eventTrigger.getTargetIdentifier() + " at: " + eventTrigger.getStartDelay());
                                triggersHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startAnimationView(eventTrigger.getTargetIdentifier());
                                    }
                                }, eventTrigger.getStartDelay());
                            }
                        }
                    }
                }
            }
        };

        // The same receiver is registered once per action; the single unregister in onDestroy
        // removes all three.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(container.getContext());
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));

        // Placed before any element view; since element views go in at index 0, the placeholder
        // stays above them.
        setupLowResImageViewIfPossible();

        return mainView;
    }

    public ArrayList<EditText> getEditTexts()
    {
        return listEditText;
    }

    /**
     * Runs auto-play triggers and timed button events, bound to the looper of the thread that
     * constructs the fragment; AutoPlayTurnedOff clears all of its callbacks at once.
     */
    final Handler triggersHandler = new Handler();

    /**
     * Posts the triggers whose delay lies strictly between startTime and endTime, shifted so that
     * startTime counts as now. With startTime 2000 and endTime 5000, a trigger at 3000 fires after
     * 1000 ms, while ones at exactly 2000 or 5000 are skipped.
     */
    public void scheduleAnimationsFrom(int startTime, int endTime) {
        if (page.getEventTriggers() != null) {
            for (final EventTriggerOption eventTrigger : page.getEventTriggers()) {
                if (eventTrigger.getStartDelay() > startTime && eventTrigger.getStartDelay() < endTime) {
                    triggersHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAnimationView(eventTrigger.getTargetIdentifier());
                        }
                    }, eventTrigger.getStartDelay() - startTime);
                }
            }
        }
    }

    private Bitmap lowResImage = null;
    private ImageView lowResImageView = null;
    /**
     * Shows the low-resolution page image at the book's scaled size in the top left corner,
     * replacing any earlier placeholder; does nothing if no image was set. Because it is appended
     * while element views are inserted at index 0, it stays above them until a complete load
     * removes it.
     */
    protected void setupLowResImageViewIfPossible() {
        if (lowResImage != null) {
            Book book = page.getBook();
            int bookWidth = (int)Math.round(book.getBaseWidth()*book.getScaleFactor());
            int bookHeight = (int)Math.round(book.getBaseHeight()*book.getScaleFactor());
            FrameLayout.LayoutParams paramsPage = new FrameLayout.LayoutParams(bookWidth, bookHeight);
            paramsPage.leftMargin = 0;
            paramsPage.topMargin = 0;
            if (lowResImageView != null) {
                pageView.removeView(lowResImageView);
                lowResImageView = null;
            }
            lowResImageView = new ImageView(context);
            lowResImageView.setImageBitmap(lowResImage);
            pageView.addView(lowResImageView, paramsPage);
        }
    }

    private ImageView lastPageImageView = null;

    @Override
    public void onStart() {
        super.onStart();
        Log.i("KIWA_I_F", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();


        // A reserved load rebuilds the page from scratch: every view and view list is cleared, the
        // placeholder is put back and the flags are reset so startLoadingIfRequired does not skip
        // the page as loaded. loadReserved starts out true, so the first resume loads.
        if (this.isLoadReserved()) {
            pageView.removeAllViews();
            clearElementViews();
            setupLowResImageViewIfPossible();
            this.loaded = false;
            this.loadCancelled = false;
            startLoadingIfRequired();
            Log.i("KIWA_I_F", "onResume reload");
        } else {
            if (loopSoundView != null) {
                loopSoundView.startAudioPlayback();
            }
            Log.i("KIWA_I_F", "onResume no reload " + this.isLoaded() + ", " + this.isLoadCancelled());
        }
    }

    /**
     * Silences what plays on this page: the loop sound, every tappable audio view and the text
     * narration. Animations are not stopped here.
     */
    @Override
    public void onPause() {
        if(this.loopSoundView != null) {
            this.loopSoundView.stopAudioPlayback();
        }

        for (View.OnClickListener view : clickableViews) {
            Log.d("QBLP", "Class=" + view.getClass());
            if (view instanceof AudioView)
                ((AudioView)view).stopAudioPlayback();
        }

        for (AudioTextView textView : audioTextViews) {
            textView.stopTextAudioAnimation();
        }

        Log.d("QBLP", "onPausePage...");

        super.onPause();
    }

    /**
     * Forgets the views of the page's last load once they are removed, so a reload builds the only
     * ones that react to taps, triggers and broadcasts.
     */
    private void clearElementViews() {
        for (AudioTextView audioTextView : audioTextViews) {
            audioTextView.unregisterBroadcastReceivers();
        }
        totalAudioTextViews.clear();
        audioTextViews.clear();
        animationViews.clear();
        clickableViews.clear();
        listEditText.clear();
    }

    /**
     * Only text views already attached; totalAudioTextViews also holds ones still waiting to be
     * attached.
     */
    public ArrayList<AudioTextView> getAudioViews() {
        return audioTextViews;
    }

    public ArrayList<AudioTextView> getTotalAudioViews()
    {
        return totalAudioTextViews;
    }

    private boolean loaded = false;
    /**
     * The loaded and cancel flags are written from both the UI thread and the loading thread, so
     * their accessors synchronize on the fragment.
     */
    public synchronized boolean isLoaded() {
        return this.loaded;
    }

    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public synchronized boolean getLoaded() {
        return this.loaded;
    }

    private boolean loadCancelled = false;
    public synchronized boolean isLoadCancelled() {
        return this.loadCancelled;
    }

    public synchronized void setLoadCancelled(boolean loadCancelled) {
        this.loadCancelled = loadCancelled;
    }



    /**
     * Decides whether onResume rebuilds the page; starts true and changes only through
     * setLoadReserved.
     */
    private boolean loadReserved = true;
    public boolean isLoadReserved() {
        return loadReserved;
    }

    public void setLoadReserved(boolean loadReserved) {
        this.loadReserved = loadReserved;
    }

    public Element getFloatElement(){
        return floatElement;
    }

    public VideoView getFloatVideoView(){
        return floatVideoView;
    }

    public ResizeAnimation getFloatViewMinimizeAnimation() {
        return floatViewMinimizeAnimation;
    }

    protected void loadLastPageElementContents() {
        if (this.getPage().getId() == -1) {
            Book book = page.getBook();
            int bookWidth = (int)Math.round(book.getBaseWidth()*book.getScaleFactor());
            int bookHeight = (int)Math.round(book.getBaseHeight()*book.getScaleFactor());
            FrameLayout.LayoutParams paramsPage = new FrameLayout.LayoutParams(bookWidth, bookHeight);
            paramsPage.leftMargin = 0;
            paramsPage.topMargin = 0;
        }
    }

    /**
     * Called before auto-play schedules its triggers, so animations started by earlier triggers
     * begin again from a stopped state, while auto-start animations keep running.
     */
    private void resetAnimations() {
        for (AssetAnimationView animationView : animationViews) {
            // Reset all animations for auto play that don't start automatically
            if (!animationView.isAutoStart()) {
                animationView.stopAnimation();
            }
        }
    }

    /**
     * Starts the first animation view with the given identifier; an identifier with no view does
     * nothing.
     */
    private void startAnimationView(String animationIdentifier) {
        for (AssetAnimationView animationView : animationViews) {
            if (animationView.getIdentifier().equals(animationIdentifier)) {
                Log.d("Anim", "Animation: " + animationIdentifier + "started");
                animationView.startAnimation();
                break;
            }
        }
    }

    /**
     * Shows or hides a panel's children: each page element whose parent id equals the panel's id
     * is placed at its own offset added to the panel's position and brought to the front. A panel
     * at (100, 200) with a child at (10, 20) puts the child at left 110, top 220. Each child needs
     * a view whose layout params are FrameLayout params, which holds once it is attached to
     * pageView.
     */
    private void togglePanelChild(Element parentElement, boolean show){
        for (Element element : this.page.getElements()) {
            Log.i("KIWA_I", element.getParentID() +"-"+parentElement.getId());
            if(element.getParentID() ==parentElement.getId()) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)element.getView().getLayoutParams();
                params.topMargin = (int)(element.getY()+parentElement.getY());
                params.leftMargin = (int)(element.getX()+parentElement.getX());
                element.getView().setLayoutParams(params);
                element.getView().setVisibility(show?View.VISIBLE:View.INVISIBLE);
                element.getView().bringToFront();

            }

        }
    }
    /**
     * Hides a panel's children like togglePanelChild with show false but without raising them,
     * then stops the audio of the last button turned on and marks that button off, so its next tap
     * turns it on again.
     */
    private void HideAllPanels(Element parentElement, boolean show){
        for (Element element : this.page.getElements()) {
            Log.i("KIWA_I", element.getParentID() +"-"+parentElement.getId());
            if(element.getParentID() ==parentElement.getId()) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)element.getView().getLayoutParams();
                params.topMargin = (int)(element.getY()+parentElement.getY());
                params.leftMargin = (int)(element.getX()+parentElement.getX());
                element.getView().setLayoutParams(params);
                element.getView().setVisibility(show?View.VISIBLE:View.INVISIBLE);

            }

        }
        if(currentAudioView != null)
        {
            currentAudioView.stopAudioPlayback();
        }
        if(lastCaptionButtonView != null)
        {
            lastCaptionButtonView.on = false;
        }
    }
    /**
     * Set at the end of loadElementContents, whether the load finished or was cancelled; until
     * then startViewIfNeeded only records its request in delayShowView.
     */
    private boolean isFragmentLoaded = false;
    private boolean delayShowView = false;

    /**
     * Runs the page's start actions once elements are built: clicks every button and link whose
     * identifier matches the auto-start identifier, and scrolls both scrollers to the start
     * viewport. Called before loading ends, it defers itself to one second after
     * loadElementContents finishes.
     */
    public void startViewIfNeeded() {
        if (this.isFragmentLoaded) {
            if (captionButtonIdentifierToStart != ""){
                for (CaptionButtonView button : buttons) {
                    if (captionButtonIdentifierToStart.equals(button.identifier)) {
                        button.callOnClick();
                    }
                }

                for (ClickableLinkView linkView : links) {
                    if (captionButtonIdentifierToStart.equals(linkView.element.getIdentifier())) {
                        linkView.callOnClick();
                    }
                }
            }

            if (shouldRepositionScrollView && horizontalScrollView != null) {
                Log.d(TAG, "Scroll:" + horizontalScrollView.getChildAt(0).getHeight() + " - "+ horizontalScrollView.getHeight() + " - " + (int)yPositionToReposition);
                horizontalScrollView.scrollTo((int)xPositionToReposition, (int)yPositionToReposition);
                scrollView.scrollTo((int)xPositionToReposition, (int)yPositionToReposition);
            }
        } else {
            delayShowView = true;
        }
    }

    /**
     * Linear search over the page's elements; null when no element has the id.
     */
    private Element getElementById(int elementId) {
        for (Element element : page.getElements()) {
            if (element.getId() == elementId) {
                return element;
            }
        }
        return null;
    }

    /**
     * Stores a field under "Textbox-" plus its name in the default shared preferences, and commit
     * writes it synchronously: the field "age" becomes the key Textbox-age. These helpers back
     * every text box and switch on the page.
     */
    private void setFieldValue(String fieldName, String fieldValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Textbox-" + fieldName, fieldValue);
        editor.commit();
    }

    private void deleteFieldValue(String fieldName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("Textbox-" + fieldName);
        editor.commit();
    }

    /**
     * An absent field reads as the empty string, which the text box code treats as not filled in.
     */
    private String getFieldValue(String fieldName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getString("Textbox-" + fieldName, "");
    }

    /**
     * Starts the full-screen video activity with the file name and the inline player's window
     * index and position, clamping a negative position to 0, so playback continues where it
     * stopped.
     */
    private void openFullscreenDialog(String videoToPlay) {
        Intent intent = new Intent (getActivity(), FullScreenVideoActivity.class);
        intent.putExtra ("VideoFile", videoToPlay);
        mResumeWindow = mExoPlayerView.getPlayer().getCurrentWindowIndex();
        mResumePosition = Math.max(0, mExoPlayerView.getPlayer().getContentPosition());

        intent.putExtra ("VideoFile", videoToPlay);
        intent.putExtra ("mResumeWindow", mResumeWindow);
        intent.putExtra ("mResumePosition", mResumePosition);
        startActivity(intent);
    }

    /**
     * Identifier of the element to auto-click, taken from an auto-start trigger of a type 400
     * element; reset at the start of each load.
     */
    private String captionButtonIdentifierToStart = "";
    /**
     * Runs on the loading thread after the page's elements, triggers and viewports are read. It
     * builds one view per element according to its type and posts each attachment to the UI thread
     * through handler, mostly at index 0, so an element attached later sits beneath earlier ones.
     * Afterwards it records whether the load completed, removes the placeholder, lets the activity
     * play its main video and runs start actions that were requested early.
     */
    protected void loadElementContents() {
        buttons = new ArrayList<>();
        links = new ArrayList<>();

        captionButtonIdentifierToStart = "";

        // Auto-play duration entry looked up by page number; it may be null, and it decides which
        // text element drives auto-play.
        AutoPlayPageDuration duration = page.getBook().getAutoPlayPageDurations().get(page.getPageNr());

        Log.d(TAG, "Loading elements for page: " + this.getPage().getPageNr());

        if (this.page.getElements().size() > 0)
        {
            // Debug overlay naming the screen size and the density bucket; densities other than
            // the five listed show "default".
            if (QBookApplication.getConfigManager().DrawDebugBorder()) {
                TextView tv = new TextView(pageView.getContext());

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(metrics);

                int densityDpi = metrics.densityDpi;
                String resource = null;
                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        resource = "ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        resource = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        resource = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        resource = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        resource = "xxhdpi";
                        break;
                    default:
                        resource = "default";
                        break;
                }

                tv.setText(
                        "Screen Resolution: " + metrics.widthPixels + "x" + metrics.heightPixels + "\n" +
                        "Dpi folder:" + resource);
                tv.setGravity(Gravity.RIGHT);
                tv.setTextColor(Color.BLACK);
                final FrameLayout.LayoutParams paramsTv = new FrameLayout.LayoutParams(metrics.widthPixels, 150);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.addView(tv, 0, paramsTv);
                    }
                });
            }

            // errorOccured is set only when the load is cancelled; an exception from one element
            // is logged and the loop moves on to the next.
            boolean errorOccured = false;
            boolean didFindAutoPlaySupport = false;

            for (Element element : page.getElements()) {
                try {
                    Log.i("KIWA_I", "Loading " + element.getIdentifier() + " ...");
                    // Cancellation from onStop or onDestroy is checked before each element, so a
                    // cancelled load stops between elements and is not marked loaded.
                    if (isLoadCancelled()) {
                        errorOccured = true;
                        Log.i("KIWA_D", "Cancelled.");
                        break;
                    }

                    // Common frame for an element, truncated to whole pixels: an element at x 10.7
                    // that is 100.9 wide gets left margin 10 and width 100, and rightMargin is x
                    // plus width.
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) element.getWidth(), (int) element.getHeight());
                    params.leftMargin = (int) element.getX();
                    params.topMargin = (int) element.getY();
                    params.rightMargin = (int) (element.getX() + params.width);
                    Log.i("PageFragment", "View " + element.getIdentifier() + " created: (" + params.leftMargin + ", " + params.topMargin + ")");

                    // Type 1: a plain or parallax image from the element's first asset.
                    if (element.getType() == 1) {
                        Asset display = element.getAssets().get(0);
                        ImageAssetView imageAssetView;
                        if (element.getIsParallax()) {
                            imageAssetView = new ParallaxImageAssetView(pageView.getContext(), display);
                            ((ParallaxImageAssetView)imageAssetView).setParallaxIntensity(element.getParallaxIntensity());
                        } else {
                            imageAssetView = new ImageAssetView(pageView.getContext(), display);
                        }
                        element.setView(imageAssetView);

                        // A panel child image is moved to a left margin of 1024 times its scale
                        // factor; togglePanelChild later places it relative to its panel.
                        if (element.getParentID() > 0) {
                            params.leftMargin = (int)(1024 * element.getScaleFactor());
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(imageAssetView, 0, params);
                            }
                        });
                    }

                    // Type 502: a transparent toggle button. It may show an image that flips
                    // between a normal and a selected asset, and may play the element's audio
                    // asset.
                    if (element.getType() == 502) {
                        // Check if there is a selected/normal asset
                        boolean hasAudio = false;
                        boolean hasImage = false;

                        Asset normalAsset = null;
                        Asset selectedAsset = null;

                        Asset audioAsset = null;

                        for(Asset asset: element.getAssets())
                        {
                            if(asset.getType().contains("audio")) {
                                hasAudio = true;
                                audioAsset = asset;
                            }

                            if (asset.getType().contains("image"))
                            {
                                if(asset.getAdditionalInfo().equals("normal"))
                                {
                                    normalAsset = asset;
                                }
                                if(asset.getAdditionalInfo().equals("selected"))
                                {
                                    selectedAsset = asset;
                                }
                            }
                        }
                        if(normalAsset != null && selectedAsset!=null)
                        {
                            hasImage = true;
                        }

                        // The image exists only when both a normal and a selected asset were
                        // found; the last audio-type asset is the one whose duration times the
                        // button.
                        final ImageAssetView imageView = hasImage?new ImageAssetView(pageView.getContext(), normalAsset, selectedAsset):null;
                        final AudioView audioView = new AudioView(pageView.getContext(), element);
                        final boolean finalHasImage = hasImage;
                        final Boolean finalHasAudio = hasAudio;
                        // Automatic off delay from the audio asset's duration in seconds: 2.5
                        // becomes 2500 ms. Without audio it is 0 and no automatic off is
                        // scheduled.
                        final int finalPlayBackDuration = hasAudio && audioAsset != null ? (int)(audioAsset.getDuration() * 1000) : 0;

                        Log.d("Happy","Element Type : " + element.getType() + "  " + element.getId());
                        final CaptionButtonView layoutImageView = new CaptionButtonView(pageView.getContext());
                        buttons.add(layoutImageView);

                        layoutImageView.setBackgroundColor(Color.TRANSPARENT);

                        layoutImageView.identifier = element.getIdentifier();

                        layoutImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastCaptionButtonView = layoutImageView;
                                // Each click flips the on state; when on, the same listener is
                                // scheduled to run again after the audio duration, turning the
                                // button off once the audio ends.
                                layoutImageView.on = !layoutImageView.on;
                                if(finalHasImage && imageView != null)
                                {
                                    imageView.toggle();
                                }

                                if(layoutImageView.on == true) {
                                    if (finalPlayBackDuration > 0) {
                                        layoutImageView.myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                v.callOnClick();
                                            }};
                                        triggersHandler.postDelayed(layoutImageView.myRunnable, finalPlayBackDuration);
                                    }
                                    togglePanelChild(element, true);

                                    //activate audio player and play audio
                                    if (finalHasAudio) {
                                        audioView.startAudioPlayback();
                                        currentAudioView = audioView;
                                    }
                                } else {
                                    // Turning off cancels that pending click, so a manual off is
                                    // not followed by an automatic toggle back on.
                                    triggersHandler.removeCallbacks(layoutImageView.myRunnable);
                                    //stop audio for this button
                                    if(finalHasAudio){
                                        audioView.stopAudioPlayback();
                                    }
                                    Log.d("Happy","********************** coming in click  for false...2nd time");
                                    HideAllPanels(element, false);
                                }
                            }
                        });

                        element.setView(layoutImageView);
                        layoutImageView.setLayoutParams(params);

                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                // The image goes in first and the button then at index 0, so the
                                // button lies beneath the image.
                                if(finalHasImage) {
                                    pageView.addView(imageView, 0, params);
                                }

                                pageView.addView(layoutImageView, 0, params);
                            }
                        });
                    }
                    // Type 200: an inline ExoPlayer view in a centered relative layout, playing
                    // the first asset from the book archive. Exceptions while building it are
                    // logged and the layout is still attached.
                    if (element.getType() == 200) {
                        video_player_view = null;

                        mExoPlayerView = new PlayerView(pageView.getContext());
                        try {
                            mRelativeLayoutVideo = new RelativeLayout(pageView.getContext());
                            RelativeLayout.LayoutParams exoPlayerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            exoPlayerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            Asset display = element.getAssets().get(0);
                            String videoFileName = display.getFilename();
                            // The newest player replaces videoPlayer, so the page-change broadcast
                            // stops only the last video built.
                            final SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(pageView.getContext());
                            videoPlayer = player;

                            PlaybackControlView controlView=mExoPlayerView.findViewById(R.id.exo_controller);
                            mFullScreenIcon =  controlView.findViewById(R.id.exo_fullscreen_icon);
                            mFullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);

                            // The full-screen button stops this player without resetting it,
                            // starts the full-screen activity with the current position and leaves
                            // player and view in the application object for that activity.
                            mFullScreenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    player.stop(false);
                                    openFullscreenDialog(videoFileName);
                                    ((QBookApplication)getActivity().getApplication()).CurrentPlayerView = mExoPlayerView;
                                    ((QBookApplication)getActivity().getApplication()).CurrentVideoPlayer = player;
                                }
                            });


                            // The page's views are removed when it reloads or goes, and this player
                            // goes with its view.
                            mExoPlayerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    player.release();
                                }
                            });

                            final PlayerView playerView = mExoPlayerView;
                            // Attaching the player and preparing the source are posted to the UI
                            // thread because this code runs on the loading thread.
                            Runnable r = new Runnable() {
                                public void run() {
                                    playerView.setPlayer(player);
                                }
                            };
                            getActivity().runOnUiThread(r);

                            mExoPlayerView.setLayoutParams(exoPlayerViewParams);
                            mRelativeLayoutVideo.addView(mExoPlayerView);


                            // A page's second video finds the looper already prepared.
                            if (Looper.myLooper() == null) {
                                Looper.prepare();
                            }


                            // Produces DataSource instances through which media data is loaded.
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(pageView.getContext(),
                                    Util.getUserAgent(pageView.getContext(), "yourApplicationName"));

                            // This is the MediaSource representing the media to be played.
                            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(ZipContentProvider.buildUri(display.getFilename()));

                            Runnable r1 = new Runnable() {
                                public void run() {
                                player.prepare(videoSource);
                                }
                            };
                            getActivity().runOnUiThread(r1);
                        } catch (Exception e) {
                            Log.d("Here:", e.getMessage());
                            e.printStackTrace();
                        }


                        final RelativeLayout videoLayout = mRelativeLayoutVideo;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(videoLayout, 0, params);
                            }
                        });

                    }


                    // Type 5001: a transparent button whose interactions may name a language by
                    // index; if none does, it calls playNZVideo, or goToSignLanguage in
                    // sign-language books.
                    if (element.getType() == 5001) {
                        StringBuilder message = new StringBuilder();
                        message.append("Button ");
                        message.append((int) element.getWidth());
                        message.append(", ");
                        message.append((int) element.getHeight());
                        Log.i("KIWA_I", message.toString());

                        Button btnOpenlinkView = new Button(pageView.getContext());
                        btnOpenlinkView.setBackgroundColor(Color.TRANSPARENT);

                        btnOpenlinkView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                boolean successfullyLoaded = false;
                                for (final BasicInteraction interaction : element.getBasicInteractions())
                                {
                                    String command = interaction.getCommand();
                                    final ArrayList<Drawer.Language> languages = ((QbookMainActivity) getActivity()).getLanguages();
                                    boolean isInt = false;
                                    int number = -1;
                                    try {
                                        number = Integer.parseInt(command);
                                        isInt = true;
                                    } catch (NumberFormatException e) {
                                        // not an int
                                    }
                                    // With three languages, command "1" switches to the second one
                                    // and stops the loop; "5" or a non-number is skipped, and when
                                    // no command switches, the fallback below runs.
                                    if (isInt && number <= (languages.size() - 1)) {
                                        Drawer.Language language = languages.get(number);
                                        ((QbookMainActivity) getActivity()).changeLanguage(language.getName());
                                        successfullyLoaded = true;
                                        break;
                                    }
                                }

                                if (!successfullyLoaded)
                                {
                                    if (!QBookApplication.getConfigManager().isSignLanguageBook()) {
                                        ((QbookMainActivity) getActivity()).playNZVideo();
                                    } else {
                                        ((QbookMainActivity) getActivity()).goToSignLanguage();
                                    }
                                }
                            }});

                        element.setView(btnOpenlinkView);


                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(btnOpenlinkView, 0, params);
                            }
                        });
                    }
                    // Types 33 and 34: a floating VideoView, recorded as the page's float element.
                    // Type 34 also gets a minimize button in the corner named by its additional
                    // info, inset one pixel from both edges.
                    if (element.getType() == 33 || element.getType() == 34) {
                        Log.d("Here:", "Element Type *************************************:");

                        final FrameLayout.LayoutParams paramsMinButton = new FrameLayout.LayoutParams(minButtonWidth, minButtonHeight);
                        if (element.getType() == 34) {
                            if (element.getAdditionalInfo().equals("min_button;top;right")) {
                                // For an element at (100, 50) sized 400 by 300 with a 60 by 62
                                // button, "min_button;top;right" gives left 100 + 400 − 60 − 1 =
                                // 439 and top 51. An unmatched value leaves both margins at 0.
                                paramsMinButton.leftMargin = (int) element.getX() + params.width - minButtonWidth - 1;
                                paramsMinButton.topMargin = (int) element.getY() + 1;
                            } else if (element.getAdditionalInfo().equals("min_button;top;left")) {
                                paramsMinButton.leftMargin = (int) element.getX() + 1;
                                paramsMinButton.topMargin = (int) element.getY() + 1;
                            } else if (element.getAdditionalInfo().equals("min_button;bottom;left")) {
                                paramsMinButton.leftMargin = (int) element.getX() + 1;
                                paramsMinButton.topMargin = (int) element.getY() + params.height - minButtonHeight - 1;
                            } else if (element.getAdditionalInfo().equals("min_button;bottom;right")) {
                                paramsMinButton.leftMargin = (int) element.getX() + params.width - minButtonWidth - 1;
                                paramsMinButton.topMargin = (int) element.getY() + params.height - minButtonHeight - 1;
                            }
                        }

                        final VideoView vv = new VideoView(pageView.getContext());
                        // In comics the video gets a MediaController anchored to it, which the
                        // activity also keeps.
                        if (QBookApplication.getConfigManager().isComic()) {
                            MediaController mc = new MediaController(getActivity());
                            mc.setAnchorView(vv);
                            mc.requestFocus();
                            vv.setMediaController(mc);
                            ((QbookMainActivity)getActivity()).mediaController = mc;
                        }

                        if (element.getType() == 200) {
                            Button btnCloseVideo = new Button(pageView.getContext());
                            Log.d("Here:", "Element Type *************************************:");
                            btnCloseVideo.setText("RRRRRRRR");
                            btnCloseVideo.setBackgroundColor(Color.TRANSPARENT);

                            btnCloseVideo.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    if (!QBookApplication.getConfigManager().isSignLanguageBook()) {
                                        ((QbookMainActivity) getActivity()).playNZVideo();
                                    } else {
                                        ((QbookMainActivity) getActivity()).goToSignLanguage();
                                    }
                                }});

                            element.setView(btnCloseVideo);


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pageView.addView(btnCloseVideo, 0, params);
                                }
                            });

                            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                public void onCompletion(MediaPlayer mp) {
                                    Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                                }
                            });
                        }

                        element.setView(vv);

                        // A later float element on the same page replaces an earlier one; the
                        // activity learns of it right away only while this page is visible.
                        floatElement = element;
                        floatVideoView = vv;
                        if (isVisible == true) {
                            ((QbookMainActivity) getActivity()).setFloatVideoView(floatVideoView);
                            ((QbookMainActivity) getActivity()).setFloatVideoElement(floatElement);
                            ((QbookMainActivity) getActivity()).setFloatViewMinimizeAnimation(floatViewMinimizeAnimation);
                        }
                        Button btnMaximize = new Button(pageView.getContext());

                        if (element.getType() == 34) {
                            btnMaximize.setBackgroundColor(Color.TRANSPARENT);
                            btnMaximize.setBackgroundResource(R.drawable.sign_language_minimise_button);
                            btnMaximize.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    ((QbookMainActivity) getActivity()).minimizeMaximizeFloatView(btnMaximize);
                                }
                            });
                        }

                        // The video is appended, so it sits above views inserted at index 0; the
                        // minimize animation is prepared only after the video view is attached.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(vv, params);
                                if (element.getType() == 34) {
                                    pageView.addView(btnMaximize, paramsMinButton);
                                    floatViewMinimizeAnimation = new ResizeAnimation();
                                    floatViewMinimizeAnimation.prepare(floatVideoView, floatElement.getAdditionalInfo());
                                }

                            }
                        });
                    }
                    // Type 100: an audio view. Once attached, a looping or auto-start audio
                    // becomes the page's loop sound and plays at once if the page is visible; any
                    // other audio is tapped through onTouch.
                    if (element.getType() == 100) {
                        final AudioView audioView = new AudioView(pageView.getContext(), element);

                        element.setView(audioView);

                        if (QBookApplication.getConfigManager().DrawDebugBorder())
                        {
                            GradientDrawable border = new GradientDrawable();
                            border.setStroke(1, 0xFF000000); /*black border with full opacity*/
                            // API levels below 16 only offer setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < 16) {
                                audioView.setBackgroundDrawable(border);
                            } else {
                                audioView.setBackground(border);
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(audioView, 0, params);
                                if (element.isAudioLoop() || element.isAutoStart()) {
                                    loopSoundView = audioView;
                                    if (isVisible) {
                                        loopSoundView.startAudioPlayback();
                                    }
                                } else {
                                    clickableViews.add(audioView);
                                }

                            }
                        });
                    }
                    // Type 2: an asset animation. Every one can be started by triggers; only
                    // non-looping ones react to taps.
                    if (element.getType() == 2) {
                        if (element.getId() == 752 && page.getId() == 744 ) {
                            Log.i("KIWA_I", "stop here");
                        }

                        final AssetAnimationView myAnimationView = new AssetAnimationView(pageView.getContext(), element, 0);

                        element.setView(myAnimationView);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(myAnimationView, 0, params);
                                animationViews.add(myAnimationView);

                                if (!myAnimationView.isLooping()) {
                                    clickableViews.add(myAnimationView);
                                }
                            }
                        });
                    }
                    // Type 300: a narrated text element. Touch zones are posted first, one per
                    // top-level word, and the text view then goes in at index 0 beneath them.
                    if (element.getType() == 300) {
                        // touch zones for the words of the main text
                        for (SubText subText : element.getSubTexts()) {
                            // Words with a parent sub text get no zone of their own.
                            if (subText.parent_sub_text_id != 0) {
                                continue;
                            }
                            try {
                                final ImageView wordTouchZoneView = new ImageView(pageView.getContext());

                                // Each zone is the word grown by wordTouchZoneBorder on every
                                // side: a 40 by 20 word at (100, 50) gets a 50 by 30 zone at (95,
                                // 45).
                                final FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams((int) (subText.getWidth() + wordTouchZoneBorder * 2), (int) (subText.getHeight() + wordTouchZoneBorder * 2)));
                                params4.leftMargin = (int) subText.getX() - wordTouchZoneBorder;
                                params4.topMargin = (int) subText.getY() - wordTouchZoneBorder;

                                if (QBookApplication.getConfigManager().DrawDebugBorder()) {
                                    GradientDrawable border = new GradientDrawable();
                                    border.setStroke(1, 0xFF000000); //black border with full opacity
                                    if (Build.VERSION.SDK_INT < 16) {
                                        wordTouchZoneView.setBackgroundDrawable(border);
                                    } else {
                                        wordTouchZoneView.setBackground(border);
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageView.addView(wordTouchZoneView, 0, params4);
                                    }
                                });
                            }catch (Exception e){
                                Log.d(TAG, "Error loading subtexts: " + e.getMessage());
                            }
                        }

                        AudioTextView textView;
                        // The text element named by this page's auto-play duration is built as the
                        // auto-play driver; finding one suppresses the fallback
                        // AutoPlaySupportView.
                        if (duration != null && duration.getElementId() == element.getId())
                        {
                            textView = new AudioTextView(pageView.getContext(), element, true, isAutoPlay);
                            didFindAutoPlaySupport = true;
                        }
                        else {
                            textView = new AudioTextView(pageView.getContext(), element, false, isAutoPlay);
                        }
                        totalAudioTextViews.add(textView);
                        element.setView(textView);

                        final ViewGroup.MarginLayoutParams textViewMarginLayoutParams = new ViewGroup.MarginLayoutParams((int) element.getWidth(), (int) element.getHeight());
                        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(textViewMarginLayoutParams);
                        params2.leftMargin = (int) element.getX();
                        params2.topMargin = (int) element.getY();
                        params2.rightMargin = (int) (element.getX() + params2.width);

                        textView.setPadding(0, 0, 0, 0);
                        textView.setIncludeFontPadding(false);

                        // The text frame is scaled by the configured paragraph factors: a
                        // 500-pixel width with a width factor of 1.1 becomes 550. Left and right
                        // margins use the X factor, the top margin the Y factor.
                        params2.width = (int)(params2.width * QBookApplication.getConfigManager().GetParagraphAdjustFactorWidth());
                        params2.height = (int)(params2.height * QBookApplication.getConfigManager().GetParagraphAdjustFactorHeight());
                        params2.topMargin = (int)(params2.topMargin * QBookApplication.getConfigManager().GetParagraphAdjustFactorY());
                        params2.leftMargin = (int)(params2.leftMargin * QBookApplication.getConfigManager().GetParagraphAdjustFactorX());
                        params2.rightMargin = (int)(params2.rightMargin * QBookApplication.getConfigManager().GetParagraphAdjustFactorX());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(textView, 0, params2);
                                // Joins audioTextViews only once attached, so touch selection
                                // never sees an unattached text view.
                                audioTextViews.add(textView);
                            }
                        });
                    }
                    // Type 400: a link that scrolls to a viewport. Only the element's first event
                    // trigger is read.
                    if (element.getType() == 400)
                    {
                        boolean foundViewPort = false;
                        String viewPortIdentifier = "";
                        if(element.getEventTriggers() != null) {
                            Iterator<EventTriggerOption> eventTriggerOptionIterator = element.getEventTriggers().iterator();

                            if (eventTriggerOptionIterator.hasNext()) {
                                EventTriggerOption option = eventTriggerOptionIterator.next();
                                foundViewPort = option.shouldTargetViewPort;
                                viewPortIdentifier = option.getTargetIdentifier();

                                // A "start_after" trigger produces no link; with auto-start it
                                // makes the viewport named "start" the scroll position that
                                // startViewIfNeeded applies.
                                if (option.getTargetIdentifier().equals("start_after")) {
                                    foundViewPort = false;
                                    shouldStartAfter = true;
                                }
                                // An auto-start trigger aimed at any other target also produces no
                                // link, but that target is clicked by startViewIfNeeded.
                                if (option.isAutoStart() && !option.getTargetIdentifier().equals("start_after")) {
                                    foundViewPort = false;
                                    captionButtonIdentifierToStart = option.getTargetIdentifier();
                                }
                                if (option.isAutoStart() && option.getTargetIdentifier().equals("start_after")) {
                                    for (Viewport viewPort : page.viewPorts) {
                                        if (viewPort.getIdentifier().equals("start")) {
                                            shouldRepositionScrollView = true;
                                            xPositionToReposition = viewPort.getX();
                                            yPositionToReposition = viewPort.getY();
                                        }
                                    }
                                }
                            }
                        }

                        // continue skips the rest of this element's iteration, including the comic
                        // and panel-child hiding further down.
                        if (!foundViewPort) {
                            continue;
                        }
                        final ClickableLinkView clickableLinkView = new ClickableLinkView(pageView.getContext(), element);
                        element.setView(clickableLinkView);
                        List<Viewport> viewports = page.viewPorts;
                        boolean addToParentView = false;
                        if(viewports != null) {
                            for (final Viewport viewport : page.viewPorts) {
                                if (viewport.getIdentifier().equals(viewPortIdentifier)) {
                                    final double yToGo = viewport.getY();
                                    // The link scrolls vertically only, to the viewport's y.
                                    clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            scrollView.scrollTo(0, (int) yToGo);
                                        }
                                    });
                                    addToParentView = true;
                                    break;
                                }
                            }
                        }

                        if (addToParentView) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (clickableLinkView != null) {
                                        pageView.addView(clickableLinkView, 0, params);
                                    }
                                }
                            });
                        }
                    }
                    // Type 50001 with "textview" info: a multi-line text box built directly on the
                    // UI thread. Its additional info is its field name and it stays editable after
                    // saving; it joins neither listEditText nor textboxMap, so resetInputField
                    // does not reach it.
                    if (element.getType() == 50001
                            && (element.getAdditionalInfo() != null && element.getAdditionalInfo().startsWith("textview"))) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                EditText et = new EditText(getActivity());
                                et.setLayoutParams(params);
                                et.setSingleLine(false);
                                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                et.setSingleLine(false);
                                et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                et.setGravity(Gravity.TOP | Gravity.LEFT);

                                setupEditTextViewEvents(et, element.getAdditionalInfo(), true);
                                pageView.addView(et, 0, params);
                            }
                        });

                    }
                    // Type 50001 with "switch" info: a switch stored as "checked" or "notchecked"
                    // under its additional info; any other stored value, or none, starts it off.
                    if (element.getType() == 50001
                            && (element.getAdditionalInfo() != null && element.getAdditionalInfo().startsWith("switch"))) {

                        final SwitchButton switchButton = new SwitchButton(getActivity());
                        switchButton.setChecked("checked".equals(getFieldValue(element.getAdditionalInfo())));
                        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                                setFieldValue(element.getAdditionalInfo(), isChecked?"checked":"notchecked");
                            }
                        });

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(switchButton, 0, params);
                            }
                        });

                    }

                    // Type 10: an image slot registered with the activity under "page
                    // id=additional info", for example "12=photo1", and filled from the activity's
                    // stored image.
                    if (element.getType() == 10) {

                        final ImageView displayImageView = new ImageView(getActivity());
                        displayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        element.setView(displayImageView);
                        Log.i("PageFragment", "Element Type: " + element.getType());
                        QbookMainActivity activity = (QbookMainActivity) getActivity();
                        String imageViewIdentifier = page.getId() + "=" + element.getAdditionalInfo();
                        activity.setImageView(imageViewIdentifier, displayImageView);
                        activity.loadImageFromStorage(imageViewIdentifier);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(displayImageView, 0, params);
                            }
                        });
                    }
                    // Type 500 with "access_photo": a link that records which element and
                    // identifier receive the photo, then starts the photo picker. The identifier
                    // joins the page id with the first interaction's command, the same form type
                    // 10 slots use.
                    if (element.getType() == 500 && (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("access_photo"))) {

                        final ClickableLinkView clickableImageView = new ClickableLinkView(getActivity(), element);
                        element.setView(clickableImageView);

                        Log.i("PageFragment", "Element Type: " + element.getType());
                        final QbookMainActivity mainActivity = (QbookMainActivity) getActivity();
                        final BasicInteraction basicInteraction = element.getBasicInteractions().get(0);
                        clickableImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QbookMainActivity.currentUploadImageId = element.getId();
                                QbookMainActivity.currentUploadIdentifier = page.getId() + "=" + basicInteraction.getCommand();
                                mainActivity.initiatePhotoSelection(element.getId());
                                mainActivity.startUploadRefresh();
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageView.addView(clickableImageView, 0, params);
                            }
                        });
                    }
                    else if (element.getType() == 600)
                    {
                        Log.i("KIWA_I", "Debug" + (int) element.getWidth() + ", " + (int) element.getHeight());
                        Handler handler2 = new Handler(Looper.getMainLooper());

                        handler2.post(new Runnable() {
                            @Override
                            public void run() {
                                EditText editText = new EditText(PageFragment.this.context);
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                editText.setGravity(Gravity.CENTER);
                                editText.setTypeface(null, Typeface.BOLD);
                                editText.setTextSize(12);
                                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                editText.setTextColor(Color.BLACK);
                                editText.setPadding(0, 0, 0, 0);
                                editText.setIncludeFontPadding(false);

                                listEditText.add(editText);

                                String fieldName = element.getBasicInteractions().size() > 0 ? element.getBasicInteractions().get(0).getCommand() : "";
                                fieldName = fieldName.replace("input://textbox/", "");
                                textboxMap.put(fieldName, editText);
                                // A box that already has a stored value starts disabled, and
                                // saving a non-empty value disables it as well, so each box takes
                                // one answer until resetInputField clears it.
                                String defText = setupEditTextViewEvents(editText, fieldName, false);
                                if (!defText.equals("")) {
                                    editText.setEnabled(false);
                                } else {
                                    editText.setEnabled(true);
                                }

                                pageView.addView(editText, 0, params);
                                Log.d("Test","");
                            }
                        });
                    }
                    else if (element.getType() == 500) {
                        // Other type 500 elements: a clickable link whose action comes from its
                        // commands and additional info, optionally with an image from its first
                        // asset.
                        ImageView imageView = null;

                        if (element.getId() == 41505) {
                            Log.i("KIWA_D", "Debug.");
                        }

                        // The image is shown only when there are assets and the additional info is
                        // set to something other than "show_image"; "show_image" elements open
                        // their image full screen instead.
                        if ((element.getAssets() != null ? element.getAssets().size() : 0) > 0 && (element.getAdditionalInfo() != null && !element.getAdditionalInfo().equals("show_image")))
                        {
                            for (int d = 0; d < element.getAssets().size(); d++) {
                                Log.d("Cheez:", "At : " + d + "is " + element.getAssets().get(d).getId());
                            }

                            Asset display = element.getAssets().get(0);

                            ImageAssetView imageAssetView = new ImageAssetView(pageView.getContext(), display);
                            element.setView(imageAssetView);
                            imageView = imageAssetView;
                        }
                        Log.i("PageFragment", "Element Type: " + element.getType());

                        final ClickableLinkView linkView = new ClickableLinkView(pageView.getContext(), element);

                        if (imageView == null) {
                            element.setView(linkView);
                        }

                        int linkPageNr = 0;
                        Boolean isPageLink = false;
                        // A "bookmark" link goes to page 1 unless one of its commands parses to
                        // another page number.
                        if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("bookmark") ) {
                            isPageLink = true;
                            linkPageNr = 1;
                        }

                        String videoToPlay = "";

                        boolean isURL = false;
                        boolean isPDF = false;
                        String pdfToOpen = "";
                        String pdfPage = "";

                        boolean hideSibling = false;
                        boolean playVideo = false;

                        String urlToOpen = "";
                        // the commands of all interactions are combined, a failing command stops the parsing
                        try {
                            for (BasicInteraction interaction : element.getBasicInteractions()) {
                                String command = interaction.getCommand();

                                if (command != null) {
                                    String commandLowercase = command.toLowerCase();
                                    // A "play;…;name" command looks, among the assets of the
                                    // activity's current float video element, for the one whose
                                    // additional info is the third part: "play;a;intro" plays the
                                    // asset with info "intro". The exact command "play" is not a
                                    // video command.
                                    if (commandLowercase.startsWith("play") && !command.equals("play")) {
                                        playVideo = true;

                                        String[] com = command.split(";");
                                        if (com.length > 2) {
                                            String videoFileName = com[2];
                                            for (Asset asset : ((QbookMainActivity) getActivity()).getFloatVideoElement().getAssets()) {
                                                Log.i(TAG, "AssetAddInfo: " + asset.getAdditionalInfo() + " / " + videoFileName);
                                                if (asset.getAdditionalInfo().equals(videoFileName)) {
                                                    videoToPlay = asset.getFilename();
                                                }
                                            }
                                        }
                                    }
                                }

                                if (command != null && command.toLowerCase().equals("hide sibling")) {
                                    hideSibling = true;
                                }

                                // Any command that parses as a positive integer makes this a link
                                // to that page number.
                                try {
                                    linkPageNr = Integer.parseInt(command);
                                    if (linkPageNr > 0) {
                                        isPageLink = true;
                                    }
                                } catch (NumberFormatException nfe) {
                                    // Not a integer
                                }

                                try {
                                    // Any command the URL parser accepts, such as an http or https
                                    // address, is opened with an ACTION_VIEW intent.
                                    URL url = new URL(command);
                                    isURL = true;
                                    urlToOpen = command;
                                } catch (Exception e) {
                                    // Not a URL
                                }

                                // A .pdf command counts only when the additional info holds a ';',
                                // whose second part is the page to open: "pdf;3" opens page 3.
                                if (isURL == false) {
                                    if (command != null && command.toLowerCase().contains(".pdf")) {
                                        if (element.getAdditionalInfo() != null && element.getAdditionalInfo().contains(";")) {
                                            isPDF = true;
                                            pdfToOpen = command;
                                            String pageParts = element.getAdditionalInfo();
                                            String[] pageArray = pageParts.split(";");
                                            if (pageArray.length > 1) {
                                                pdfPage = pageArray[1];
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("KIWA_I", "load command failed: " + ex.getMessage());
                        }

                        // Click handlers are assigned in order and each later one replaces the
                        // earlier, so precedence rises from URL or PDF to page link, hide sibling,
                        // partial video, auto-play, language switch, reset and full-screen image.
                        // A URL is not used for a page link.
                        if (isURL && !isPageLink)
                        {
                            final String finalUrlToOpen = urlToOpen;
                            linkView.setOnClickListener((v) -> {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrlToOpen));
                                    getActivity().startActivity(intent);
                                } catch (Exception ex) {

                                }
                            });
                        } else if (isPDF) {
                            // A missing or non-numeric page part makes parseInt throw; the
                            // element's catch then logs it and this link is never attached.
                            final int finalPageToGo = Integer.parseInt(pdfPage);
                            final String finalPdfToOpen = pdfToOpen;
                            linkView.setOnClickListener((v) -> {

                                Dialog mBuilder = new Dialog(getContext());
                                mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                mBuilder.setContentView(R.layout.pdf_dialog);
                                ImageView buttonClose = mBuilder.findViewById(R.id.button_close);
                                buttonClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mBuilder.dismiss();
                                    }
                                });
                                PDFView pdfView = mBuilder.findViewById(R.id.pdfView);
                                // The PDF is read from the app's assets and opened at the chosen
                                // page, each page fitted to the width.
                                pdfView.fromAsset(finalPdfToOpen).defaultPage(finalPageToGo).pageFitPolicy(FitPolicy.WIDTH).autoSpacing(true).fitEachPage(true).pageSnap(true).load();
                                mBuilder.show();
                                mBuilder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            });
                        }

                        if (isPageLink == true) {
                            final int finalPageNumber = linkPageNr;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QbookMainActivity) getActivity()).goToPage(finalPageNumber);
                                }
                            });
                        }

                        if (hideSibling) {
                            // Hide sibling closes every child of this element's parent panel; when
                            // the parent is not on the page, no handler is set.
                            final Element parent = getElementById(element.getParentID());
                            if(parent != null){
                                linkView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HideAllPanels(parent, false);
                                    }
                                });
                            }
                        }

                        if (playVideo && videoToPlay.length() > 0) {
                            final String videoPlayToPlay = videoToPlay;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QbookMainActivity) getActivity()).playPartialVideo(videoPlayToPlay);
                                }
                            });
                        }

                        if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("autoplay")) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QbookMainActivity) getActivity()).playButtonPressed();
                                }
                            });
                        }

                        if (element.getAdditionalInfo() != null && element.getAdditionalInfo().startsWith("switch_language:")) {

                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String lang = element.getAdditionalInfo().replace("switch_language:", "");
                                    ((QbookMainActivity) getActivity()).changeLanguage(lang);
                                }
                            });
                        }

                        if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("reset_user_data")) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    List<BasicInteraction> interactions = element.getBasicInteractions();
                                    if (interactions != null && interactions.size() > 0) {
                                        BasicInteraction interaction = interactions.get(0);
                                        resetInputField(interaction.getCommand());
                                    }
                                }
                            });
                        }

                        // The last image and the last audio asset found are shown together full
                        // screen; either may be null.
                        if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("show_image") && element.getAssets() != null && element.getAssets().size() > 0) {
                            // its a picture clicable

                            Iterator<Asset> assetIterator = element.getAssets().iterator();
                            Asset image = null;
                            Asset audio = null;
                            while(assetIterator.hasNext()) {
                                Asset asset = assetIterator.next();
                                if (asset.getType().toLowerCase().contains("audio")) {
                                    audio = asset;
                                }
                                if (asset.getType().toLowerCase().contains("image")) {
                                    image = asset;
                                }
                            }

                            final Asset finalImage = image;
                            final Asset finalAudio = audio;

                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((QbookMainActivity) getActivity()).showFullScreenImage(finalImage, finalAudio);
                                }
                            });
                        }

                        final ImageView imageViewFinal = imageView;
                        // The image goes in first and the link then at index 0, beneath it; the
                        // link also joins the list that startViewIfNeeded scans.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageViewFinal != null) {
                                    pageView.addView(imageViewFinal, 0, params);
                                }

                                if (linkView != null) {
                                    links.add(linkView);
                                    pageView.addView(linkView, 0, params);
                                }
                            }
                        });
                    }
                    else
                    {
                        // This is the last branch of the chain that began with the access-photo
                        // check, so it is reached by every element whose type is neither 500 nor
                        // 600, including types built above.
                        Log.w(TAG, "Unkown Element Type: " + element.getType());
                    }

                    // In comics, elements with a group order start hidden, on the UI thread as the
                    // view may already be attached.
                    if (element.getGroupOrder() > -1) {
                        final View view = element.getView();
                        boolean isComic = QBookApplication.getConfigManager().isComic();
                        if (view != null && isComic) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.i("KIWA_I", "Error load content loop. ElementID:  " +element.getId()+"-"+element.getIdentifier() + " ...");
                }

                // Panel children start hidden. togglePanelChild shows them. The view may already be
                // attached, so it is hidden on the UI thread, after its attachment.
                if (element.getView() != null) {
                    if (element.getParentID() > 0) { // element is a picture panel
                        final View panelChildView = element.getView();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                panelChildView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }

            }

            // A page without the auto-play text element gets an AutoPlaySupportView, appended
            // above the element views.
            if (didFindAutoPlaySupport == false) {
                final AutoPlaySupportView autoPlaySupportView = new AutoPlaySupportView(context, this.page.getPageNr(), true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.addView(autoPlaySupportView);
                    }
                });
            }

            // A cancelled load stays unloaded, so the next startLoadingIfRequired builds the page
            // again; views already posted are not removed here.
            setLoaded(!errorOccured);
            // The placeholder leaves only after a complete load, in a post queued behind all
            // element attachments.
            if (!errorOccured && lowResImageView != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.removeView(lowResImageView);
                        lowResImageView = null;
                        lowResImage = null;
                    }
                });
            }

            if (!errorOccured) {
                QbookMainActivity activity = (QbookMainActivity)getActivity();
                activity.setFloatViewMinimizeAnimation(floatViewMinimizeAnimation);

                // Page 1, or the page the activity reports as current, asks the activity to play
                // its main video.
                if (this.getPage().getPageNr() == 1 || this.getPage().getPageNr() == ((QbookMainActivity)getActivity()).getPageNumber()) {
                    ((QbookMainActivity)getActivity()).playMainVideo();
                }
            }
            this.loadingThread = null;
        } else {
            if (this.getPage().getId() == -1) {
                this.loadLastPageElementContents();
                Log.d("Debug", "OMG OMG WE FOUND THE PLACE");
            }
        }

        // Set even after a cancelled load, so start actions run against whatever was built.
        this.isFragmentLoaded = true;
        if(delayShowView) {
            delayShowView = false;
            triggersHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startViewIfNeeded();
                }
            }, 1000);
        }
    }

    /**
     * Saves a box's text when it loses focus or its Done action fires, provided both the text and
     * the field name are non-empty, then sets its enabled state to enabledAfterEditing. Returning
     * false lets the default Done handling run too. It fills the box with the stored value and
     * returns it, the empty string if none.
     */
    private String setupEditTextViewEvents(final EditText et, final String fieldName, final Boolean enabledAfterEditing) {
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == false) {
                    if (!et.getText().toString().equals("") && !fieldName.equals("")) {
                        setFieldValue(fieldName, et.getText().toString());
                        et.setEnabled(enabledAfterEditing);
                    }
                }
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!et.getText().toString().equals("") && !fieldName.equals("")) {
                        setFieldValue(fieldName, et.getText().toString());
                        et.setEnabled(enabledAfterEditing);
                    }
                }
                return false;
            }
        });

        String def = getFieldValue(fieldName);
        et.setText(def);
        return def;
    }

    /**
     * Type 600 boxes by field name; a duplicate name keeps only the last box.
     */
    Map<String, EditText> textboxMap = new HashMap<>();
    /**
     * Deletes the stored value and, if a box with that name was built, empties and re-enables it.
     */
    public void resetInputField(String fieldName) {
        deleteFieldValue(fieldName);
        EditText editText = textboxMap.get(fieldName);
        if (editText != null) {
            editText.setText("");
            editText.setEnabled(true);
        }
    }

    public Page getPage() {
        return page;
    }


    /**
     * Cancels any running load, unregisters the page receiver and the text views' receivers, stops
     * animations and empties pageView. Uses the context saved in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setLoadCancelled(true);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
        for (AssetAnimationView animationView : animationViews) {
            animationView.stopAnimation();
        }
        for (AudioTextView audioTextView : audioTextViews) {
            audioTextView.unregisterBroadcastReceivers();
        }

        pageView.removeAllViews();
    }

    /**
     * Cancelling here makes a running load stop at its next element; onResume then reloads only
     * while loadReserved is set.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.setLoadCancelled(true);
    }

    /**
     * Non-null while a load runs; cleared in the task's finally block and at the end of
     * loadElementContents.
     */
    private Thread loadingThread = null;

    /**
     * Starts a background load unless one is running. An already loaded page tells the activity it
     * may stop and is rebuilt only when it has a type 600 element, so its text boxes show the
     * stored values. The thread opens the book database read-only, reads the page's elements,
     * event triggers and viewports for the current language, builds the views and closes the
     * database on success and failure alike.
     */
    public void startLoadingIfRequired(){
        if (this.loadingThread != null) {
            Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
            return;
        }
        if (this.isLoaded() ) {
            Log.i("KIWA_I", "Set Can Stop True 1");
            boolean reload = false;
            ((QbookMainActivity)getActivity()).setCanStop(true);
            Log.i("KIWA_I", "Already loaded...Ignore loading signal.");
            // Each type 600 element repeats the same clearing; one is enough to force the rebuild.
            for (Element element : this.page.getElements()) {
                if (element.getType() == 600)
                {
                    reload = true;
                    pageView.removeAllViews();
                    clearElementViews();
                    setupLowResImageViewIfPossible();
                    this.loaded = false;
                    this.loadCancelled = false;
                }
            }

            if (!reload) {
                return;
            }
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                QbookMainActivity activity = ((QbookMainActivity)getActivity());
                SQLiteDatabase db = null;
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    // The stored language, or the configured default, selects the localized page
                    // content.
                    String lang = pref.getString("Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());

                    // The cancel flag is cleared as the thread begins, so only a cancel issued
                    // after this point ends the element loop.
                    setLoadCancelled(false);
                    Log.i("KIWA_I", "openDatabase started: page number:"+page.getPageNr());
                    db = SQLiteDatabase.openDatabase(page.getBook().getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.i("KIWA_I", "openDatabase finished: page number:"+page.getPageNr());

                    // Assets in a page
                    Log.i("KIWA_I", "loadElements started: page number:"+page.getPageNr());
                    if (page.getPageNr() == 6) {
                        Log.i("KIWA_I", "here");
                    }
                    page.loadElements(db, lang, activity);

                    Log.i("KIWA_I", "loadElements finished: page number:"+page.getPageNr());

                    // Event Triggers for a page
                    Log.i("KIWA_I", "loadEventTriggers started: page number:"+page.getPageNr());
                    page.loadEventTriggers(db,lang,activity);
                    Log.i("KIWA_I", "loadEventTriggers finished: page number:"+page.getPageNr());

                    // View Ports for a page
                    Log.i("KIWA_I", "loadViewPorts started: page number:"+page.getPageNr());
                    page.loadViewPorts(db, lang, activity);
                    Log.i("KIWA_I", "loadViewPorts finished: page number:"+page.getPageNr());

                    // A failure while building views still closes the database and lets the
                    // activity stop; a failure in the reading steps above goes to the outer catch
                    // instead.
                    try {
                        loadElementContents();
                    }catch (Exception ex){
                        Log.i("KIWA_I", "loadElementContents failed: pageid:"+page.getId() +" - "+ex.getMessage());
                    }
                    db.close();
                    if (activity != null) {
                        activity.setCanStop(true);
                    }
                }catch (Exception ex){
                    Log.i("KIWA_I", "Load crashed re-lloading app: pageid: "+page.getId() + " - "+ex.getMessage());
                    if (db != null) {
                        db.close();
                    }
                } finally {
                    // However the load ended, the next request may load the page again.
                    loadingThread = null;
                }
            }
        };
        loadingThread = new Thread(task);
        loadingThread.start();
    }

    final private String STATE_RESUME_WINDOW = "resumeWindow";
    final private String STATE_RESUME_POSITION = "resumePosition";
    final private String STATE_PLAYER_FULLSCREEN = "playerFullscreen";

    public Bitmap getLowResImage() {
        return lowResImage;
    }

    /**
     * Must be set before onCreateView or a reserved onResume for the image to appear as the
     * placeholder.
     */
    public void setLowResImage(Bitmap lowResImage) {
        this.lowResImage = lowResImage;
    }

    /**
     * Created in onCreate; null before it.
     */
    private Handler handler = null;
    private boolean shouldStartAfter = false;
    /**
     * Scroll target from the "start" viewport, set by an auto-start "start_after" trigger and
     * applied to both scrollers by startViewIfNeeded.
     */
    private boolean shouldRepositionScrollView = false;
    private double xPositionToReposition = 0;
    private double yPositionToReposition = 0;
}
