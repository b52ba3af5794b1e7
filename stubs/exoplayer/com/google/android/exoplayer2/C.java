// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

import android.media.AudioFormat;

/** Constants shared by the player classes. */
public final class C {
    /** An unknown time or duration. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    /** Marks a decoded buffer that is not to be played, for example codec delay. */
    public static final int BUFFER_FLAG_DECODE_ONLY = 1 << 31;
    public static final int ENCODING_INVALID = AudioFormat.ENCODING_INVALID;
    public static final int ENCODING_PCM_8BIT = AudioFormat.ENCODING_PCM_8BIT;
    public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int ENCODING_PCM_24BIT = AudioFormat.ENCODING_PCM_24BIT_PACKED;
    public static final int ENCODING_PCM_32BIT = AudioFormat.ENCODING_PCM_32BIT;

    /** An int holding one of the ENCODING_* values. */
    public @interface Encoding {}

    /** An int holding one of the ENCODING_PCM_* values. */
    public @interface PcmEncoding {}

    private C() {}
}
