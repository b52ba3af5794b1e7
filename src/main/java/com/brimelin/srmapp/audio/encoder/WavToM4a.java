/*
 * Converts 16-bit little-endian PCM, read after a 44-byte WAV header, into AAC-LC audio in an
 * MPEG-4 file at a fixed output path. The constructors only store settings. The encode method runs
 * the whole job: it skips the header, calls prepare to create and start the encoder and muxer,
 * then takes turns feeding input buffers and draining output buffers until the encoder reports end
 * of stream. Two-channel input is mixed into one weighted sample per frame, written once for mono
 * output or twice for stereo output. Progress goes to an optional listener, and shutting down the
 * given executor cancels the run.
 */
package com.brimelin.srmapp.audio.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.utils.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

/**
 * Encodes *.wav files to AAC-encoded audio wrapped in an MPEG4 (*.m4a) container.
 */
public class WavToM4a {

    private final static String TAG = "";

    /**
     * Used both for the output format and to choose the encoder, so both agree on AAC.
     */
    private static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";

    /**
     * MediaCodec dequeue timeouts are in microseconds, so each wait lasts at most 5 ms.
     */
    private static final int CODEC_TIMEOUT = 5000;

    // mixing variables
    private int totalBytesRead;
    /**
     * Counts bytes actually queued to the encoder after channel conversion; presentation time is
     * derived from this count, not from bytes read.
     */
    private int totalBytesWritten;
    private double presentationTimeUs;

    // encoding variables
    private MediaFormat mediaFormat;
    private MediaCodec mediaCodec;
    /**
     * Fetched once after start; the indices returned by the dequeue calls select entries in these
     * arrays.
     */
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaMuxer mediaMuxer;
    /**
     * Set from addTrack once the encoder reports its output format, then passed to every
     * writeSampleData call.
     */
    private int audioTrackId;

    // configuration variables
    private ExecutorService mExecutorService;
    private String mOutputPath;
    private int mBitrate;
    private int mSampleRate;
    /**
     * Only the value 2 turns on the in-place mixing; any other count passes bytes through
     * unchanged.
     */
    private int mNumChannelsFrom;
    private int mNumChannelsTo;

    public WavToM4a(int bitrate, int sampleRate, int numChannelsFrom, int numChannelsTo, String outputPath) {
        // With no executor the shutdown checks are skipped, so the run cannot be cancelled.
        this(null, bitrate, sampleRate, numChannelsFrom, numChannelsTo, outputPath);
    }

    public WavToM4a(ExecutorService executorService, int bitrate, int sampleRate, int numChannelsFrom, int numChannelsTo, String outputPath) {
        mExecutorService = executorService;
        mBitrate = bitrate;
        mSampleRate = sampleRate;
        mNumChannelsFrom = numChannelsFrom;
        mNumChannelsTo = numChannelsTo;
        mOutputPath = outputPath;
    }

