/*
 * A popover that previews a brush. init creates a BrushView with the given colour and pen size and
 * fills the brushParentView frame with it. It then sets the seekBar to that size and hands the
 * seek bar's changes to the caller's listener. setBrushSize and getMaxWidth both act on the
 * BrushView that init creates, so init must run before either of them; the constructors only pass
 * through to PopoverView.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.views.BrushView;

public class BrushPopover extends PopoverView {

	private BrushView brushView;

	public BrushPopover(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public BrushPopover(Context context, AttributeSet attrs, int defStyleAttr,
			View anchorView) {
		super(context, attrs, defStyleAttr, anchorView);
	}

	public BrushPopover(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BrushPopover(Context context, AttributeSet attrs, View anchorView) {
		super(context, attrs, anchorView);
	}

	public BrushPopover(Context context, int defStyle) {
		super(context, defStyle);
	}

	public BrushPopover(Context context, View anchorView) {
		super(context, anchorView);
	}

	public void init(final int color, int currPenSize,
			SeekBar.OnSeekBarChangeListener changeListener) {
		brushView = new BrushView(getContext(), color, currPenSize);

		FrameLayout brushParentView = (FrameLayout) findViewById(R.id.brushParentView);

		// 1. Add brush view in the parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		brushParentView.addView(brushView, params);

		// 2. Update seek bar value.
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		// Pen size maps to seek bar progress as round(size*100/260): size 130 gives 50, 260 gives
		// 100, and 1 gives 0.
		seekBar.setProgress((int) Math.round((double) currPenSize * 100
				/ 260.0));
		seekBar.setOnSeekBarChangeListener(changeListener);
	}

	public void setBrushSize(int size) {
		brushView.setBrushSize(size);
	}

	public int getMaxWidth() {
		// getWidth is 0 until the brush view has been laid out, so calling this straight after
		// init returns 0.
		return brushView.getWidth();
	}
}
