package com.brimelin.srmapp.audio.encoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The canonical 44-byte header of a 16-bit PCM WAV file.
 */
public abstract class WavHeader {

    public static final int BITS_PER_SAMPLE = 16;

    /**
     * @param sampleRate Samples per second per channel, e.g. 48000.
     * @param numChannels 1 for mono, 2 for stereo.
     * @param numSamples The 16-bit samples of all channels together, e.g. 500 for 1000 data
     *                   bytes; 0 when WavEncoder.setSizeInWavHeader patches the sizes later.
     * @return The header, little-endian as WAV requires.
     */
    public static byte[] getWAVHeader(int sampleRate, int numChannels, int numSamples) {
        int blockAlign = numChannels * BITS_PER_SAMPLE / 8;
        int dataSize = numSamples * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(WavEncoder.WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1) // PCM
                .putShort((short) numChannels).putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) BITS_PER_SAMPLE)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }
}
