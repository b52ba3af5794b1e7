package com.brimelin.srmapp.download;

import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio download client implementation.
 * <p>
 * Uses a download thread to retrieve audio data from the device.
 * Keeps track of audio download states.
 */
public class DownloadAudioClient {

    public static final String TAG = "DownloadAudioClient";

    private final SrmSession mSession;                  // SRM session associated with this audio download
    private final DownloadAudioListener mListener;      // Download client listener
    private ArrayList<AudioSegment> mSegments;          // List of audio segments to be downloaded
    private int mActiveSegmentIndex = 0;                // Active segment index to be downloaded or currently downloading
    private FileOutputStream mFileWriter = null;        // Audio data output stream for writing to file
    private RandomAccessFile mRandomFileWriter = null;  // Random file writer for filling up holes in segments with missing data parts
    private DownloadAudioThread mThread = null;         // Audio download thread

    // Track the amount of bytes expected to be received to support Opus block writing during audio download
    private long mAudioBytesToDownload = 0;
    /**
     * Expected counts every byte the verified data accounts for, including lost parts. Received
     * counts only the bytes that arrived, so the gap between them is the lost data.
     */
    private long mAudioBytesExpected = 0;
    private long mAudioBytesReceived = 0;

    public DownloadAudioClient(SrmSession sessionParam, DownloadAudioListener listenerParam) {
        mSession = sessionParam;
        mListener = listenerParam;
        mSegments = new ArrayList<>();
    }

    public SrmSession getSession() {
        return mSession;
    }

    /**
     * An index at or past the segment count makes the next onData call fail with
     * UNSPECIFIED_ERROR.
     */
    public void setActiveSegment(int index) {
        mActiveSegmentIndex = index;
    }

    /**
     * Get total number of bytes that will have to be downloaded from the device.
     *
     * @return The number of bytes that will be downloaded in total
     */
    public long getTotalBytesToDownload() {
        int bytesToDownload = 0;
        for (AudioSegment segment : mSegments) {
            bytesToDownload += segment.getSizeInBytes();
        }
        return bytesToDownload;
    }

    /**
     * Get total number of bytes that were received from the device.
     *
     * @return The number of bytes that were received in total
     */
    public long getTotalBytesReceived() {
        int receivedBytes = 0;
        for (int i = 0; i < mSegments.size(); i++) {
            AudioSegment segment = mSegments.get(i);
            // Segments before the active index count as fully received. For example, with sizes
            // 400, 600 and 500, active index 2 and 120 bytes received in this cycle, the total is
            // 1120.
            if (i < mActiveSegmentIndex) {
                receivedBytes += segment.getSizeInBytes();
            }
        }
        receivedBytes += mAudioBytesReceived;
        return receivedBytes;
    }

    /**
     * Get remaining number of bytes that will have to be downloaded from the device.
     *
     * @return The number of bytes that remains to be downloaded
     */
    public long getRemainingBytesToDownload() {
        int bytesToDownload = 0;
        int receivedBytes = 0;
        for (int i = 0; i < mSegments.size(); i++) {
            AudioSegment segment = mSegments.get(i);
            bytesToDownload += segment.getSizeInBytes();
            if (i < mActiveSegmentIndex) {
                receivedBytes += segment.getSizeInBytes();
            }
        }
        receivedBytes += mAudioBytesReceived;
        // Using the same example, this gives 1500 - 1120 = 380 bytes remaining.
        return bytesToDownload - receivedBytes;
    }

    public void setBytesToDownload(long bytesToDownload) {
        mAudioBytesToDownload = bytesToDownload;
    }

    /**
     * Add new segment to list of audio segments to be downloaded.
     *
     * @param segment - New audio segment
     */
    public void addSegment(AudioSegment segment) {
        mSegments.add(segment);
    }

    /**
     * Add new segment to list of audio segments to be downloaded mSegments.
     *
     * @param index - Index to add the segment in the mSegments ArrayList
     * @param segment - New audio segment
     */
    public void addSegment(int index, AudioSegment segment) {
        mSegments.add(index, segment);
    }

    /**
     * Add new segments to list of audio segments to be downloaded mSegments.
     *
     * @param index - Index to add the segments in the mSegments ArrayList
     * @param segments - New audio segments
     */
    public void addSegments(int index, List<AudioSegment> segments) {
        mSegments.addAll(index, segments);
    }

    /**
     * Get the segment of a specific index.
     *
     * @param index - The index of the wanted segment.
     * @return The segment for the provided index, or null if the index does not exist.
     */
    public AudioSegment getSegment(int index) {
        if (index < mSegments.size()) {
            return mSegments.get(index);
        }
        return null;
    }

