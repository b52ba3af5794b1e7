package com.brimelin.srmapp.config;

import android.media.MediaCodecInfo;
import android.media.MediaMuxer;

@SuppressWarnings("unused")
public class VideoConfig {
	
	public static final float BIT_RATE_FACTOR = 0.30f;
	public static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
	public static final int FRAME_RATE = 30;               // 30 fps
	public static final int IFRAME_INTERVAL = 6;           // 6 seconds between I-frames
	public static final int COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface; // Color format: surface input.
	public static final int OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;         // MediaMuxer OutputFormat: MP4
}
