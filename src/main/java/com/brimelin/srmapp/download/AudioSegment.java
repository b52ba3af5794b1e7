/*
 * Mutable record of one byte range of a recording's audio, tracking a start offset, a write
 * position, a current position and the file the audio goes to. A segment made with the first
 * constructor can collect children made with the second constructor, which share the parent's
 * recording, times, start offset and file but have their own positions and size and are flagged as
 * missing.
 */
package com.brimelin.srmapp.download;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioSegment {
    private SrmRecording mRecording;
    private long mStartTime;
    private long mEndTime;
    private long mStartOffset;
    private long mWriteOffset;
    /**
     * Stays 0 under the first constructor; only the missing-segment constructor and the setter
     * assign it.
     */
    private long mWriteOffsetPerBuffer;
    private long mCurOffset;
    private long mSizeInBytes;
    /**
     * Zero until setMinBufferSize is called; neither constructor sets it.
     */
    private int mMinBufferSize;
    private File mOpusFile;
    private boolean mIsMissingSegment;
    /**
     * Starts empty for every segment and is not copied into children.
     */
    private List<AudioSegment> mMissingSegments = new ArrayList<AudioSegment>();

    public AudioSegment(SrmRecording recording, long startTime, long endTime, long startOffset, long sizeInBytes, File opusFile) {
        mRecording = recording;
        mStartTime = startTime;
        mEndTime = endTime;
        mStartOffset = startOffset;
        // Write and current positions both begin at the start offset; the write position has no
        // setter, so it keeps this value.
        mWriteOffset = mStartOffset;
        mCurOffset = startOffset;
        mSizeInBytes = sizeInBytes;
        mOpusFile = opusFile;
    }

    /**
     * Constructor used by missing segments
     */
    public AudioSegment(AudioSegment originalSegment, long startOffset, long sizeInBytes) {
        mRecording = originalSegment.getRecording();
        mStartTime = originalSegment.getStartTime();
        mEndTime = originalSegment.getEndTime();
        // Keeps the parent's start offset while the positions use the new one. Example: parent
        // start 1000 and child start 4096 give getStartOffset 1000, with getWriteOffset and
        // getCurOffset both 4096.
        mStartOffset = originalSegment.getStartOffset();
        mWriteOffset = startOffset;
        mWriteOffsetPerBuffer = startOffset;
        mCurOffset = startOffset;
        mSizeInBytes = sizeInBytes;
        mOpusFile = originalSegment.getOpusFile();
        mIsMissingSegment = true;
    }

    public SrmRecording getRecording() {
        return mRecording;
    }

    public void setRecording(SrmRecording recording) {
        this.mRecording = recording;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(int startTime) {
        this.mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(int endTime) {
        this.mEndTime = endTime;
    }

    public long getStartOffset() {
        return mStartOffset;
    }

    public long getWriteOffset() {
        return mWriteOffset;
    }

    public long getWriteOffsetPerBuffer() {
        return mWriteOffsetPerBuffer;
    }

    public void setWriteOffsetPerBuffer(long writeOffsetPerBuffer) {
        mWriteOffsetPerBuffer = writeOffsetPerBuffer;
    }

    public long getCurOffset() {
        return mCurOffset;
    }

    public void setCurOffset(long curOffset) {
        mCurOffset = curOffset;
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        mSizeInBytes = sizeInBytes;
    }

    public int getMinBufferSize() {
        return mMinBufferSize;
    }

    public void setMinBufferSize(int minBufferSize) {
        mMinBufferSize = minBufferSize;
    }

    public File getOpusFile() {
        return mOpusFile;
    }

    public void setOpusFile(File opusFile) {
        mOpusFile = opusFile;
    }

    public boolean isMissingSegment() {
        return mIsMissingSegment;
    }

    public void addMissingSegment(AudioSegment segment) {
        mMissingSegments.add(segment);
    }

    /**
     * Returns the list itself, so changes the caller makes show in this segment.
     */
    public List<AudioSegment> getMissingSegments() {
        return mMissingSegments;
    }
}