    /**
     * Throws IllegalStateException without an output path, returns false on an IOException, and
     * resets the counters so a later run starts its timestamps from zero. The codec is started
     * before its buffer arrays are read.
     */
    private boolean prepare() {
        if (mOutputPath == null)
            throw new IllegalStateException("The output path must be set first!");

        try {
            mediaFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, mSampleRate, mNumChannelsTo);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            mediaCodec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            codecInputBuffers = mediaCodec.getInputBuffers();
            codecOutputBuffers = mediaCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
            // Creating the muxer opens the output file; the track is added later, when the output
            // format is known.
            mediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            totalBytesRead = 0;
            totalBytesWritten = 0;
            presentationTimeUs = 0;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Exception while initializing WavToM4a", e);

            return false;
        }
    }

    /**
     * Stopping the muxer finishes the MPEG-4 file before release.
     */
    private boolean stop() {
        Log.d(TAG, "");
        mediaCodec.stop();
        mediaCodec.release();
        mediaMuxer.stop();
        mediaMuxer.release();

        return true;
    }

    /**
     * Encodes the given InputStream into an AAC-encoded M4A stream.
     *
     * @param inputStream       InputStream to encode
     * @param streamSize        Size in bytes of the InputStream (not only of the wav data)
     * @param type              Type of the encoded data
     * @param audioEncodeListener Listener to report progress through, or null if none is required
     */
    public EncodeResult encode(final InputStream inputStream, final long streamSize, final int sampleRate, final double amplitudeFrom, final double amplitudeTo, final EncodingType type, final AudioEncodeListener audioEncodeListener) {
        Log.d(TAG, "Starting encoding of InputStream");

        try {
            // calculate the duration in microseconds from the stream size
            final float durationInUs = AudioUtils.getWavDurationInMs(streamSize, mNumChannelsFrom, sampleRate) * 1000f;

            // skip all WAV header information (the default is always 44 bytes)
            if (inputStream.skip(44L) != 44L) {
                // return if the header is smaller as expected (file is not what was expected / damaged format)
                return EncodeResult.FAILED;
            }

            // Runs only after the header skip succeeds, so a too-short stream fails without
            // creating a codec or an output file.
            if (!prepare()) {
                return EncodeResult.FAILED;
            }

            if (audioEncodeListener != null) {
                // Remaining time is reported as -1 here because no rate is known yet.
                audioEncodeListener.onProgress(0f, -1, 0f, false, type);
            }

            boolean sawOutputEOS = false;
            boolean sawInputEOS = false;
            boolean interrupt = false;
            final long startTimeStamp = System.currentTimeMillis();
            long lastReportTimeStamp = System.currentTimeMillis();

            // Samples per second across channels: 44100 Hz stereo gives 88200, so inputBuffer
            // holds 176400 bytes, one second of 16-bit input. outputSize is the divisor for
            // timestamps.
            int inputSize = sampleRate * mNumChannelsFrom;
            int outputSize = sampleRate * mNumChannelsTo;

            byte[] inputBuffer = new byte[inputSize * 2];
            while (!sawOutputEOS && !interrupt) {
                int totalSize = 0;
                int index = 0;
                // Feeding stops when no input buffer frees up within the timeout (-1), at end of
                // input, or once more than 50 times inputSize bytes were read in this pass, so
                // output is drained regularly.
                while (index != -1 && !sawInputEOS && totalSize <= inputSize * 50) {
                    index = mediaCodec.dequeueInputBuffer(CODEC_TIMEOUT);

                    if (index >= 0) {
                        // give the encoder data
                        ByteBuffer buffer = codecInputBuffers[index];
                        // Clearing sets the limit to the buffer's capacity, which becomes the read
                        // size.
                        buffer.clear();

                        // fill buffer with new data
                        int size = buffer.limit();
                        // A read may return fewer bytes than requested; only newSize bytes are
                        // converted and queued.
                        int newSize = inputStream.read(inputBuffer, 0, size);

                        if (newSize == -1) {
                            // An empty buffer flagged end of stream tells the encoder that no
                            // input follows. The drain loop ends when that flag comes back on an
                            // output buffer.
                            mediaCodec.queueInputBuffer(index, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = true;
                        } else {
                            int writeSize = newSize;

                            if (mNumChannelsFrom == 2) {
                                for (int i = 0; i < newSize; i += 4) {
                                    // stereo
                                    short l = (short) ((inputBuffer[i] & 0xff) + ((inputBuffer[i+1] & 0xff) << 8));
                                    short r = (short) ((inputBuffer[i+2] & 0xff) + ((inputBuffer[i+3] & 0xff) << 8));

                                    // apply loudness scaling
                                    short na = (short) (l * amplitudeFrom + r * amplitudeTo);

                                    // create 2 byte values of both mixed values
                                    byte modBuf1 = (byte) (na & 0xff);
                                    byte modBuf2 = (byte) ((na >> 8) & 0xff);

                                    // For mono output the frame at byte i goes to bytes i/2 and
                                    // i/2+1. For example, the frame at 4 lands at 2 and 3. Because
                                    // i/2 never exceeds i, frames not yet read are never
                                    // overwritten.
                                    if (mNumChannelsTo == 1) {
                                        inputBuffer[i / 2] = modBuf1;
                                        inputBuffer[i / 2+1] = modBuf2;
                                    }
                                    else {
                                        // need to duplicate bytes in case of stereo
                                        inputBuffer[i] = modBuf1;
                                        inputBuffer[i+1] = modBuf2;

                                        inputBuffer[i+2] = modBuf1;
                                        inputBuffer[i+3] = modBuf2;
                                    }
                                }

                                if (mNumChannelsTo == 1) {
                                    // Mono output halves the byte count, e.g. 4096 bytes read
                                    // become 2048 queued.
                                    writeSize = (int) (newSize * 0.5);
                                }
                            }

                            // totalBytesRead drives progress estimates, totalSize caps this
                            // feeding pass, and totalBytesWritten drives timestamps.
                            totalBytesRead += newSize;
                            totalSize += newSize;
                            totalBytesWritten += writeSize;

                            // give the encoder all of the data
                            buffer.put(inputBuffer, 0, writeSize);
                            // Each buffer carries the timestamp computed before its own bytes were
                            // added. For example, 88200 bytes written at 44100 Hz mono give
                            // 1000000 * 44100 / 44100 = 1,000,000 us for the next buffer.
                            mediaCodec.queueInputBuffer(
                                    index, 0, writeSize,
                                    (long) presentationTimeUs,
                                    0);

                            // update the presentation time in micro seconds
                            presentationTimeUs = 1000000L * (totalBytesWritten / 2) / outputSize;
                        }
                    }

                    // thread interrupted?
                    if (mExecutorService != null && mExecutorService.isShutdown()) {
                        // Executor shutdown is the cancellation signal, checked after every input
                        // attempt.
                        interrupt = true;
                        break;
                    }
                }

                // get the data back from the encoder
                index = 0;
                // Drains until no output is ready within the timeout (-1) or end of stream is
                // seen; other negative codes, such as the format change, keep the loop going.
                while (!sawOutputEOS && index != -1) {
                    index = mediaCodec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT);

                    if (index >= 0) {
                        // write the data back into the buffer
                        ByteBuffer buffer = codecOutputBuffers[index];
                        // Narrows the buffer to the valid bytes so the muxer reads only that
                        // range.
                        buffer.position(bufferInfo.offset);
                        buffer.limit(bufferInfo.offset + bufferInfo.size);

                        // the encoder's output ends with the end of stream queued after the input
                        sawOutputEOS = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                        // only write data back which is not MediaCodec.BUFFER_FLAG_CODEC_CONFIG and bufferInfo.size = 0 (Android doesn't like that)
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || bufferInfo.size == 0) {
                            mediaCodec.releaseOutputBuffer(index, false);
                        } else {
                            mediaMuxer.writeSampleData(audioTrackId, codecOutputBuffers[index], bufferInfo);
                            mediaCodec.releaseOutputBuffer(index, false);
                        }

                        long now = System.currentTimeMillis();

                        // report progress at most every 200 ms
                        if (now - lastReportTimeStamp > 200L) {
                            if (audioEncodeListener != null) {
                                // Progress is the output timestamp over the total duration, e.g.
                                // 30,000,000 of 60,000,000 us gives 0.5. Remaining time
                                // extrapolates the rate so far: 2000 ms for 1,000,000 bytes is
                                // 0.002 ms per byte, so 9,000,000 bytes left means 18,000 ms.
                                float progress = bufferInfo.presentationTimeUs * (1f / durationInUs);

                                // Base the elapsedTaskTimeMs on how far the progress is at right now
                                float elapsedTaskTimeMs = now - startTimeStamp;
                                float msPerByte = elapsedTaskTimeMs / totalBytesRead;
                                float remainingTimeMs = (streamSize - (float) totalBytesRead) * msPerByte;
                                audioEncodeListener.onProgress(progress, (long) remainingTimeMs, msPerByte, false, type);
                            }
                            lastReportTimeStamp = now;
                        }
                    }
                    else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // initiates the mediamuxer
                        mediaFormat = mediaCodec.getOutputFormat();
                        // addTrack and start must come before any writeSampleData. The format
                        // given to the track comes from the encoder, which is why config buffers
                        // are not written as samples.
                        audioTrackId = mediaMuxer.addTrack(mediaFormat);
                        mediaMuxer.start();
                    }

                    // thread interrupted?
                    if (mExecutorService != null && mExecutorService.isShutdown()) {
                        interrupt = true;
                        break;
                    }
                }
            }

            // Both the normal and the cancelled path close the input and finish the file before
            // reporting.
            inputStream.close();
            stop();
            Log.d(TAG, "Finished encoding of InputStream");

            if (!interrupt) {
                if (audioEncodeListener != null) {
                    audioEncodeListener.onProgress(1f, 0, 0, true, type);
                }

                return EncodeResult.SUCCESS;
            } else {
                if (audioEncodeListener != null) {
                    // Cancellation reaches the listener as onFailed; only the return value tells
                    // it apart as CANCELLED.
                    audioEncodeListener.onFailed();
                }

                return EncodeResult.CANCELLED;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Releases what the failed run left open; release is allowed in any state.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            if (mediaCodec != null) {
                // Release is called here without stop, because the codec may be in any state after
                // the exception.
                mediaCodec.release();
            }
            if (mediaMuxer != null) {
                mediaMuxer.release();
            }

            if (audioEncodeListener != null) {
                audioEncodeListener.onFailed();
            }

            return EncodeResult.FAILED;
        }
    }

    /**
     * Outcome of encode: SUCCESS after the encoder's end of stream, FAILED for a short header, a
     * failed prepare or any exception, and CANCELLED when the executor was shut down.
     */
    public enum EncodeResult {
        SUCCESS,
        FAILED,
        CANCELLED
    }
}
