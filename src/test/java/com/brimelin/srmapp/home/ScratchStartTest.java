package com.brimelin.srmapp.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartTest {
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += texts(((android.view.ViewGroup) v).getChildAt(i));
        return s;
    }
    @Test
    public void scratch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PrefUtils.setRssiThreshold(app, 60);
        PrefUtils.setAudioOffsetInMs(app, CameraType.BACK_CAMERA, 0);
        PrefUtils.setAudioOffsetInMs(app, CameraType.FRONT_CAMERA, 0);
        SrmStandIn srm = SrmStandIn.install(app);
        srm.setBuildVersion("1.4-1420");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = mc.get();
        idle(3000);
        System.out.println("HOME " + texts(a.findViewById(R.id.pager_main)) + " ready=" + SRMManager.getInstance(app).isReadyToRecord());
        // tooltips
        View home = a.findViewById(R.id.layout_help);
        View help = null;
        for (View v : new View[]{a.getWindow().getDecorView()}) {}
        // find visible layout_help within the home fragment
        a.getWindow().getDecorView().findViewById(R.id.layout_help).performClick();
        idle(1000);
        View tips = a.findViewById(R.id.view_tooltips);
        System.out.println("TIPS vis=" + tips.getVisibility() + " " + texts(tips));
        tips.findViewById(R.id.layout_tooltips_back).performClick();
        idle(1000);
        System.out.println("TIPS after back vis=" + tips.getVisibility());
        // sensitivity
        a.findViewById(R.id.layout_left_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("NEXT " + next);
        mc.pause(); idle(100);
        ActivityController<SensitivityActivity> sc = Robolectric.buildActivity(SensitivityActivity.class, next).setup();
        idle(3000);
        System.out.println("SENS " + texts(sc.get().getWindow().getDecorView()) + " progress=" + sc.get().findViewById(R.id.progress_sensitivity).getVisibility() + " gain=" + srm.getAudioGain());
        sc.get().findViewById(R.id.layout_sensitivity_high).performClick();
        idle(2000);
        System.out.println("SENS after high gain=" + srm.getAudioGain() + " checked=" + sc.get().findViewById(R.id.layout_sensitivity_high).findViewById(R.id.img_sensitivity_checked).getVisibility());
        sc.pause(); idle(100);
        mc.resume(); sc.stop().destroy();
        idle(3000);
        a.findViewById(R.id.layout_left_button).performClick();
        next = shadowOf(app).getNextStartedActivity();
        mc.pause(); idle(100);
        sc = Robolectric.buildActivity(SensitivityActivity.class, next).setup();
        idle(3000);
        System.out.println("SENS2 high checked=" + sc.get().findViewById(R.id.layout_sensitivity_high).findViewById(R.id.img_sensitivity_checked).getVisibility()
            + " med=" + sc.get().findViewById(R.id.layout_sensitivity_medium).findViewById(R.id.img_sensitivity_checked).getVisibility() + " dialog=" + ShadowDialog.getLatestDialog());
        SrmStandIn.uninstall();
    }
}
