package com.brimelin.srmapp.firmware;

import android.content.Intent;
import android.os.Bundle;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivitySteps;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.DeviceUtils;

/**
 * Activity that is launched once a firmware update has been initiated.
 */
public class FirmwareInstallActivity extends BaseActivitySteps {

    /** ID of the SRM device that will receive the firmware. */
    private int mSrmDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));
        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);

        Intent intent = getIntent();
        // Saved state comes first, then the intent extra. A missing extra gives -1.
        if (savedInstanceState != null) {
            mSrmDeviceId = savedInstanceState.getInt("srm_device_id");
        } else if (intent != null) {
            mSrmDeviceId = intent.getIntExtra("srm_device_id", -1);
        }

        // A negative ID finishes the activity and skips the adapter setup below.
        if (mSrmDeviceId < 0) {
            finish();
            return;
        }

        mAdapter = new FirmwareFragmentAdapter(getFragmentManager(), mSrmDeviceId, mListener);
        mViewPagerFragments.setAdapter(mAdapter);
        setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);

        setActivityTitle(getString(R.string.firmware_update));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Scanning stops whenever the activity leaves the foreground, including during the install
        // steps.
        mSRMManager.bleStopScanning();

        // Let the device go to sleep again, unless test mode is enabled
        if (!mTestController.isTestModeEnabled()) {
            keepScreenOn(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Saved under the same key that onCreate reads back.
            outState.putInt("srm_device_id", mSrmDeviceId);
        }
    }
}
