/*
 * Drives CalibrationActivity's ViewPager only through the step listener that the steps themselves
 * call. It checks the page index and which fragment class is active after each step. It also
 * checks that recreating the activity keeps a calibration session, both in the database and as
 * SRMManager's active session. Each test builds its own activity, so the two share no state.
 */
package com.brimelin.srmapp.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.srm.SRMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The calibration pages through its steps in order with the step listener, as the steps do.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationStepsTest {

    /**
     * Expected fragment class per page, in page order; the adapter's count must equal this length.
     */
    private static final Class<?>[] STEPS = {
            CalibrationIntroFragment.class, CalibrationConnectToSrmFragment.class,
            CalibrationVolumeFragment.class, CalibrationPlayAudioFragment.class,
            CalibrationConnectToWifiFragment.class, CalibrationAnalyzeAudioFragment.class};

    @Test
    public void stepsPageThroughInOrder() {
        // setup() takes the activity through create, start and resume, so the pager and its
        // adapter exist.
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_fragments);
        StepFragmentAdapter adapter = (StepFragmentAdapter) pager.getAdapter();
        assertEquals(STEPS.length, adapter.getCount());

        for (int page = 0; page < STEPS.length; page++) {
            if (page > 0) {
                // Page 0 is shown on start, so the listener is called only from the second
                // iteration on.
                activity.getListener().onToNextPage();
            }
            // Runs whatever the page change queued on the main looper before the current page is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(STEPS[page], adapter.getActiveFragment().getClass());
        }

        // On the last page there is no next page
        activity.getListener().onToNextPage();
        // A call on the last page leaves the pager where it is rather than wrapping or throwing.
        assertEquals(STEPS.length - 1, pager.getCurrentItem());
    }

    @Test
    public void recreationKeepsTheCalibrationSession() {
        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class).setup();
        // On the volume step, with the session that connecting to the SRM started
        controller.get().getListener().onToNextPage();
        // Two calls move from the intro page past the SRM connection page to the volume page.
        controller.get().getListener().onToNextPage();
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseManager db = DatabaseManager.getInstance(controller.get());
        SRMManager srmManager = SRMManager.getInstance(controller.get());
        // A session in TIME_SYNCED state, saved to the database and made active, stands for what
        // the connection step would have left.
        SrmSession session = SrmSession.create(1, 1, SessionType.CALIBRATION);
        session.setStateEnum(SessionState.TIME_SYNCED);
        db.saveSrmSession(session);
        srmManager.setActiveSession(session);

        // Destroys and rebuilds the activity; the session must survive in both places the
        // assertions read.
        controller.recreate();
        assertEquals(SessionState.TIME_SYNCED, db.getSrmSession(session.getId()).getStateEnum());
        assertNotNull(srmManager.getActiveSession());
    }
}
