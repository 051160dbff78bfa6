package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.welbebex.android.qbook.content.Asset;

/**
 * Shows an image asset as its background, stretched over the view, so subclasses that draw on top
 * (animations) or replace onDraw (parallax) still show it. With a selected image, toggle swaps
 * between the two.
 */
public class ImageAssetView extends ImageView {
    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;
    private boolean selected = false;

    public ImageAssetView(Context context) {
        super(context);
    }

    public ImageAssetView(Context context, Asset asset) {
        this(context, asset, null);
    }

    public ImageAssetView(Context context, Asset normal, Asset selected) {
        super(context);
        normalBitmap = normal.getBitmap(0, 0);
        selectedBitmap = selected == null ? null : selected.getBitmap(0, 0);
        show(normalBitmap);
    }

    private void show(Bitmap bitmap) {
        if (bitmap != null) {
            setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void toggle() {
        selected = !selected;
        show(selected ? selectedBitmap : normalBitmap);
    }
}
