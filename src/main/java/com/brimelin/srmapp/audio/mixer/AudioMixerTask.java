/*
 * Carries a session and a recording into the mixing job, plus two switches: whether runAudioMixer
 * subtracts the stored per-camera audio offset and whether decoding resamples.
 */
package com.brimelin.srmapp.audio.mixer;

import com.brimelin.srmapp.audio.mixer.tasks.AudioTask;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;

public class AudioMixerTask extends AudioTask {
    public boolean mUseAudioOffset;
    public boolean mUseResampler;
    public AudioMixerTask(SrmSession session, SrmRecording recording, boolean useAudioOffset, boolean useResampler) {
        super(session, recording);
        mUseAudioOffset = useAudioOffset;
        mUseResampler = useResampler;
    }
}
