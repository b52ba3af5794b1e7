package com.brimelin.srmapp.video.player.opus;

import android.os.Handler;

import com.brimelin.srmapp.utils.LogUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Audio renderer for Opus tracks, decoded by OpusDecoder over the native library. It takes Opus
 * only when the library is available. The player outputs no sound, so the event handler,
 * listener and audio processors are accepted for the renderers factory but not used.
 */
public class LibopusAudioRenderer implements Renderer {

  private static final String TAG = "LibopusAudioRenderer";
  private static final int NUM_BUFFERS = 16;
  /** Initial room per input buffer: a 20 ms Opus packet takes at most 1275 bytes per stream. */
  private static final int INITIAL_INPUT_BUFFER_SIZE = 960 * 6;

  private OpusDecoder mDecoder;

  public LibopusAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener,
      AudioProcessor... audioProcessors) {
  }

  @Override
  public int getTrackType() {
    return C.TRACK_TYPE_AUDIO;
  }

  @Override
  public int supportsFormat(Format format) {
    if (!MimeTypes.AUDIO_OPUS.equalsIgnoreCase(format.sampleMimeType)) {
      return FORMAT_UNSUPPORTED_TYPE;
    }
    return OpusLibrary.isAvailable() ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_SUBTYPE;
  }

  /** Creates the decoder for the track's Opus header; clear (unencrypted) media only. */
  @Override
  public void enable(Format format) throws ExoPlaybackException {
    try {
      mDecoder = new OpusDecoder(NUM_BUFFERS, NUM_BUFFERS, INITIAL_INPUT_BUFFER_SIZE,
          format.initializationData, null);
      LogUtils.i(TAG, "Decoding with " + mDecoder.getName());
    } catch (OpusDecoderException e) {
      throw new ExoPlaybackException(e);
    }
  }

  @Override
  public void disable() {
    if (mDecoder != null) {
      mDecoder.release();
      mDecoder = null;
    }
  }
}
