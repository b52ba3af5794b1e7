// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A media file, read by the first of the factory's extractors that knows its container. */
public final class ExtractorMediaSource implements MediaSource {
    /** Receives load errors. This source throws them to the player instead. */
    public interface EventListener {}

    private final Uri mUri;
    private final ExtractorsFactory mExtractorsFactory;
    private TrackGroupArray mTrackGroups = new TrackGroupArray();
    private long mDurationMs = C.TIME_UNSET;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        mUri = uri;
        mExtractorsFactory = extractorsFactory;
    }

    /** Reads the file of a file: URI; each track becomes a group of its own. */
    @Override
    public void prepare() throws IOException {
        File file = new File(mUri.getPath());
        for (Extractor extractor : mExtractorsFactory.createExtractors()) {
            List<Format> formats = new ArrayList<>();
            long durationMs = extractor.read(file, formats);
            if (durationMs != C.TIME_UNSET) {
                TrackGroup[] groups = new TrackGroup[formats.size()];
                for (int i = 0; i < groups.length; i++) groups[i] = new TrackGroup(formats.get(i));
                mTrackGroups = new TrackGroupArray(groups);
                mDurationMs = durationMs;
                return;
            }
        }
        throw new IOException("No extractor reads " + file);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return mTrackGroups;
    }

    @Override
    public long getDurationMs() {
        return mDurationMs;
    }
}
