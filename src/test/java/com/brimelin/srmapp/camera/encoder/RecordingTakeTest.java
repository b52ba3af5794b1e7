/*
 * Records one short video take through RecordingHelper and checks the file it leaves. It installs
 * fake audio and video encoders in ShadowMediaCodec, and an AudioRecord source that produces a
 * tone at real-time pace. It then starts a take and waits for the GL thread to hand the renderer
 * its video encoder. After drawing frames by hand, it stops the take. Finally it checks the mp4
 * path and the recording's state, that the file holds only whole audio packets, and that the
 * recorded length equals end minus begin on the session clock.
 */
package com.brimelin.srmapp.camera.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.camera.CameraGLView;
import com.brimelin.srmapp.camera.CameraSurfaceRenderer;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.recording.RecordingHelper;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A video take started and stopped through RecordingHelper. Robolectric's codecs and muxer stand
 * in for the device's: the fake AAC encoder marks each packet, and the muxer writes the samples
 * as they come. No GL surface exists here, so the test draws the renderer's frames itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTakeTest {

    /**
     * Every encoded audio buffer becomes exactly these four bytes, so the file's length and first
     * bytes show what the muxer wrote.
     */
    private static final byte[] AAC_PACKET = {'A', 'A', 'C', '!'};

    @Test
    public void takeLeavesMp4WithTheAudioTrackMuxedIn() throws Exception {
        ShadowMediaCodec.addEncoder(AudioConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    // Marks the whole input buffer as consumed, so the codec treats every queued
                    // PCM buffer as encoded.
                    in.position(in.limit());
                    out.put(AAC_PACKET);
                }));
        // The video encoder emits nothing, so any bytes in the file come from the audio track
        // alone.
        ShadowMediaCodec.addEncoder(VideoConfig.MIME_TYPE, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> { }));
        // The microphone: a 1 kHz tone, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the tone continues without a phase jump from one
            // read to the next.
            private long mSample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Fills little-endian 16-bit samples, two bytes per step; an odd trailing byte is
                // left untouched.
                for (int i = 0; i + 1 < sizeInBytes; i += 2, mSample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 1000 * mSample / AudioConfig.SAMPLE_RATE));
                    audioData[offsetInBytes + i] = (byte) value;
                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                }
                try {
                    // Sleeps for the duration the delivered samples would take to play, which is
                    // half the byte count times 1000 divided by the sample rate; integer division
                    // rounds down.
                    Thread.sleep(sizeInBytes / 2 * 1000L / AudioConfig.SAMPLE_RATE);
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        // The recording needs an active SRM session in STARTED state, saved to the database,
        // before startRecording can succeed.
        SrmSession session = SrmSession.create(-1, -1, SessionType.DEFAULT);
        session.setStateEnum(SessionState.STARTED);
        DatabaseManager.getInstance(app).saveSrmSession(session);
        SRMManager.getInstance(app).setActiveSession(session);

        CameraGLView view = new CameraGLView(app);
        List<MediaEncoder.RecordingError> errors = new ArrayList<>();
        // Each RecordingError reported during the take is collected here, and the list must be
        // empty after stop.
        RecordingHelper helper = new RecordingHelper(app, errors::add);
        helper.setGLView(view);
        helper.setRecordingType(RecordingType.VIDEO);
        assertEquals(RecordingHelper.StartRecordingResult.Success, helper.startRecording());
        SrmRecording recording = helper.getActiveRecording();

        // The renderer gets the encoder on the GL thread, then tells it of every other frame.
        Field rendererField = CameraGLView.class.getDeclaredField("mRenderer");
        rendererField.setAccessible(true);
        CameraSurfaceRenderer renderer = (CameraSurfaceRenderer) rendererField.get(view);
        // Waits up to about one second, polling every 10 ms, for the GL thread to assign the
        // encoder.
        for (int i = 0; i < 100 && renderer.mVideoEncoder == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(renderer.mVideoEncoder);
        // 30 frames at 33 ms intervals, roughly one second of video while the audio thread keeps
        // reading.
        for (int i = 0; i < 30; i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(33);
        }
        assertTrue(helper.stopRecording(false));
        // Runs what stopping posted to the main looper before the recording's path and state are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<>(), errors);

        // The expected path is derived from the recording's date added and the mp4 file name.
        File expected = FileUtils.getFile(recording.getDateAdded(), FileConfig.VIDEO_MP4);
        assertEquals(expected.getPath(), recording.getVideoPath());
        assertEquals(RecordingState.TO_BE_DOWNLOADED, recording.getStateEnum());

        // The file holds the AAC packets, and only whole ones.
        byte[] data = Files.readAllBytes(expected.toPath());
        // At least ten packets, a length that is a multiple of four (no cut-off packet), and a
        // packet at the very start.
        assertTrue("only " + data.length + " bytes", data.length >= 10 * AAC_PACKET.length);
        assertEquals(0, data.length % AAC_PACKET.length);
        assertArrayEquals(AAC_PACKET, Arrays.copyOf(data, AAC_PACKET.length));

        // The take spans the written samples on the clock of the SRM session.
        assertTrue(recording.getEndTs() > recording.getBeginTs());
        // The stored length must be exactly the span between the begin and end timestamps.
        assertEquals(recording.getEndTs() - recording.getBeginTs(), recording.getRecordingLengthMs());
    }
}
