package com.brimelin.srmapp.video;

import android.media.MediaFormat;

import java.io.File;

/**
 * Holder for one queued packet: its format, size, original and absolute timestamps, and the file
 * that holds its buffer bytes. All fields are public and set only by the constructor here.
 */
public class TimestampData {
    /**
     * MediaFormat object for MediaCodec
     */
    public MediaFormat mMediaFormat;
    /**
     * BufferInfo.size property or ByteBuffer.limit
     */
    public int mBufferSize;
    /**
     * Original timestamp
     */
    public long mTimestampOriginal;
    /**
     * BufferInfo.presentationTimeUs property, absolute timestamp
     */
    public long mTimestamp;
    /**
     * File pointer to file containing byte buffer
     */
    public File mBbFile;

    /**
     * Packet queue element.
     * Holds a packet reference for a MediaCodec, including format and timestamp
     *
     * @param mediaFormat    MediaCodec format object
     * @param bufferSize     BufferInfo.size property or ByteBuffer.limit
     * @param timestampOriginal  Original timestamp from data
     * @param timestamp     BufferInfo.presentationTimeUs property, absolute timestamp
     * @param bbFile        File pointer to file on storage
     */
    public TimestampData(MediaFormat mediaFormat, int bufferSize, long timestampOriginal, long timestamp,
                  File bbFile) {
        mMediaFormat = mediaFormat;
        mBufferSize = bufferSize;
        mTimestampOriginal = timestampOriginal;
        mTimestamp = timestamp;
        mBbFile = bbFile;
    }
}
