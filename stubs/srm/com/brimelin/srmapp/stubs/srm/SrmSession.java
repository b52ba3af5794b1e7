// Stand-in for the SRM device (see README): not the device's code.
package com.brimelin.srmapp.stubs.srm;

import com.brimelin.srmapp.audio.opus.OpusConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the SRM device: one recording session and its audio, encoded to Opus frames as the
 * time between open and close session passes.
 */
final class SrmSession {

    /** Samples per Opus frame (5 ms at 48 kHz). */
    static final int FRAME = OpusConfig.ENCODE_BLOCK_SIZE;
    /** Milliseconds per frame. */
    static final double FRAME_MS = FRAME * 1000.0 / OpusConfig.SAMPLE_RATE;
    /** The SRM stores bare fixed-size packets (the layout OpusCustomDecoder reads), made by SrmOpus. */
    static final int SRM_PACKET_BYTES = OpusConfig.ENCODE_BLOCK_SIZE;

    static {
        try {
            System.loadLibrary("opus-jni");
        } catch (UnsatisfiedLinkError e) {
            // already loaded by the app (MainActivity) or absent; the app's decoders then report it
        }
    }

    final int mHandle;
    final long mOpenMs;
    long mCloseMs = -1;
    /** Offset of this session's audio in the device storage. */
    final long mBase;
    /** Device clock to synced (phone) clock, set by the time sync. */
    long mSyncOffsetMs;
    boolean mBareFrames = true;

    private final short[] mSignal;
    private final int mGain;
    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
    private final ArrayList<Integer> mFrameStarts = new ArrayList<>();
    private SrmOpus mEncoder;

    SrmSession(int handle, long openMs, long base, long syncOffsetMs, short[] signal, int gain) {
        mHandle = handle;
        mOpenMs = openMs;
        mBase = base;
        mSyncOffsetMs = syncOffsetMs;
        mSignal = signal;
        mGain = gain;
    }

    /** The sample the microphone hears at the given index from the session start. */
    short sample(long index) {
        if (mSignal != null) {
            return index < mSignal.length ? mSignal[(int) index] : 0;
        }
        // Generated test signal: a 1 kHz tone whose level follows the audio gain
        double amplitude = Math.min(30000, 4000 * (mGain + 1));
        return (short) (amplitude * Math.sin(2 * Math.PI * 1000 * index / OpusConfig.SAMPLE_RATE));
    }

    /** Encodes the audio up to the close time, or up to nowMs while the session is open. */
    synchronized void encodeUntil(long nowMs) {
        long endMs = mCloseMs >= 0 ? mCloseMs : nowMs;
        int frames = (int) ((endMs - mOpenMs) / FRAME_MS);
        if (frames <= mFrameStarts.size()) {
            return;
        }
        if (mEncoder == null) {
            mEncoder = new SrmOpus(OpusConfig.SAMPLE_RATE, FRAME);
        }
        short[] pcm = new short[FRAME];
        while (mFrameStarts.size() < frames) {
            long first = (long) mFrameStarts.size() * FRAME;
            for (int i = 0; i < FRAME; i++) {
                pcm[i] = sample(first + i);
            }
            mFrameStarts.add(mData.size());
            mData.write(mEncoder.encode(pcm, SRM_PACKET_BYTES), 0, SRM_PACKET_BYTES);
        }
        if (mCloseMs >= 0) {
            mEncoder.close();
            mEncoder = null;
        }
    }

    synchronized int frames() {
        return mFrameStarts.size();
    }

    /** Byte offset (relative to the session) of the given frame; the size when past the end. */
    synchronized long frameOffset(int frame) {
        return frame < mFrameStarts.size() ? mFrameStarts.get(frame) : mData.size();
    }

    synchronized long size() {
        return mData.size();
    }

    synchronized byte[] bytes(long from, int length) {
        byte[] all = mData.toByteArray();
        int start = (int) Math.min(from, all.length);
        return Arrays.copyOfRange(all, start, (int) Math.min(all.length, start + (long) length));
    }

    /** Synced time (ms) at which the given frame starts. */
    long syncedTime(int frame) {
        return mOpenMs + mSyncOffsetMs + Math.round(frame * FRAME_MS);
    }

    /** Frame that holds the given synced time, clamped to the recorded frames. */
    int frameAt(long syncedMs) {
        double frame = (syncedMs - mOpenMs - mSyncOffsetMs) / FRAME_MS;
        return (int) Math.max(0, Math.min(frames(), Math.floor(frame)));
    }

    /** Peak of the last 100 ms before the given device time, 1 to 255, as the SRM reports it. */
    int peakLevel(long nowMs) {
        long end = (nowMs - mOpenMs) * OpusConfig.SAMPLE_RATE / 1000;
        int peak = 0;
        for (long i = Math.max(0, end - OpusConfig.SAMPLE_RATE / 10); i < end; i++) {
            peak = Math.max(peak, Math.abs(sample(i)));
        }
        return 1 + peak * 254 / 32768;
    }
}
