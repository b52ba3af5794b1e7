// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Processes PCM audio on its way to the output: input is queued, and the output is taken. */
public interface AudioProcessor {
    /** An empty buffer, returned when there is no output. */
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** The processor cannot take audio in the given format. */
    final class UnhandledFormatException extends Exception {
        public UnhandledFormatException(int sampleRateHz, int channelCount, int encoding) {
            super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels, encoding " + encoding);
        }
    }

    /** Sets the input format; returns whether it changed, so that the processor must be flushed. */
    boolean configure(int sampleRateHz, int channelCount, int encoding) throws UnhandledFormatException;

    /** Whether the processor changes the audio, so that it must be used. */
    boolean isActive();

    int getOutputChannelCount();

    int getOutputEncoding();

    void queueInput(ByteBuffer buffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    /** Drops any audio held, for a seek. */
    void flush();

    /** Drops any audio held and the format. */
    void reset();
}
