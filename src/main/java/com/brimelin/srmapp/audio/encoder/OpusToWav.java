package com.brimelin.srmapp.audio.encoder;

import android.util.Log;

import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.audio.mixer.types.EncodingWarningType;
import com.brimelin.srmapp.audio.opus.BaseOpusDecoder;
import com.brimelin.srmapp.audio.opus.OpusConfig;
import com.brimelin.srmapp.audio.opus.OpusCustomDecoder;
import com.brimelin.srmapp.audio.opus.OpusDecoder;
import com.brimelin.srmapp.audio.resampler.LsrResampler;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrecisionTimer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;

/**
 * Decodes an Opus stream into a 16-bit PCM WAV file. It can resample so the output matches the
 * recorded duration and can trim audio outside the SRM window. When a mobile audio file is set, it
 * also writes a two-channel WAV with that audio on the left and the decoded audio on the right.
 */
public class OpusToWav {

    public static final String TAG = "OpusToWav";
    
    private ExecutorService mExecutorService;

    /**
     * The size in samples of the input buffer that collects decoded samples before writing
     */
    private int mBufferSize = 16384;
    
    /**
     * The multiplier to the mBufferSize that determines the size of the resample buffer
     */
    private double mBufferResampleMultiplier = 1.25;
    
    private EncodingType mEncodingType;
    private AudioEncodeListener mListener;
    
    /**
     * Frames written to the two-channel file; used to patch that file's header at the end.
     */
    private long mNumSamplesTwoChannel = 0;

    private DecoderType mDecoderType;

    private LsrResampler mResampler;

    /**
     * Sums resample time over every block and every execute call; it is never reset.
     */
    private long mResampleTime = 0;

    private File mWavVideoFile;
    private File mWavTwoChannelFile;

    private FileInputStream mMobileAudioInputStream;

    private FileOutputStream mTwoChannelOutputStream;

    /**
     * Little-endian PCM of the samples kept after start trimming. It is sized from the resample
     * buffer so resampled output always fits.
     */
    private byte[] mWriteBuffer;
    private byte[] mPcmSamplesVideo;
    /**
     * Four bytes per frame: two for the mobile sample and two for the decoded sample.
     */
    private byte[] mTwoChannelSamples;

    public OpusToWav(ExecutorService aExecutorService, DecoderType aDecoderType, EncodingType aEncodingType, AudioEncodeListener aListener) {
        mExecutorService = aExecutorService;
        mDecoderType = aDecoderType;
        mEncodingType = aEncodingType;
        mListener = aListener;
    }

    /**
     * Setting this turns on two-channel output; setMixFile must also be set, or opening the mix
     * output fails and execute returns false.
     */
    public void setMobileAudioMixFile(File aMobileAudioFile) {
        mWavVideoFile = aMobileAudioFile;
    }

    public void setMixFile(File aTwoChannelFile) {
        mWavTwoChannelFile = aTwoChannelFile;
    }

    public long getResampleTime() {
        return mResampleTime;
    }

