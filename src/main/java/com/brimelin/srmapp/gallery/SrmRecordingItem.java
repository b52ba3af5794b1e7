/*
 * Pairs a recording with a mutable selection flag that RecordingItemAdapter reads when binding.
 */
package com.brimelin.srmapp.gallery;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;

public class SrmRecordingItem {

    public SrmRecording mRecording;

    public boolean mIsSelected;

    public SrmRecordingItem(SrmRecording recording) {
        mRecording = recording;
    }
}
