package com.welbebex.android.qbook.interfaces;

import android.widget.ImageView;

import java.util.Hashtable;

/** A drawer menu whose image buttons toggle between ON and OFF. */
public interface IMenuAdapter {
    Hashtable<String, ImageView> getButtons();

    void toggleImageView(ImageView imageView);

    void toggleImageView(ImageView imageView, Boolean turnOn);
}
