package com.brimelin.srmapp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.CrossCorrelation;
import com.brimelin.srmapp.audio.encoder.WavEncoder;

import java.io.File;
import java.io.FileInputStream;

public abstract class AudioUtils
{
    public static final String TAG = "AudioUtils";

    /**
     * Get the volume of the current audio stream. This currently is only audio data on the media stream.
     * @return Volume between 0 and 1, or -1 when un-retrievable.
     */
    public static float getVolume(Context context)
    {
        if(context == null)
            return -1f;

        try
        {
            AudioManager audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
            int maximum  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A ratio of the media stream's steps: 7 of a maximum of 15 gives about 0.47. Any
            // exception, such as a failed AudioManager call, returns -1.
            return ((float)current)/maximum;
        }
        catch(Exception e)
        {
            return -1f;
        }
    }

    /**
     * Set the volume of the current audio stream. This currently is only audio data on the media stream.
     * @param volume New volume between 0 and 1.
     * @return True on success.
     */
    public static boolean setVolume(Context context, float volume)
    {
        if(context == null || volume < 0f)
            return false;

        try
        {
            AudioManager audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
            int maximum  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Rounded to the nearest step: 0.5 with a maximum of 15 gives 7.5, which becomes 8.
            // Flag 0 sets the volume without showing any UI.
            int value = Math.round(volume * maximum);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Search for the first sound/spike in the audio file for each of the (multiple) channels in the file.
     * @param audioFile WAVE file with one or multiple interleaved channels.
     * @param multiplier Multiplier applied to each sample value before comparing it with the threshold.
     * @param threshold Absolute sample value above which a spike is detected.
     * @param startTimeInMs Time in milliseconds around which to search. A negative value searches the whole file.
     * @param rangeInMs Time in milliseconds before and after the start time that is searched.
     * @return Array of length equal to the amount of channels in the raw audio data, containing the offset values of the
     * detected first sound spike in the file. Will contain -1 values when no spike detected for the given channel.
     */
    public static double[] getNumMsAtSpike(File audioFile, double multiplier, double threshold, long startTimeInMs, long rangeInMs)
    {
        // Reset default values.
        int numChannels = 0;
        // Byte 22 of the standard 44-byte WAVE header holds the 16-bit little-endian channel
        // count.
        int byteStartOffset = 22;
        // An empty array is returned when the file is missing or the header cannot be read.
        double[] spikeOffsets = new double[0];

        // Check if there is something to do at all.
        if(audioFile == null || !audioFile.exists())
            return spikeOffsets;

        // Get File input stream.
        try(FileInputStream fileInputStream = new FileInputStream(audioFile))
        {

            // Skip bytes.
            if(fileInputStream.skip(byteStartOffset) != byteStartOffset)
                return spikeOffsets;

            byte[] bData = new byte[2];

            /* Get the number of channels in raw data. */
            if(fileInputStream.read(bData) != 2)
                return spikeOffsets;
            numChannels = (bData[1] << 8) | bData[0];
            if(numChannels < 1 || numChannels > 4)
                return spikeOffsets;

            // Skip bytes.
            if(fileInputStream.skip(20) != 20)
                return spikeOffsets;

            // Init values and arrays.
            spikeOffsets = new double[numChannels];
            boolean[] spikeIsDetected = new boolean[numChannels];
            long[] spikeStartSample = new long[numChannels];
            long sampleIndexLeft = 0;
            int byteBufferLength = 4096;
            byte[] bDataBuffer = new byte[byteBufferLength];
            int byteBufferRead;
            long endSample = Long.MAX_VALUE;

            // Skip to the start of the searching time range.
            if(startTimeInMs >= 0)
            {
                // 48 samples per ms, which assumes 48 kHz. For example, a start of 1000 and a
                // range of 200 search samples 38400 to 57600. With 2 channels, 38400 * 2 * 2 =
                // 153600 bytes are skipped.
                endSample = (startTimeInMs + rangeInMs) * 48;
                sampleIndexLeft = Math.max(startTimeInMs - rangeInMs, 0) * 48;
                long skipSize = (numChannels * sampleIndexLeft) * 2;
                if(fileInputStream.skip(skipSize) != skipSize)
                    return spikeOffsets;
            }

            // Convert pcm data to integers.
            while((byteBufferRead = fileInputStream.read(bDataBuffer)) > 0)
            {
                // Each step covers one frame: a 16-bit sample for every channel, in the
                // interleaved order.
                for(int byteBufferIndex = 0; byteBufferIndex < byteBufferRead; byteBufferIndex += numChannels * 2)
                {
                    for(int channelIndex = 0; channelIndex < numChannels; channelIndex++)
                    {
                        if(!spikeIsDetected[channelIndex])
                        {
                            // The low byte is masked to unsigned, and the high byte keeps its
                            // sign. Together they form a signed 16-bit sample.
                            int b2 = bDataBuffer[byteBufferIndex + (channelIndex * 2)] & 0xFF;
                            int b3 = bDataBuffer[byteBufferIndex + 1 + (channelIndex * 2)];
                            int val = (b3 << 8) | b2;
                            double value = val * multiplier;

                            // Both polarities count, so a negative peak past -threshold is a spike
                            // too.
                            if(value < -threshold || value > threshold)
                            {
                                spikeIsDetected[channelIndex] = true;
                                // Only the first crossing is kept; the channel is not tested again
                                // after that.
                                spikeStartSample[channelIndex] = sampleIndexLeft;
                            }
                        }
                    }
                    sampleIndexLeft++;
                }

                // The end is checked only after a whole buffer, so the search can run up to one
                // buffer past endSample.
                if(sampleIndexLeft > endSample) break;
            }

            // Process results.
            for(int channelIndex = 0; channelIndex < numChannels; channelIndex++)
            {
                spikeOffsets[channelIndex] = -1;
                // Sample index to ms at 48 samples per ms: sample 48000 gives 1000.0. The index
                // counts from the start of the data, including any skipped part.
                if(spikeIsDetected[channelIndex]) spikeOffsets[channelIndex] = spikeStartSample[channelIndex] / 48.0;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Return values.
        return spikeOffsets;
    }

    /* ---------------------------------------------------------------------------------------------
     * Cross Correlation methods
     * ---------------------------------------------------------------------------------------------
     */

    public static class CrossCorrelationResult
    {
        /**
         * Offset found by the native routine, its score, and how long the calculation took.
         */
        public double diffInMs;
        public float score;
        public long executionTimeInMs;

        public CrossCorrelationResult(double diffInMs, float score, long executionTimeInMs)
        {
            this.diffInMs = diffInMs;
            this.score = score;
            this.executionTimeInMs = executionTimeInMs;
        }
    }

    public static Double crossCorrelation(File fileLeft, File fileRight)
    {
        CrossCorrelationResult result = crossCorrelation(fileLeft, fileRight, -1, -1);
        // Compares the whole files and accepts the offset only when the score is above 0.7;
        // otherwise null.
        return (result != null && result.score > 0.7f ? result.diffInMs : null);
    }

    /**
     * Calculate the offset between two audio recordings using the native cross correlation.
     * @param fileLeft  Audio files one.
     * @param fileRight Audio files two.
     * @param startTimeInMs Start of the compared part; a negative value counts back from the end of the right file.
     * @param endTimeInMs Length in milliseconds of the compared part; the whole files are compared when not positive.
     * @return The offset between them, in milliseconds, can be negative. Returns null if something went wrong.
     */
    public static CrossCorrelationResult crossCorrelation(File fileLeft, File fileRight, int startTimeInMs, int endTimeInMs)
    {
        if(fileLeft == null || !fileLeft.exists() || fileRight == null || !fileRight.exists())
            return null;

        try(FileInputStream fisLeft = new FileInputStream(fileLeft);
            FileInputStream fisRight = new FileInputStream(fileRight))
        {

            /* Skip header info */
            if(fisLeft.skip(WavEncoder.WAV_HEADER_SIZE) != WavEncoder.WAV_HEADER_SIZE)
                return null;
            if(fisRight.skip(WavEncoder.WAV_HEADER_SIZE) != WavEncoder.WAV_HEADER_SIZE)
                return null;

            // PCM byte counts; the file length is cast to int.
            int byteLengthLeft = (int)fileLeft.length() - WavEncoder.WAV_HEADER_SIZE;
            int byteLengthRight = (int)fileRight.length() - WavEncoder.WAV_HEADER_SIZE;

            if(endTimeInMs > 0)
            {
                // 96 bytes per ms, which is 48 kHz with one 16-bit channel. For example, 500 ms
                // gives 48000 bytes.
                long bytesToSkip = startTimeInMs * 48L * 2L;
                if(bytesToSkip >= 0)
                {
                    if(fisLeft.skip(bytesToSkip) != bytesToSkip)
                        return null;
                    if(fisRight.skip(bytesToSkip) != bytesToSkip)
                        return null;
                }
                else
                {
                    // A negative start counts back from the end of the right file: -1000 ms skips
                    // byteLengthRight - 96000, but never less than 0. The same amount is skipped
                    // in the left file.
                    bytesToSkip = Math.max(byteLengthRight + bytesToSkip, 0);
                    if(fisLeft.skip(bytesToSkip) != bytesToSkip)
                        return null;
                    if(fisRight.skip(bytesToSkip) != bytesToSkip)
                        return null;
                }
            }

            if(endTimeInMs > 0)
            {
                // endTimeInMs is a length: 2000 ms reads 192000 bytes from each file.
                byteLengthLeft = endTimeInMs * 48 * 2;
                byteLengthRight = byteLengthLeft;
            }

            byte[] byteDataLeft = new byte[byteLengthLeft];
            fisLeft.read(byteDataLeft);

            byte[] byteDataRight = new byte[byteLengthRight];
            fisRight.read(byteDataRight);

            fisLeft.close();
            fisRight.close();

            CrossCorrelation crossCorrelation = new CrossCorrelation();
            int start = PrecisionTimer.start();
            // The native call writes the score into element 0, which is then reported as the
            // score.
            float[] shiftOutput = new float[] { -1 };
            // Counts are passed in 16-bit samples, which are half the byte lengths.
            double result = crossCorrelation.nativeCrossCorrelationFFT(byteDataLeft, (int)(byteLengthLeft * 0.5), byteDataRight, (int)(byteLengthRight * 0.5), shiftOutput);
            long time = PrecisionTimer.stop(start);
            LogUtils.d(TAG, "Offset calculated: " + result + " | score: " + shiftOutput[0]);
            LogUtils.d(TAG, "Offset calculation time: " + time);

            return new CrossCorrelationResult(result, shiftOutput[0], time);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Calculate the offset between two audio recordings ourselves.
     * @param left  Audio recording one.
     * @param right Audio recording two.
     * @param lengthRawLeft shorts
     * @param lengthRawRight shorts
     * @return The offset between them, in milliseconds, can be negative.
     */
    public static Double crossCorrelation(short[] left, int lengthRawLeft, short[] right, int lengthRawRight)
    {
        int offset = -1, offsetMax = 0, offsetMin = 0;
        int bestOffset = 0;
        int windowSizeMs = 200;
        // 200 ms at 48 kHz: 200 * 48 = 9600 samples.
        int windowSize = (int)(windowSizeMs * (48000 * 0.001)); // (Hz * 0.001) = kHz
        float tmpCrossCorrelationValue, crossCorrelationValue = -1;

        // Set maximum value (200 ms) before and after input sequence.
        offsetMin = -windowSize;
        offsetMax = windowSize;

        // Tests offsets from -9600 to 9598 in steps of 2, which is ±200 ms.
        for(offset = offsetMin; offset < offsetMax; offset += 2)
        {
            tmpCrossCorrelationValue = 0;

            // Calculate the cross correlation value using the summed products at the current offset.
            for(int leftIndex = 0; leftIndex < lengthRawLeft; leftIndex += 2)
            {
                int rightIndex = (leftIndex + offset);
                if(rightIndex < 0 || rightIndex >= lengthRawRight) continue;
                tmpCrossCorrelationValue += left[leftIndex] * right[rightIndex];
            }

            // Keep the highest score and its offset.
            if(Math.abs(tmpCrossCorrelationValue) > crossCorrelationValue)
            {
                crossCorrelationValue = Math.abs(tmpCrossCorrelationValue);
                bestOffset = offset;
            }
        }

        // Samples to ms: an offset of 4800 gives 100 ms.
        return bestOffset / (48000 * 0.001);
    }

    /**
     * Play previously saved beep sound.
     * @param context App Context
     */
    public static void playBeep(Context context)
    {
        if(context == null) return;

        MediaPlayer player = MediaPlayer.create(context, R.raw.beeps);
        if(player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Calculate the duration of a WAVE file from its size.
     * @param sizeInBytes File size of the WAVE file in bytes. This also includes the 44 bytes large header of the WAVE file.
     * @param numChannels  The numbers of channels in the WAVE file.
     * @param samplingRate The sampling rate of the WAVE's PCM data.
     */
    public static float getWavDurationInMs(long sizeInBytes, int numChannels, int samplingRate)
    {
        final float headerSizeOfWav = WavEncoder.WAV_HEADER_SIZE;
        // Assumes 16-bit samples. For example, 44 + 192000 bytes with 2 channels at 48000 Hz gives
        // 192000 / 2 / 2 / 48000 * 1000 = 1000 ms. Zero channels or a zero rate give infinity or
        // NaN rather than an exception.
        return ((float)sizeInBytes - headerSizeOfWav) / numChannels / 2f / (float)samplingRate * 1000f;
    }
}
