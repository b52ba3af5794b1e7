// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

/** Buffering policy. The player reads local files whole, so there is nothing to set. */
public final class DefaultLoadControl {
}
