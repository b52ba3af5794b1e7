// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/** Always plays the one track it was given. */
public final class FixedTrackSelection implements TrackSelection {
    /** Selects the first of the given tracks. */
    public static final class Factory implements TrackSelection.Factory {
        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new FixedTrackSelection(group, tracks[0]);
        }
    }

    private final Format mFormat;

    public FixedTrackSelection(TrackGroup group, int track) {
        mFormat = group.getFormat(track);
    }

    @Override
    public Format getSelectedFormat() {
        return mFormat;
    }
}
