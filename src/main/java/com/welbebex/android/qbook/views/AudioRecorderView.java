/*
 * Records the narration of one page as numbered part files beside the page's final recording.
 * start clears old parts and records part 1, pause ends the current part, resume starts the next,
 * and stop ends recording. While a recorder runs, a main-thread runnable samples its maximum
 * amplitude every 100 ms and redraws a bar in proportion to it. mergeAudioFiles needs stop first
 * so the last part is finished; it joins the remaining parts into one MP4 file with mp4parser, or
 * renames a lone part, and deletes them. Recorder access is synchronized on the view.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one page's narration in parts (one per pause) and shows the level on the bar.
 * mergeAudioFiles joins the parts into getRecordingFile after stop.
 */
public class AudioRecorderView extends View {

	private static final String TAG = "AudioRecorderView";
	private final int pageNumber;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint();
	private MediaRecorder recorder;
	/**
	 * Number of parts started since start; part numbers begin at 1.
	 */
	private int partCount = 0;
	private int amplitude = 0;

	/**
	 * Stops rescheduling itself once the recorder is null; stop also removes any pending run.
	 */
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			synchronized (AudioRecorderView.this) {
				if (recorder == null) return;
				amplitude = recorder.getMaxAmplitude();
			}
			invalidate();
			handler.postDelayed(this, 100);
		}
	};

	public AudioRecorderView(Context context, int pageNumber) {
		super(context);
		this.pageNumber = pageNumber;
		paint.setColor(Color.rgb(76, 175, 80));
	}

	/** The page's one merged recording. */
	public static File getRecordingFile(Context context, int pageNumber) {
		// Lives under external storage at Android/data/<package>/page<N>.mp4; the part files go in
		// the same directory.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + context.getPackageName() + "/page" + pageNumber + ".mp4");
	}

	private File getPartFile(int k) {
		return new File(getRecordingFile(getContext(), pageNumber).getParentFile(),
				"page" + pageNumber + "_part" + k + ".m4a");
	}

	/** Starts (or restarts) the recording, dropping earlier parts of this page. */
	public synchronized void start() {
		// Stops first so a running recorder is released before its parts are deleted.
		stop();
		File[] old = getRecordingFile(getContext(), pageNumber).getParentFile().listFiles();
		String prefix = "page" + pageNumber + "_part";
		if (old != null) {
			for (File f : old) {
				// The "_part" in the prefix keeps page 3 from matching page 30, e.g.
				// page30_part1.m4a does not start with "page3_part".
				if (f.getName().startsWith(prefix) && f.getName().endsWith(".m4a")) f.delete();
			}
		}
		partCount = 0;
		resume();
	}

	public synchronized void pause() {
		stop();
	}

	/** Records a new part. */
	public synchronized void resume() {
		// The number is taken before prepare, so a failed prepare still uses it up;
		// mergeAudioFiles skips numbers whose file is missing.
		partCount++;
		File part = getPartFile(partCount);
		part.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(part.getAbsolutePath());
		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "Cannot record " + part, e);
			// On failure the recorder is released and set to null, so stop and poll see no
			// recorder.
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();
		// Amplitude polling starts at once and then repeats every 100 ms.
		handler.post(poll);
	}

	public synchronized void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Thrown when nothing was recorded yet; the part is then unusable.
				Log.e(TAG, "Stop failed", e);
				// The unusable part is deleted so the merge skips it.
				getPartFile(partCount).delete();
			}
			recorder.release();
			recorder = null;
		}
		handler.removeCallbacks(poll);
		// A zero amplitude makes onDraw draw no bar.
		amplitude = 0;
		// postInvalidate may be called from any thread.
		postInvalidate();
	}

	/** Joins the recorded parts, in order, into getRecordingFile and deletes them. */
	public void mergeAudioFiles() {
		List<File> parts = new ArrayList<File>();
		for (int k = 1; k <= partCount; k++) {
			if (getPartFile(k).exists()) parts.add(getPartFile(k));
		}
		// With no parts, the existing recording is left untouched.
		if (parts.isEmpty()) return;
		File target = getRecordingFile(getContext(), pageNumber);
		// Removed first so a single part can be renamed onto it and a merge writes a fresh file.
		target.delete();
		try {
			if (parts.size() == 1) {
				// A single part is moved as is, without rebuilding the MP4.
				if (!parts.get(0).renameTo(target)) throw new IOException("Cannot move " + parts.get(0));
			} else {
				Track[] tracks = new Track[parts.size()];
				for (int i = 0; i < tracks.length; i++) {
					// Each part holds just the one audio track.
					tracks[i] = MovieCreator.build(parts.get(i).getAbsolutePath()).getTracks().get(0);
				}
				// AppendTrack plays the tracks one after another in array order, which is part
				// order.
				AppendTrack track = new AppendTrack(tracks);
				Movie movie = new Movie();
				movie.addTrack(track);
				Container container = new DefaultMp4Builder().build(movie);
				FileOutputStream out = new FileOutputStream(target);
				container.writeContainer(out.getChannel());
				out.close();
				track.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Merging recordings failed", e);
		}
		// Parts are deleted whether or not the merge succeeded.
		for (File f : parts) f.delete();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases the microphone when the view leaves the window.
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (amplitude <= 0) return;
		int inset = getHeight() / 6;
		// E.g. a 300 x 60 view gives an inset of 10; an amplitude of 16384 then draws a bar about
		// 140 pixels wide, half of the 280 available.
		float width = (getWidth() - 2 * inset) * Math.min(amplitude, 32767) / 32767f;
		canvas.drawRect(inset, inset, inset + width, getHeight() - inset, paint);
	}
}
