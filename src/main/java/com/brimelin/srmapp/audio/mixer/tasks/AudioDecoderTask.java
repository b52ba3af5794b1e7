/*
 * AudioTask subclass that adds nothing; it only passes the session and recording to the AudioTask
 * constructor.
 */
package com.brimelin.srmapp.audio.mixer.tasks;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;

public class AudioDecoderTask extends AudioTask {

    public AudioDecoderTask(SrmSession srmSession, SrmRecording recording) {
        super(srmSession, recording);
    }

}
