// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

/** Plays the tracks of one type. The player enables it with the track selected for it. */
public interface Renderer extends RendererCapabilities {
    /** One of the C.TRACK_TYPE_* values. */
    int getTrackType();

    default void enable(Format format) throws ExoPlaybackException {}

    default void disable() {}
}
