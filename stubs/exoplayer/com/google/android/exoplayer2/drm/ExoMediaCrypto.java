// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.drm;

/** The crypto object that decrypts protected media. */
public interface ExoMediaCrypto {
}
