// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Decoded output of a SimpleDecoder, with its time and flags. */
public class SimpleOutputBuffer {
    public long timeUs;
    public int flags;
    public ByteBuffer data;

    /** @param owner the decoder that makes and reuses this buffer. */
    public SimpleOutputBuffer(SimpleDecoder<?, ?, ?> owner) {
    }

    /** Makes the buffer ready for size bytes of output at timeUs, and returns data. Native decoders call it. */
    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        data.position(0);
        data.limit(size);
        return data;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }
}
