/*
 * Carries one recording's start and end time, offset, byte size and the id of its database
 * recording, and lets Android move it through a Parcel, for example inside a saved-instance
 * Bundle. writeToParcel and the Parcel constructor must handle the five fields in the same order
 * and with the same types: four longs, then an int. A new field therefore has to be added to both
 * in step, or every value read after it shifts.
 */
package com.brimelin.srmapp.syncall;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioTransferRecording implements Parcelable {

    private long mStartTime;
    private long mEndTime;
    private long mOffset;
    private long mSizeInBytes;
    /**
     * Stays 0 until set; SyncAllAudioActivity fills it with the id of the SrmRecording saved for
     * this transfer.
     */
    private int mSrmRecordingId;

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(final long time) {
        mStartTime = time;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(final long time) {
        mEndTime = time;
    }

    public long getOffset() {
        return mOffset;
    }

    public void setOffset(final long offset) {
        mOffset = offset;
    }

    public long getSizeInBytes() {
        return mSizeInBytes;
    }

    public void setSizeInBytes(final long sizeInBytes) {
        mSizeInBytes = sizeInBytes;
    }

    public int getSrmRecordingId() {
        return mSrmRecordingId;
    }

    public void setSrmRecordingId(int id) {
        mSrmRecordingId = id;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        dest.writeLong(mOffset);
        dest.writeLong(mSizeInBytes);
        dest.writeInt(mSrmRecordingId);
    }

    public AudioTransferRecording() {

    }

    public AudioTransferRecording(long startTime, long endTime, long offset, long size, int srmRecordingId) {
        setStartTime(startTime);
        setEndTime(endTime);
        setOffset(offset);
        setSizeInBytes(size);
        setSrmRecordingId(srmRecordingId);
    }

    protected AudioTransferRecording(Parcel in) {
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mOffset = in.readLong();
        mSizeInBytes = in.readLong();
        mSrmRecordingId = in.readInt();
    }

    /**
     * Parcel looks up this CREATOR to rebuild instances, as when the activity reads its list back
     * with getParcelableArrayList.
     */
    public static final Parcelable.Creator<AudioTransferRecording> CREATOR = new Parcelable.Creator<AudioTransferRecording>() {
        @Override
        public AudioTransferRecording createFromParcel(Parcel in) {
            return new AudioTransferRecording(in);
        }

        @Override
        public AudioTransferRecording[] newArray(int size) {
            return new AudioTransferRecording[size];
        }
    };
}
