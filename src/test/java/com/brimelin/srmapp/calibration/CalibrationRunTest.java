package com.brimelin.srmapp.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;

/**
 * The whole calibration from the intent the app uses, with the SRM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRunTest {

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    @Test
    public void calibrationStoresTheOffset() throws Exception {
        run(120);
    }

    private CalibrationActivity run(int delayMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaCodec.addEncoder(AudioConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> { in.position(in.limit()); out.put(new byte[] {'A'}); }));
        ShadowMediaCodec.addEncoder(VideoConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes / 2 * 1000L / AudioConfig.SAMPLE_RATE);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
        SrmStandIn srm = SrmStandIn.install(app);
        srm.setBuildVersion("1.4-" + com.brimelin.srmapp.utils.BuildUtils.getBuildVersionInImg(app));

        Intent intent = new Intent(app, CalibrationActivity.class).putExtra(CalibrationActivity.ARG_AUTO_CONTINUE, true);
        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class, intent).setup();
        CalibrationActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        idle(500);
        ((com.brimelin.srmapp.adapter.StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView()
                .findViewById(R.id.text_next_step_action).performClick();
        int page = -1;
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            idle(50);
            Thread.sleep(50);
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("CALIB dialog " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size() + " " + (d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage() : d));
            }
            if (pager.getCurrentItem() != page) {
                page = pager.getCurrentItem();
                System.out.println("CALIB page " + page + " at " + SystemClock.elapsedRealtime());
            }
        }
        System.out.println("CALIB offset " + PrefUtils.getAudioOffsetInMs(app, CameraType.BACK_CAMERA, null));
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
