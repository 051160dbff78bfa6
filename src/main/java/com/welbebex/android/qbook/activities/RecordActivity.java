/*
 * Runs a full-screen recording screen for one page: a three-step countdown fades out, then an
 * AudioRecorderView bar and a stop button are sized against the parent layout and recording
 * starts. The stop button pauses the recorder and shows RecordingPausedDialog, while
 * resumeRecording and restartRecording forward to the same view. When a FinishRecordingEvent
 * arrives on the application event bus, the recorder is stopped and its files merged on a
 * background thread behind a progress dialog, then the activity closes. Bus registration spans
 * onResume to onPause, so the event is only received while the screen is in the foreground.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.events.FinishRecordingEvent;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.RecordingPausedDialog;
import com.squareup.otto.Subscribe;

public class RecordActivity extends Activity implements QBookNotifications {

	private static final String TAG = "RecordActivity";
	/**
	 * Stays null until the countdown finishes, so pause, resume, restart and the finish handler
	 * all assume that step has run.
	 */
	private AudioRecorderView soundAmplitudeView;
	private int pageNumber = 0;
	private ProgressDialog progress;
	private Button stopButton;
	private double scaleFactor = 1.;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);

		Intent i = getIntent();
		// Defaults to page 0 when the intent carries no page extra. The value is passed to the
		// recorder view when it is created.
		pageNumber = i.getIntExtra("QBookNotification.param.PageNumber", 0);

		setContentView(R.layout.activity_record);

		stopButton = (Button) findViewById(R.id.stopBtn);
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pauseRecording();
			}
		});


		// The stop button's FrameLayout parent is also the container that the recorder bar is
		// added to, and its measured width drives all sizing below.
		FrameLayout parentLayout = (FrameLayout) stopButton.getParent();
		parentLayout.setBackgroundColor(Color.TRANSPARENT);

		final ImageView counter1 = (ImageView)this.findViewById(R.id.countdown1);
		final ImageView counter2 = (ImageView)this.findViewById(R.id.countdown2);
		final ImageView counter3 = (ImageView)this.findViewById(R.id.countdown3);

		final Context context = this;

		// 3-2-1 countdown, then the recorder bar is laid out and recording starts
		counter3.animate().setDuration(1000).alpha(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				counter3.setVisibility(View.INVISIBLE);
				counter2.setVisibility(View.VISIBLE);

				counter2.animate().setDuration(1000).alpha(0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						counter2.setVisibility(View.INVISIBLE);
						counter1.setVisibility(View.VISIBLE);

						counter1.animate().setDuration(1000).alpha(0).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								counter1.setVisibility(View.INVISIBLE);

								// The button becomes visible in the same step that creates
								// soundAmplitudeView.
								stopButton.setVisibility(View.VISIBLE);

								DisplayMetrics d = getResources().getDisplayMetrics();

								double screenWidthRatio = 0.7;
								double sliderMarginRatio = 0.15;

								// Bar size follows the parent width, keeping the 950x185 artwork ratio
								int fW = (int)(parentLayout.getMeasuredWidth()*screenWidthRatio);
								int fH = fW*185/950;
								sliderMarginRatio = 0.15 ;

								sliderMarginRatio = (int)(parentLayout.getMeasuredWidth()*sliderMarginRatio);

								// With fH = 136 this gives 136*30/180 = 22 px of top margin.
								int yMargin = (int)(0.0 + fH * 30/180);

								// Subtracts a width of height*768/1024 from the screen width and
								// keeps a third of the difference: on a 1280x800 screen, sW = 600
								// and the offset is (1280-600)/3 = 226.
								double sW = (double) d.heightPixels/1024;
								sW = sW * 768;
								double stopButtonOffset = d.widthPixels - sW;
								stopButtonOffset /= 3.0;
								int ox1 = (int) stopButtonOffset;

								FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fW, fH);
								lp.topMargin = yMargin;
								lp.leftMargin = (int) (sliderMarginRatio);

								((FrameLayout.LayoutParams) stopButton.getLayoutParams()).leftMargin = (int) (sliderMarginRatio);

								soundAmplitudeView = new AudioRecorderView(context, pageNumber);
								parentLayout.addView(soundAmplitudeView, lp);
								soundAmplitudeView.setBackgroundResource(R.drawable.menu_bar);

								lp = (FrameLayout.LayoutParams) stopButton.getLayoutParams();
								// With fW = 700 and fH = 136 the button becomes 75 x 83 px, and
								// its top margin is 22 + 27 = 49 px.
								lp.width = fW * 86/800;
								lp.height = fH * 110 /180;

								int marginTop = fH* 36 / 180;

								lp.topMargin = yMargin + marginTop ;
								lp.leftMargin = ox1;

								// Added after the button, so the bar would otherwise be drawn over
								// it.
								stopButton.bringToFront();

								soundAmplitudeView.start();
							}});
					}});
			}});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration lets the bus deliver FinishRecordingEvent to startFinishRecording.
		QBookApplication.getEventBus().register(this);

		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	protected void onPause() {
		// Any pause ends the activity, and the bus registration made in onResume is removed before
		// the superclass call.
		finish();
		QBookApplication.getEventBus().unregister(this);
		super.onPause();	
	}

	/**
	 * Shows the dialog before pausing the recorder view.
	 */
	private void pauseRecording() {
		RecordingPausedDialog alert = new RecordingPausedDialog(this);
		alert.show();
		soundAmplitudeView.pause();
	}

	public void resumeRecording() {
		soundAmplitudeView.resume();
	}

	/**
	 * Calls start() again, the same call that begins recording after the countdown.
	 */
	public void restartRecording() {
		soundAmplitudeView.start();
	}

	@Override
	protected void onDestroy() {
		try{
			// Dismisses the processing dialog if the activity is destroyed while it is still
			// showing. Any exception is printed and otherwise ignored.
			if(progress != null && progress.isShowing())
				progress.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Subscribe
	public void startFinishRecording(FinishRecordingEvent event) {

		// Indeterminate dialog that stays up until the background work completes.
		progress = ProgressDialog.show(RecordActivity.this, "Recording", "Processing audio files", true);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// stop and mergeAudioFiles run in this order off the UI thread. The UI is only
				// touched again in onPostExecute.
				soundAmplitudeView.stop();
				soundAmplitudeView.mergeAudioFiles();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progress.dismiss();
				finish();
				// Passing 0 for both animations closes the screen without a transition.
				overridePendingTransition(0,0); 	
			}

		};
		task.execute();
	}
}
