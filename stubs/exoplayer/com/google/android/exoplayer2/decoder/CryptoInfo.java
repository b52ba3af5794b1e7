// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.decoder;

/** How a sample is encrypted: the key, the IV, and the clear and encrypted bytes of each subsample. */
public final class CryptoInfo {
    public int mode;
    public byte[] key;
    public byte[] iv;
    public int numSubSamples;
    public int[] numBytesOfClearData;
    public int[] numBytesOfEncryptedData;
}
