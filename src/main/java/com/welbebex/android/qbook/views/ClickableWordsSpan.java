package com.welbebex.android.qbook.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextTiming;

/**
 * A word of a narrated text: a tap plays it and highlights it while it plays.
 */
public class ClickableWordsSpan extends ClickableSpan {
    public SubText subText;
    private final TextTiming textTiming;

    public ClickableWordsSpan(SubText subText, TextTiming textTiming) {
        this.subText = subText;
        this.textTiming = textTiming;
    }

    @Override
    public void onClick(View widget) {
        if (textTiming == null) {
            return;
        }
        AudioTextView textView = (AudioTextView) widget;
        textView.playAudioFrom(textTiming, textTiming);
        textView.highlighIfNeeded(textTiming, textTiming);
    }

    /**
     * Words look like the rest of the text, not like links.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
    }
}
