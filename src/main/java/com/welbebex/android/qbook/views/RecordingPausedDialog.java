/*
 * Each show call builds a new dialog. Resume and restart call the given activity directly. Finish
 * is posted as an event on the application's event bus, so its subscribers end the recording.
 */
package com.welbebex.android.qbook.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.events.FinishRecordingEvent;

/**
 * Dialog shown while a recording is paused: resume it, restart it or finish it.
 */
public class RecordingPausedDialog {

	private final RecordActivity activity;

	public RecordingPausedDialog(RecordActivity activity) {
		this.activity = activity;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Recording paused");
		// Back and taps outside can't close it, so the user must pick one of the three buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("Resume", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.resumeRecording();
			}
		});
		builder.setNeutralButton("Restart", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.restartRecording();
			}
		});
		builder.setNegativeButton("Finish", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity isn't called here; what finishing does is up to whoever handles the
				// event.
				QBookApplication.getEventBus().post(new FinishRecordingEvent());
			}
		});
		builder.show();
	}
}
