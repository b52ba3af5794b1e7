package com.brimelin.srmapp.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.settings.SettingsActivity;
import com.brimelin.srmapp.srm.SRMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The RSSI threshold entered in the advanced settings is the one that SRMManager checks a
 * connection against.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    @Test
    public void rssiThresholdFromAdvancedSettingsIsUsedToConnect() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.ARG_SCREEN_TYPE, SettingsActivity.SettingsScreenType.ADVANCED);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The field commits its value when it loses focus.
        TextView rssiValue = activity.findViewById(R.id.text_rssi_threshold_value);
        rssiValue.setText("70");
        rssiValue.getOnFocusChangeListener().onFocusChange(rssiValue, false);

        assertEquals(70, PrefUtils.getRssiThreshold(activity));
        assertEquals(70 + Config.RSSI_THRESHOLD_OFFSET,
                SRMManager.getInstance(activity).getCalibrationRssiValue(null, Config.RSSI_THRESHOLD_OFFSET));
    }
}
