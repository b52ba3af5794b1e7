package com.brimelin.srmapp.calibration;

import android.app.Activity;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.datamodel.test.TestCalibration;

/**
 * Base for the step pages of CalibrationActivity. It gives the steps their host activity and the
 * calibration test that the activity holds.
 */
public class CalibrationStepFragment extends BaseFragmentStep {

    // Test record of the running calibration; null until the page is shown or when none was created
    protected TestCalibration mCalibrationTest;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        CalibrationActivity activity = getCalibrationActivity();
        if (isVisibleToUser && activity != null) {
            mCalibrationTest = activity.getCalibrationTest();
        }
    }

    /**
     * Returns the hosting CalibrationActivity, or null when the page is not attached to one.
     */
    protected CalibrationActivity getCalibrationActivity() {
        Activity activity = getActivity();
        if (activity instanceof CalibrationActivity) {
            return (CalibrationActivity) activity;
        }
        return null;
    }
}
