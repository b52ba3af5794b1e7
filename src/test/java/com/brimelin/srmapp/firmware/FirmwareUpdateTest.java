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
        org.robolectric.shadows.ShadowLog.stream = System.out;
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

    /** Runs the main looper in small steps while the app's timers and threads run in real time. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Settings, after the app has once connected to the SRM and read its versions. */
    private ActivityController<SettingsActivity> settingsWithKnownSrm() throws Exception {
        SRMManager manager = SRMManager.getInstance(mApp);
        manager.bleRestartScanning();
        run(1000);
        manager.connectToBleDevice(BleScanner.getInstance(mApp).getAllDevices().get(0), false);
        run(2000);
        manager.bleDisconnect();
        run(500);
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** Taps a view; the screen it starts comes to the front. */
    private <T extends Activity> ActivityController<T> tap(ActivityController<?> from, View view, Class<T> type) throws Exception {
        view.performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // As on a phone, what the paused screen posted runs before the next screen starts
        from.pause();
        shadowOf(Looper.getMainLooper()).idle();
        from.stop();
        ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
        run(3000);
        return to;
    }

    @Test
    public void updateUploadsTheImageAndTheAppShowsTheNewVersion() throws Exception {
        mSrm.setBuildVersion("1.4-1320");
        ActivityController<SettingsActivity> settings = settingsWithKnownSrm();
        ActivityController<SettingsActivity> firmware = tap(settings,
                settings.get().findViewById(R.id.view_setting_firmware), SettingsActivity.class);
        ActivityController<FirmwareInstallActivity> install = tap(firmware,
                firmware.get().findViewById(R.id.text_install_firmware), FirmwareInstallActivity.class);

        // Connect to the SRM, join its Wi-Fi, install: the user taps "Next step" when it shows
        ViewPager pager = install.get().findViewById(R.id.view_pager_fragments);
        TextView message = null;
        for (int i = 0; i < 120; i++) {
            View step = ((StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView();
            View next = step.findViewById(R.id.text_next_step_action);
            message = step.findViewById(R.id.text_step_msg);
            if (pager.getCurrentItem() == 2 && next.isShown()) {
                break;
            } else if (next.isShown() && next.isEnabled()) {
                next.performClick();
            }
            run(500);
        }
        assertEquals(mApp.getString(R.string.firmware_update_completed), message.getText().toString());
        byte[] image;
        try (InputStream in = mApp.getAssets().open(Config.FIRMWARE_FILE)) {
            image = in.readAllBytes();
        }
        assertArrayEquals(image, mSrm.getReceivedFirmware());

        // Back in Settings: the firmware screen shows the SRM up to date with the image's version
        install.get().onBackPressed();
        install.pause().stop().destroy();
        settings.restart().resume();
        run(1000);
        firmware = tap(settings, settings.get().findViewById(R.id.view_setting_firmware), SettingsActivity.class);
        assertEquals(mApp.getString(R.string.firmware_up_to_date),
                ((TextView) firmware.get().findViewById(R.id.text_srm_title)).getText().toString());
        String shown = ((TextView) firmware.get().findViewById(R.id.text_srm_version)).getText().toString();
        assertEquals(BuildUtils.getBuildVersionInImg(mApp), BuildUtils.getBuildVersion(shown));
        firmware.pause().stop();
    }

    @Test
    public void srmOfAnotherFirmwareSpecGetsTheMajorUpdate() throws Exception {
        mSrm.setCompatVersion(Config.FIRMWARE_SPEC_COMPAT_VERSION - 1);
        ActivityController<SettingsActivity> settings = settingsWithKnownSrm();
        // Any Settings screen that connects checks the versions: the SRM must be updated first
        ActivityController<SettingsActivity> deviceName = tap(settings,
                settings.get().findViewById(R.id.view_setting_device_name), SettingsActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.firmware_update_major_version_msg), shadowOf(dialog).getMessage());
        assertFalse(BleManager.getInstance(mApp).getBleState() == BleConnectionState.CONNECTED);

        // OK opens the install steps for this SRM, which connect to it for the update
        ActivityController<FirmwareInstallActivity> install = tap(deviceName,
                dialog.getButton(AlertDialog.BUTTON_POSITIVE), FirmwareInstallActivity.class);
        assertEquals(SRMManager.getInstance(mApp).getLastConnectedDevice().getId(),
                install.getIntent().getIntExtra(Config.ARG_SRM_DEVICE_ID, -1));
        ViewPager pager = install.get().findViewById(R.id.view_pager_fragments);
        View step = ((StepFragmentAdapter) pager.getAdapter()).getActiveFragment().getView();
        assertTrue(step.findViewById(R.id.text_next_step_action).isShown());
        install.pause().stop();
    }
}
