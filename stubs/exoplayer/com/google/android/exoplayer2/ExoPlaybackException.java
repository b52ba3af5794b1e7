// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

/** A failure while preparing or playing media. */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