    /**
     * Executes the decode and resample of the specified aInputFile to the aOutputFile
     * @param aInputFile   The file to decode
     * @param aOutputFile  The decoded and resampled file
     * @return true on success, false on failure
     */    
    public boolean execute(File aInputFile, File aOutputFile) {
        try {
            // Timestamps of -1 make initResampler decline and skip the SRM trim, so the audio is
            // only decoded.
            return execute(new FileInputStream(aInputFile), aInputFile.length(), aOutputFile, -1, -1, -1, -1, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Executes the decode and resample of the specified aInputFile to the aOutputFile.
     * Optionally you can make it solely trim the source file with passing aCalcResampleTime with false.
     * In this case the recording and SRM start/end parameters are only used to calculate offsets.
     * 
     * @param aInputFile          The file to decode
     * @param aOutputFile         The decoded and resampled file
     * @param aStartRecording     The timestamp in milliseconds when the recording started
     * @param aEndRecording       The timestamp in milliseconds when the recording ended
     * @param aStartSrm           The timestamp in milliseconds when the SRM started
     * @param aEndSrm             The timestamp in milliseconds when the SRM ended
     * @param aCalcResampleTime   When set to true the audio is resampled to fit the recording timings
     * 
     * @return true on success, false on failure
     */
    public boolean execute(File aInputFile, File aOutputFile, long aStartRecording, long aEndRecording, long aStartSrm, long aEndSrm, boolean aCalcResampleTime) {
        try {
            return execute(new FileInputStream(aInputFile), aInputFile.length(), aOutputFile, aStartRecording, aEndRecording, aStartSrm, aEndSrm, aCalcResampleTime);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Executes the decode and resample of the specified aInputStream to the aOutputFile
     * @param aInputStream         The stream to decode
     * @param aInputStreamLength   The length of the aInputStream
     * @param aOutputFile         The decoded and resampled file
     * @param aStartRecording     The timestamp in milliseconds when the recording started
     * @param aEndRecording       The timestamp in milliseconds when the recording ended
     * @param aStartSrm           The timestamp in milliseconds when the SRM started
     * @param aEndSrm             The timestamp in milliseconds when the SRM ended
     * @param aCalcResampleTime   When set to true the audio is resampled to fit the recording timings
     * @return true on success, false on failure
     */
    public boolean execute(FileInputStream aInputStream, long aInputStreamLength, File aOutputFile, long aStartRecording, long aEndRecording, long aStartSrm, long aEndSrm, boolean aCalcResampleTime) {
        FileOutputStream writeOutputStream = null;
        try {
            
            // Init the decoder
            BaseOpusDecoder opusDecoder = initDecoder(aInputStream);
            // Only DEFAULT and CUSTOM produce a decoder; any other type ends here with onFailed.
            if (opusDecoder == null) {
                aInputStream.close();
                if (mListener != null)
                    mListener.onFailed();
                return false;
            }
            
            // Allocate buffers
            final int BLOCK_TYPE_SIZE = 2;
            // With the defaults this is 16384 * 1.25 = 20480 samples, leaving room for output up
            // to 25% longer than the input.
            final int mResampleBufferSize = (int) (mBufferSize * mBufferResampleMultiplier);
            
            ShortBuffer inputBuffer = ShortBuffer.allocate(mBufferSize);
            ShortBuffer resampleBuffer = ShortBuffer.allocate(mResampleBufferSize);
            // Two bytes per 16-bit sample: 20480 samples need 40960 bytes.
            mWriteBuffer = new byte[mResampleBufferSize * BLOCK_TYPE_SIZE];
            
            boolean wavRecordingSuccess = true;
            // If recording two channel wav directly here
            if (mWavVideoFile != null) {
                // Must run after mWriteBuffer is allocated, because the two-channel buffers are
                // sized from it.
                wavRecordingSuccess = initTwoChannelWav();
                if (!wavRecordingSuccess) {
                    aInputStream.close();
                    if (mListener != null)
                        mListener.onFailed();
                    return false;
                }
            }
            
            // initResampler may decline; mResampler then stays null and samples pass through at
            // SAMPLE_RATE.
            if (aCalcResampleTime)
                initResampler(aInputStreamLength, aStartRecording, aEndRecording, resampleBuffer.capacity());

            long startSrmTrim = 0;
            long endSrmTrim = 0;
            if (aStartSrm >= 0 && aEndSrm >= 0) {
                // Milliseconds recorded before the SRM started; e.g. recording at 1000 and SRM at
                // 1250 gives 250 ms to drop.
                startSrmTrim = aStartSrm - aStartRecording;
                if (startSrmTrim < 0) {
                    if (mListener != null)
                        mListener.onWarning(EncodingWarningType.SRM_START_AFTER_RECORDING_START);
                    startSrmTrim = 0;
                }
                // Milliseconds recorded after the SRM ended, dropped from the tail.
                endSrmTrim = aEndRecording - aEndSrm;
                if (endSrmTrim < 0) {
                    if (mListener != null)
                        mListener.onWarning(EncodingWarningType.SRM_END_BEFORE_RECORDING_END);
                    endSrmTrim = 0;
                }
            }
            // 48 samples per millisecond at 48 kHz
            final long[] stimulusStartSamples = new long[]{ startSrmTrim * 48 };
            final long stimulusEndSamples = endSrmTrim * 48;
            
            // Estimated from file size: every ENCODE_BLOCK_SIZE-byte packet decodes to
            // ENCODE_BLOCK_SIZE samples.
            final double estimateInputNumSamples = getNumOpusSamples(aInputStreamLength);
            final double outputRate = mResampler != null ? calcOutputRate(aInputStreamLength, aStartRecording, aEndRecording) : OpusConfig.SAMPLE_RATE;
            // Expected sample count after resampling; the end trim is measured from this. E.g.
            // 960000 input samples at an output rate 0.96 times the input rate give 921600.
            final long estimateOutputNumSamples = (long) (estimateInputNumSamples * (outputRate / OpusConfig.SAMPLE_RATE));

            short[] readBuffer = new short[OpusConfig.PACKET_SIZE];
            int[] frameSize = new int[1];
            int numWriteSamples = 0;
            int numReadSamples = 0;
            long numReadBytes = 0;

            // Setup Wav output
            writeOutputStream = new FileOutputStream(aOutputFile);
            // The header is written with size 0; the real sizes are patched in after decoding.
            byte[] wavHeader = WavHeader.getWAVHeader(OpusConfig.SAMPLE_RATE, OpusConfig.NR_OF_CHANNELS, 0);
            writeOutputStream.write(wavHeader);
            
            // Notify listener
            if (mListener != null)
                mListener.onProgress(0, -1, 0, false, mEncodingType);
            long startTime = System.currentTimeMillis();
            long lastProgressNotificationTime = System.currentTimeMillis();
            
            long numRead;
            // numRead is added to a byte count that is compared with the stream length, while
            // frameSize[0] receives the decoded sample count. A result of 0 or less ends decoding.
            while ((numRead = opusDecoder.read(readBuffer, frameSize)) > 0) {
                
                numReadSamples += frameSize[0];
                numReadBytes += numRead;
                
                // Check if we have to write
                final int futureBufferPosition = inputBuffer.position() + frameSize[0];
                // Flush the block before the next frame would overflow it. A single frame longer
                // than mBufferSize would still overflow after the flush.
                if (futureBufferPosition > inputBuffer.limit()) {
                    
                    long numSamplesToWriteWav = estimateOutputNumSamples - stimulusEndSamples;
                                    
                    // Write samples to the a wav file
                    long numOutputSamples = (long) (numReadSamples * (outputRate / OpusConfig.SAMPLE_RATE));
                    long samplesAboveMaxSamples = numOutputSamples > numSamplesToWriteWav ? numOutputSamples - numSamplesToWriteWav : 0;
                    int result = writeToStream(writeOutputStream, inputBuffer, resampleBuffer, stimulusStartSamples, samplesAboveMaxSamples);
                    if (result >= 0) {
                        numWriteSamples += result;
                    }
                    else {
                        Log.e(TAG, "Failed to resample");
                        wavRecordingSuccess = false;
                        break;
                    }
                }
                
                // Fill our buffer
                System.arraycopy(readBuffer, 0, inputBuffer.array(), inputBuffer.position(), frameSize[0]);
                inputBuffer.position(inputBuffer.position() + frameSize [0]);
                
                // Write to listener
                long currentTime = System.currentTimeMillis();
                // Progress is reported at most every 200 ms.
                if (currentTime - lastProgressNotificationTime > 200) {
                    if (mListener != null) {
                        float inputLength = aInputStreamLength;
                        float readBytes = numReadBytes;
                        // Speed is milliseconds per input byte, e.g. 2000 ms over 1000000 bytes is
                        // 0.002. With 500000 bytes left, that predicts 1000 ms remaining.
                        float speed = (currentTime - startTime) / readBytes;
                        float percentageFinished = Math.min(1f / inputLength * readBytes, 1f);
                        mListener.onProgress(percentageFinished, (long) ((inputLength - readBytes) * speed), speed, false, mEncodingType);
                    }
                    lastProgressNotificationTime = currentTime;
                }
                
                // Check if task is cancelled
                if (mExecutorService != null && mExecutorService.isShutdown()) {
                    wavRecordingSuccess = false;
                    break;
                }
            }
        
            
            // Write last bytes
            if (wavRecordingSuccess && inputBuffer.position() > 0) {
                
                // Write samples to the a wav file
                long numSamplesToWavFile = estimateOutputNumSamples - stimulusEndSamples;
                long numOutputSamples = (long) (numReadSamples * (outputRate / OpusConfig.SAMPLE_RATE));
                long samplesAboveMaxSamples = (numOutputSamples > numSamplesToWavFile) ? (numOutputSamples - numSamplesToWavFile) : 0;
                int result = writeToStream(writeOutputStream, inputBuffer, resampleBuffer, stimulusStartSamples, samplesAboveMaxSamples);
                if (result >= 0) {
                    numWriteSamples += result;
                }
                else {
                    Log.e(TAG, "Failed to resample");
                    wavRecordingSuccess = false;
                }
            }
            
            writeOutputStream.flush();
            writeOutputStream.close();
            aInputStream.close();
            
            // Update wav sizes when the task isn't cancelled
            if (mExecutorService == null || !mExecutorService.isShutdown()) {
                WavEncoder.setSizeInWavHeader(aOutputFile, numWriteSamples, OpusConfig.NR_OF_CHANNELS);
                // Runs after all decoded audio is written, so any longer mobile audio is appended
                // with a silent right channel.
                writeRemainingVideoSamplesAndHeader();
            }
            else {
                closeTwoChannelStreams();
            }
            
            // Free resources
            destroyResampler();
            
            if (mListener != null) {
                
                if (wavRecordingSuccess) {
                    mListener.onProgress(1f, 0, 0f, true, mEncodingType);
                }
                else {
                    mListener.onFailed();
                }
            }
            
            
            return wavRecordingSuccess;
            
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(writeOutputStream);
            closeQuietly(aInputStream);
            closeTwoChannelStreams();
            if (mListener != null) {
                mListener.onFailed();
            }
        }
        
        return false;
    }
    
    private BaseOpusDecoder initDecoder(FileInputStream aInputStream) {
        return mDecoderType == DecoderType.DEFAULT ? new OpusDecoder(aInputStream) : mDecoderType == DecoderType.CUSTOM ?  new OpusCustomDecoder(aInputStream) : null;
    }
    
    private boolean initResampler(long aInputSize, long aRecordingStart, long aRecordingEnd, int aOutputChunkSize) {
        
        // Resampling needs the CUSTOM decoder and a recording window of positive length.
        if (mDecoderType != DecoderType.CUSTOM || aRecordingStart < 0 || aRecordingEnd <= aRecordingStart)
            return false;
        
        final double inputRate = OpusConfig.SAMPLE_RATE;
        final double outputRate = calcOutputRate(aInputSize, aRecordingStart, aRecordingEnd);
        
        LogUtils.d(TAG, "Resampler initialized | input rate: " + inputRate + " | output rate: " + outputRate + " | ratio: " + (inputRate / outputRate));
        
        // Determine if we have to resample at all at this point
        if (inputRate == outputRate)
            return false;
        
        // If the resampled output would not fit in the resample buffer, we can't resample this file
        if (inputRate * mBufferResampleMultiplier < outputRate)
            return false;
        
        mResampler = new LsrResampler();
        mResampler.init(1, inputRate, outputRate, aOutputChunkSize);
        
        return true;
    }
    
    public static double getNumOpusSamples(long aInputFileSize) {
        return ((double)aInputFileSize / OpusConfig.ENCODE_BLOCK_SIZE) * OpusConfig.ENCODE_BLOCK_SIZE;
    }
    
    private double calcOutputRate(long aInputSize, long aRecordingStart, long aRecordingEnd) {
        // Samples divided by milliseconds, times 1000, gives samples per second. E.g. 480000
        // samples over 10050 ms give about 47761 Hz.
        return getNumOpusSamples(aInputSize) / (aRecordingEnd - aRecordingStart) * 1000;
    }
    
    private void destroyResampler() {
        if (mResampler != null) {
            mResampler.destroy();
            mResampler = null;
        }
    }

    private void closeQuietly(Closeable aCloseable) {
        try {
            if (aCloseable != null)
                aCloseable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @return the number of processed samples or -1 on error
     */
    private int writeToStream(FileOutputStream aDestinationStream, ShortBuffer aInputBuffer, ShortBuffer aResampleOutputBuffer, long[] aSamplesToTrimStart, long aSamplesToTrimEnd) {

        // The position marks how many valid samples the block holds.
        int numSamplesToProcess = aInputBuffer.position();
        int numWriteSamples = 0;
        
        aInputBuffer.position(0);
        aResampleOutputBuffer.position(0);
        
        ShortBuffer samplesBuffer;
        
        // Check if the buffer wants to be resampled (sample rate differences)
        if (mResampler != null) {
            int startTime = PrecisionTimer.start();
            short[] inputArray = aInputBuffer.array();
            short[] outputArray = aResampleOutputBuffer.array();
            
            // From here the count is the number of resampled output samples, which must fit in the
            // resample buffer.
            numSamplesToProcess = mResampler.resample(inputArray, numSamplesToProcess, outputArray);
            
            samplesBuffer = aResampleOutputBuffer;
            mResampleTime += PrecisionTimer.stop(startTime);
        }
        else {
            samplesBuffer = aInputBuffer;
        }

        try {
            // Strip the first samples that have to be muted
            if (aSamplesToTrimStart[0] >= 0) {
                
                int availableSamplesToWrite = numSamplesToProcess - (int)aSamplesToTrimStart[0];
                // The whole block falls inside the start trim, so it is consumed without writing
                // and counts as 0 written samples.
                if (numSamplesToProcess <= 0 || availableSamplesToWrite <= 0) {
                    aSamplesToTrimStart[0] -= numSamplesToProcess;
                    return 0;
                }
                
                // Copies the samples after the trim to the front of mWriteBuffer as little-endian
                // 16-bit values. E.g. a trim of 12000 in a 16384-sample block copies 4384 samples
                // from offset 12000.
                ByteBuffer.wrap(mWriteBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samplesBuffer.array(), (int) aSamplesToTrimStart[0], availableSamplesToWrite);
                aSamplesToTrimStart[0] = 0;
                
                // Also strip the last trailing samples (before SRM ended)
                long finalNumSamplesToWrite = availableSamplesToWrite - aSamplesToTrimEnd;
                if (finalNumSamplesToWrite > 0) {
                    numWriteSamples = (int) finalNumSamplesToWrite;
                    aDestinationStream.write(mWriteBuffer, 0, 2 * numWriteSamples);
                }
                else {
                    numWriteSamples = 0;
                }
                
                // The two-channel file gets every sample after the start trim; the end trim is not
                // applied there.
                if (!writeTwoChannelWav(availableSamplesToWrite) && mWavVideoFile != null)
                    return -1;
            }

            // Reset buffer position to 0
            aInputBuffer.position(0);
            aResampleOutputBuffer.position(0);

            return numWriteSamples;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 makes the caller stop decoding and report failure.
        return -1;
    }
    

    /**
     * Initialize variables for recording two channel wav file.
     *
     * @return true when initialized or not needed, false on failure
     */
    private boolean initTwoChannelWav() {
        try {

            // If no Audio from mobile, no two channel wav file needs to be creating, just save the encoded samples
            if (mWavVideoFile == null) {
                return true;
            }
            
            // Check if the file exists
            if (!mWavVideoFile.exists())
                return false;

            // Create buffers
            mPcmSamplesVideo = new byte[mWriteBuffer.length];
            mTwoChannelSamples = new byte[mWriteBuffer.length * 2];

            mMobileAudioInputStream = new FileInputStream(mWavVideoFile);
            // Skips the 44-byte header so reads start at PCM data; this assumes the mobile file's
            // header is exactly that size.
            mMobileAudioInputStream.skip(WavEncoder.WAV_HEADER_SIZE);
            
            mTwoChannelOutputStream = new FileOutputStream(mWavTwoChannelFile);
            // Two channels at SAMPLE_RATE, with size 0 until writeRemainingVideoSamplesAndHeader
            // patches it.
            byte[] wavHeader = WavHeader.getWAVHeader(OpusConfig.SAMPLE_RATE, 2, 0);
            mTwoChannelOutputStream.write(wavHeader);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Write to the two channel audio wav file.
     *
     * @param aNumWriteSamples the number of samples available in mWriteBuffer
     * @return true on success, false on failure
     */
    private boolean writeTwoChannelWav(int aNumWriteSamples) {

        // If no Audio from mobile, no two channel wav file needs to be creating, just save the encoded samples
        if (mWavTwoChannelFile == null) {
            return true;
        }

        try {

            // Reads one mobile sample (2 bytes) for each decoded sample, so the two channels stay
            // aligned.
            int numBytesRead = mMobileAudioInputStream.read(mPcmSamplesVideo, 0, aNumWriteSamples * 2);

            if (numBytesRead > 0) {

                // Two bytes per sample; an odd trailing byte is dropped.
                int numSamplesRead = (int) (numBytesRead * 0.5);
                int numSamplesToTwoChannel = 0;

                // If our buffer only partly got filled, we know the video is shorter than the recorded audio
                if (numSamplesRead < aNumWriteSamples) {

                    for (int i = 0; i < numSamplesRead; i++) {
                        // Insert samples from video on left channel and received samples on right channel
                        mTwoChannelSamples[i * 4] = mPcmSamplesVideo[i * 2];
                        mTwoChannelSamples[i * 4 + 1] = mPcmSamplesVideo[i * 2 + 1];
                        mTwoChannelSamples[i * 4 + 2] = mWriteBuffer[i * 2];
                        mTwoChannelSamples[i * 4 + 3] = mWriteBuffer[i * 2 + 1];
                    }

                    // Append silence on the video channel for the remaining received samples
                    writeRemainingSrmAudio(aNumWriteSamples - numSamplesRead, numSamplesRead);

                    numSamplesToTwoChannel = aNumWriteSamples;
                    // Forces the write below to cover every decoded sample, including the
                    // silent-left part.
                    numBytesRead = aNumWriteSamples * 2;

                } else {
                    numSamplesToTwoChannel = aNumWriteSamples;
                    for (int i = 0; i < numSamplesToTwoChannel; i++) {
                        // Insert samples from video on left channel and received samples on right channel
                        mTwoChannelSamples[i * 4] = mPcmSamplesVideo[i * 2];
                        mTwoChannelSamples[i * 4 + 1] = mPcmSamplesVideo[i * 2 + 1];
                        mTwoChannelSamples[i * 4 + 2] = mWriteBuffer[i * 2];
                        mTwoChannelSamples[i * 4 + 3] = mWriteBuffer[i * 2 + 1];
                    }
                }

                // Each 2-byte mono sample becomes a 4-byte frame, so the byte count doubles.
                mTwoChannelOutputStream.write(mTwoChannelSamples, 0, numBytesRead * 2);
                mTwoChannelOutputStream.flush();

                mNumSamplesTwoChannel += numSamplesToTwoChannel;
            } else {
                // write the received samples to the two channel wav
                writeRemainingSrmAudio(aNumWriteSamples, 0);
                mTwoChannelOutputStream.write(mTwoChannelSamples, 0, aNumWriteSamples * 4);
                mTwoChannelOutputStream.flush();
                mNumSamplesTwoChannel += aNumWriteSamples;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fill the two channel buffer with zeros for the left channel and the received data for the right channel.
     *
     * @param aNumSamplesToWrite the amount of samples to fill.
     * @param aStartPos the start sample position in the two channel buffer and in mWriteBuffer.
     */
    private void writeRemainingSrmAudio(int aNumSamplesToWrite, int aStartPos) {
        for (int i = 0; i < aNumSamplesToWrite; i++) {
            mTwoChannelSamples[(i + aStartPos) * 4] = 0;
            mTwoChannelSamples[(i + aStartPos) * 4 + 1] = 0;
            mTwoChannelSamples[(i + aStartPos) * 4 + 2] = mWriteBuffer[(i + aStartPos) * 2];
            mTwoChannelSamples[(i + aStartPos) * 4 + 3] = mWriteBuffer[(i + aStartPos) * 2 + 1];
        }
    }

    /**
     * Fill the two channel wav file with the remaining video audio samples and correct the wav header.
     *
     * @return true on success, false on failure
     */
    private boolean writeRemainingVideoSamplesAndHeader() {

        // Write the remaining mobile audio to the two channel wav.
        try {
            if (mTwoChannelOutputStream != null) {

                // Write the remaining mobile audio samples
                int numBytesRead;
                // The limit is mBufferSize bytes, not samples. With the defaults, 16384 bytes fit
                // in the 40960-byte mPcmSamplesVideo, and the 32768 frame bytes fit in
                // mTwoChannelSamples.
                while ((numBytesRead = mMobileAudioInputStream.read(mPcmSamplesVideo, 0, mBufferSize)) > 0) {

                    int numSamplesRead = (int) (numBytesRead * 0.5);

                    for (int i = 0; i < numSamplesRead; i++) {
                        mTwoChannelSamples[i * 4] = mPcmSamplesVideo[i * 2];
                        mTwoChannelSamples[i * 4 + 1] = mPcmSamplesVideo[i * 2 + 1];
                        // Decoded audio has ended, so the right channel is silent.
                        mTwoChannelSamples[i * 4 + 2] = 0;
                        mTwoChannelSamples[i * 4 + 3] = 0;
                    }

                    mNumSamplesTwoChannel += numSamplesRead;

                    mTwoChannelOutputStream.write(mTwoChannelSamples, 0, numBytesRead * 2);
                    mTwoChannelOutputStream.flush();
                }

                // Closing streams
                closeTwoChannelStreams();

                // Update wav size in header
                if (mWavTwoChannelFile != null) {
                    // Counts frames; the header size uses 2 channels of 2 bytes each.
                    WavEncoder.setSizeInWavHeader(mWavTwoChannelFile, (int) mNumSamplesTwoChannel, 2);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Close the streams used for creating two channel wav file.
     *
     * @return true on success, false on failure
     */
    private boolean closeTwoChannelStreams() {
        try {
            if (mMobileAudioInputStream != null) {
                mMobileAudioInputStream.close();
            }

            if (mTwoChannelOutputStream != null) {
                mTwoChannelOutputStream.flush();
                mTwoChannelOutputStream.close();
            }

            return true;
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
    }
    
    public static enum DecoderType {
        DEFAULT, CUSTOM
    }
}
