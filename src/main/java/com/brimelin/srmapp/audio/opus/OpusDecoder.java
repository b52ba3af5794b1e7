/*
 * Decodes length-prefixed Opus packets, the layout OpusEncoder writes, into 16-bit samples through
 * a native decoder. Each read(short[], int[]) call takes one 4-byte big-endian length header, then
 * that many payload bytes, decodes them and stores the native result in oSize[0]. The constructor
 * initialises native state, close releases it after closing the wrapped stream, and the byte-based
 * reads all throw.
 */
package com.brimelin.srmapp.audio.opus;

import java.io.IOException;
import java.io.InputStream;

public class OpusDecoder extends BaseOpusDecoder {

  private static String TAG = "OpusDecoder";

  private native int nativeInitDecoder(int samplingRate, int numberOfChannels, int frameSize);

  private native int nativeDecodeBytes(byte[] encoded, short[] decoded);

  private native boolean nativeReleaseDecoder();

  private int mSamplingRate, mNumberOfChannels, mFrameSize;

  public OpusDecoder(InputStream in) {
    this(in, OpusConfig.SAMPLE_RATE, OpusConfig.NR_OF_CHANNELS, OpusConfig.ENCODE_BLOCK_SIZE);
  }

  public OpusDecoder(InputStream in, int samplingRate, int numberOfChannels, int frameSize) {
    super(in);
    mSamplingRate = samplingRate;
    mNumberOfChannels = numberOfChannels;
    mFrameSize = frameSize;
    nativeInitDecoder(mSamplingRate, mNumberOfChannels, mFrameSize);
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
    int readStatus = 0;
    oSize[0] = 0;

    // Each packet is preceded by its length as a 4-byte big-endian header
    byte[] header = new byte[4];
    // At end of stream this returns -1 and the header keeps its zeros, so packetLength is 0,
    // nothing is decoded and -1 is returned.
    int nrOfBytesRead = in.read(header);
    readStatus += nrOfBytesRead;

    // Builds the length big-endian: bytes 00 00 01 2C give ((0<<8|0)<<8|1)<<8|0x2C = 300.
    int packetLength = 0xFF & header[0];
    packetLength <<= 8;

    packetLength |= 0xFF & header[1];
    packetLength <<= 8;

    packetLength |= 0xFF & header[2];
    packetLength <<= 8;

    packetLength |= 0xFF & header[3];

    // Lengths above MAX_PACKET_SIZE are rejected before any payload buffer is allocated.
    if (packetLength > OpusConfig.MAX_PACKET_SIZE) {
      throw new IOException("Invalid packet length: " + packetLength);
    }

    if (packetLength > 0) {
      byte[] encoded = new byte[packetLength];
      nrOfBytesRead = 0;
      // The wrapped stream may return fewer bytes than asked, so reading loops until the packet is
      // complete or the stream ends.
      while (nrOfBytesRead < packetLength) {
        int n = in.read(encoded, nrOfBytesRead, packetLength - nrOfBytesRead);
        if (n < 0) {
          break;
        }
        nrOfBytesRead += n;
      }
      // A truncated packet gives -1; a complete one returns header plus payload bytes, for example
      // 4 + 300 = 304.
      readStatus = nrOfBytesRead < packetLength ? -1 : readStatus + nrOfBytesRead;

      if (readStatus >= 0) {
        oSize[0] = nativeDecodeBytes(encoded, sData);
      }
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
