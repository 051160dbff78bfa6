/*
 * Each view registers one receiver for three local broadcasts: auto play turned on, page changed
 * and auto play turned off. Every arrival cancels any pending countdown. A new countdown is set
 * only when this view supports auto play, the broadcast says auto play is on and it names this
 * view's page. When the countdown ends, the view broadcasts "text block finished" for its page.
 * Detaching the view cancels the countdown and unregisters the receiver.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.AutoPlayPageDuration;

/**
 * For a page without a narrated auto-play text: when auto play runs on its page, it tells after the
 * page's auto-play duration that the page is done, so auto play moves on.
 */
public class AutoPlaySupportView extends View {
    private final int pageNr;
    private final boolean autoPlaySupport;
    /**
     * Runs the countdown on the main thread, so the finished broadcast goes out from the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing first means an off broadcast, or a change to another page, drops a
            // countdown already running; a repeated on for the same page restarts it instead of
            // adding a second one.
            handler.removeCallbacksAndMessages(null);
            // A missing auto-play extra counts as off, and a missing page number counts as 0.
            if (autoPlaySupport && intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false)
                    && intent.getIntExtra("QBookNotification.param.PageNumber", 0) == pageNr) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent finished = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
                        finished.putExtra("QBookNotification.param.PageNumber", pageNr);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(finished);
                    }
                }, pageDurationMsec());
            }
        }
    };

    public AutoPlaySupportView(Context context, int pageNr, boolean autoPlaySupport) {
        super(context);
        this.pageNr = pageNr;
        this.autoPlaySupport = autoPlaySupport;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The same receiver serves all three filters, so one onReceive handles every action; it
        // never checks the action, only the extras.
        manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
    }

    /**
     * A page without a duration moves on at once.
     */
    private long pageDurationMsec() {
        // The duration is looked up by this view's page number; a null result means the page has
        // none.
        AutoPlayPageDuration duration = ((QbookMainActivity) getContext()).getBook().getAutoPlayPageDurations().get(pageNr);
        // Seconds times 1000, rounded: 2.5 gives 2500 ms.
        return duration == null ? 0 : Math.round(duration.getDuration() * 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
        // One unregister call removes all three registrations.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }
}
