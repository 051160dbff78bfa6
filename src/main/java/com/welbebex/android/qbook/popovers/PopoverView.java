package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Base of the popovers. Its content is the layout named after the concrete class, lower-cased
 * (e.g. "optionspopover"). The host adds it to its content view; it then sits beside its anchor.
 */
public class PopoverView extends FrameLayout {

	private View anchorView;

	public PopoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(null);
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyleAttr, View anchorView) {
		super(context, attrs, defStyleAttr);
		init(anchorView);
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(null);
	}

	public PopoverView(Context context, AttributeSet attrs, View anchorView) {
		super(context, attrs);
		init(anchorView);
	}

	public PopoverView(Context context, int defStyle) {
		super(context, null, defStyle);
		init(null);
	}

	public PopoverView(Context context, View anchorView) {
		super(context);
		init(anchorView);
	}

	private void init(View anchor) {
		anchorView = anchor;
		// Taps on the popover must not reach the page below.
		setClickable(true);
		int layout = getResources().getIdentifier(getClass().getSimpleName().toLowerCase(Locale.ROOT),
				"layout", getContext().getPackageName());
		LayoutInflater.from(getContext()).inflate(layout, this, true);
	}

	/** Places the popover to the right of its anchor, kept inside the parent. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (anchorView == null || !(getParent() instanceof View)) return;
		View parent = (View) getParent();
		int[] anchorLoc = new int[2];
		int[] parentLoc = new int[2];
		anchorView.getLocationInWindow(anchorLoc);
		parent.getLocationInWindow(parentLoc);
		int x = anchorLoc[0] - parentLoc[0] + anchorView.getWidth();
		int y = anchorLoc[1] - parentLoc[1];
		x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
		y = Math.max(0, Math.min(y, parent.getHeight() - getHeight()));
		setX(x);
		setY(y);
	}

	/** Removes the popover from its parent, after a short fade-out when animated. */
	public void dissmissPopover(boolean animated) {
		if (!animated) {
			removeFromParent();
			return;
		}
		animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
			@Override
			public void run() {
				removeFromParent();
			}
		});
	}

	private void removeFromParent() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
