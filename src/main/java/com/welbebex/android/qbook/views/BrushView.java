package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Brush preview: a filled circle of the brush colour, as wide as the brush (at most the view). */
public class BrushView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size;

    public BrushView(Context context, int color, int size) {
        super(context);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.size = size;
    }

    public void setBrushSize(int size) {
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float diameter = Math.min(size, Math.min(getWidth(), getHeight()));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f, paint);
    }
}
