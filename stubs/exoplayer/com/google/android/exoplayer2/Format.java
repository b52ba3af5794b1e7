// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2;

import java.util.Collections;
import java.util.List;

/** The format of one track of a media file. */
public final class Format {
    /** A value that the media does not give. */
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int channelCount;
    public final int sampleRate;
    /** Codec setup data, for example the Opus header. */
    public final List<byte[]> initializationData;

    public Format(String sampleMimeType, int channelCount, int sampleRate, List<byte[]> initializationData) {
        this.sampleMimeType = sampleMimeType;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.initializationData = initializationData != null ? initializationData : Collections.<byte[]>emptyList();
    }
}
