package com.brimelin.srmapp.camera.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.Matrix;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video take joined as RecordingHelper joins it: the muxer on the recording's VIDEO_MP4 path, a
 * video and an audio encoder sharing one listener. The test plays CameraSurfaceRenderer's part by
 * handing the video encoder a context and frames. Robolectric's codecs and muxer stand in for the
 * device's: the fake AAC encoder marks each packet, and the muxer writes the samples as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTakeTest {

    private static final byte[] AAC_PACKET = {'A', 'A', 'C', '!'};

    @Test
    public void takeLeavesMp4WithTheAudioTrackMuxedIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.err;
        System.err.println("DIAG start " + System.currentTimeMillis());
        ShadowMediaCodec.addEncoder(AudioConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(AAC_PACKET);
                }));
        ShadowMediaCodec.addEncoder(VideoConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        // The microphone: a 1 kHz tone, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long mSample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2, mSample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 1000 * mSample / AudioConfig.SAMPLE_RATE));
                    audioData[offsetInBytes + i] = (byte) value;
                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(sizeInBytes / 2 * 1000L / AudioConfig.SAMPLE_RATE);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });

        final SrmRecording recording = SrmRecording.create(1, RecordingType.VIDEO);
        final File expected = FileUtils.getFile(recording.getDateAdded(), FileConfig.VIDEO_MP4);
        final List<String> events = new CopyOnWriteArrayList<>();
        final MediaEncoder.MediaEncoderListener listener = new MediaEncoder.MediaEncoderListener() {
            @Override
            public void onPrepared(MediaEncoder encoder) {
                events.add("prepared " + encoder.getClass().getSimpleName());
                if (encoder instanceof MediaVideoEncoder) {
                    // What CameraGLView.setVideoEncoder does on the GL thread.
                    ((MediaVideoEncoder) encoder).setEglContext(EGL14.eglGetCurrentContext(), 1);
                }
            }

            @Override
            public void onStopped(MediaEncoder encoder) {
                events.add("stopped " + encoder.getClass().getSimpleName());
            }

            @Override
            public void onRecordingError(MediaEncoder encoder, MediaEncoder.RecordingError error) {
                events.add("error " + error);
            }
        };

        MediaMuxerWrapper muxer = new MediaMuxerWrapper(expected);
        MediaVideoEncoder videoEncoder = new MediaVideoEncoder(muxer, listener, recording, 640, 480);
        new MediaAudioEncoder(muxer, listener, recording);
        assertTrue(muxer.prepare());
        assertTrue(muxer.startRecording(listener));

        // Frames at 15 per second for a second, as the renderer reports every other frame.
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        for (int i = 0; i < 15; i++) {
            videoEncoder.frameAvailableSoon(identity, identity);
            Thread.sleep(66);
        }
        long t0 = System.currentTimeMillis();
        muxer.stopRecording();
        System.err.println("DIAG stop took " + (System.currentTimeMillis() - t0) + " events " + events + " size " + expected.length() + " rec " + recording.getBeginTs() + ".." + recording.getEndTs());

        assertEquals(expected, muxer.getOutputFile());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("prepared MediaVideoEncoder",
                "prepared MediaAudioEncoder", "stopped MediaVideoEncoder", "stopped MediaAudioEncoder")));
        assertFalse(events.toString(), events.contains("error EncoderError"));

        // The file holds the AAC packets, and only whole ones.
        byte[] data = Files.readAllBytes(expected.toPath());
        assertTrue("only " + data.length + " bytes", data.length >= 10 * AAC_PACKET.length);
        assertEquals(0, data.length % AAC_PACKET.length);
        assertArrayEquals(AAC_PACKET, Arrays.copyOf(data, AAC_PACKET.length));

        // The take spans the written samples on the clock of the SRM session.
        assertTrue(recording.isSessionStartedRecording());
        assertTrue(recording.getEndTs() > recording.getBeginTs());
        assertEquals(recording.getEndTs() - recording.getBeginTs(), recording.getRecordingLengthMs());
    }
}
