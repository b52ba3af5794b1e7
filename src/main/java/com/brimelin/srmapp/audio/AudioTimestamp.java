package com.brimelin.srmapp.audio;

/**
 * Class used as helper class to store the timestamp of a buffer we written
 * when the buffer was written by the AudioTrack.write function.
 */
public class AudioTimestamp {

    // number of bytes written to the buffer
    public int mBufferSize = 0;
    // time that buffer was written to the audiotrack
    public long mTimestamp = 0;

    /**
     * Pairs the byte count handed to one AudioTrack write with the time of that write.
     */
    public AudioTimestamp(int aBufferSize, long atimestamp) {
        mBufferSize = aBufferSize;
        mTimestamp = atimestamp;
    }

}
