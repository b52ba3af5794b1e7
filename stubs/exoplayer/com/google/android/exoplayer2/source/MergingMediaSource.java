// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Plays several media sources at once: it offers all their tracks, and lasts as long as the longest. */
public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] mSources;

    public MergingMediaSource(MediaSource... sources) {
        mSources = sources;
    }

    @Override
    public void prepare() throws IOException {
        for (MediaSource source : mSources) source.prepare();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        List<TrackGroup> groups = new ArrayList<>();
        for (MediaSource source : mSources) {
            TrackGroupArray sourceGroups = source.getTrackGroups();
            for (int i = 0; i < sourceGroups.length; i++) groups.add(sourceGroups.get(i));
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    @Override
    public long getDurationMs() {
        long durationMs = C.TIME_UNSET;
        for (MediaSource source : mSources) durationMs = Math.max(durationMs, source.getDurationMs());
        return durationMs;
    }
}
