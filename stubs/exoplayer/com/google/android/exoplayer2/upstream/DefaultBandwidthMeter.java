// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.upstream;

/** Estimates the network bandwidth. The player reads local files, so it estimates nothing. */
public final class DefaultBandwidthMeter {
}
