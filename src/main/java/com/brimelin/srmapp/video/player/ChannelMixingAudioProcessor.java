/*
 * ExoPlayer AudioProcessor that converts 8-, 24- and 32-bit PCM to 16-bit. For 16-bit input it
 * scales mono by the left level and folds stereo into one weighted sample that is written to both
 * channels. configure records the format, then each queueInput converts one input buffer into a
 * reused direct buffer, which getOutput hands out once. The levels are read on every queueInput,
 * so a setStereoVolume call applies from the next buffer onward.
 */
package com.brimelin.srmapp.video.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelMixingAudioProcessor implements AudioProcessor {
    /**
     * Nothing shown here changes this flag, so isActive always returns true.
     */
    private boolean mMixStereo = true;
    /**
     * With both levels at 0.5, stereo output is the average of the two channels: left 1000 and
     * right 3000 give 2000.
     */
    private double mLevelLeft = 0.5, mLevelRight = 0.5;


    public void setStereoVolume(double levelLeft, double levelRight) {
        mLevelLeft = levelLeft;
        mLevelRight = levelRight;
    }

    private int sampleRateHz = Format.NO_VALUE;
    private int channelCount = Format.NO_VALUE;
    @C.PcmEncoding
    private int encoding = C.ENCODING_INVALID;

    private boolean inputEnded;
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    @Override
    public boolean configure(int sampleRateHz, int channelCount, @C.Encoding int encoding)
            throws UnhandledFormatException {
        // Only linear PCM is accepted, and any other encoding throws.
        if (encoding != C.ENCODING_PCM_8BIT && encoding != C.ENCODING_PCM_16BIT
                && encoding != C.ENCODING_PCM_24BIT && encoding != C.ENCODING_PCM_32BIT) {
            throw new UnhandledFormatException(sampleRateHz, channelCount, encoding);
        }
        // Returning false tells ExoPlayer the format is unchanged, so no flush is needed.
        if (this.sampleRateHz == sampleRateHz && this.channelCount == channelCount
                && this.encoding == encoding) {
            return false;
        }
        this.sampleRateHz = sampleRateHz;
        this.channelCount = channelCount;
        this.encoding = encoding;
        if (encoding == C.ENCODING_PCM_16BIT) {
            buffer = EMPTY_BUFFER;
        }

        return true;
    }

    @Override
    public boolean isActive() {
        return mMixStereo || (encoding != C.ENCODING_INVALID && encoding != C.ENCODING_PCM_16BIT);
    }

    @Override
    public int getOutputChannelCount() {
        // The channel count is unchanged, so stereo input still produces two channels, both
        // carrying the same mixed sample.
        return channelCount;
    }

    @Override
    @C.Encoding
    public int getOutputEncoding() {
        return C.ENCODING_PCM_16BIT;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        // This value is the number of input bytes, not frames, and the output sizes below are
        // derived from it.
        int frameCount = limit - position;

        int outputSize;
        switch (encoding) {
            case C.ENCODING_PCM_24BIT:
                // Each 3-byte sample becomes 2 bytes: 600 input bytes give 400. In the other
                // cases, 32-bit turns 800 bytes into 400 and 8-bit turns 100 into 200.
                outputSize = (frameCount / 3) * 2;
                break;
            case C.ENCODING_PCM_32BIT:
                outputSize = frameCount / 2;
                break;
            case C.ENCODING_PCM_8BIT:
                outputSize = frameCount * 2;
                break;
            case C.ENCODING_PCM_16BIT:
                outputSize = frameCount;
                break;
            default:
                throw new IllegalStateException();
        }

        // Resize the buffer if required.
        if (buffer.capacity() < outputSize) {
            // The buffer only ever grows, and a large enough buffer is cleared and reused.
            buffer = ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder());
        } else {
            ((Buffer) buffer).clear();
        }

        // Convert all samples to 16-bit; 16-bit samples are mixed by the channel levels.
        switch (encoding) {
            case C.ENCODING_PCM_32BIT:
                // Samples are little-endian, so bytes 2 and 3 of each 4-byte sample are its upper
                // half.
                for (int i = position; i < limit; i += 4) {
                    // Keep only the most significant 16 bits
                    buffer.put(inputBuffer.get(i + 2));
                    buffer.put(inputBuffer.get(i + 3));
                }
                break;
            case C.ENCODING_PCM_24BIT:
                for (int i = position; i < limit; i += 3) {
                    // Keep only the most significant 16 bits
                    byte lsb = inputBuffer.get(i + 1);
                    byte msb = inputBuffer.get(i + 2);
                    buffer.put(lsb);
                    buffer.put(msb);
                }
                break;
            case C.ENCODING_PCM_8BIT: // 8-bit should be up-mixed for this.
                for (int i = position; i < limit; i++) {
                    // Shifts the unsigned 8-bit range to signed: 128 becomes 0, 255 becomes 127
                    // and 0 becomes -128. The result is then placed in the high byte of a 16-bit
                    // sample.
                    int unsigned = (inputBuffer.get(i) & 0xFF) - 128;  // convert from unsigned
                    byte sample = (byte) unsigned;
                    buffer.put((byte) 0).put(sample);
                }
                break;
            case C.ENCODING_PCM_16BIT:
                if (channelCount == 1) {
                    for (int i = position; i < limit; i += 2) {
                        byte lsb = inputBuffer.get(i);
                        byte msb = inputBuffer.get(i + 1);
                        // For example, a sample of 1000 at a left level of 0.5 becomes 500.
                        short sample = (short) (msb << 8 | lsb & 0xFF);
                        sample = (short) ((double) sample * mLevelLeft);

                        buffer.put((byte) (sample & 0xFF)).put((byte) ((sample >> 8) & 0xFF));
                    }
                } else if (channelCount == 2) {
                    for (int i = position; i < limit; i += 4) {
                        short leftSample = (short) (((inputBuffer.get(i + 1) & 0xFF) << 8)
                                | (inputBuffer.get(i) & 0xFF));

                        short mRightSample = (short) (((inputBuffer.get(i + 3) & 0xFF) << 8)
                                | (inputBuffer.get(i + 2) & 0xFF));
                        // The weighted sum is truncated to a short. For example, left 1000 and
                        // right 3000 at 0.25 and 0.75 give 250 + 2250 = 2500.
                        short mMixedSample = (short) (leftSample * mLevelLeft
                                + mRightSample * mLevelRight);

                        byte mMixedSampleLsb = (byte) (mMixedSample & 0xFF);
                        byte mMixedSampleMsb = (byte) ((mMixedSample >> 8) & 0xFF);

                        buffer.put(mMixedSampleLsb).put(mMixedSampleMsb);
                        buffer.put(mMixedSampleLsb).put(mMixedSampleMsb);
                    }
                } else {
                    // Input with more than two channels is copied unchanged, without any level
                    // applied.
                    buffer.put(inputBuffer);
                }
                break;
        }

        ((Buffer) inputBuffer).position(inputBuffer.limit());
        ((Buffer) buffer).flip();
        // outputBuffer is the same object as buffer, so it must be consumed before the next
        // queueInput overwrites it.
        outputBuffer = buffer;
    }

    @Override
    public void queueEndOfStream() {
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        // Hands the converted data out exactly once, leaving EMPTY_BUFFER behind so isEnded can
        // detect that everything has been drained.
        ByteBuffer outputBuffer = this.outputBuffer;
        this.outputBuffer = EMPTY_BUFFER;
        return outputBuffer;
    }

    @Override
    public boolean isEnded() {
        // Reports the end only after queueEndOfStream and after the last output has been taken.
        return inputEnded && outputBuffer == EMPTY_BUFFER;
    }

    @Override
    public void flush() {
        // Keeps the format and the allocated buffer, so processing can resume without calling
        // configure again.
        outputBuffer = EMPTY_BUFFER;
        inputEnded = false;
    }

    @Override
    public void reset() {
        // Clearing the format makes the next configure return true, even for the same parameters.
        flush();
        buffer = EMPTY_BUFFER;
        sampleRateHz = Format.NO_VALUE;
        channelCount = Format.NO_VALUE;
        encoding = C.ENCODING_INVALID;
    }
}
