/*
 * Resamples 16-bit PCM audio through native code, either on caller-supplied short arrays or on a
 * whole WAV file streamed in chunks of BUFFER_SIZE bytes. The array overloads forward straight to
 * nativeResample. The file overload decodes each chunk into shorts, resamples it into a reused
 * output array, and writes the result as little-endian bytes after a placeholder header that is
 * patched at the end. The file path calls neither init nor destroy, so both are the caller's job
 * around it.
 */
package com.brimelin.srmapp.audio.resampler;

import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.audio.encoder.WavHeader;
import com.brimelin.srmapp.audio.opus.OpusConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LsrResampler {
    private static String TAG = "LsrResampler";

    /**
     * Progress arrives as a fraction from 0 to 1, with completed true only on the last call;
     * onFailed ends a file conversion instead.
     */
    public interface ResamplerListener {
        void onProgress(float currentProgress, boolean completed);
        void onFailed();
    }

    public static final int BUFFER_SIZE = 2048;

    public void init(int numChannels, double inputRate, double outputRate) {
        init(numChannels, inputRate, outputRate, BUFFER_SIZE);
    }

    public void init(int numChannels, double inputRate, double outputRate, int bufferSize) {
        nativeInit(numChannels, inputRate, outputRate, bufferSize);
    }

    public int resample(short[] inAudioSamples, short[] outAudioSamples) {
        // The output capacity passed to native code is the full length of outAudioSamples, and the
        // return value is the number of samples written into it.
        return nativeResample(inAudioSamples, inAudioSamples.length, outAudioSamples, outAudioSamples.length);
    }

    public int resample(short[] inAudioSamples, int inCount, short[] outAudioSamples) {
        // Keeps the native call from reading past the input array; -1 is returned in place of a
        // sample count.
        if (inCount > inAudioSamples.length) {
            return -1;
        }
        return nativeResample(inAudioSamples, inCount, outAudioSamples, outAudioSamples.length);
    }

    public boolean resample(File inFile, File outFile, ResamplerListener resamplerListener) {
        boolean isRet = false;

        if (!inFile.exists()) {
            if (resamplerListener != null) {
                resamplerListener.onFailed();
            }
            return isRet;
        }

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(inFile);
            outputStream = new FileOutputStream(outFile);
            // skip the 44 byte WAV header of the input
            if (inputStream.skip(WavEncoder.WAV_HEADER_SIZE) != WavEncoder.WAV_HEADER_SIZE) {
                inputStream.close();
                outputStream.close();
                if (resamplerListener != null) {
                    resamplerListener.onFailed();
                }
                return isRet;
            }
            if (resamplerListener != null) {
                resamplerListener.onProgress(0.0f, false);
            }
            // Counts only the audio data bytes and serves as the progress denominator; a
            // header-only file gives 0, and then the loop below does not run.
            long totalSize = inFile.length() - WavEncoder.WAV_HEADER_SIZE;
            int nbSamplesData = 0;
            int bytesRead;

            // The header takes its rate and channel count from OpusConfig, not from the values
            // given to init, and its size stays 0 until setSizeInWavHeader patches it.
            outputStream.write(WavHeader.getWAVHeader(OpusConfig.SAMPLE_RATE, OpusConfig.NR_OF_CHANNELS, 0));

            byte[] inputBytes = new byte[BUFFER_SIZE];
            // Holds twice the samples of one decoded chunk: 2048 bytes read make 1024 input
            // samples, with room for 2048 output samples.
            short[] mSamplesData = new short[BUFFER_SIZE];
            int totalBytesRead = 0;

            while ((bytesRead = inputStream.read(inputBytes)) > 0) {
                totalBytesRead += bytesRead;

                // Two bytes make one sample, rounded down, so 2047 bytes read give 1023 samples
                // and the last byte is not used.
                short[] tmpSamples = new short[(int)(bytesRead * 0.5)];

                for (int i = 0; i < tmpSamples.length; i++) {
                    // The bytes are little-endian: the low byte is masked to stop sign extension
                    // and the high byte keeps the sign, so 0x34,0x12 give 0x1234 and 0x00,0xFF
                    // give -256.
                    tmpSamples[i] = (short) (((short) (inputBytes[i * 2] & 0xFF)) | (short) (((short) inputBytes[i * 2 + 1]) << 8));
                }

                // do resample
                int numResampledSamples = resample(tmpSamples, mSamplesData);

                nbSamplesData += numResampledSamples;

                byte[] mSamplesByte = new byte[numResampledSamples * 2];

                for (int i = 0; i < numResampledSamples; i++) {
                    mSamplesByte[i * 2] = (byte)(mSamplesData[i] & 0xff);
                    // The unsigned shift works on the sign-extended int and the mask keeps bits 8
                    // to 15, so -256 is written as 0x00 followed by 0xFF.
                    mSamplesByte[i * 2 + 1] = (byte)((mSamplesData[i] >>> 8) & 0xff);
                }

                outputStream.write(mSamplesByte, 0, mSamplesByte.length);

                if (resamplerListener != null) {
                    // With 10000 data bytes and 2048 read so far this gives 0.2048; it is clamped
                    // at 1.0.
                    float currentProgress = Math.min((1.0f / totalSize) * totalBytesRead, 1.0f);
                    resamplerListener.onProgress(currentProgress, false);
                }
            }
            inputStream.close();
            outputStream.flush();
            // Both streams must be closed before setSizeInWavHeader rewrites the header of
            // outFile.
            outputStream.close();

            WavEncoder.setSizeInWavHeader(outFile, nbSamplesData, OpusConfig.NR_OF_CHANNELS);

            if (resamplerListener != null) {
                resamplerListener.onProgress(1.0f, true);
            }

            isRet = true;
        } catch (Exception exc) {
            exc.printStackTrace();
            // Closing an already closed stream has no effect, so this is harmless when the
            // exception came after the closes above.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (resamplerListener != null) {
                resamplerListener.onFailed();
            }
        }

        return isRet;
    }

    /**
     * Closes without throwing and swallows IOException, so cleanup cannot replace the failure
     * being handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void destroy() {
        nativeRelease();
    }

    private native int nativeInit(int numChannels, double inputRate, double outputRate, int maxResampleSize);

    private native int nativeResample(short[] inAudioSamples, int inCount, short[] outAudioSamples, int maxSamples);

    private native boolean nativeRelease();
}
