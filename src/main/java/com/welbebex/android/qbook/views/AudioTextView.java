/*
 * Shows a text element, building its spannable text once in the constructor: "{name}" fields are
 * filled from preferences, and only when there are none, each top-level sub-text gets a
 * ClickableWordsSpan with its matching timing. A local broadcast receiver handles page changes and
 * auto play turning on or off, refreshing fields and maybe reading the page on its own page, else
 * stopping. Playback uses AudioPlayer's shared foreground MediaPlayer, with a stop scheduled after
 * the played span. All highlight and stop tasks share one handler, so stopTextAudioAnimation
 * cancels them together. The receiver stays registered until unregisterBroadcastReceivers.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.ZipContentProvider;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextTiming;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The narrated text of a text element (type 300). Its words play on tap; a range plays with its
 * words highlighted. With auto-play support it reads the whole page when auto play reaches its page
 * and tells when it is done. A "{name}" in the text shows the value of the text box of that name.
 * With "Narration.UseMyNarration" on, the page's own recording is played instead of the book's.
 */
public class AudioTextView extends TextView {
    private static final String TAG = "AudioTextView";
    /**
     * Matches "{", one or more characters other than "}", then "}", with the name in group 1; "{}"
     * does not match.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([^}]+)\\}");

    public Element element;
    /**
     * One tap span per top-level sub-text, in text order; empty when the text has fields.
     */
    public List<ClickableWordsSpan> listClickableWordsSpan = new ArrayList<>();
    /**
     * The colour of highlighted words.
     */
    public String textAttributesSelected = "#E53935";

