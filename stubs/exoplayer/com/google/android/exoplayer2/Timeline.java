// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

/** The prepared media as the player sees it: one item of the given duration. */
public final class Timeline {
    /** Duration in ms, or C.TIME_UNSET. */
    public final long durationMs;

    public Timeline(long durationMs) {
        this.durationMs = durationMs;
    }
}
