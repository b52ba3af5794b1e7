package com.brimelin.srmapp.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.camera.CameraSurfaceRenderer;
import com.brimelin.srmapp.camera.encoder.MediaVideoEncoder;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.test.TestCalibration;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The whole calibration, opened with the intent the app uses, against the SRM stand-in.
 * Robolectric has no speaker, microphone, camera or codecs: whenever the app plays R.raw.beeps
 * (a media player event marks the start) the phone's AudioRecord hears them LATENCY_MS later and
 * the SRM's session delayMs before the phone (the phone's audio lags, the offset the app stores);
 * the test draws the renderer's frames and registers fake encoders.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRunTest {

    private static final int LATENCY_MS = 700;
    private static final int PAGE_PLAY_AUDIO = 3;
    private static final int PAGE_ANALYZE = 5;
    private final Set<Long> mBeeps = ConcurrentHashMap.newKeySet();
    private short[] mBeep;

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
        ShadowAudioRecord.clearSource();
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void calibrationStoresTheOffset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalibrationActivity activity = run(app, 40);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(40, PrefUtils.getAudioOffsetInMs(app, CameraType.BACK_CAMERA, null), 3);
        assertEquals(android.os.Build.VERSION.RELEASE, PrefUtils.getCalibrationAndroidVersion(app));
        List<TestCalibration> tests = TestDatabaseManager.getInstance(app).getCalibrationTests();
        assertEquals(3, TestDatabaseManager.getInstance(app).getAudioOffsetTests(tests.get(tests.size() - 1).getId()).size());
    }

    @Test
    public void silentSrmAsksToCalibrateAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalibrationActivity activity = run(app, -1);
        assertNull(PrefUtils.getAudioOffsetInMs(app, CameraType.BACK_CAMERA, null));
        assertEquals(app.getString(R.string.calibration_error_poor_audio_msg), stepText(activity, R.id.text_step_msg));
    }

    /** Runs the calibration until the analysis shows its outcome; a negative delay leaves the SRM silent. */
    private CalibrationActivity run(Application app, int delayMs) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaCodec.addEncoder(AudioConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> { in.position(in.limit()); out.put((byte) 'A'); }));
        ShadowMediaCodec.addEncoder(VideoConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        try (InputStream in = app.getResources().openRawResource(R.raw.beeps)) {
            byte[] wav = new byte[in.available()];
            new DataInputStream(in).readFully(wav);
            mBeep = new short[(wav.length - 44) / 2];
            for (int i = 0; i < mBeep.length; i++) {
                mBeep[i] = (short) ((wav[44 + 2 * i] & 0xff) | (wav[45 + 2 * i] << 8));
            }
        }
        SrmStandIn srm = SrmStandIn.install(app);
        srm.setBuildVersion("1.4-" + BuildUtils.getBuildVersionInImg(app));
        short[] srmSignal = new short[48 * 200_000];
        srm.setSignal(srmSignal);

        // Each beep starts 1 ms into playback (the player reports a start twice); the SRM hears it in its open session
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                long now = SystemClock.elapsedRealtime() - 1;
                int[] handles = srm.getSessionHandles();
                if (mBeeps.add(now) && delayMs >= 0 && handles.length > 0) {
                    long at = (now + LATENCY_MS - delayMs - srm.getSessionOpenMs(handles[handles.length - 1])) * 48;
                    System.arraycopy(mBeep, 0, srmSignal, (int) at, mBeep.length);
                }
            });
            return info;
        });
        // The phone's microphone hears no further than the clock: sample i of a take at its first read + i / 48 ms
        Map<AudioRecord, long[]> takes = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                long[] take = takes.computeIfAbsent(record, r -> new long[] {SystemClock.elapsedRealtime() * 48, 0});
                size = 2 * (int) Math.min(size / 2, SystemClock.elapsedRealtime() * 48 - take[0] - take[1]);
                if (size <= 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2, take[1]++) {
                    int value = 0;
                    for (long beep : mBeeps) {
                        long k = take[0] + take[1] - (beep + LATENCY_MS) * 48;
                        value += k >= 0 && k < mBeep.length ? mBeep[(int) k] : 0;
                    }
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });

        // Animation frames follow the clock instead of moving it on (the progress bars run for seconds)
        ShadowChoreographer.setPaused(true);
        // The user opens the calibration and taps start; auto-continue does the rest
        Intent intent = new Intent(app, CalibrationActivity.class).putExtra(CalibrationActivity.ARG_AUTO_CONTINUE, true);
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activeStep(activity).findViewById(R.id.text_next_step_action).performClick();
        // The clock stands still while the encoder threads take up a frame drawn at this time
        MediaVideoEncoder encoder = null;
        for (int i = 0; i < 9000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pager.getCurrentItem() == PAGE_PLAY_AUDIO) {
                CameraSurfaceRenderer renderer = ReflectionHelpers.getField(activeStep(activity).findViewById(R.id.view_camera), "mRenderer");
                if (renderer.mVideoEncoder != null) {
                    renderer.onDrawFrame(null);
                    // A new take: its muxer starts with the first frame and the first mic read, at this time
                    if (renderer.mVideoEncoder != encoder && (boolean) ReflectionHelpers.getField(renderer.mVideoEncoder, "mIsCapturing")) {
                        encoder = renderer.mVideoEncoder;
                        Object muxer = ReflectionHelpers.getField(encoder, "mMuxer");
                        for (int wait = 0; wait < 500 && !(boolean) ReflectionHelpers.getField(muxer, "mIsStarted"); wait++) {
                            Thread.sleep(10);
                            renderer.onDrawFrame(null);
                        }
                    }
                }
            } else if (pager.getCurrentItem() == PAGE_ANALYZE && !stepText(activity, R.id.text_step_msg).isEmpty()
                    && !stepText(activity, R.id.text_step_msg).equals(app.getString(R.string.calibration_step5_msg))) {
                break;
            }
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        // A completed calibration closes itself after 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static View activeStep(CalibrationActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        return ((StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView();
    }

    private static String stepText(CalibrationActivity activity, int id) {
        return ((TextView) activeStep(activity).findViewById(id)).getText().toString();
    }
}