    /**
     * Get all audio segments that were already added for downloading.
     *
     * @return (AudioSegment) The list of segments that have been added so far
     */
    public ArrayList<AudioSegment> getSegments() {
        // This is the live list, so changes made through it change what gets downloaded.
        return mSegments;
    }

    /**
     * Start / Continue downloading audio data from the device.
     *
     * @return Boolean indicating if the download could be started
     */
    public boolean start() {
        // An empty segment list leaves any running thread untouched and returns false.
        if (mSegments.size() == 0) {
            return false;
        }

        // Interrupt and/or stop previous existing audio download thread
        stop();

        // (Re)set download parameters
        mAudioBytesExpected = 0;
        mAudioBytesReceived = 0;

        // Start new audio download thread
        mThread = new DownloadAudioThread(this);
        mThread.start();
        return true;
    }

    /**
     * Stop downloading audio data.
     */
    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Get the average of the amount of bytes per second that got downloaded during the previous download cycle.
     *
     * @param cycleTime - Passed on to the download thread
     * @return (double) The amount of bytes that got downloaded per second, or -1 when no download thread exists
     */
    public double getDownloadedBytesPerSec(double cycleTime) {
        // The result is -1 before start and after stop, because both leave no thread.
        if (mThread != null) {
            return mThread.getDownloadedBytesPerSec(cycleTime);
        }
        return -1;
    }

    /**
     * Report download error to Audio Client listener.
     *
     * @param errorType - Audio download error type
     * @param errorMessage - Audio download error message
     */
    public void onError(DownloadErrorType errorType, String errorMessage) {
        if (mListener != null) {
            mListener.onDownloadAudioError(errorType, errorMessage);
        }
    }

    /**
     * Download is finished; closes the writers and reports the final state to the listener.
     */
    public void onClose(WriteDataState state) {
        // Both writers are closed before any reporting, whatever the final state.
        closeFileWriter();
        closeRandomFileWriter();

        // Verify if download is finished
        if (state == WriteDataState.COMPLETED || state == WriteDataState.COMPLETED_WITH_LOST_PACKETS) {
            if (mListener != null) {
                mListener.onDataReceived(getTotalBytesReceived(), state);
            }
            return;
        }

        // Download did not complete; report the received versus the expected number of bytes
        if (mListener != null) {
            LogUtils.d(TAG, "Received bytes: " + mAudioBytesReceived + " but expected: " + mAudioBytesToDownload);
            mListener.onDownloadAudioError(DownloadErrorType.DATA_INCOMPLETE,
                    "Received bytes: " + mAudioBytesReceived + " but expected: " + mAudioBytesToDownload);
        }
    }

