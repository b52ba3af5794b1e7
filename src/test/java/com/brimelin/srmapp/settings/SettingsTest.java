package com.brimelin.srmapp.settings;

import static com.brimelin.srmapp.settings.SettingsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.camera.CameraGLView;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens, opened from Home's settings entry after Home has connected the SRM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for every test, so each test gets a fresh helper. Its
     * constructor spends over 12 s of real time, because idle sleeps: 8000 ms for Home to connect
     * and 4000 ms after the settings click.
     */
    private final SettingsScreens mScreens = new SettingsScreens();

    @After
    public void tearDown() {
        mScreens.close();
    }

    /** The list shows what was read from the SRM, follows its battery, and forgets it. */
    @Test
    public void listShowsTheSrmAndForgetsIt() {
        assertEquals("SRM 4711", mScreens.text(R.id.view_setting_device_name));
        assertEquals("SRM00471100", mScreens.text(R.id.view_setting_serialnr));
        assertEquals("80%", mScreens.text(R.id.view_setting_battery));
        assertEquals("", mScreens.text(R.id.view_setting_firmware));
        assertTrue(mScreens.text(R.id.view_setting_status).startsWith("Last connected"));
        mScreens.mSrm.setBatteryLevel(55, false);
        // Gives the battery change one second to reach the list's row.
        idle(1000);
        assertEquals("55%", mScreens.text(R.id.view_setting_battery));

        // The forget entry opens a confirmation dialog; only its positive button goes on with
        // forgetting.
        mScreens.click(R.id.text_forget_device);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        // Forgetting clears the stored last SRM as well as the manager's record, and the device
        // rows are hidden.
        assertNull(PrefUtils.getLastConnectedSrm(mScreens.mApp));
        assertNull(SRMManager.getInstance(mScreens.mApp).getLastConnectedDevice());
        assertEquals(View.GONE, mScreens.top().findViewById(R.id.view_setting_device_name).getVisibility());
    }

    /** A new name is filtered and set on the SRM; an empty one is ignored, and back still leaves. */
    @Test
    public void renameSetsTheNameOnTheSrm() {
        // Kept so that backTo can bring the list back after the rename screen.
        ActivityController<? extends Activity> list = mScreens.mTop;
        mScreens.click(R.id.view_setting_device_name);
        EditText name = mScreens.top().findViewById(R.id.text_srm_device_name);
        assertTrue(name.isEnabled());
        assertEquals("SRM 4711", name.getText().toString());

        // An empty name is dropped: the SRM keeps its old name.
        commit(name, "");
        assertEquals("SRM 4711", mScreens.mSrm.getName());
        // The underscore and the exclamation mark are removed, both in the field and in the name
        // sent to the SRM.
        commit(name, "Studio_1!");
        assertEquals("Studio1", name.getText().toString());
        assertEquals("Studio1", mScreens.mSrm.getName());

        // Back from an emptied field keeps the name and leaves the screen
        name.setText("");
        // Checked before backTo runs the lifecycle: a back press on an emptied field still
        // finishes the screen.
        mScreens.top().onBackPressed();
        assertTrue(mScreens.top().isFinishing());
        mScreens.backTo(list);
        assertEquals("Studio1", mScreens.mSrm.getName());
        assertEquals("Studio1", mScreens.text(R.id.view_setting_device_name));
    }

    /** Multi-user mode is set on the SRM. */
    @Test
    public void multiUserModeIsSetOnTheSrm() {
        mScreens.click(R.id.view_setting_multi_user);
        CompoundButton multiUser = mScreens.top().findViewById(R.id.multi_user_switch);
        assertTrue(multiUser.isEnabled());
        assertFalse(multiUser.isChecked());
        assertEquals(View.GONE, mScreens.top().findViewById(R.id.multi_user_unsupported).getVisibility());

        multiUser.performClick();
        // Leaves time for the switch to be saved on the SRM before the checks.
        idle(2000);
        assertTrue(mScreens.mSrm.isMultiUser());
        assertTrue(PrefUtils.getLastConnectedSrm(mScreens.mApp).getIsMultiUser());
        assertEquals(View.GONE, mScreens.top().findViewById(R.id.progress_saving_multi_user).getVisibility());
    }

    /** The chosen quality is stored, listed, and used by the recording screen. */
    @Test
    public void chosenVideoQualityIsUsedByRecording() {
        ActivityController<? extends Activity> list = mScreens.mTop;
        mScreens.click(R.id.view_setting_video_quality);
        LinearLayout qualities = mScreens.top().findViewById(R.id.layout_video_qualities);
        // There are three quality rows and 1080p is the stored default. Clicking row 1 (HD) stores
        // 720p; the mark on row 2 is then INVISIBLE, which keeps its space.
        assertEquals(3, qualities.getChildCount());
        assertEquals(VideoQualityType.QUALITY_1080p, PrefUtils.getVideoQuality(mScreens.mApp));
        View hd = qualities.getChildAt(1);
        assertEquals(mScreens.mApp.getString(R.string.video_quality_hd), ((TextView) hd.findViewById(R.id.text_video_quality)).getText().toString());
        hd.performClick();
        assertEquals(View.VISIBLE, hd.findViewById(R.id.layout_video_quality_selected).getVisibility());
        assertEquals(View.INVISIBLE, qualities.getChildAt(2).findViewById(R.id.layout_video_quality_selected).getVisibility());
        assertEquals(VideoQualityType.QUALITY_720p, PrefUtils.getVideoQuality(mScreens.mApp));

        mScreens.backTo(list);
        assertEquals(mScreens.mApp.getString(R.string.video_quality_hd), mScreens.text(R.id.view_setting_video_quality));
        // Back to Home, then to its recording screen, whose camera view must read the stored
        // quality.
        mScreens.backTo(mScreens.mMain);
        mScreens.mMain.get().goToFragmentUsingAnimations(MainScreenType.RECORDING);
        idle(2000);
        CameraGLView camera = mScreens.mMain.get().findViewById(R.id.view_camera);
        assertEquals(VideoQualityType.QUALITY_720p, camera.getVideoQuality());
    }

    /** About, License and Privacy show their texts. */
    @Test
    public void aboutLicenseAndPrivacyShowTheirTexts() {
        ActivityController<? extends Activity> list = mScreens.mTop;
        mScreens.click(R.id.view_setting_about);
        // About shows the version and description text and its own title.
        assertEquals("Version 1.8.1", mScreens.text(R.id.text_app_version));
        assertEquals(mScreens.mApp.getString(R.string.app_description), mScreens.text(R.id.text_app_description));
        assertEquals(mScreens.mApp.getString(R.string.about_this_app), mScreens.text(R.id.text_activity_title));
        mScreens.backTo(list);
        mScreens.click(R.id.view_setting_license);
        assertEquals(mScreens.mApp.getString(R.string.app_license), mScreens.text(R.id.text_app_license));
        mScreens.backTo(list);
        mScreens.click(R.id.view_setting_privacy);
        assertEquals(mScreens.mApp.getString(R.string.app_privacy), mScreens.text(R.id.text_app_privacy));
    }

    /**
     * Sets the text and then calls the field's focus listener with hasFocus false, as losing focus
     * would. The 2 s idle lets the name reach the SRM.
     */
    private static void commit(EditText field, String text) {
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle(2000);
    }
}