    private final boolean autoPlaySupport;
    private final boolean fieldReplacement;
    /**
     * The highlight spans currently set on the text, so they can be removed together.
     */
    private final List<ForegroundColorSpan> highlightSpans = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only after this view started the shared player, so stopTextAudioAnimation pauses it only
     * in that case.
     */
    private boolean playing = false;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a page number counts as page 0.
            boolean onThisPage = intent.getIntExtra("QBookNotification.param.PageNumber", 0) == pageNr();
            // Any AutoPlayTurnedOff, and any broadcast for another page, stops this text.
            if (!intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff") && onThisPage) {
                // A text box on another page may have been filled since this text was built.
                if (fieldReplacement && intent.getAction().equals("QBookNotification.action.PageChanged")) {
                    // Tap spans are not rebuilt here; a text with fields never had any.
                    setText(new SpannableString(replaceFields(element.getText())), BufferType.SPANNABLE);
                }
                // Both PageChanged and AutoPlayTurnedOn read the whole page when the IsAutoPlayOn
                // extra is true.
                if (autoPlaySupport && intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false)) {
                    playPage();
                }
            } else {
                stopTextAudioAnimation();
            }
        }
    };

    public AudioTextView(Context context, Element element, boolean autoPlaySupport, boolean isAutoPlay) {
        super(context);
        this.element = element;
        this.autoPlaySupport = autoPlaySupport;

        // A null text is treated as empty.
        String text = element.getText() == null ? "" : element.getText();
        // Decided on the raw text, before any replacement.
        fieldReplacement = FIELD.matcher(text).find();

        SpannableString spannable = new SpannableString(replaceFields(text));
        // Replacing fields shifts character offsets, so sub-text locations would no longer point
        // at their words.
        if (!fieldReplacement) {
            for (SubText subText : element.getSubTexts()) {
                int end = subText.getLocation() + subText.getLength();
                // Nested sub-texts and those reaching past the text are skipped; e.g. with a
                // 10-character text, location 8 and length 4 end at 12 and are left out.
                if (subText.parent_sub_text_id != 0 || end > spannable.length()) {
                    continue;
                }
                // The timing is null when no timing has the same location and length.
                ClickableWordsSpan span = new ClickableWordsSpan(subText, timingAt(subText.getLocation(), subText.getLength()));
                listClickableWordsSpan.add(span);
                spannable.setSpan(span, subText.getLocation(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable, BufferType.SPANNABLE);
        setTextColor(Color.BLACK);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The same receiver is registered three times; one unregisterReceiver call removes all
        // three.
        manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));

        // Built while auto play already shows its page: read it as soon as it is on screen.
        if (autoPlaySupport && isAutoPlay && ((QbookMainActivity) context).getPageNumber() == pageNr()) {
            // Posted, so the page is read only after the constructor returns and the view's
            // message queue runs it.
            post(new Runnable() {
                @Override
                public void run() {
                    playPage();
                }
            });
        }
    }

    /**
     * The text with each "{name}" replaced by the stored value of the text box of that name.
     */
    private String replaceFields(String text) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        Matcher matcher = FIELD.matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            // The key is "Textbox-" plus the name, and a missing value gives "". quoteReplacement
            // keeps "$" and "\" literal; e.g. "Hi {name}" with Textbox-name = "Ann" gives "Hi
            // Ann".
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(pref.getString("Textbox-" + matcher.group(1), "")));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    private int pageNr() {
        return element.getPage().getPageNr();
    }

    /**
     * Returns the first timing covering exactly this range of characters, or null.
     */
    private TextTiming timingAt(int location, int length) {
        for (TextTiming timing : element.getTextTimings()) {
            if (timing.getLocation() == location && timing.getLength() == length) {
                return timing;
            }
        }
        return null;
    }

    public boolean hasFieldReplacement() {
        return fieldReplacement;
    }

    public List<TextTiming> getTimmings() {
        return element.getTextTimings();
    }

    public Spannable getSpannableText() {
        return (Spannable) getText();
    }

    /**
     * Returns textAttributes whatever the timing.
     */
    public String getColorforTextTiming(TextTiming textTiming, String textAttributes) {
        return textAttributes;
    }

    public void AddSpan(ForegroundColorSpan span) {
        highlightSpans.add(span);
    }

    public Runnable removeTextTimingTask(final ForegroundColorSpan span) {
        return new Runnable() {
            @Override
            public void run() {
                getSpannableText().removeSpan(span);
                highlightSpans.remove(span);
            }
        };
    }

    private void highlight(TextTiming timing) {
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(timing, textAttributesSelected)));
        AddSpan(span);
        // The span covers the timing's characters and must lie within the text, or setSpan throws.
        getSpannableText().setSpan(span, timing.getLocation(), timing.getLocation() + timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void cleanHightlights() {
        for (ForegroundColorSpan span : highlightSpans) {
            getSpannableText().removeSpan(span);
        }
        // Cleared after the loop, since removing from the list while iterating over it would
        // throw.
        highlightSpans.clear();
    }

    /**
     * Highlights the words from first to last when they are words of this text.
     */
    public void highlighIfNeeded(TextTiming first, TextTiming last) {
        // TextTiming does not override equals, so only the very timing objects of this element
        // match.
        if (!getTimmings().contains(first)) {
            return;
        }
        cleanHightlights();
        for (TextTiming timing : getTimmings()) {
            // The range is inclusive by start time, e.g. first at 1.0 s and last at 2.5 s
            // highlight every word starting between them.
            if (timing.getStart() >= first.getStart() && timing.getStart() <= last.getStart()) {
                highlight(timing);
            }
        }
    }

    public void startHightlights() {
        // Only redraws; highlights are set by highlight and highlighIfNeeded.
        invalidate();
    }

    /**
     * Plays the narration from the first word to the end of the last, when they are words of this
     * text.
     */
    public void playAudioFrom(TextTiming first, TextTiming last) {
        if (getTimmings().contains(first)) {
            // E.g. first starting at 1.2 s and last at 3.0 s lasting 0.5 s play from 1.2 s, and
            // the stop comes 2.3 s later at 3.5 s.
            play(first.getStart(), last.getStart() + last.getDuration(), false);
        }
    }

    /**
     * Reads the whole text, highlighting each word while it is spoken.
     */
    private void playPage() {
        List<TextTiming> timings = getTimmings();
        if (timings.isEmpty()) {
            // With no timings, the narration starts and its stop and the finished broadcast are
            // posted with no delay.
            play(0, 0, true);
            return;
        }
        final double start = timings.get(0).getStart();
        TextTiming last = timings.get(timings.size() - 1);
        // play comes before the highlight tasks are posted because its stopTextAudioAnimation
        // removes every pending task on the handler.
        play(start, last.getStart() + last.getDuration(), true);
        // Delays count from the first word's start, e.g. start 0.8 s and a word at 2.0 s lasting
        // 0.4 s highlight at 1200 ms and clear at 1600 ms.
        for (final TextTiming timing : timings) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlight(timing);
                }
            }, Math.round((timing.getStart() - start) * 1000));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clears every highlight, not only this word's.
                    cleanHightlights();
                }
            }, Math.round((timing.getStart() + timing.getDuration() - start) * 1000));
        }
    }

    private Uri narrationUri() {
        // The page's own recording is used only when the preference is on and the file exists;
        // otherwise the first asset whose type contains "audio" is used, and null means no sound
        // while the timers still run.
        File recording = AudioRecorderView.getRecordingFile(getContext(), pageNr());
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("Narration.UseMyNarration", false) && recording.exists()) {
            return Uri.fromFile(recording);
        }
        for (Asset asset : element.getAssets()) {
            if (asset.getType().contains("audio")) {
                return ZipContentProvider.buildUri(asset.getFilename());
            }
        }
        return null;
    }

    private void play(double from, double to, final boolean wholePage) {
        // Ends this view's earlier playback and cancels all its pending tasks first.
        stopTextAudioAnimation();
        Uri uri = narrationUri();
        if (uri != null) {
            MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
            try {
                // Reset first because the shared player may be in any state.
                player.reset();
                player.setDataSource(getContext(), uri);
                player.prepare();
                player.seekTo((int) Math.round(from * 1000));
                player.start();
                playing = true;
            } catch (Exception e) {
                // Only logged; the stop task below is still posted, so a whole-page read still
                // announces that it finished.
                Log.e(TAG, "Can't play the narration: " + e.getMessage());
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTextAudioAnimation();
                if (wholePage) {
                    Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
                    intent.putExtra("QBookNotification.param.PageNumber", pageNr());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        }, Math.round((to - from) * 1000));
    }

    /**
     * Stops this text's narration and its pending highlights.
     */
    public void stopTextAudioAnimation() {
        // A null token removes every callback and message on this handler, including pending
        // highlights and the finished broadcast.
        handler.removeCallbacksAndMessages(null);
        if (playing) {
            playing = false;
            MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
            if (player.isPlaying()) {
                player.pause();
            }
        }
        cleanHightlights();
    }

    public void unregisterBroadcastReceivers() {
        // Removes all three registrations of the receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }
}
