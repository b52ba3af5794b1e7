// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Reads the tracks and duration of media files in one container format. */
public interface Extractor {
    /**
     * Adds the file's track formats to formats and returns its duration in ms, or returns
     * C.TIME_UNSET when the file is not in this extractor's format.
     */
    long read(File file, List<Format> formats) throws IOException;
}
