// Stand-in for ExoPlayer 2.x (see stubs/exoplayer): only the members the app calls.
package com.google.android.exoplayer2.util;

/** The MIME types of the formats that the extractors and renderers know. */
public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_RAW = "audio/raw";
    public static final String AUDIO_OPUS = "audio/opus";

    private MimeTypes() {}
}
