/*
 * Popover whose constructors only forward to PopoverView, which inflates the layout named
 * "recordingcheckerpopover" and places it beside its anchor. It adds a read of the
 * "Narration.ProtectMyNarration" preference and an alert with a single OK button.
 */
package com.welbebex.android.qbook.popovers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

/**
 * Popover that can tell whether the user's narration is protected and say so.
 */
public class RecordingCheckerPopover extends PopoverView {

	public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyleAttr,
			View anchorView) {
		super(context, attrs, defStyleAttr, anchorView);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RecordingCheckerPopover(Context context, AttributeSet attrs, View anchorView) {
		super(context, attrs, anchorView);
	}

	public RecordingCheckerPopover(Context context, int defStyle) {
		super(context, defStyle);
	}

	public RecordingCheckerPopover(Context context, View anchorView) {
		super(context, anchorView);
	}

	/**
	 * Returns false when the preference was never set.
	 */
	public boolean checkIsProtected(SharedPreferences settings) {
		return settings.getBoolean("Narration.ProtectMyNarration", false);
	}

	/**
	 * title is a string resource id; the dialog is built on this view's context, and its OK button
	 * only dismisses it.
	 */
	public void showProtectedAlert(int title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
