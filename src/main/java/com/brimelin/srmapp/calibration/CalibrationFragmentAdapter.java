/*
 * Maps each page index of the calibration wizard to a new step fragment, in the order intro,
 * connect to SRM, volume, play audio, connect to Wi-Fi, analyze audio. Each fragment is registered
 * with the base adapter through addFragment before it is returned, and getCount fixes the page
 * total at six to match the switch cases.
 */
package com.brimelin.srmapp.calibration;

import android.app.Fragment;
import android.app.FragmentManager;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;

/**
 * Adapter for navigating between fragments
 */
public class CalibrationFragmentAdapter extends StepFragmentAdapter {

    /**
     * Creates the calibration step adapter
     * @param fm FragmentManager instance
     * @param backwardEnabled passed on to the base adapter
     * @param listener ChangePageListener instance
     */
    public CalibrationFragmentAdapter(FragmentManager fm, boolean backwardEnabled, ChangePageListener listener) {
        super(fm, backwardEnabled, listener);
    }

    @Override
    public Fragment getItem(final int page) {
        BaseFragmentStep fragment = null;

        // The case order defines the calibration flow, so reordering cases changes which step
        // follows which.
        switch(page) {
            case 0:
                fragment = CalibrationIntroFragment.newInstance();
                break;

            case 1:
                fragment = CalibrationConnectToSrmFragment.newInstance();
                break;

            case 2:
                fragment = CalibrationVolumeFragment.newInstance();
                break;

            case 3:
                fragment = CalibrationPlayAudioFragment.newInstance();
                break;

            case 4:
                fragment = CalibrationConnectToWifiFragment.newInstance();
                break;

            case 5:
                fragment = CalibrationAnalyzeAudioFragment.newInstance();
                break;
        }

        // Registration runs on every getItem call, before the fragment is handed back to the
        // pager.
        addFragment(fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the highest case label plus one: six cases give pages 0 through 5.
        return 6;
    }


}