    /**
     * Write downloaded data to the audio segments file.
     *
     * <p>
     * This method performs bounds check on the buffer before writing data.
     * </p>
     *
     * @param buffer The downloaded audio data.
     * @param nrBytesToWrite The number of bytes that should be written to the audio segments file.
     * @return An output state indicating the success or type of exception encountered.
     */
    public WriteDataState onData(byte[] buffer, int nrBytesToWrite) {
        try {
            // An active index at or past the segment count throws here; the catch below reports it
            // as UNSPECIFIED_ERROR.
            AudioSegment audioSegment = mSegments.get(mActiveSegmentIndex);
            // A missing segment fills holes in a file that already exists, so it is written at
            // explicit positions through a random access writer. A normal segment is streamed in
            // order through a writer that truncates the file when opened.
            if (audioSegment.isMissingSegment()) {
                VerifyAudioData.Result result = VerifyAudioData.getBytesToWrite(audioSegment, buffer, nrBytesToWrite);
                byte[] validatedBuffer = result.mBytesToWrite;
                int validatedNrBytes = result.mNumAudioBytesReceived;

                mAudioBytesExpected += result.mNumAudioBytesExpected;
                mAudioBytesReceived += validatedNrBytes;

                // The "rw" writer is opened once and reused for later buffers until onClose closes
                // it.
                if (mRandomFileWriter == null) {
                    createRandomFileWriter(audioSegment.getOpusFile());
                }

                // Write the data at its position relative to the start of the segment
                long prevWriteOffset = audioSegment.getWriteOffsetPerBuffer();
                // The file holds only this segment, so the device offset is made relative to the
                // segment start. For example, a start offset of 5000 and a write offset of 5300
                // place this buffer at byte 300 of the file.
                int relWriteOffset = (int) (prevWriteOffset - audioSegment.getStartOffset());
                // The position is rebuilt from the start of the file for every buffer, so it does
                // not depend on where the previous write left the file pointer.
                mRandomFileWriter.seek(0);
                mRandomFileWriter.skipBytes(relWriteOffset);
                mRandomFileWriter.write(validatedBuffer, 0, validatedNrBytes);
                // The offset advances by the bytes actually written, so the next buffer lands
                // directly after this one.
                audioSegment.setWriteOffsetPerBuffer(prevWriteOffset + validatedNrBytes);
            } else {
                // Create file with file writer if not already done so and if possible
                if (mFileWriter == null) {
                    if (!createFileAndWriter(audioSegment.getOpusFile())) {
                        onDownloadAudioError(DownloadErrorType.IO_FILE_ERROR, "Failed to create file and/or writer");
                        return WriteDataState.IO_FILE_ERROR;
                    }
                }

                // The audio data that should be written to file
                VerifyAudioData.Result result = VerifyAudioData.getBytesToWrite(audioSegment, buffer, nrBytesToWrite);
                byte[] validatedBuffer = result.mBytesToWrite;
                // Lost packets are zero-filled holes in the buffer, which missing segments fill later
                int validatedNrBytes = result.mNumAudioBytesExpected;

                mAudioBytesExpected += result.mNumAudioBytesExpected;
                mAudioBytesReceived += result.mNumAudioBytesReceived;

                // Verify if writing operation can be performed
                if (!canWrite(audioSegment.getOpusFile())) {
                    onDownloadAudioError(DownloadErrorType.IO_FILE_ERROR, "Could not write to file");
                    return WriteDataState.IO_FILE_ERROR;
                }

                // First check array bounds
                if (!checkArrayBounds(validatedBuffer, 0, validatedNrBytes)) {
                    onDownloadAudioError(DownloadErrorType.IO_FILE_ERROR, "Could not write to file; array out of bounds");
                    return WriteDataState.OUT_OF_BOUNDS_ERROR;
                }

                mFileWriter.write(validatedBuffer, 0, validatedNrBytes);
                LogUtils.d(TAG, "Audio data received: bytes=" + validatedNrBytes + ", total=" + mAudioBytesReceived);

                // The listener gets a running total: all segments before the active one, plus this
                // cycle's bytes.
                if (mListener != null) {
                    mListener.onDataReceived(getTotalBytesReceived(), WriteDataState.SUCCESS);
                }
            }

            // A cycle ends once the bytes the segment accounts for reach mAudioBytesToDownload,
            // even when some were never received. The active index then moves on and both counters
            // reset, so the next onData call writes to the next segment. For example, with 1000
            // bytes to download, expected reaching 1000 with only 940 received gives
            // COMPLETED_WITH_LOST_PACKETS.
            if (mAudioBytesExpected >= mAudioBytesToDownload) {
                mActiveSegmentIndex++;

                // The active download cycle is completed now, we now need to check if all bytes were indeed received
                if (mAudioBytesReceived >= mAudioBytesToDownload) {
                    mAudioBytesExpected = 0;
                    mAudioBytesReceived = 0;
                    return WriteDataState.COMPLETED;
                } else {
                    mAudioBytesExpected = 0;
                    mAudioBytesReceived = 0;
                    return WriteDataState.COMPLETED_WITH_LOST_PACKETS;
                }
            }

            // Proceed download thread
            return WriteDataState.SUCCESS;
        } catch (Exception e) {
            LogUtils.e(TAG, "Could not write to file: " + e.getLocalizedMessage());
            onDownloadAudioError(DownloadErrorType.IO_FILE_ERROR, "Could not write to file: " + e.getLocalizedMessage());
            return WriteDataState.UNSPECIFIED_ERROR;
        }
    }

    /**
     * Close the file writer and report download error to Audio Client listener.
     *
     * @param errorType - Audio download error type
     * @param errorMessage - Audio download error message
     */
    private void onDownloadAudioError(DownloadErrorType errorType, String errorMessage) {
        // Only the stream writer is closed here; the random access writer stays open until
        // onClose.
        closeFileWriter();

        if (mListener != null) {
            mListener.onDownloadAudioError(errorType, errorMessage);
        }
    }

    /**
     * Checks if the provided offset and length will stay within the range of the provided bytes buffer.
     *
     * @param bytesBuffer The bytes buffer to check bounds against.
     * @param offset The offset for where writing should start.
     * @param length The amount of bytes that should be written.
     * @return Bool indicating the status of the array bounds, true = within bounds, false = out of bounds.
     */
    private boolean checkArrayBounds(byte[] bytesBuffer, int offset, int length) {
        // For a 100-byte buffer, offset 0 with length 100 passes, and length 101 fails.
        return (offset >= 0 && length >= 0 && bytesBuffer.length >= offset + length);
    }

