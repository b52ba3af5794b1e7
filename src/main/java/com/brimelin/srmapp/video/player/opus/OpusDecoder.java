/*
 * Decodes Opus audio packets into 16-bit PCM through a native libopus context, running as a
 * SimpleDecoder whose base class calls decode for each queued buffer. The constructor parses the
 * header in the first initialization entry and can override pre-skip and seek pre-roll from two
 * 8-byte entries. It then creates the native context. Each decode sends one packet to the clear or
 * secure native path and trims leading samples while skipSamples is positive. A reset re-arms that
 * count, and release frees the context.
 */
package com.brimelin.srmapp.video.player.opus;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoInfo;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.drm.DecryptionException;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

final class OpusDecoder extends
        SimpleDecoder<DecoderInputBuffer, SimpleOutputBuffer, OpusDecoderException> {
  private static final int NO_ERROR = 0;
  private static final int DECODE_ERROR = -1;
  /**
   * Negative return codes from the native decode calls; only DRM_ERROR gets a DecryptionException
   * cause, and every other negative value is reported as a plain decode error.
   */
  private static final int DRM_ERROR = -2;

  /** Sample rate */
  private static final int SAMPLE_RATE = 48000;
  /** Default pre-roll value in samples **/
  private static final int DEFAULT_SEEK_PRE_ROLL_SAMPLES = 3840;

  /** Number of channels **/
  private final int channelCount;
  /** Samples still to be skipped from the decoder output **/
  private int skipSamples;
  /** Required skipped samples that are put in initializationData.
   * Its MUST be used for the first decoding! */
  private final int headerSkipSamples;
  /** Pre-roll value, necessary for seeking.
   * @see OpusDecoder#decode */
  private final int headerSeekPreRollSamples;

  /**
   * Handle returned by opusInitDecoder and nonzero once construction succeeds; it is passed to
   * every native call and freed by opusCloseDecoder in release.
   */
  private final long nativeDecoderContext;

  private final ExoMediaCrypto exoMediaCrypto;

  public OpusDecoder(
      final int numInputBuffers,
      final int numOutputBuffers,
      final int initialInputBufferSize,
      final List<byte[]> initializationData,
      final ExoMediaCrypto exoMediaCrypto)
      throws OpusDecoderException {
    super(new DecoderInputBuffer[numInputBuffers], new SimpleOutputBuffer[numOutputBuffers]);

    if (!OpusLibrary.isAvailable()) {
      throw new OpusDecoderException("Failed to load decoder native libraries.");
    }

    this.exoMediaCrypto = exoMediaCrypto;
    if (exoMediaCrypto != null && !OpusLibrary.opusIsSecureDecodeSupported()) {
      throw new OpusDecoderException("Opus decoder does not support secure decode.");
    }

    // The first initialization entry is the codec header; 19 bytes is the least that covers every
    // fixed field read below, up to the mapping byte at index 18.
    byte[] headerBytes = initializationData.get(0);
    if (headerBytes.length < 19) {
      throw new OpusDecoderException("Header size is too small.");
    }
    // Read unsigned, so values from 0 to 255 can arrive; anything above 8 could not fit the
    // 8-entry streamMap that is copied below.
    channelCount = headerBytes[9] & 0xFF;
    if (channelCount > 8) {
      throw new OpusDecoderException("Invalid channel count: " + channelCount);
    }
    // Both fields are unsigned 16-bit little-endian, so gain reaches the native init as a value
    // from 0 to 65535.
    int headerSkipSamples = readLittleEndian16(headerBytes, 10);
    int gain = readLittleEndian16(headerBytes, 16);
    byte[] streamMap = new byte[8];
    int numStreams;
    int numCoupled;
    // A zero mapping byte means a single stream with no explicit map: at most two channels,
    // coupled only when stereo, mapped to stream indices 0 and 1.
    if (headerBytes[18] == 0) {
      if (channelCount > 2) {
        throw new OpusDecoderException("Invalid Header, missing stream map.");
      }
      numStreams = 1;
      numCoupled = channelCount == 2 ? 1 : 0;
      streamMap[0] = 0;
      streamMap[1] = 1;
    } else {
      if (headerBytes.length < 21 + channelCount) {
        throw new OpusDecoderException("Header size is too small.");
      }
      numStreams = headerBytes[19] & 0xFF;
      numCoupled = headerBytes[20] & 0xFF;
      System.arraycopy(headerBytes, 21, streamMap, 0, channelCount);
    }
    // With three entries, codec delay and seek pre-roll are given in nanoseconds, read in the
    // device's native byte order. They replace the header pre-skip and the 3840-sample default.
    if (initializationData.size() == 3) {
      if (initializationData.get(1).length != 8 || initializationData.get(2).length != 8) {
        throw new OpusDecoderException("Invalid Codec Delay or Seek Preroll");
      }
      long codecDelay =
          ByteBuffer.wrap(initializationData.get(1)).order(ByteOrder.nativeOrder()).getLong();
      long seekPreRoll =
          ByteBuffer.wrap(initializationData.get(2)).order(ByteOrder.nativeOrder()).getLong();
      // For example, a codec delay of 6500000 ns becomes 6500000 * 48000 / 1e9 = 312 samples, and
      // 80000000 ns of pre-roll becomes 3840.
      this.headerSkipSamples = nsToSamples(codecDelay);
      this.headerSeekPreRollSamples = nsToSamples(seekPreRoll);
    } else {
      this.headerSkipSamples = headerSkipSamples;
      this.headerSeekPreRollSamples = DEFAULT_SEEK_PRE_ROLL_SAMPLES;
    }
    nativeDecoderContext =
        opusInitDecoder(SAMPLE_RATE, channelCount, numStreams, numCoupled, gain, streamMap);
    if (nativeDecoderContext == 0) {
      throw new OpusDecoderException("Failed to initialize decoder");
    }

    setInitialInputBufferSize(initialInputBufferSize);
  }

  @Override
  public String getName() {
    return "libopus" + OpusLibrary.getVersion();
  }

  @Override
  public DecoderInputBuffer createInputBuffer() {
    return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
  }

  @Override
  public SimpleOutputBuffer createOutputBuffer() {
    return new SimpleOutputBuffer(this);
  }

  /**
   * Returns null on success and an exception object instead of throwing on failure. On success,
   * outputBuffer.data is positioned past any samples still to be skipped.
   */
  @Override
  public OpusDecoderException decode(
      final DecoderInputBuffer inputBuffer, final SimpleOutputBuffer outputBuffer, final boolean reset) {
    // The first buffer after a reset at timeUs 0 skips the codec delay; any other start time skips
    // the seek pre-roll instead, for example 3840 samples by default.
    if (reset) {
      opusResetDecoder(nativeDecoderContext);
      // When we reset the decoder we need to discard the encoder delay for the first decoding operation
      // and need to seek pre-roll samples when seeking.
      skipSamples = (inputBuffer.timeUs == 0) ? headerSkipSamples : headerSeekPreRollSamples;
    }
    ByteBuffer inputData = inputBuffer.data;
    int inputSize = inputData.limit();
    CryptoInfo cryptoInfo = inputBuffer.cryptoInfo;
    // Encrypted buffers take the secure path with the crypto info's mode, key, IV and subsample
    // layout; clear buffers go straight to opusDecode.
    final int result =
        inputBuffer.isEncrypted()
            ? opusSecureDecode(
                nativeDecoderContext,
                inputBuffer.timeUs,
                inputData,
                inputSize,
                outputBuffer,
                SAMPLE_RATE,
                exoMediaCrypto,
                cryptoInfo.mode,
                cryptoInfo.key,
                cryptoInfo.iv,
                cryptoInfo.numSubSamples,
                cryptoInfo.numBytesOfClearData,
                cryptoInfo.numBytesOfEncryptedData)
            : opusDecode(nativeDecoderContext, inputBuffer.timeUs, inputData, inputSize, outputBuffer);
    if (result < 0) {
      if (result == DRM_ERROR) {
        String message = "Drm error: " + opusGetErrorMessage(nativeDecoderContext);
        DecryptionException cause = new DecryptionException(opusGetErrorCode(nativeDecoderContext), message);
        return new OpusDecoderException(message, cause);
      } else {
          return new OpusDecoderException("Decode error: " + opusGetErrorMessage(result));
      }
    }

    // A non-negative result is the number of PCM bytes written, so the readable window is first
    // set to the whole output.
    ByteBuffer outputData = outputBuffer.data;
    ((Buffer) outputData).position(0);
    ((Buffer) outputData).limit(result);
    // Two bytes per sample per channel. Stereo with 312 samples to skip gives 1248 bytes: a
    // 3840-byte output then starts reading at 1248 and the count clears, while a 960-byte output
    // is consumed whole, leaving 72 samples.
    if (skipSamples > 0) {
      int bytesPerFrame = channelCount * 2;
      int bytesToSkip = skipSamples * bytesPerFrame;
      if (result <= bytesToSkip) {
        skipSamples -= result / bytesPerFrame;
        // Fully skipped output is flagged decode-only and positioned at its end, so no bytes are
        // read from it.
        outputBuffer.addFlag(C.BUFFER_FLAG_DECODE_ONLY);
        ((Buffer) outputData).position(result);
      } else {
        skipSamples = 0;
        ((Buffer) outputData).position(bytesToSkip);
      }
    }
    return null;
  }

  @Override
  public void release() {
    // The base class is released before the native context is closed, so decoding has stopped
    // before the handle is freed.
    super.release();
    opusCloseDecoder(nativeDecoderContext);
  }

  /**
   * Multiplies in long before dividing, so the only loss of precision is the final truncation to
   * whole samples.
   */
  private static int nsToSamples(final long ns) {
    return (int) (ns * SAMPLE_RATE / 1000000000);
  }

  /**
   * Builds an unsigned value from two bytes, low byte first: bytes 0x38 and 0x01 give 312.
   */
  private static int readLittleEndian16(final byte[] data, final int offset) {
    int value = data[offset] & 0xFF;
    value |= (data[offset + 1] & 0xFF) << 8;
    return value;
  }

  /**
   * Returns the native context handle, or 0 when the decoder cannot be created.
   */
  private native long opusInitDecoder(
      final int sampleRate,
      final int channelCount,
      final int numStreams,
      final int numCoupled,
      final int gain,
      final byte[] streamMap);

  private native int opusDecode(
      final long decoder,
      final long timeUs,
      final ByteBuffer inputBuffer,
      final int inputSize,
      final SimpleOutputBuffer outputBuffer);

  private native int opusSecureDecode(
      final long decoder,
      final long timeUs,
      final ByteBuffer inputBuffer,
      final int inputSize,
      final SimpleOutputBuffer outputBuffer,
      final int sampleRate,
      final ExoMediaCrypto mediaCrypto,
      final int inputMode,
      final byte[] key,
      final byte[] iv,
      final int inputNumSubSamples,
      final int[] numBytesOfClearData,
      final int[] numBytesOfEncryptedData);

  private native void opusCloseDecoder(final long decoder);

  private native void opusResetDecoder(final long decoder);

  private native String opusGetErrorMessage(final long decoder);

  private native int opusGetErrorCode(final long decoder);
}
