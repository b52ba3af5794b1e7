/*
 * Encodes blocks of 16-bit samples with a native Opus encoder and writes each result to the
 * wrapped stream as a 4-byte big-endian length followed by the packet, the layout OpusDecoder
 * reads back. Native state is set up in the constructor and released in close; every byte-based
 * write throws.
 */
package com.brimelin.srmapp.audio.opus;

import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OpusEncoder extends FilterOutputStream {

  private static String TAG = "OpusEncoder";

  private native int nativeInitEncoder(int samplingRate, int numberOfChannels, int frameSize);

  private native int nativeEncodeBytes(short[] decoded, byte[] encoded);

  private native boolean nativeReleaseEncoder();

  public OpusEncoder(OutputStream out) {
    this(out, OpusConfig.SAMPLE_RATE, OpusConfig.NR_OF_CHANNELS, OpusConfig.ENCODE_BLOCK_SIZE);
  }

  public OpusEncoder(OutputStream out, int samplingRate, int numberOfChannels, int frameSize) {
    super(out);
    nativeInitEncoder(samplingRate, numberOfChannels, frameSize);
  }


  @Override
  public void write(byte[] b) throws IOException {
    throw new UnsupportedOperationException(
        "Method not implemented for byte[]. Please use short[]");
  }

  public void write(short sData[]) throws IOException {

    // The output buffer holds MAX_PACKET_SIZE bytes, the same limit OpusDecoder enforces on packet
    // lengths.
    byte[] opusData = new byte[OpusConfig.MAX_PACKET_SIZE];
    int encodingOutput = nativeEncodeBytes(sData, opusData);

    // A non-positive native result is treated as an error code, logged and thrown as IOException,
    // and nothing is written for that block.
    if (encodingOutput > 0) {
      byte[] temp = new byte[4]; // Packet length is written as a 4-byte big-endian header

      // For example, a 300-byte packet gives header bytes 0, 0, 1, 44.
      temp[0] = (byte) ((encodingOutput >> 24) & 0xFF);
      temp[1] = (byte) ((encodingOutput >> 16) & 0xFF);
      temp[2] = (byte) ((encodingOutput >> 8) & 0XFF);
      temp[3] = (byte) ((encodingOutput & 0xFF));

      out.write(temp);
      out.write(opusData, 0, encodingOutput);

    } else {
      Log.e(TAG, "Error during Encoding. Error Code: " + encodingOutput);
      throw new IOException("Error during Encoding. Error Code: " + encodingOutput);
    }
  }


  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    throw new UnsupportedOperationException("Method not implemented in inheriting class");
  }

  @Override
  public void write(int b) throws IOException {
    throw new UnsupportedOperationException("Method not implemented in inheriting class");
  }

  @Override
  public void close() throws IOException {
    // FilterOutputStream.close flushes and closes the wrapped stream before the native encoder is
    // released.
    super.close();
    nativeReleaseEncoder();
  }

}
