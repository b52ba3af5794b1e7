/*
 * Single callback delivering an SrmRecording with an array of spike values.
 */
package com.brimelin.srmapp.audio.mixer.listener;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;

public interface SpikeListener {
    void onCalculated(SrmRecording recording, double[] spikes);
}
