package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.welbebex.android.qbook.views.PortraitMenuAdapter;

/** Hosts the drawer list, which shows PAINT and SHARE for this activity. */
public class PaintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new PortraitMenuAdapter(this));
        setContentView(listView);
    }
}
