package com.brimelin.srmapp.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.camera.CameraSurfaceRenderer;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.settings.VideoQualityType;
import com.brimelin.srmapp.settings.VideoQualityActivity;
import com.brimelin.srmapp.settings.VideoQualityFragment;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.DateHelper;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.utils.VideoUtils;
import com.brimelin.srmapp.view.BottomNavigationView;
import com.brimelin.srmapp.view.RecordButtonView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * From MainActivity with the SRM stand-in connected, the user films a take on the
 * Recording screen and ends the session. Robolectric has no camera, codecs or frame grabber: the
 * test draws the renderer's frames, registers fake encoders and a thumbnail frame.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTakeTest {

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    private static void run(long ms) throws InterruptedException {
        // run(3000) is 60 steps: 3000 ms of looper time but only about 300 ms of real sleep.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void takeIsFilmedStoredAndTheSrmSessionClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SrmStandIn srm = SrmStandIn.install(app);
        srm.setBuildVersion("1.4-" + BuildUtils.getBuildVersionInImg(app));
        PrefUtils.setRssiThreshold(app, 60);
        PrefUtils.setAudioOffsetInMs(app, CameraType.BACK_CAMERA, 0);
        PrefUtils.setAudioOffsetInMs(app, CameraType.FRONT_CAMERA, 0);
        PrefUtils.setVideoQuality(app, VideoQualityType.QUALITY_720p);
        // The AAC encoder uses up each input by moving position to limit and writes four bytes, so
        // every audio buffer yields output; input and output buffers are 8192 bytes.
        ShadowMediaCodec.addEncoder(AudioConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[] {'A', 'A', 'C', '!'});
        }));
        // The video encoder writes nothing for each frame it gets.
        ShadowMediaCodec.addEncoder(VideoConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the read would last live at SAMPLE_RATE with 2-byte
                    // samples: at, say, 16000 Hz, a 3200-byte read is 1600 samples, or 100 ms.
                    Thread.sleep(sizeInBytes / 2 * 1000L / AudioConfig.SAMPLE_RATE);
                } catch (InterruptedException ignored) {
                }
                // Always reports the full size read; the buffer's contents are left as they were.
                return sizeInBytes;
            }
        });

        // Start: Home connects to the SRM, which opens a session and syncs its time
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked after 3000 ms of looper time: it must be ready to record, with a time-synced
        // active session.
        SRMManager srmManager = SRMManager.getInstance(app);
        run(3000);
        assertTrue(srmManager.isReadyToRecord());
        assertEquals(1, srm.getSessionHandles().length);
        SrmSession session = srmManager.getActiveSession();
        assertEquals(SessionState.TIME_SYNCED, session.getStateEnum());

        // The Recording screen; the user taps record, films two seconds and taps stop
        main.goToFragmentUsingAnimations(MainScreenType.RECORDING);
        run(1000);
        // Takes the last RecordingFragment among the activity's fragments; if none matched,
        // fragment stays null.
        RecordingFragment fragment = null;
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof RecordingFragment) {
                fragment = (RecordingFragment) f;
            }
        }
        // The video quality row opens the video quality screen
        fragment.getView().findViewById(R.id.layout_video_quality).performClick();
        // The recorded intent is built into VideoQualityActivity to check that it hosts
        // VideoQualityFragment in layout_main_content.
        Intent quality = shadowOf(main).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(VideoQualityActivity.class, quality).setup().get().getFragmentManager()
                .findFragmentById(R.id.layout_main_content) instanceof VideoQualityFragment);
        RecordButtonView button = ((BottomNavigationView) fragment.getView().findViewById(R.id.bottom_navigation)).getRecordButton();
        // Free space is read before the take starts writing files; the time-left check below is
        // computed from this value.
        long usableBytes = Environment.getExternalStorageDirectory().getUsableSpace();
        assertTrue(button.callRecordStartOnClick());
        assertTrue(fragment.isRecording());
        // mRenderer is a private field of the camera view, so it is read by reflection to call
        // onDrawFrame directly.
        CameraSurfaceRenderer renderer = ReflectionHelpers.getField(fragment.getView().findViewById(R.id.view_camera), "mRenderer");
        // The camera's first frame comes half a second after the microphone's, so the muxer starts late
        for (int i = 0; i < 75; i++) {
            // Frames are drawn only once the video encoder exists and from step 15 on: 15 × 33 ms
            // is about 0.5 s after audio starts, and the 75 steps span about 2.5 s.
            if (renderer.mVideoEncoder != null && i >= 15) {
                renderer.onDrawFrame(null);
            }
            Thread.sleep(33);
            // Each step sleeps and advances the looper by 33 ms, about 30 frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        // The timer shows the time filmed and the time the storage leaves
        String[] timer = ((TextView) fragment.getView().findViewById(R.id.text_recording_timer)).getText().toString().split("/");
        assertFalse(timer[0].equals("00:00:00") || timer[1].equals("00:00:00"));
        // The time left is that of the free space, but no more than one take may fill
        RecordingHelper helper = ReflectionHelpers.getField(fragment, "mRecordingHelper");
        // Video byte rate is the bit rate for the quality used, divided by 8.
        long videoByteRate = VideoUtils.getVideoBitRate(helper.getVideoQualityUsed().mWidth, helper.getVideoQualityUsed().mHeight) / 8;
        // Expected time left is min(free space, MAX_RECORDING_BYTES) / byteRate * 1000, with the
        // division done in whole seconds: 1,000,000,000 bytes at 1,000,000 bytes/s gives 1000 s,
        // or 1,000,000 ms.
        assertEquals(DateHelper.getTimeStringLong(Math.min(usableBytes, Config.MAX_RECORDING_BYTES) / videoByteRate * 1000), timer[1]);
        assertTrue(button.callRecordStopOnClick());
        assertFalse(fragment.isRecording());

        // Session and recording rows, and the mp4 in "Memory Mic Movies"
        DatabaseManager db = DatabaseManager.getInstance(app);
        session = db.getSrmSession(session.getId());
        // Stopping a take moves the session from TIME_SYNCED to STARTED.
        assertEquals(SessionState.STARTED, session.getStateEnum());
        List<SrmRecording> recordings = db.getSrmRecordings(session.getId());
        assertEquals(1, recordings.size());
        SrmRecording recording = recordings.get(0);
        assertEquals(RecordingType.VIDEO, recording.getRecordingTypeEnum());
        assertEquals(RecordingState.TO_BE_DOWNLOADED, recording.getStateEnum());
        File mp4 = new File(recording.getVideoPath());
        assertEquals("Memory Mic Movies", mp4.getParentFile().getName());
        assertTrue(mp4.getName().endsWith(".mp4"));
        assertTrue(mp4.length() > 0);
        // The phone's WAV holds the take from its begin_ts on: as long as the take, to one audio frame
        File phoneWav = FileUtils.getFileWithExtension(mp4, FileConfig.MOBILE_WAV_EXT);
        // Bytes after the header, halved for 2-byte samples (integer division), then in ms at
        // SAMPLE_RATE; the tolerance is one frame of SAMPLES_PER_FRAME samples plus 2 ms.
        double phoneMs = (phoneWav.length() - WavEncoder.WAV_HEADER_SIZE) / 2 * 1000.0 / AudioConfig.SAMPLE_RATE;
        // (begin and end are whole milliseconds)
        assertEquals(recording.getEndTs() - recording.getBeginTs(), phoneMs,
                AudioConfig.SAMPLES_PER_FRAME * 1000.0 / AudioConfig.SAMPLE_RATE + 2);

        // The thumbnail, from the frame the platform's retriever gives
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1000000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        // Polls up to 30 times, each 100 ms of looper time and about 110 ms of real time, until
        // the thumbnail path is set.
        for (int i = 0; i < 30 && db.getSrmRecording(recording.getId()).getVideoPathThumb() == null; i++) {
            run(100);
            Thread.sleep(100);
        }
        assertTrue(new File(db.getSrmRecording(recording.getId()).getVideoPathThumb()).exists());

        // End session, clear the SRM: the app reconnects and closes the session on the SRM
        fragment.getView().findViewById(R.id.text_end_session).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first dialog's negative button leads to a second dialog; run(100) lets that one
        // appear before its positive button confirms.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(3000);
        assertEquals(0, srm.getOpenSessionHandle());
        assertEquals(1, srm.getSessionHandles().length);
        session = db.getSrmSession(session.getId());
        // The row is DATA_DISCARDED with its handle closed, yet the mp4 stays on the phone.
        assertEquals(SessionState.DATA_DISCARDED, session.getStateEnum());
        assertTrue(session.getIsHandleClosed());
        assertTrue(mp4.exists());
    }
}
