/*
 * Fixed audio encoding settings: a 48 kHz sample rate, 2048 samples per frame, the AAC MIME type
 * and a 90,000 bit/s bit rate.
 */
package com.brimelin.srmapp.config;

@SuppressWarnings("unused")
public class AudioConfig {
	
	public static final int SAMPLE_RATE = 48000;
	public static final int SAMPLES_PER_FRAME = 2048;
	public static final int FRAMES_PER_BUFFER = 25;
	public static final String MIME_TYPE = "audio/mp4a-latm";
	public static final int BIT_RATE = 90_000;
}
