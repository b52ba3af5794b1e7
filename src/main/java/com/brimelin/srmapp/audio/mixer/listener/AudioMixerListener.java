/*
 * Callback interface for a mix: export progress as a float, failure with an AudioMixError, and
 * success with an SrmRecording.
 */
package com.brimelin.srmapp.audio.mixer.listener;

import com.brimelin.srmapp.audio.mixer.AudioMixError;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;

public interface AudioMixerListener {

    void onExporting(float progress);

    void onFailed(AudioMixError audioMixError);

    void onSuccess(SrmRecording recording);

}
