// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

/** One sample to decode, with its time and, when encrypted, its crypto info. */
public class DecoderInputBuffer {
    /** The data is a direct buffer, which native decoders can read. The only mode here. */
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    public final CryptoInfo cryptoInfo = new CryptoInfo();
    public ByteBuffer data;
    public long timeUs;

    public DecoderInputBuffer(int bufferReplacementMode) {
    }

    /** Makes data hold at least size bytes. */
    public void ensureSpaceForWrite(int size) {
        if (data == null || data.capacity() < size) data = ByteBuffer.allocateDirect(size);
    }

    /** A sample is encrypted when it carries a key. */
    public boolean isEncrypted() {
        return cryptoInfo.key != null;
    }
}
