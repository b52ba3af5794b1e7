package com.brimelin.srmapp.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScratchSettingsTest {
    @After public void tearDown() { SrmStandIn.uninstall(); }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(indent + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId() == -1 ? android.R.id.empty : v.getId()) + ": " + ((TextView) v).getText());
        else if (v.getId() != -1) System.out.println(indent + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
    }

    @Test
    public void explore() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SrmStandIn srm = SrmStandIn.install(app);
        srm.setBuildVersion("1.4-" + com.brimelin.srmapp.utils.BuildUtils.getBuildVersionInImg(app));
        com.brimelin.srmapp.utils.PrefUtils.setRssiThreshold(app, 70);
        com.brimelin.srmapp.utils.PrefUtils.setAudioOffsetInMs(app, com.brimelin.srmapp.datamodel.types.CameraType.BACK_CAMERA, 0);
        com.brimelin.srmapp.utils.PrefUtils.setAudioOffsetInMs(app, com.brimelin.srmapp.datamodel.types.CameraType.FRONT_CAMERA, 0);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch " + launch);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(8000);
        System.out.println("ble " + BleManager.getInstance(app).getBleState() + " srm " + SRMManager.getInstance(app).getSrmState()
                + " last " + SRMManager.getInstance(app).getLastConnectedDevice());
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("DIALOG " + d.isShowing() + " " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        com.brimelin.srmapp.datamodel.orm.SrmDevice dev = SRMManager.getInstance(app).getLastConnectedDevice();
        System.out.println("dev fw=" + dev.getFirmwareVersion() + " build=" + dev.getBuildVersion() + " serial=" + dev.getSerialNumber());
        View settings = main.get().findViewById(R.id.layout_settings);
        System.out.println("settings entry " + settings + " " + (settings == null ? "" : settings.getVisibility()));
        settings.performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        System.out.println("next " + next);
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class, next);
        main.pause();
        s.setup();
        main.stop();
        idle(3000);
        System.out.println("ble " + BleManager.getInstance(app).getBleState() + " srm " + SRMManager.getInstance(app).getSrmState());
        dump(s.get().getWindow().getDecorView(), "");
        System.out.println("session " + SRMManager.getInstance(app).getActiveSession());
        s.get().findViewById(R.id.view_setting_multi_user).performClick();
        Intent n2 = shadowOf(s.get()).getNextStartedActivity();
        System.out.println("next " + n2 + " " + n2.getExtras());
        ActivityController<SettingsActivity> s2 = Robolectric.buildActivity(SettingsActivity.class, n2);
        s.pause(); s2.setup(); s.stop();
        idle(2000);
        System.out.println("ble " + BleManager.getInstance(app).getBleState() + " srm " + SRMManager.getInstance(app).getSrmState());
        dump(s2.get().getWindow().getDecorView(), "");
    }
}
