package com.brimelin.srmapp.utils;

/**
 * Measures the elapsed milliseconds of a step: start() returns the start time, stop(start) the
 * time since then. The int arithmetic wraps, which is exact for steps shorter than 24 days.
 */
public abstract class PrecisionTimer {
    public static final String TAG = "PrecisionTimer";

    private static int mLastStart;

    public static int start() {
        mLastStart = now();
        return mLastStart;
    }

    public static long stop(int startTime) {
        return now() - startTime;
    }

    /**
     * Stops the last started timer and logs its time.
     */
    public static long stop() {
        long time = stop(mLastStart);
        LogUtils.d(TAG, "Elapsed time: " + time + " ms");
        return time;
    }

    private static int now() {
        return (int) (System.nanoTime() / 1000000);
    }
}
