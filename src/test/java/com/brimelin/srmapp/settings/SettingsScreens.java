package com.brimelin.srmapp.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;

/**
 * Test helper: a calibrated phone starts the app from the launcher with the SRM stand-in (whose
 * firmware is the bundled one), lets Home connect it, and opens the settings from Home's settings
 * entry. Screens open and close as Android would run them.
 */
public final class SettingsScreens {

    public final Application mApp = RuntimeEnvironment.getApplication();
    public final SrmStandIn mSrm;
    public final ActivityController<MainActivity> mMain;
    public ActivityController<? extends Activity> mTop;

    public SettingsScreens() {
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The phone's back camera records 720p and 1080p
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        for (int quality : new int[] {CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        }
        ShadowMediaCodec.addEncoder(VideoConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        // The user taps the screen: clearing a field's focus leaves no focus, as on a phone
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        mSrm = SrmStandIn.install(mApp);
        mSrm.setBuildVersion("1.4-" + BuildUtils.getBuildVersionInImg(mApp));
        PrefUtils.setRssiThreshold(mApp, 60);
        PrefUtils.setAudioOffsetInMs(mApp, CameraType.BACK_CAMERA, 0);
        PrefUtils.setAudioOffsetInMs(mApp, CameraType.FRONT_CAMERA, 0);
        mMain = Robolectric.buildActivity(MainActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
        mTop = mMain;
        idle(8000);
        click(R.id.layout_settings);
    }

    /** Runs the main looper in real time (BleScanner spaces its scans by the wall clock). */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Activity top() {
        return mTop.get();
    }

    /** Clicks a view of the top screen; an activity it starts comes to the top. */
    public void click(int id) {
        top().findViewById(id).performClick();
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            ActivityController<? extends Activity> from = mTop;
            from.pause();
            idle(10);
            try {
                mTop = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            from.stop();
        }
        idle(4000);
    }

    /** Presses back on the top screen and returns to the given one. */
    public void backTo(ActivityController<? extends Activity> below) {
        top().onBackPressed();
        idle(2000);
        mTop.pause();
        idle(10);
        below.restart().resume();
        mTop.stop().destroy();
        mTop = below;
        idle(2000);
    }

    /** The value text of a settings row, or the text of a text view. */
    public String text(int id) {
        TextView view = top().findViewById(id).findViewById(R.id.text_setting_value);
        return String.valueOf((view != null ? view : (TextView) top().findViewById(id)).getText());
    }

    public void close() {
        SrmStandIn.uninstall();
    }
}
