// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.extractor;

/** Gives the extractors to try, in order, on a media file. */
public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
