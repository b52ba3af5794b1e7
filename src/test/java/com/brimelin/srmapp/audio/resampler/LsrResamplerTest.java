package com.brimelin.srmapp.audio.resampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One second at 48 kHz comes out as about one second at 44.1 kHz.
 */
@RunWith(RobolectricTestRunner.class)
public class LsrResamplerTest {

    @Before
    public void loadLibrary() {
        System.loadLibrary("opus-jni");
    }

    @Test
    public void resamples48kTo44k1() {
        short[] input = new short[48000];
        for (int i = 0; i < input.length; i++) {
            input[i] = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
        }
        short[] output = new short[48000];

        LsrResampler resampler = new LsrResampler();
        resampler.init(1, 48000.0, 44100.0);
        int numOutput = resampler.resample(input, output);
        resampler.destroy();

        // The resampler keeps its filter's delay back, a few hundred samples at most.
        assertEquals(44100, numOutput, 441);
        // Still the 1 kHz tone at its level: its peak over one period (44.1 samples).
        int peak = 0;
        for (int i = 1000; i < 1050; i++) {
            peak = Math.max(peak, Math.abs(output[i]));
        }
        assertTrue("peak " + peak, peak > 9000 && peak < 11000);
    }
}
