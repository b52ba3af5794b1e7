/*
 * Decodes a stream of encoded chunks with no length header into 16-bit samples through a native
 * custom-mode decoder. The constructor sizes the read buffer and sets up native state, each
 * read(short[], int[]) call decodes one chunk, and close releases native state after closing the
 * wrapped stream. The byte-based reads all throw, so only the short[] path works.
 */
package com.brimelin.srmapp.audio.opus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class OpusCustomDecoder extends BaseOpusDecoder {

  private static String TAG = "OpusCustomDecoder";

  private native int nativeModeCreate(int samplingRate, int numberOfChannels, int frameSize);

  private native int nativeDecodeBytes(byte[] encoded, short[] decoded);

  private native boolean nativeReleaseDecoder();

  private byte[] mEncodedBuffer;
  private int mSamplingRate, mNumberOfChannels, mFrameSize;


  public OpusCustomDecoder(InputStream in) {
    this(in, OpusConfig.SAMPLE_RATE, OpusConfig.NR_OF_CHANNELS, OpusConfig.ENCODE_BLOCK_SIZE);
  }

  public OpusCustomDecoder(InputStream in, int samplingRate, int numberOfChannels, int frameSize) {
    super(in);
    mSamplingRate = samplingRate;
    mNumberOfChannels = numberOfChannels;
    mFrameSize = frameSize;
    // A single read takes at most frameSize bytes, 240 with the default constructor, unlike the
    // length-prefixed packets OpusDecoder reads.
    mEncodedBuffer = new byte[frameSize];
    nativeModeCreate(mSamplingRate, mNumberOfChannels, mFrameSize);
  }


  @Override
  public int read() throws IOException {
    throw new UnsupportedOperationException("Method not implemented in inheriting class");
  }

  @Override
  public int read(byte[] b) throws IOException {
    throw new UnsupportedOperationException(
        "Method not implemented in inheriting class for byte[]. Please use short[].");
  }

  @Override
  public int read(short[] sData, int[] oSize) throws IOException {
    // Returns the byte count from the wrapped stream, or -1 at end of stream with oSize[0] left at
    // 0.
    int readStatus = in.read(mEncodedBuffer);
    oSize[0] = 0;

    if (readStatus >= 0) {
      // A short read is trimmed so native code sees only the bytes received; for example 100 of
      // 240 bytes gives a 100-byte copy.
      byte[] encoded = readStatus < mEncodedBuffer.length
          ? Arrays.copyOf(mEncodedBuffer, readStatus) : mEncodedBuffer;
      oSize[0] = nativeDecodeBytes(encoded, sData);
    }

    return readStatus;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    throw new UnsupportedOperationException("Method not implemented in inheriting class");
  }

  @Override
  public void close() throws IOException {
    super.close();
    nativeReleaseDecoder();
  }

}
