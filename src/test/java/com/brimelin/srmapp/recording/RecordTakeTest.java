package com.brimelin.srmapp.recording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordTakeTest {

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
        texts(a.getWindow().getDecorView(), sb);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) sb.append(" DIALOG: ").append(shadowOf(d).getMessage());
        return sb.toString();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SrmStandIn srm = SrmStandIn.install(app);
        srm.setBuildVersion("1.4-" + com.brimelin.srmapp.utils.BuildUtils.getBuildVersionInImg(app));
        PrefUtils.setRssiThreshold(app, 60);
        PrefUtils.setAudioOffsetInMs(app, CameraType.BACK_CAMERA, 0);
        PrefUtils.setAudioOffsetInMs(app, CameraType.FRONT_CAMERA, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 5; i++) {
            run(1000);
            System.out.println("S" + i + " " + SRMManager.getInstance(app).getSrmState() + " ready=" + SRMManager.getInstance(app).isReadyToRecord() + " srm=" + srm.getState() + java.util.Arrays.toString(srm.getSessionHandles()) + " sess=" + SRMManager.getInstance(app).getActiveSession() + " " + screen(main.get()));
        }
        main.get().goToFragmentUsingAnimations(MainScreenType.RECORDING);
        for (int i = 0; i < 5; i++) {
            run(1000);
            System.out.println("R" + i + " " + SRMManager.getInstance(app).getSrmState() + " ready=" + SRMManager.getInstance(app).isReadyToRecord() + " srm=" + srm.getState() + java.util.Arrays.toString(srm.getSessionHandles()) + " sess=" + SRMManager.getInstance(app).getActiveSession() + " " + screen(main.get()));
        }
    }
}
