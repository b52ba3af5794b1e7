package com.brimelin.srmapp.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.settings.SettingsActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Firmware update from Settings' firmware row with the SRM stand-in: the install steps upload the
 * bundled image over the stand-in's TCP server and have the SRM accept it. An SRM of another
 * firmware spec (compat version) gets the app's major update prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private Application mApp;
    private SrmStandIn mSrm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Calibrated: the SRM close to the phone passes the RSSI check
        PrefUtils.setRssiThreshold(mApp, 60);
        mSrm = SrmStandIn.install(mApp);
    }

    @After
    public void tearDown() {
        SRMManager.getInstance(mApp).bleDisconnect();
        SrmStandIn.uninstall();
    }

    /** Runs the main looper in step with the clock (the app's timers and threads run in real time). */
    private static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.nanoTime() + ms * 1000000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Settings, after the app has once connected to the SRM and read its versions. */
    private ActivityController<SettingsActivity> settingsWithKnownSrm() throws Exception {
        SRMManager manager = SRMManager.getInstance(mApp);
        manager.bleRestartScanning();
        assertTrue(runUntil(() -> !BleScanner.getInstance(mApp).getAllDevices().isEmpty(), 5000));
        manager.connectToBleDevice(BleScanner.getInstance(mApp).getAllDevices().get(0), false);
        assertTrue(runUntil(() -> PrefUtils.getLastConnectedSrm(mApp) != null, 5000));
        runUntil(() -> false, 1500);
        manager.bleDisconnect();
        runUntil(() -> false, 300);
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** Taps a view; the screen it starts comes to the front. */
    private <T extends Activity> ActivityController<T> tap(ActivityController<?> from, View view, Class<T> type) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // As on a phone, what the paused screen posted runs before the next screen starts
        from.pause();
        shadowOf(Looper.getMainLooper()).idle();
        from.stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void updateUploadsTheImageAndTheAppShowsTheNewVersion() throws Exception {
        mSrm.setBuildVersion("1.4-1320");
        ActivityController<SettingsActivity> settings = settingsWithKnownSrm();
        ActivityController<SettingsActivity> firmware = tap(settings,
                settings.get().findViewById(R.id.view_setting_firmware), SettingsActivity.class);
        ActivityController<FirmwareInstallActivity> install = tap(firmware,
                firmware.get().findViewById(R.id.text_install_firmware), FirmwareInstallActivity.class);

        // Connect to the SRM, join its Wi-Fi, install: the user taps "Next step" when it shows.
        // BleScanner starts at most five scans in 30 s, so the reconnects may wait that long.
        ViewPager pager = install.get().findViewById(R.id.view_pager_fragments);
        String completed = mApp.getString(R.string.firmware_update_completed);
        assertTrue(runUntil(() -> {
            View step = ((StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView();
            View next = step.findViewById(R.id.text_next_step_action);
            if (pager.getCurrentItem() < 2 && next.isShown() && next.isEnabled()) {
                next.performClick();
            }
            return completed.equals(((TextView) step.findViewById(R.id.text_step_msg)).getText().toString());
        }, 90000));
        // The progress circle then tells that the install is complete
        shadowOf(Looper.getMainLooper()).idle();
        View step = ((StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView();
        assertEquals(mApp.getString(R.string.complete),
                ((TextView) step.findViewById(R.id.text_circular_progress_msg)).getText().toString());
        byte[] image;
        try (InputStream in = mApp.getAssets().open(Config.FIRMWARE_FILE)) {
            image = in.readAllBytes();
        }
        assertArrayEquals(image, mSrm.getReceivedFirmware());

        // Back on Home, which connects and reads the SRM's properties again; then Settings'
        // firmware screen shows the SRM up to date with the image's version
        install.get().onBackPressed();
        install.pause().stop().destroy();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        SRMManager manager = SRMManager.getInstance(mApp);
        assertTrue(runUntil(() -> BuildUtils.getBuildVersionInImg(mApp)
                == BuildUtils.getBuildVersion(manager.getLastConnectedDevice().getFirmwareVersion()), 40000));
        home.pause().stop();
        settings.restart().resume();
        firmware = tap(settings, settings.get().findViewById(R.id.view_setting_firmware), SettingsActivity.class);
        TextView title = firmware.get().findViewById(R.id.text_srm_title);
        TextView version = firmware.get().findViewById(R.id.text_srm_version);
        assertEquals(mApp.getString(R.string.firmware_version, manager.getLastConnectedDevice().getFirmwareVersion()),
                version.getText().toString());
        assertEquals(mApp.getString(R.string.firmware_up_to_date), title.getText().toString());
        firmware.pause().stop();
    }

    @Test
    public void srmOfAnotherFirmwareSpecGetsTheMajorUpdate() throws Exception {
        mSrm.setCompatVersion(Config.FIRMWARE_SPEC_COMPAT_VERSION - 1);
        ActivityController<SettingsActivity> settings = settingsWithKnownSrm();
        // Any Settings screen that connects checks the versions: the SRM must be updated first
        ActivityController<SettingsActivity> deviceName = tap(settings,
                settings.get().findViewById(R.id.view_setting_device_name), SettingsActivity.class);
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 40000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.firmware_update_major_version_msg), shadowOf(dialog).getMessage());
        assertFalse(BleManager.getInstance(mApp).getBleState() == BleConnectionState.CONNECTED);

        // OK opens the install steps for this SRM
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FirmwareInstallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PrefUtils.getLastConnectedSrm(mApp).getId(), intent.getIntExtra(Config.ARG_SRM_DEVICE_ID, -1));
        deviceName.pause().stop();
    }
}
