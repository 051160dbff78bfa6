/*
 * Drives the recording screen and the video player through Robolectric and checks what each leaves
 * behind. The recording test starts a book through TestBook, pauses and resumes the recorder
 * through the stop button's dialog, and plants two fake recorded parts made by writeAudio. It then
 * finishes and checks that the merged file holds both parts' samples and becomes page 1's
 * narration. The video test checks that the position where the player stops is passed to the next
 * start of the video, and that finishing the video resets it to 0.
 */
package com.welbebex.android.qbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.activities.VideoPlayer;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioRecorderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static com.welbebex.android.qbook.BookTest.idleFor;
import static com.welbebex.android.qbook.PageElementsTest.field;
import static com.welbebex.android.qbook.PageElementsTest.find;
import static com.welbebex.android.qbook.PageElementsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording my narration, and the book's video player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {

    /**
     * Reads the AudioRecorderView's private recorder field by reflection and returns the state
     * that Robolectric's shadow keeps for it.
     */
    static int recorderState(AudioRecorderView bar) throws Exception {
        return shadowOf((MediaRecorder) field(bar, "recorder")).getState();
    }

    /**
     * An MP4 file holding that many (silent) AAC frames.
     */
    static void writeAudio(File file, int frames) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        // The sum of the 7-byte header and the 8 zero payload bytes written below; the header's
        // shifts split this 13-bit length across three bytes, as ADTS requires.
        int length = 7 + 8;
        for (int i = 0; i < frames; i++) {
            // ADTS header: MPEG-4 AAC LC, 44.1 kHz, mono, one 15-byte frame
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)), (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(new byte[8]);
        }
        // Wraps the raw ADTS stream as an AAC track, so each frame written above becomes one
        // sample; that count is what the recording test checks.
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        // Try-with-resources closes the file once the MP4 container has been written through its
        // channel.
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    @Test
    public void recordingPausesResumesAndFinishesIntoThePagesNarration() throws Exception {
        QbookMainActivity main = TestBook.start();
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class,
                new Intent().putExtra("QBookNotification.param.PageNumber", 1)).setup().get();
        // Lets 3100 ms pass through BookTest.idleFor before the recorder is expected to be
        // recording.
        idleFor(3100);
        AudioRecorderView bar = find(record.getWindow().getDecorView(), AudioRecorderView.class);
        assertNotNull(bar);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(bar));

        // Pressing stop while recording opens a dialog and releases the recorder, which leaves the
        // field null.
        record.findViewById(R.id.stopBtn).performClick();
        AlertDialog paused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(paused.isShowing());
        assertEquals(null, field(bar, "recorder"));
        // The positive button resumes, so a new recorder must be recording again.
        paused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(bar));

        // the device's recorder leaves each part where it was told to write
        File recording = AudioRecorderView.getRecordingFile(record, 1);
        // Parts of 3 and 4 frames sit in the final file's folder, so finishing has to join them.
        writeAudio(new File(recording.getParentFile(), "page1_part1.m4a"), 3);
        writeAudio(new File(recording.getParentFile(), "page1_part2.m4a"), 4);
        // This time the negative button ends the recording instead of resuming it.
        record.findViewById(R.id.stopBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing is not reached within one idle, so the loop sleeps and drains the main looper
        // up to 100 times, about 2 s, before the assertion.
        for (int i = 0; i < 100 && !record.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(record.isFinishing());
        // 7 samples means the finished file holds both parts in one track: 3 + 4 frames.
        assertEquals(7, MovieCreator.build(recording.getPath()).getTracks().get(0).getSamples().size());

        // With this preference on, touching page 1's text should play the recording; (130, 820)
        // lies inside element 11's box from TestBook, x 100 to 668, y 800 to 900.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Narration.UseMyNarration", true).commit();
        touch(TestBook.page(main, 1), MotionEvent.ACTION_DOWN, 130, 820);
        touch(TestBook.page(main, 1), MotionEvent.ACTION_UP, 130, 820);
        // The shared foreground player must have been given the recorded file as its data source.
        assertEquals(DataSource.toDataSource(main, Uri.fromFile(recording)), shadowOf(AudioPlayer.getSharedForegroundPlayer()).getDataSource());
    }

    @Test
    public void videoPlayerReportsWhereItStoppedForTheNextStart() throws Exception {
        QbookMainActivity main = TestBook.start();
        // The shadow records the started intent instead of launching it, so the test builds
        // VideoPlayer itself from that intent.
        main.playNZVideo();
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals("book.mp4", first.getStringExtra("fileName"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, first).setup().get();
        android.widget.VideoView video = player.findViewById(R.id.myvideoview);
        // The video is expected in the expansion folder that TestBook.folder derives.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/obb/" + main.getPackageName() + "/book.mp4"));

        // After seeking to 65400 ms and going back, the next start gets 65000, so the passed
        // position is not the exact one seeked to.
        video.seekTo(65400);
        player.onBackPressed();
        idleFor(10);
        main.playNZVideo();
        assertEquals(65000, shadowOf(main).getNextStartedActivity().getIntExtra("startTime", 0));

        // A second player, built from the same first intent, is run to completion by calling
        // onCompletion directly with a null player.
        player = Robolectric.buildActivity(VideoPlayer.class, first).setup().get();
        player.onCompletion(null);
        idleFor(10);
        main.playNZVideo();
        // The default of -1 shows that the startTime extra is present and set to 0, not just
        // missing.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("startTime", -1));
    }
}
