package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Base of the drawer menu adapters. */
public class MenuAdapter extends ArrayAdapter<String> {

    public MenuAdapter(Context context, int layout) {
        super(context, layout);
    }
}
