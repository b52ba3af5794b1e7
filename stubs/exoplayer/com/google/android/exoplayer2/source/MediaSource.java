// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Media to play. The player prepares it once, then reads its tracks and duration. */
public interface MediaSource {
    void prepare() throws IOException;

    TrackGroupArray getTrackGroups();

    /** The duration in ms, or C.TIME_UNSET. */
    long getDurationMs();
}
