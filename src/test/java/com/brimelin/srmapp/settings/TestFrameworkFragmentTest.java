package com.brimelin.srmapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The test framework screen: its export and import buttons bring an exported database back
 * whole, and with test mode on it connects the test device, whose BLE test commands are run and
 * answered.
 */
@RunWith(RobolectricTestRunner.class)
public class TestFrameworkFragmentTest {

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    /**
     * The extra chooses which settings screen the activity shows; the idle runs work that setup
     * posted before views are looked up.
     */
    private static SettingsActivity openScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.ARG_SCREEN_TYPE, SettingsActivity.SettingsScreenType.TEST_FRAMEWORK);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void exportedDatabaseIsImportedBackWhole() {
        SettingsActivity activity = openScreen();
        DatabaseManager dbManager = DatabaseManager.getInstance(activity);
        SrmDevice device = SrmDevice.create(1, "SRM 1");
        device.setSerialNumber("SRM-FIRST");
        assertTrue(dbManager.saveSrmDevice(device));

        // The export is taken while the first device has its first serial number.
        activity.findViewById(R.id.text_export_db).performClick();

        device.setSerialNumber("SRM-CHANGED");
        assertTrue(dbManager.saveSrmDevice(device));
        SrmDevice second = SrmDevice.create(2, "SRM 2");
        second.setSerialNumber("SRM-SECOND");
        assertTrue(dbManager.saveSrmDevice(second));
        assertEquals("SRM-CHANGED", dbManager.getSrmDevice(device.getId()).getSerialNumber());

        // After the import, the serial number changed after the export is back to its old value,
        // and the device added after the export is gone.
        activity.findViewById(R.id.text_import_db).performClick();

        assertEquals("SRM-FIRST", dbManager.getSrmDevice(device.getId()).getSerialNumber());
        assertNull(dbManager.getSrmDeviceBySerialNumber("SRM-SECOND"));
    }

    @Test
    public void testDeviceCommandsAreAnsweredOverBle() {
        // Installed before the screen opens, so the test device can be found once test mode is on.
        SrmStandIn srm = SrmStandIn.install(RuntimeEnvironment.getApplication());
        SettingsActivity activity = openScreen();
        TextView deviceName = activity.findViewById(R.id.text_test_device_name);
        deviceName.setText(srm.getName());
        // Commits the typed name the way losing focus would.
        deviceName.getOnFocusChangeListener().onFocusChange(deviceName, false);

        // Test mode on: the test device is found and connected
        activity.findViewById(R.id.layout_test_enabled).performClick();
        // Five seconds of looper time for the scan and the connection; the disconnect button is
        // enabled once connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.findViewById(R.id.text_disconnect_test_device).isEnabled());

        // With an argument, the command sets the back camera's audio offset to 17 ms; without one
        // it reads the offset back. The answers are collected in order: ok for the set, then 17.
        srm.sendTestCommand("cal.offset/17");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Integer.valueOf(17), PrefUtils.getAudioOffsetInMs(activity, CameraType.BACK_CAMERA, null));
        srm.sendTestCommand("cal.offset");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ok\r\nsrm:>17\r\nsrm:>", srm.getTestAnswers());

        // The second click turns test mode off again; the stored flag is checked with no idling.
        activity.findViewById(R.id.layout_test_enabled).performClick();
        assertEquals(false, PrefUtils.getTestModeEnabled(activity));
    }
}
