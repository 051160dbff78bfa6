package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.welbebex.android.qbook.views.PortraitMenuAdapter;

/**
 * The menu column at the side of the book, with the buttons of PortraitMenuAdapter.
 */
public class Drawer {
    private final PortraitMenuAdapter adapter;

    public Drawer(Activity activity, FrameLayout root) {
        ListView listView = new ListView(activity);
        adapter = new PortraitMenuAdapter(activity);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        int width = Math.round(72 * activity.getResources().getDisplayMetrics().density);
        root.addView(listView, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public PortraitMenuAdapter getAdapter() {
        return adapter;
    }

    /**
     * The menu has no submenus, so none is ever active.
     */
    public String getActiveSubMenu() {
        return "";
    }

    public static class Language {
        private final String name;

        public Language(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
