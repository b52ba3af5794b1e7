// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.decoder;

/**
 * A decoder with a fixed set of input and output buffers, which it makes itself. Subclasses
 * decode one input buffer into one output buffer.
 */
public abstract class SimpleDecoder<I extends DecoderInputBuffer, O extends SimpleOutputBuffer, E extends Exception> {
    private final I[] mInputBuffers;
    private final O[] mOutputBuffers;

    protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
        mInputBuffers = inputBuffers;
        mOutputBuffers = outputBuffers;
        for (int i = 0; i < inputBuffers.length; i++) inputBuffers[i] = createInputBuffer();
        for (int i = 0; i < outputBuffers.length; i++) outputBuffers[i] = createOutputBuffer();
    }

    /** Gives each input buffer room for size bytes. */
    protected final void setInitialInputBufferSize(int size) {
        for (I buffer : mInputBuffers) buffer.ensureSpaceForWrite(size);
    }

    public abstract String getName();

    protected abstract I createInputBuffer();

    protected abstract O createOutputBuffer();

    /**
     * Decodes inputBuffer into outputBuffer; reset tells that the decoder must first drop its
     * state, as after a seek. Returns the failure, or null.
     */
    protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);

    /** Drops the buffers; subclasses free their decoder after calling this. */
    public void release() {
        for (int i = 0; i < mInputBuffers.length; i++) mInputBuffers[i] = null;
        for (int i = 0; i < mOutputBuffers.length; i++) mOutputBuffers[i] = null;
    }
}
