package com.brimelin.srmapp.syncall;

import android.app.Fragment;
import android.app.FragmentManager;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;

/**
 * Adapter for pages in syncAll
 * There are multiple new pages that are generated and added to the list of pages in the adapter.
 */

public class SyncAllAudioFragmentAdapter extends StepFragmentAdapter {

    /**
     * Session handed to the first and last pages.
     */
    private int mSessionId;

    public SyncAllAudioFragmentAdapter(FragmentManager fm, ChangePageListener listener, int sessionId) {
        super(fm, true, listener);
        mSessionId = sessionId;
    }

    @Override
    public Fragment getItem(int id) {
        BaseFragmentStep fragmentStep = null;
        // Page order is fixed: SRM, then Wi-Fi, then download. An id outside 0 to 2 leaves
        // fragmentStep null and passes null to addFragment.
        switch (id) {
            case 0:
                fragmentStep = SyncAllAudioSrmFragment.newInstance(mSessionId);
                break;
            case 1:
                fragmentStep = SyncAllAudioWifiFragment.newInstance();
                break;
            case 2:
                fragmentStep = SyncAllAudioDownloadFragment.newInstance(false, mSessionId);
                break;
        }
        // Every created page is registered with the base adapter before it is returned.
        addFragment(fragmentStep);
        return fragmentStep;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 3;
    }
}
