package com.brimelin.srmapp.video.player;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The mixer slider of VideoMixFragment sets progress p (0..1000) as the stereo volumes p / 1000
 * for the left (phone) channel and 1 - p / 1000 for the right (SRM) channel. The processor writes
 * that mix of each stereo frame to both channels.
 */
public class ChannelMixingAudioProcessorTest {

    private static final short PHONE = 20000;
    private static final short SRM = -4000;

    @Test
    public void sliderAtSrmEndPlaysSrmChannel() throws Exception {
        assertMix(0, SRM);
    }

    @Test
    public void sliderAtPhoneEndPlaysPhoneChannel() throws Exception {
        assertMix(1000, PHONE);
    }

    @Test
    public void sliderInBetweenMixesBothChannels() throws Exception {
        // 0.25 * 20000 + 0.75 * -4000
        assertMix(250, (short) 2000);
    }

    private static void assertMix(int sliderProgress, short expected) throws Exception {
        ChannelMixingAudioProcessor processor = new ChannelMixingAudioProcessor();
        processor.configure(48000, 2, C.ENCODING_PCM_16BIT);
        // As VideoMixFragment.setAudioLevel does for the slider's progress.
        double volume = sliderProgress / 1000.0;
        processor.setStereoVolume(volume, 1.0 - volume);

        ByteBuffer input = ByteBuffer.allocate(2 * 4).order(ByteOrder.LITTLE_ENDIAN);
        input.putShort(PHONE).putShort(SRM).putShort(PHONE).putShort(SRM).flip();
        processor.queueInput(input);

        ByteBuffer output = processor.getOutput().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(8, output.remaining());
        for (int i = 0; i < 4; i++) {
            assertEquals(expected, output.getShort());
        }
    }
}
