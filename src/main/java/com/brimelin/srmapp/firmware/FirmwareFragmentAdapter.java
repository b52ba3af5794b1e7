package com.brimelin.srmapp.firmware;

import android.app.Fragment;
import android.app.FragmentManager;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;

/**
 * Switches between different fragments for the installation of the firmware.
 */
public class FirmwareFragmentAdapter extends StepFragmentAdapter {

    /** SRM device ID. */
    private int mSrmDeviceId;

    /**
     * Creates the adapter for the firmware installation steps.
     *
     * @param fragmentManager The fragment manager.
     * @param srmDeviceId     The SRM device ID.
     * @param listener        The listener for changing the page.
     */
    public FirmwareFragmentAdapter(FragmentManager fragmentManager, int srmDeviceId, ChangePageListener listener) {
        super(fragmentManager, false, listener);

        mSrmDeviceId = srmDeviceId;
    }

    @Override
    public Fragment getItem(int position) {
        // Steps in order are connecting to the SRM, connecting to Wi-Fi, and installing. Positions
        // outside 0 to 2 leave the fragment null, and it is still passed to addFragment.
        Fragment fragment = null;

        switch (position) {
            case 0:
                // Only the first step needs the device ID.
                fragment = FirmwareConnectToSrmFragment.newInstance(mSrmDeviceId);
                break;
            case 1:
                fragment = FirmwareConnectToWifiFragment.newInstance();
                break;
            case 2:
                fragment = FirmwareInstallFragment.newInstance();
                break;
            default:
                break;
        }

        addFragment((BaseFragmentStep) fragment);

        return fragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem.
        return 3;
    }
}