    /**
     * Returns bool if writing operation can be performed.
     *
     * @param audioSegmentFile The file where audio data should be written to.
     * @return Bool indicating if writing operation can be performed.
     */
    private boolean canWrite(File audioSegmentFile) {
        if (mFileWriter == null) {
            LogUtils.e(TAG, "No file writer to log data to.");
            return false;
        }

        // File.canWrite also returns false when the file does not exist.
        if (!audioSegmentFile.canWrite()) {
            LogUtils.e(TAG, "Can not write to file.");
            return false;
        }

        return true;
    }

    /**
     * Creates the provided audio segment file if needed and a file writer for it.
     *
     * @return Bool indicating success or failure while creating the file writer.
     */
    private boolean createFileAndWriter(File audioSegmentFile) {
        if (!createFileIfNotExists(audioSegmentFile)) {
            if (mListener != null) {
                mListener.onDownloadAudioError(DownloadErrorType.IO_FILE_ERROR, "Failed to create file.");
            }
            return false;
        }

        if (!createFileWriter(audioSegmentFile)) {
            if (mListener != null) {
                mListener.onDownloadAudioError(DownloadErrorType.IO_FILE_ERROR, "Failed to create file writer.");
            }
            return false;
        }

        return true;
    }

    /**
     * Creates the provided audio file if it does not yet exist.
     *
     * @param audioSegmentFile The file to be used for writing audio data to.
     * @return Bool indicating a file for the provided audioSegmentFile exists or could be created.
     */
    private boolean createFileIfNotExists(File audioSegmentFile) {
        if (audioSegmentFile == null) {
            return false;
        }
        // An existing file is kept as is. Its contents are only dropped later, when the stream
        // writer opens it without append.
        if (!audioSegmentFile.exists()) {
            try {
                if (!audioSegmentFile.createNewFile()) {
                    LogUtils.e(TAG, "Could not create file: " + audioSegmentFile);
                    return false;
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "Could not create file: " + audioSegmentFile);
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a FileOutputStream for writing data to the provided audioSegmentFile.
     *
     * <p>
     * Existing contents of the file are overwritten.
     * </p>
     *
     * @param audioSegmentFile File the FileOutputWriter should be created for.
     * @return Bool indicating a new file writer was created for the provided audioSegmentFile or not.
     */
    private boolean createFileWriter(File audioSegmentFile) {
        if (audioSegmentFile == null) {
            return false;
        }

        try {
            if (mFileWriter == null) {
                // Passing false for append truncates any existing file contents.
                mFileWriter = new FileOutputStream(audioSegmentFile, false);
                return true;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "Could not create file writer for file: " + audioSegmentFile);
        }
        return false;
    }

    /**
     * Closes the FileOutputStream for writing audio data.
     *
     * @return Bool indicating the FileOutputStream could be closed successfully or not.
     */
    private boolean closeFileWriter() {
        try {
            if (mFileWriter != null) {
                // Buffered data is flushed before close so the last bytes reach the file.
                mFileWriter.flush();
                mFileWriter.close();
                mFileWriter = null;
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "Could not close file writer.");
            return false;
        }

        return true;
    }

    /**
     * Creates a RandomAccessFile for writing data to the provided audioSegmentFile.
     *
     * @param audioSegmentFile File to create a RandomAccessFile reference for.
     * @return Bool indicating a new RandomAccessFile was created for the provided audioSegmentFile.
     */
    private boolean createRandomFileWriter(File audioSegmentFile) {
        if (audioSegmentFile == null) {
            return false;
        }

        try {
            if (mRandomFileWriter == null) {
                mRandomFileWriter = new RandomAccessFile(audioSegmentFile, "rw");
                return true;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "Could not create random file writer for file: " + audioSegmentFile);
        }
        return false;
    }

    /**
     * Closes the RandomAccessFile and clears the reference.
     *
     * @return Bool indicating the RandomAccessFile could be closed successfully or not.
     */
    private boolean closeRandomFileWriter() {
        try {
            if (mRandomFileWriter != null) {
                // The reference is cleared only after a successful close. If close throws, the
                // writer stays set and createRandomFileWriter will not replace it.
                mRandomFileWriter.close();
                mRandomFileWriter = null;
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "Could not close random file writer.");
            return false;
        }

        return true;
    }
}
