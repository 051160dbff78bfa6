package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

import com.welbebex.android.qbook.content.Element;

/**
 * A transparent tappable area for a link element; its click listener does the link's job.
 */
public class ClickableLinkView extends View {
    public Element element;

    public ClickableLinkView(Context context, Element element) {
        super(context);
        this.element = element;
    }
}
