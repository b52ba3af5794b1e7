package com.brimelin.srmapp.video.player.opus;

import com.brimelin.srmapp.utils.LogUtils;

/**
 * The native Opus library "opus-jni": loaded on first use, it gives the libopus version and tells
 * whether it decodes encrypted input.
 */
public final class OpusLibrary {

  private static final String TAG = "OpusLibrary";

  private static Boolean sIsAvailable;

  private OpusLibrary() {}

  /** Loads the library on the first call; returns whether it is loaded. */
  public static synchronized boolean isAvailable() {
    if (sIsAvailable == null) {
      try {
        System.loadLibrary("opus-jni");
        sIsAvailable = true;
      } catch (UnsatisfiedLinkError e) {
        LogUtils.w(TAG, "Cannot load opus-jni: " + e.getMessage());
        sIsAvailable = false;
      }
    }
    return sIsAvailable;
  }

  /** The libopus version, or null when the library is not available. */
  public static String getVersion() {
    return isAvailable() ? opusGetVersion() : null;
  }

  public static native boolean opusIsSecureDecodeSupported();

  private static native String opusGetVersion();
}
