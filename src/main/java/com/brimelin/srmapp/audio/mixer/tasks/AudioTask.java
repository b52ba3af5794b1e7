/*
 * Base holder extended by AudioDecoderTask and VideoExportTask: a session, a recording, a waiting
 * flag that starts true, and a cached Opus file size.
 */
package com.brimelin.srmapp.audio.mixer.tasks;

import android.text.TextUtils;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;

import java.io.File;

public class AudioTask {

    public SrmSession mSession;
    public SrmRecording mRecording;

    public AudioTask(SrmSession session, SrmRecording recording) {
        mSession = session;
        mRecording = recording;
    }

    public boolean mIsWaiting = true;
    public long mOpusSize = 0;

    /**
     * Sets mOpusSize only when the recording is non-null, its Opus path is non-empty and the file
     * exists; otherwise the previous value, initially 0, stays.
     */
    public void calcOpusSize() {
        if (mRecording != null && !TextUtils.isEmpty(mRecording.getFilePathOpus())) {
            File file = new File(mRecording.getFilePathOpus());
            if (file.exists()) {
                mOpusSize = file.length();
            }
        }
    }
}
