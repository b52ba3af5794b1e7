/*
 * Encodes a two-tone signal through OpusEncoder into an in-memory byte stream, then decodes those
 * bytes through OpusDecoder and checks the decoded samples. The encoder and decoder share only
 * that byte array. The encoder takes whole frames of ENCODE_BLOCK_SIZE samples, and the decoder
 * hands back one packet per read until read returns zero or less. The test passes if no samples
 * are lost and the output matches the input within 5% error energy.
 */
package com.brimelin.srmapp.audio.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * PCM written through OpusEncoder and read back through OpusDecoder comes back close to the input.
 */
@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {

    @Before
    public void loadLibrary() {
        // As MainActivity does, from the class loader of the app's classes.
        System.loadLibrary("opus-jni");
    }

    @Test
    public void encodedPcmDecodesCloseToInput() throws Exception {
        int frameSize = OpusConfig.ENCODE_BLOCK_SIZE;
        // 100 whole frames, so the frame loop below copies full frames only and never reads past
        // the end of input.
        short[] input = new short[frameSize * 100];
        for (int i = 0; i < input.length; i++) {
            // Peaks add to at most 9000, well inside the short range, so the cast never wraps.
            input[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 48000.0)
                    + 3000 * Math.sin(2 * Math.PI * 1250 * i / 48000.0));
        }

        ByteArrayOutputStream opus = new ByteArrayOutputStream();
        OpusEncoder encoder = new OpusEncoder(opus);
        for (int i = 0; i < input.length; i += frameSize) {
            short[] frame = new short[frameSize];
            System.arraycopy(input, i, frame, 0, frameSize);
            encoder.write(frame);
        }
        encoder.close();
        // Well below the 2 bytes per sample of the PCM
        assertTrue("opus bytes " + opus.size(), opus.size() > 0 && opus.size() < input.length / 2);

        short[] output = new short[input.length];
        int numOutput = 0;
        // packetSize[0] receives the sample count of each decoded packet, and only that many
        // samples are copied into output.
        short[] packet = new short[OpusConfig.PACKET_SIZE];
        int[] packetSize = new int[1];
        OpusDecoder decoder = new OpusDecoder(new ByteArrayInputStream(opus.toByteArray()));
        while (decoder.read(packet, packetSize) > 0) {
            System.arraycopy(packet, 0, output, numOutput, packetSize[0]);
            numOutput += packetSize[0];
        }
        decoder.close();
        assertEquals(input.length, numOutput);

        // Opus delays its output by its look-ahead; compare at the best delay up to 20 ms.
        double bestError = Double.MAX_VALUE, energy = 0;
        // Stopping 960 samples (20 ms at 48 kHz) early keeps output[i + delay] in bounds for every
        // delay up to 960.
        int end = input.length - 960;
        for (int i = 0; i < end; i++) {
            energy += (double) input[i] * input[i];
        }
        for (int delay = 0; delay <= 960; delay++) {
            double error = 0;
            for (int i = 0; i < end; i++) {
                double d = output[i + delay] - input[i];
                error += d * d;
            }
            bestError = Math.min(bestError, error);
        }
        // Passes when the smallest residual over all delays is below 5% of the input energy.
        assertTrue("error energy " + bestError / energy, bestError < 0.05 * energy);
    }
}
