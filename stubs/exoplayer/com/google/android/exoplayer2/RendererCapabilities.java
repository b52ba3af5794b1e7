// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

/** Tells which formats a renderer can play. */
public interface RendererCapabilities {
    int FORMAT_UNSUPPORTED_TYPE = 0;
    int FORMAT_UNSUPPORTED_SUBTYPE = 1;
    int FORMAT_HANDLED = 4;

    /** Returns one of the FORMAT_* values; a higher value is better support. */
    int supportsFormat(Format format);
}
