package com.brimelin.srmapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.main.MainActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * From the launcher: Home connects the SRM stand-in and shows it, the tooltips and
 * the how-to-connect screen, and the microphone sensitivity set on the SRM.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SrmStandIn mSrm;
    /**
     * Controller of the current MainActivity, set by startApp(); open() and the tests pause and
     * resume Home through it.
     */
    private ActivityController<MainActivity> mMain;

    /** A calibrated phone with the user's permissions and an SRM on the bundled firmware. */
    @Before
    public void setUp() {
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Preferences are written before any activity starts, so MainActivity reads these values
        // on launch.
        PrefUtils.setRssiThreshold(mApp, 60);
        PrefUtils.setAudioOffsetInMs(mApp, CameraType.BACK_CAMERA, 0);
        PrefUtils.setAudioOffsetInMs(mApp, CameraType.FRONT_CAMERA, 0);
        mSrm = SrmStandIn.install(mApp);
        // The reported version is "1.4-" followed by the version read from the bundled image.
        mSrm.setBuildVersion("1.4-" + BuildUtils.getBuildVersionInImg(mApp));
    }

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    /** Runs the main looper in real time (BleScanner spaces its scans by the wall clock). */
    private static void idle(long ms) throws InterruptedException {
        idleUntil(() -> false, ms);
    }

    private static void idleUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        // Checks done before each step and stops at whichever comes first, done or maxMs:
        // idle(3000) is 60 rounds of 50 ms sleep plus 50 ms of looper time.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            // The real sleep lets the wall clock advance along with the looper's clock.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private MainActivity startApp() throws InterruptedException {
        mMain = Robolectric.buildActivity(MainActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
        // Three seconds of real time give Home time to scan and connect before the tests look at
        // it.
        idle(3000);
        return mMain.get();
    }

    /** Clicks a view of Home and brings up the activity it starts, as Android would. */
    private <T extends Activity> ActivityController<T> open(int id, Class<T> screen) throws InterruptedException {
        mMain.get().findViewById(id).performClick();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Home is paused before the new screen is built, as it would be beneath it.
        mMain.pause();
        idle(50);
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeConnectsTheSrmAndShowsItsStateBatteryAndMicLevel() throws Exception {
        // Bluetooth is off: the app asks to switch it on, and the user does
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = startApp();
        // The first started activity must be the request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(mApp).getNextStartedActivity().getAction());
        // Pausing, turning Bluetooth on and resuming matches the user returning from the system
        // dialog.
        mMain.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mMain.resume();

        List<Float> levels = new ArrayList<>();
        // Collects every level the activity reports; the check only needs one above zero.
        main.addAudioLevelListener(levels::add);
        idle(4000);
        assertEquals("SRM 4711", text(main, R.id.text_srm_name));
        assertEquals(main.getString(R.string.ready_to_record), text(main, R.id.text_srm_status));
        assertEquals("80%", text(main, R.id.text_battery_status));
        assertTrue("no mic level from the SRM", levels.stream().anyMatch(level -> level > 0));
    }

    @Test
    public void tooltipsShowAndHideAndHowToConnectOpens() throws Exception {
        mSrm.setRssi(-100); // out of reach: Home keeps searching
        MainActivity main = startApp();
        View tooltips = main.findViewById(R.id.view_tooltips);
        // The help button shows the tooltips overlay, starting with the help-button tooltip, once
        // idling has run its posted work.
        main.findViewById(R.id.layout_help).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, tooltips.getVisibility());
        assertEquals(main.getString(R.string.tooltip_disconnect_help_button_title), text(main, R.id.text_tooltip_title));
        tooltips.findViewById(R.id.layout_tooltips_back).performClick();
        idle(1000);
        // Any state other than VISIBLE passes, GONE or INVISIBLE.
        assertTrue(tooltips.getVisibility() != View.VISIBLE);

        // While nothing is connected, the left button reads How to connect and opens that screen.
        assertEquals(main.getString(R.string.how_to_connect_uppercase), text(main, R.id.text_left_button));
        Activity howTo = open(R.id.layout_left_button, HowToConnectActivity.class).get();
        idle(500);
        assertEquals(main.getString(R.string.how_to_connect), text(howTo, R.id.text_activity_title));
    }

    /** Opens the sensitivity screen from Home and waits until it has read the SRM's gain. */
    private ActivityController<SensitivityActivity> openSensitivity() throws InterruptedException {
        // The same left button as in the other test; here, with the SRM connected, it opens the
        // sensitivity screen.
        ActivityController<SensitivityActivity> screen = open(R.id.layout_left_button, SensitivityActivity.class);
        View progress = screen.get().findViewById(R.id.progress_sensitivity);
        // Waits at most 20 s for the progress view to leave VISIBLE.
        idleUntil(() -> progress.getVisibility() != View.VISIBLE, 20000);
        return screen;
    }

    @Test
    public void sensitivitySetsTheAudioGainOnTheSrm() throws Exception {
        startApp();
        ActivityController<SensitivityActivity> screen = openSensitivity();
        screen.get().findViewById(R.id.layout_sensitivity_high).performClick();
        idle(1000);
        assertEquals(SensitivityType.HIGH.mType, mSrm.getAudioGain());

        // Close the screen and open it again: it shows the gain the SRM reports
        screen.pause();
        mMain.resume();
        screen.stop().destroy();
        idle(1000);
        screen = openSensitivity();
        // The new screen marks only the High row as checked; Medium's check stays INVISIBLE.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.layout_sensitivity_high)
                .findViewById(R.id.img_sensitivity_checked).getVisibility());
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.layout_sensitivity_medium)
                .findViewById(R.id.img_sensitivity_checked).getVisibility());
    }
}
