package com.brimelin.srmapp.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.utils.AudioUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

/**
 * AudioUtils finds the offset between two WAV files holding the same sound 10 ms apart.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossCorrelationTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void loadLibrary() {
        System.loadLibrary("opus-jni");
    }

    @Test
    public void findsKnownOffset() throws Exception {
        // 4 s of noise; the right file holds it 480 samples (10 ms at 48 kHz) later.
        int length = 4 * 48000, shift = 480;
        short[] sound = new short[length];
        Random random = new Random(9);
        for (int i = 0; i < length; i++) {
            sound[i] = (short) (random.nextGaussian() * 4000);
        }
        File left = writeWav("left.wav", sound, 0);
        File right = writeWav("right.wav", sound, shift);

        // As the calibration does: skip the first second and compare the next two.
        AudioUtils.CrossCorrelationResult result = AudioUtils.crossCorrelation(left, right, 1000, 2000);

        assertNotNull(result);
        assertEquals(10.0, result.diffInMs, 0.01);
        assertTrue("score " + result.score, result.score > 0.7f);
    }

    private File writeWav(String name, short[] sound, int delay) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < sound.length; i++) {
            short sample = i < delay ? 0 : sound[i - delay];
            pcm.write(sample & 0xFF);
            pcm.write((sample >> 8) & 0xFF);
        }
        File file = new File(mFolder.getRoot(), name);
        WavEncoder.createWavFile(pcm, file, 48000, 1);
        return file;
    }
}
