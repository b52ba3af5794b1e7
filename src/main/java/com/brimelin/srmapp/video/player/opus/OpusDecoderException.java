/*
 * Checked exception for Opus decoder failures, carrying a message and optionally a cause such as a
 * DecryptionException.
 */
package com.brimelin.srmapp.video.player.opus;

import com.google.android.exoplayer2.audio.AudioDecoderException;

public final class OpusDecoderException extends AudioDecoderException {

  OpusDecoderException(final String message) {
    super(message);
  }

  OpusDecoderException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
