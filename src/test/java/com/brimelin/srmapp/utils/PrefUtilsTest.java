/*
 * Drives the settings screens through SettingsScreens as a user would, then reads back through
 * PrefUtils and SRMManager what the advanced settings stored. The test reveals the advanced entry
 * by tapping the about page, then commits each value by setting the text and firing the field's
 * focus-loss listener. mScreens is created inside the test and closed in tearDown.
 */
package com.brimelin.srmapp.utils;

import static com.brimelin.srmapp.settings.SettingsScreens.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.settings.SettingsScreens;
import com.brimelin.srmapp.srm.SRMManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The advanced settings, shown when PrefUtils.getShowAdvancedSettings is set, store what
 * is entered for the code that uses it: the RSSI threshold that SRMManager checks a connection
 * against, the audio offsets and the camera API.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    private SettingsScreens mScreens;

    @After
    public void tearDown() {
        mScreens.close();
    }

    @Test
    public void advancedSettingsAreStoredForTheCodeThatUsesThem() {
        mScreens = new SettingsScreens();
        ActivityController<? extends Activity> settings = mScreens.mTop;
        mScreens.click(R.id.view_setting_about);
        // Seven taps on the about page show the advanced settings
        View about = (View) mScreens.top().findViewById(R.id.text_app_version).getParent().getParent();
        for (int i = 0; i < 7; i++) {
            about.performClick();
        }
        // If the taps left another activity on top, the test returns to the settings activity
        // before it checks for the advanced entry.
        if (mScreens.mTop != settings) {
            mScreens.backTo(settings);
        }
        assertEquals(View.VISIBLE, mScreens.top().findViewById(R.id.view_setting_advanced).getVisibility());
        mScreens.click(R.id.view_setting_advanced);
        // 60 is what the field shows before anything has been entered.
        assertEquals("60", mScreens.text(R.id.text_rssi_threshold_value));

        commit(R.id.text_rssi_threshold_value, "30");
        assertEquals(30, PrefUtils.getRssiThreshold(mScreens.mApp));
        // With a null first argument, the calibration value is the stored threshold plus the
        // offset passed in, here 30 + RSSI_THRESHOLD_OFFSET.
        assertEquals(30 + Config.RSSI_THRESHOLD_OFFSET, SRMManager.getInstance(mScreens.mApp)
                .getCalibrationRssiValue(null, Config.RSSI_THRESHOLD_OFFSET));

        commit(R.id.text_audio_offset_value_back_cam, "-120");
        commit(R.id.text_audio_offset_value_front_cam, "750");
        assertEquals(Integer.valueOf(-120), PrefUtils.getAudioOffsetInMs(mScreens.mApp, CameraType.BACK_CAMERA, null));
        // 750 is not kept for the front camera: the stored offset stays 0 and the field is reset
        // to "0", while -120 for the back camera is stored as entered.
        assertEquals(Integer.valueOf(0), PrefUtils.getAudioOffsetInMs(mScreens.mApp, CameraType.FRONT_CAMERA, null));
        assertEquals("0", mScreens.text(R.id.text_audio_offset_value_front_cam));

        boolean legacyCamera = PrefUtils.getUseLegacyCamera(mScreens.mApp, true);
        mScreens.top().findViewById(R.id.layout_legacy_camera).performClick();
        // One tap flips the stored flag, whichever value it had before.
        assertEquals(!legacyCamera, PrefUtils.getUseLegacyCamera(mScreens.mApp, true));
    }

    private void commit(int id, String value) {
        TextView field = mScreens.top().findViewById(id);
        field.setText(value);
        // The field commits its value when it loses focus
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle(100);
    }
}
