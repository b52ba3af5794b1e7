package com.brimelin.srmapp.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartTest {
    static Object frag(MainActivity a) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mMainAdapter"); f.setAccessible(true);
        return ((com.brimelin.srmapp.main.MainAdapter) f.get(a)).getActiveFragment();
    }
    static String texts(android.view.View v) {
        if (v.getVisibility() != android.view.View.VISIBLE) return "";
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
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
        SrmStandIn.install(app).setBuildVersion("1.4-" + com.brimelin.srmapp.utils.BuildUtils.getBuildVersionInImg(app));
        com.brimelin.srmapp.utils.PrefUtils.setRssiThreshold(app, 60);
        com.brimelin.srmapp.utils.PrefUtils.setAudioOffsetInMs(app, com.brimelin.srmapp.datamodel.types.CameraType.BACK_CAMERA, 100);
        com.brimelin.srmapp.utils.PrefUtils.setAudioOffsetInMs(app, com.brimelin.srmapp.datamodel.types.CameraType.FRONT_CAMERA, 100);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 8; i++) {
            for (int k = 0; k < 10; k++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
            System.out.println("t=" + i + " devices=" + BleScanner.getInstance(app).getAllDevices().size()
                + " allowed=" + a.isAllowedToConnect() + " type=" + a.getActiveFragmentType()
                + " srm=" + SRMManager.getInstance(app).getSrmState() + " ble=" + BleManager.getInstance(app).getBleState()
                + " dialog=" + (ShadowDialog.getLatestDialog() == null ? null : shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle() + "/" + shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage())
                + " next=" + shadowOf(app).getNextStartedActivity() + " frag=" + frag(a) + " ready=" + SRMManager.getInstance(app).isReadyToRecord() + " texts=" + texts(a.getWindow().getDecorView()));
        }
        SrmStandIn.uninstall();
    }
}
