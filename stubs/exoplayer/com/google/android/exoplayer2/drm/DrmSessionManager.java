// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.drm;

/** Opens the DRM sessions of protected media. The app plays only clear media and passes none. */
public interface DrmSessionManager<T extends ExoMediaCrypto> {
}
