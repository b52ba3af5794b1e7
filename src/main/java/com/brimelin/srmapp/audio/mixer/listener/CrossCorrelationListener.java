/*
 * Single callback delivering an SrmRecording paired with an AudioUtils.CrossCorrelationResult.
 */
package com.brimelin.srmapp.audio.mixer.listener;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.utils.AudioUtils;

public interface CrossCorrelationListener {
    void onCalculated(SrmRecording recording, AudioUtils.CrossCorrelationResult crossCorrelationResult);
}
