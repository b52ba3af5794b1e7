package com.brimelin.srmapp.calibration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The calibration pages through its steps in order with the step listener, as the steps do.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationStepsTest {

    private static final Class<?>[] STEPS = {
            CalibrationIntroFragment.class, CalibrationConnectToSrmFragment.class,
            CalibrationVolumeFragment.class, CalibrationPlayAudioFragment.class,
            CalibrationConnectToWifiFragment.class, CalibrationAnalyzeAudioFragment.class};

    @Test
    public void stepsPageThroughInOrder() {
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        StepFragmentAdapter adapter = (StepFragmentAdapter) pager.getAdapter();
        assertEquals(STEPS.length, adapter.getCount());

        for (int page = 0; page < STEPS.length; page++) {
            if (page > 0) {
                activity.getListener().onToNextPage();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(STEPS[page], adapter.getActiveFragment().getClass());
        }

        // On the last page there is no next page
        activity.getListener().onToNextPage();
        assertEquals(STEPS.length - 1, pager.getCurrentItem());
    }
}
