/*
 * Writes 0.1 s of 48 kHz stereo 16-bit PCM with WavEncoder.createWavFile and parses it with the
 * javax.sound WAV reader. The check covers type, encoding, rate, channels, sample size and the
 * data length implied by the header. It then writes a zero-size header followed by the same PCM
 * and patches it with setSizeInWavHeader, expecting the result to be byte-identical to the first
 * file.
 */
package com.brimelin.srmapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.audio.encoder.WavHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * A WAV written by WavEncoder has a header that a WAV reader accepts, with the right data length,
 * also when the sizes are patched afterwards as OpusToWav and LsrResampler do.
 */
@RunWith(RobolectricTestRunner.class)
public class WavHeaderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void wavFromWavEncoderIsReadable() throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 9600 samples of 2 bytes, interleaved: 4800 stereo frames, 19200 bytes, 0.1 s at 48000
        // Hz.
        for (int i = 0; i < 4800 * 2; i++) {
            short sample = (short) (10000 * Math.sin(i / 10.0));
            // The low byte comes first, because WAV PCM is little-endian.
            pcm.write(sample & 0xff);
            pcm.write((sample >> 8) & 0xff);
        }
        File file = mFolder.newFile("tone.wav");
        WavEncoder.createWavFile(pcm, file, 48000, 2);

        AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
        AudioFormat format = fileFormat.getFormat();
        assertEquals(AudioFileFormat.Type.WAVE, fileFormat.getType());
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
        assertEquals(48000f, format.getSampleRate(), 0f);
        assertEquals(2, format.getChannels());
        assertEquals(16, format.getSampleSizeInBits());
        // Frame count times frame size (4 bytes for 16-bit stereo) must give back the PCM length:
        // 4800 * 4 = 19200.
        assertEquals(pcm.size(), fileFormat.getFrameLength() * format.getFrameSize());
        // The file holds only the fixed-size header and the PCM, nothing after it.
        assertEquals(WavEncoder.WAV_HEADER_SIZE + pcm.size(), file.length());

        // Written with sizes 0 and patched later, the file is the same.
        File patched = mFolder.newFile("patched.wav");
        try (FileOutputStream out = new FileOutputStream(patched)) {
            out.write(WavHeader.getWAVHeader(48000, 2, 0));
            out.write(pcm.toByteArray());
        }
        // pcm.size() / 4 is 4800 here, the number of stereo frames in the data.
        WavEncoder.setSizeInWavHeader(patched, pcm.size() / 4, 2);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(patched.toPath()));
    }
}
