/*
 * Wires an options popover to the default SharedPreferences. A ViewFlipper switches between the
 * options page and a credits page, switches store the background-music and narration flags, the
 * feedback button mails device details, and the reset button deletes recorded narration files.
 * init looks up views by id, so the popover's layout must already be in place. The version string
 * passed to init appears both on the credits page and in the feedback mail. Each settings change
 * is committed at once, and the background-music change is also broadcast locally.
 */
package com.welbebex.android.qbook.popovers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.ConfigManager;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OptionsPopover extends RecordingCheckerPopover implements
		QBookNotifications, Constants {
	/**
	 * Log tag for the messages written by init and resetRecordings.
	 */
	private static final String TAG = "OptionPopover";

	public OptionsPopover(Context context, int defStyle) {
		super(context, defStyle);
	}

	public OptionsPopover(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public OptionsPopover(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public OptionsPopover(Context context, View anchorView) {
		super(context, anchorView);
	}

	public OptionsPopover(Context context, AttributeSet attrs, View anchorView) {
		super(context, attrs, anchorView);
	}

	public OptionsPopover(Context context, AttributeSet attrs, int defStyleAttr,
			View anchorView) {
		super(context, attrs, defStyleAttr, anchorView);
	}

	public void init(final String version) {
		// Read here for the initial switch states and captured by each listener below to write
		// changes back.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());

		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		final Button backButton = (Button) findViewById(R.id.backButton);
		final TextView titleView = (TextView) findViewById(R.id.titleView);

    	final ConfigManager config = QBookApplication.getConfigManager();
    	
		/*
		 * Hide Image Credits if disabled
		 */
    	final Boolean topCreditsOn =  config.showTopCreditImage();
    	final Boolean bottomCreditsOn =  config.showBottomCreditImage();
        // GONE rather than INVISIBLE, so a hidden credit image takes no space on the credits page.
        if(!topCreditsOn)
        {
            FrameLayout f = (FrameLayout)(findViewById(R.id.imageCreditTop));
            f.setVisibility(View.GONE);
        }
        if(!bottomCreditsOn)
        {
            FrameLayout f = (FrameLayout)(findViewById(R.id.imageCreditBottom));
            f.setVisibility(View.GONE);
        }
		/*
		 * Back Button
		 */
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes the credits step: one child back, the title restored, and the back button
				// hidden again.
				viewFlipper.showPrevious();
				titleView.setText("Options");

				backButton.setVisibility(View.INVISIBLE);
			}
		});

		/*
		 * Credits Button
		 */
		Button creditsButton = (Button) findViewById(R.id.creditsButton);
		creditsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves one child forward to the credits page; the back button becomes visible
				// only while that page is shown.
				viewFlipper.showNext();
				titleView.setText("Credits");

				backButton.setVisibility(View.VISIBLE);
			}
		});

		/*
		 * Feedback Button
		 */
		Button feedback = (Button) findViewById(R.id.feedbackBtn);
		feedback.setOnClickListener(new OnClickListener() {
			/**
			 * Mail with device information
			 */
			@Override
			public void onClick(View v) {
				// hide 'Options' popover on this case
				Intent intent = new Intent(
						"QBookNotification.action.ActivityWindowWillOpen");
				// Broadcast before the popover is dismissed, so listeners learn that another
				// window is about to open.
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
						intent);

				dissmissPopover(true);
				// Casting to Activity requires the popover to have been created with an Activity
				// context; any other context throws ClassCastException here.
				QBookApplication app = (QBookApplication) ((Activity) getContext())
						.getApplication();
				ApplicationInfo info = app.getApplicationInfo();
				CharSequence title = app.getPackageManager()
						.getApplicationLabel(info);

				// Inside this listener the local StringBuffer shadows the outer ConfigManager,
				// also named config. Each line has the form "Key: value", ending in a newline, for
				// example "Android Version: <release> (SDK Code <n>)".
				StringBuffer config = new StringBuffer();
				config.append("Application: ").append(app.getPackageName())
						.append('\n');
				config.append("Version: ").append(version).append('\n');
				config.append("Android Version: ")
						.append(android.os.Build.VERSION.RELEASE).append(" (")
						.append("SDK Code ")
						.append(android.os.Build.VERSION.SDK_INT).append(')')
						.append('\n');
				config.append("Manufactorer: ").append(android.os.Build.MANUFACTURER)
						.append('\n');
				config.append("Device: ").append(android.os.Build.DEVICE)
						.append('\n');
				config.append("Model: ").append(android.os.Build.MODEL).append('\n');
				config.append("Hardware: ").append(android.os.Build.HARDWARE)
						.append('\n');

				// Recipient list taken from the Constants interface this class implements.
				String[] addresses = SUPPORT_MAIL_ADDRESSES;

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
				// The subject format receives the app label and the body format receives the
				// device details built above.
				emailIntent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						String.format(app.getString(R.string.feedback_mail_subject), title));
				emailIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						String.format(app.getString(R.string.feedback_mail_body),
								config.toString()));
				getContext().startActivity(emailIntent);

			}

		});

		/*
		 * Background Music Switch
		 */
		Switch backgroundMusicSwitch = (Switch) findViewById(R.id.backgroundMusicSwitch);
		// Defaults to on when the preference has never been saved.
		backgroundMusicSwitch.setChecked(settings.getBoolean("Sound.BackgroundMusic",
				true));
		backgroundMusicSwitch
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isOn) {
						SharedPreferences.Editor e = settings.edit();
						e.putBoolean("Sound.BackgroundMusic", isOn);
						// commit writes synchronously, so the stored value is already updated when
						// the broadcast below is received.
						e.commit();
						// notify listeners that background music was switched
						Intent intent = new Intent(
								"QBookNotification.action.AllowBackgroundMusicChanged");
						// The new state travels with the broadcast, so receivers need not read the
						// preferences again.
						intent.putExtra("QBookNotification.param.IsAllowBackgroundMusicOn", isOn);
						LocalBroadcastManager.getInstance(getContext())
								.sendBroadcast(intent);
					}
				});

		/*
		 * Use My Narration Switch
		 */
		final Switch useMyNarrationSwitch = (Switch) findViewById(R.id.useMyNarrationSwitch);
		// Defaults to off when the preference has never been saved.
		useMyNarrationSwitch.setChecked(settings.getBoolean(
				"Narration.UseMyNarration", false));
		useMyNarrationSwitch
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isOn) {
						SharedPreferences.Editor e = settings.edit();
						e.putBoolean("Narration.UseMyNarration", isOn);
						e.commit();
					}
				});
		
		/*
		 * Protect Narration Switch
		 */
		final Switch protectMyNarrationSwitch = (Switch) findViewById(R.id.protectMyNarrationSwitch);
		// Defaults to off when the preference has never been saved.
		protectMyNarrationSwitch.setChecked(settings.getBoolean(
				"Narration.ProtectMyNarration", false));
		protectMyNarrationSwitch
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isOn) {
						SharedPreferences.Editor e = settings.edit();
						e.putBoolean("Narration.ProtectMyNarration", isOn);
						e.commit();
					}
				});
		

		/*
		 * Delete My Narration Button
		 */
		Button resetMyNarrationBtn = (Button) findViewById(R.id.resetMyNarrationBtn);
		resetMyNarrationBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setTitle(R.string.reset_my_narration_title);
				builder.setMessage(R.string.reset_my_narration_message);
				
				// The positive button is labelled cancel and only closes the dialog; the
				// destructive reset sits on the negative button.
				builder.setPositiveButton(
						getContext().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				
				builder.setNegativeButton(
						R.string.reset,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// When checkIsProtected returns true, an alert is shown and no
								// file is deleted. Otherwise the switch is turned off first, which
								// fires its listener and commits Narration.UseMyNarration=false,
								// and only then are the recordings deleted.
								if ( checkIsProtected(settings) ) {
									showProtectedAlert(R.string.can_not_reset_title);
								} else {
									useMyNarrationSwitch.setChecked(false);
									resetRecordings();
								}
								// The dialog is dismissed in both branches.
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});
		
		/*
		 * Setup "Thank You" credit text
		 */
		StringBuffer thanks = new StringBuffer();

		TextView thanksTextView = (TextView) findViewById(R.id.textview);
		// credit.txt is read line by line, and each line gets a newline, so the text always ends
		// with one. If opening or reading fails, the error is logged and the text read so far is
		// shown, which is empty if the file could not be opened.
		try {
			InputStream is = getContext().getAssets().open("credit.txt");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			while (line != null) {
				thanks.append(line).append('\n');
				line = br.readLine();
			}
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}

		thanksTextView.setText(thanks.toString());

		TextView versionView = (TextView) findViewById(R.id.version);
		// The same version string is put into the feedback mail body.
		versionView.setText("Version: " + version);
	}
	
	/**
	 * Deletes every .mp4 file directly inside <external storage>/Android/data/<package>, for
	 * example /sdcard/Android/data/<package> when the external root is /sdcard; subdirectories are
	 * not searched.
	 */
	private void resetRecordings() {
		File extDir = Environment.getExternalStorageDirectory();
		String packageName = getContext().getPackageName();
		String path = extDir.getAbsolutePath() + "/Android/data" + File.separatorChar + packageName;
		File dir = new File(path);
		Log.i(TAG, "Reset recordings in " + dir.getPath());
		File[] files = dir.listFiles(new FilenameFilter() {
	
			@Override
			public boolean accept(File dir, String filename) {
		        // The match is case-sensitive, so a file named take.MP4 is kept.
		        return filename.endsWith(".mp4");
		    }
		});
		// listFiles returns null when the directory does not exist or cannot be read, and then
		// nothing is deleted.
		if (null!=files) {
			for (File recFile : files) {
				recFile.delete();
				Log.i(TAG, recFile.getName() + " deleted");
			}
		}
	}
}
