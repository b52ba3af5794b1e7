/*
 * AudioTask subclass that also carries a mixer level as a double, a flag for whether that level
 * changed, an encode listener and a mixer listener, all set once by the constructor, plus a
 * video-incomplete flag that starts false and is not set by the constructor.
 */
package com.brimelin.srmapp.audio.mixer.tasks;

import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.listener.AudioMixerListener;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;

public class VideoExportTask extends AudioTask {

  public double mAudioMixerLevel;
  public boolean mIsLevelChanged;
  public AudioEncodeListener mEncodeListener;
  public AudioMixerListener mMixerListener;

  public boolean mIsVideoIncomplete = false;

  public VideoExportTask(SrmSession srmSession, SrmRecording recording,
      double audioMixerLevel,
      boolean isLevelChanged,
      AudioEncodeListener encodeListener,
      AudioMixerListener mixerListener) {

    super(srmSession, recording);
    mAudioMixerLevel = audioMixerLevel;
    mIsLevelChanged = isLevelChanged;
    mEncodeListener = encodeListener;
    mMixerListener = mixerListener;
  }

}
