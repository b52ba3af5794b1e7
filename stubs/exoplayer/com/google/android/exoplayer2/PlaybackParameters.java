// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

/** Playback speed settings. This player plays at normal speed only, so it never reports any. */
public final class PlaybackParameters {
}
