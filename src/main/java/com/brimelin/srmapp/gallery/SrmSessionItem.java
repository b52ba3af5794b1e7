/*
 * Keeps a session together with the ids of its selected recordings, which outlive view rebinding.
 * selectRecording skips duplicates, so the list size equals the number of distinct selected ids
 * that SessionItemAdapter compares with the recording count.
 */
package com.brimelin.srmapp.gallery;

import com.brimelin.srmapp.datamodel.orm.SrmSession;

import java.util.ArrayList;

public class SrmSessionItem {

    public SrmSession mSession;

    private ArrayList<Integer> mSelectedRecordings = new ArrayList<>();

    public SrmSessionItem(SrmSession session) {
        mSession = session;
    }

    /**
     * Returns the live list, so callers such as clearAllSelected change this item's selection
     * directly.
     */
    public ArrayList<Integer> getSelected() {
        return mSelectedRecordings;
    }

    public boolean isRecordingSelected(int id) {
        if (mSelectedRecordings.contains(id)) return true;
        return false;
    }

    public void selectRecording(int id) {
        if (!mSelectedRecordings.contains(id)) mSelectedRecordings.add(id);
    }

    public void deselectRecording(int id) {
        // The Integer cast picks remove(Object), which removes the id value rather than the entry
        // at that index, e.g. id 5 is removed even when the list holds only two entries.
        mSelectedRecordings.remove((Integer)id);
    }
}
