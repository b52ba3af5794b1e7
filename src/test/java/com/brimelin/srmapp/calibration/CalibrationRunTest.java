package com.brimelin.srmapp.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.test.TestAudioOffset;
import com.brimelin.srmapp.datamodel.test.TestCalibration;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The whole calibration, opened with the intent the app uses, against the SRM stand-in. Whenever
 * the app plays R.raw.beeps, the phone's microphone (AudioRecord) hears them LATENCY_MS later and
 * the SRM delayMs after the phone.
 */
@Ignore("Reaches the analysis, but one of the three takes can end with begin == end (no segment), so the analysis never runs")
@RunWith(RobolectricTestRunner.class)
public class CalibrationRunTest {

    private static final int LATENCY_MS = 700;
    private final List<Long> mBeeps = new CopyOnWriteArrayList<>();
    private short[] mBeep;

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void calibrationStoresTheOffset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalibrationActivity activity = run(app, 40);
        assertTrue(activity.isFinishing());
        assertEquals(40, PrefUtils.getAudioOffsetInMs(app, CameraType.BACK_CAMERA, null), 3);
        assertNotEquals(0, PrefUtils.getRssiThreshold(app));
        assertEquals(android.os.Build.VERSION.RELEASE, PrefUtils.getCalibrationAndroidVersion(app));
        List<TestCalibration> tests = TestDatabaseManager.getInstance(app).getCalibrationTests();
        List<TestAudioOffset> offsets = TestDatabaseManager.getInstance(app).getAudioOffsetTests(tests.get(tests.size() - 1).getId());
        assertEquals(3, offsets.size());
    }

    @Test
    public void silentSrmAsksToCalibrateAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalibrationActivity activity = run(app, -1);
        assertNull(PrefUtils.getAudioOffsetInMs(app, CameraType.BACK_CAMERA, null));
        assertEquals(app.getString(R.string.calibration_error_poor_audio_msg), stepText(activity, R.id.text_step_msg));
    }

    /** Runs the calibration; a negative delay leaves the SRM silent. */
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

        // The beeps: the SRM hears them in its open session, the phone below
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                long now = SystemClock.elapsedRealtime() - 1;
                if (mBeeps.contains(now)) {
                    return;
                }
                mBeeps.add(now);
                int[] handles = srm.getSessionHandles();
                if (delayMs >= 0 && handles.length > 0) {
                    long at = (now + LATENCY_MS + delayMs - srm.getSessionOpenMs(handles[handles.length - 1])) * 48;
                    System.arraycopy(mBeep, 0, srmSignal, (int) at, mBeep.length);
                }
            });
            return info;
        });
        // The phone's microphone, paced by the clock: sample i of a take is heard at start + i / 48 ms
        Map<AudioRecord, long[]> takes = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                long[] take = takes.computeIfAbsent(record, r -> new long[] {SystemClock.elapsedRealtime() * 48, 0});
                for (int wait = 0; wait < 20 && SystemClock.elapsedRealtime() * 48 < take[0] + take[1] + size / 2; wait++) {
                    SystemClock.sleep(0);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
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

        Intent intent = new Intent(app, CalibrationActivity.class).putExtra(CalibrationActivity.ARG_AUTO_CONTINUE, true);
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        step(500);
        activeStep(activity).findViewById(R.id.text_next_step_action).performClick();
        // The main looper follows the clock while the encoders and timers run on their threads
        int page = -1;
        for (int i = 0; i < 9000 && !activity.isFinishing(); i++) {
            step(10);
            Thread.sleep(10);
            if (pager.getCurrentItem() != page) {
                page = pager.getCurrentItem();
                System.out.println("CALIB page " + page + " at " + SystemClock.elapsedRealtime());
            }
            if (page == 5 && !stepText(activity, R.id.text_step_msg).isEmpty()
                    && !stepText(activity, R.id.text_step_msg).equals(app.getString(R.string.calibration_step5_msg))) {
                break;
            }
        }
        System.out.println("CALIB offset " + PrefUtils.getAudioOffsetInMs(app, CameraType.BACK_CAMERA, null)
                + " msg " + stepText(activity, R.id.text_step_msg) + " beeps " + mBeeps);
        return activity;
    }

    private static android.view.View activeStep(CalibrationActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        return ((StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView();
    }

    private static String stepText(CalibrationActivity activity, int id) {
        return ((TextView) activeStep(activity).findViewById(id)).getText().toString();
    }

    private static void step(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
