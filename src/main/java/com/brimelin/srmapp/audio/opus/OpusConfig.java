/*
 * Shared defaults of 16-bit mono at 48000 Hz, used by the single-argument Opus constructors;
 * MAX_PACKET_SIZE also bounds packet lengths.
 */
package com.brimelin.srmapp.audio.opus;

public class OpusConfig {

    public static int NR_OF_BITS_PER_SAMPLE = 16;
    public static int NR_OF_CHANNELS = 1;
    public static int SAMPLE_RATE = 48000;
    public static int PACKET_SIZE = 1024;
    public static int ENCODE_BLOCK_SIZE = 240; // 5ms for Opus encoding with Opus_Custom

    public static int MAX_PACKET_SIZE = 3828;
}
