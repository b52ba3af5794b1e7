// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.audio;

/** Receives an audio renderer's events. This player reports none. */
public interface AudioRendererEventListener {
}
