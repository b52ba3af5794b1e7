/*
 * Builds a finished session with one synced video recording in the Robolectric database and writes
 * its files here. The video mp4 goes through ShadowMp4Muxer.write and is also registered with the
 * shadow extractor; the SRM wav and stereo mix wav each hold constant values. One test opens
 * VideoMixActivity, works the player controls and mixer slider, then saves and shares. It waits
 * for the export to finish and parses the merged mp4 with mp4parser. The other test runs the
 * exporter directly at levels 0 and 1 and reads the merged m4a. The expected first sample is level
 * * PHONE + (1 - level) * SRM.
 */
package com.brimelin.srmapp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.audio.mixer.AudioMixError;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.audio.mixer.listener.AudioMixerListener;
import com.brimelin.srmapp.audio.mixer.tasks.VideoExportTask;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.gallery.GalleryTest;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.video.player.PlayerControlView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A synced video recording (video mp4, -mix.wav with the phone left and the SRM right, -srm.wav)
 * is opened on the video mix screen and exported. Robolectric's AAC encoder passes the PCM
 * through, so the muxed audio holds the mixed samples.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMixTest {

    /**
     * Chosen so that every mix is exact and fits a short: 0.25 * 20000 + 0.75 * -4000 = 2000.
     */
    private static final short PHONE = 20000;
    private static final short SRM = -4000;
    private static final int SAMPLE_RATE = 48000;

    private final DatabaseManager mDb = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    private SrmRecording mRecording;

    @Before
    public void setUp() throws Exception {
        // An AAC encoder with 4096-byte buffers that copies its input to its output, so the
        // exported audio still holds the raw PCM samples.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        SrmSession session = SrmSession.create(-1, -1, SessionType.DEFAULT);
        session.setStateEnum(SessionState.FINISHED);
        mDb.saveSrmSession(session);
        mRecording = SrmRecording.create(session.getId(), RecordingType.VIDEO);
        mRecording.setStateEnum(RecordingState.SYNCED);
        // Starts at 0.0, so the later check for 0.25 can only pass once the slider value has been
        // saved.
        mRecording.setAudioMixerLevel(0.0);
        // The video path comes from the recording's date, and the wav and merged file names are
        // derived from the video file.
        File video = FileUtils.getFile(mRecording.getDateAdded(), FileConfig.VIDEO_MP4);
        mRecording.setVideoPath(video.getPath());
        mDb.saveSrmRecording(mRecording);

        // The phone's video: 1 s of frames and of AAC, as the recording screen writes it
        ShadowMp4Muxer.SampleTrack frames = new ShadowMp4Muxer.SampleTrack("video/avc", 90000, 0);
        ShadowMp4Muxer.SampleTrack aac = new ShadowMp4Muxer.SampleTrack("audio/mp4a-latm", SAMPLE_RATE, 1);
        // 30 samples 33,333 µs apart, ending at 966,657 µs; with the last duration repeated, the
        // track lasts about 1 s.
        for (int i = 0; i < 30; i++) {
            frames.add(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, (byte) i}), i * 33_333L);
            aac.add(ByteBuffer.wrap(new byte[]{'A', 'A', 'C', (byte) i}), i * 33_333L);
        }
        ShadowMp4Muxer.write(video, Arrays.asList(frames, aac));
        // The shadow extractor does not parse the file, so the tracks it reports for this path are
        // registered by hand.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1), new byte[0]);

        // 1 s of SRM audio, and the mix of phone (left) and SRM (right) audio
        WavEncoder.createWavFile(pcm(SRM), FileUtils.createFileWithExtension(video, FileConfig.SRM_WAV_EXT), SAMPLE_RATE, 1);
        // Interleaved as PHONE then SRM, so the phone is the left channel and the SRM is the
        // right.
        WavEncoder.createWavFile(pcm(PHONE, SRM), FileUtils.createFileWithExtension(video, FileConfig.MIX_WAV_EXT), SAMPLE_RATE, 2);
    }

    @Test
    public void exportsTheMixAtTheChosenLevel() throws Exception {
        // As on a device, the Movies folder lies in the external storage that FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        GalleryTest.clearFileProviderRoots();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMixActivity.class)
                .putExtra("session_id", mRecording.getSessionId()).putExtra("recording_id", mRecording.getId());
        VideoMixActivity activity = Robolectric.buildActivity(VideoMixActivity.class, intent).setup().get();
        PlayerControlView controls = activity.findViewById(R.id.player_controls);
        // Child 3 shows the duration, "0:01" for the 1 s video.
        assertEquals("0:01", ((TextView) controls.getChildAt(3)).getText().toString());

        // Play, pause and seek change the player's state
        SimpleExoPlayer player = ReflectionHelpers.getField(controls, "mPlayer");
        // Child 0 toggles between play and pause; two clicks return to paused.
        controls.getChildAt(0).performClick();
        assertTrue(player.getPlayWhenReady());
        controls.getChildAt(0).performClick();
        assertFalse(player.getPlayWhenReady());
        SeekBar seekBar = (SeekBar) controls.getChildAt(2);
        // The listener is called directly with fromUser true, as a drag would call it; progress
        // 500 leads to a position of 500.
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(seekBar, "mOnSeekBarChangeListener").onProgressChanged(seekBar, 500, true);
        assertEquals(500, player.getCurrentPosition());

        // A quarter of the way to the phone, saved
        ((SeekBar) activity.findViewById(R.id.seekbar_mixer)).setProgress(250);
        activity.findViewById(R.id.text_save_video).performClick();
        assertEquals(0.25, mDb.getSrmRecording(mRecording.getId()).getAudioMixerLevel(), 1e-9);

        activity.findViewById(R.id.img_share_video).performClick();
        SrmRecording exported = mDb.getSrmRecording(mRecording.getId());
        // The export finishes off the test thread, so this polls every 50 ms for up to 30 s,
        // idling the main looper so posted callbacks run, until the merged level reads 0.25.
        for (long end = System.currentTimeMillis() + 30_000; exported.getMergedAudioMixerLevel() != 0.25 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            exported = mDb.getSrmRecording(mRecording.getId());
        }
        assertEquals(0.25, exported.getMergedAudioMixerLevel(), 1e-9);
        File merged = new File(exported.getVideoPathMerged());
        // The merged file is named from the recording's video path with MERGED_MP4_EXT.
        assertEquals(FileUtils.createFileWithExtension(new File(mRecording.getVideoPath()), FileConfig.MERGED_MP4_EXT), merged);

        // One video track, and the mix as the first audio track, as long as the mix wav
        Movie movie = MovieCreator.build(merged.getPath());
        List<Track> audio = new ArrayList<>();
        int numVideo = 0;
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals("vide")) numVideo++;
            if (track.getHandler().equals("soun")) audio.add(track);
        }
        assertEquals(1, numVideo);
        Track mix = audio.get(0);
        // The duration divided by the time scale gives seconds; it must be 1 s within 0.05 s, the
        // length of the mix wav.
        assertEquals(1.0, (double) mix.getDuration() / mix.getTrackMetaData().getTimescale(), 0.05);
        // Because the encoder passed the PCM through, the first two little-endian bytes are a
        // mixed sample: 0.25 * 20000 + 0.75 * -4000 = 2000.
        assertEquals((short) (0.25 * PHONE + 0.75 * SRM), mix.getSamples().get(0).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getShort());

        // The user is asked where to share it
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(merged.getName()));
    }

    @Test
    public void mixerLevelZeroGivesSrmAndOneGivesPhone() throws Exception {
        // Level 0 keeps only the SRM channel and level 1 keeps only the phone channel.
        assertEquals(SRM, exportedSample(0.0));
        assertEquals(PHONE, exportedSample(1.0));
    }

    /** Exports at the level and returns the first sample of the mixed audio. */
    private short exportedSample(double level) throws Exception {
        // Completed with null on success or with the error on failure; the 30 s timeout turns a
        // hang into a failure.
        CompletableFuture<AudioMixError> done = new CompletableFuture<>();
        AudioMixerManager.getInstance(RuntimeEnvironment.getApplication()).runVideoExporter(new VideoExportTask(null, mRecording, level, true, null,
                new AudioMixerListener() {
                    @Override
                    public void onExporting(float progress) {
                    }

                    @Override
                    public void onSuccess(SrmRecording recording) {
                        done.complete(null);
                    }

                    @Override
                    public void onFailed(AudioMixError error) {
                        done.complete(error);
                    }
                }));
        assertEquals(null, done.get(30, TimeUnit.SECONDS));
        // The merged m4a was written by ShadowMp4Muxer because of its .m4a extension, so mp4parser
        // can read it back.
        File m4a = FileUtils.getFileWithExtension(mRecording.getVideoPath(), FileConfig.MERGED_M4A_EXT);
        ByteBuffer samples = MovieCreator.build(m4a.getPath()).getTracks().get(0).getSamples().get(0).asByteBuffer();
        return samples.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /** One second of 16-bit PCM, one constant value per channel. */
    private static ByteArrayOutputStream pcm(short... channels) {
        // 48000 frames times channels times 2 bytes: 96000 bytes for mono and 192000 for stereo.
        ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_RATE * channels.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The capacity is a whole number of frames, so each pass of the loop writes one complete
        // frame and never overflows.
        while (buffer.hasRemaining()) {
            for (short value : channels) buffer.putShort(value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(buffer.array(), 0, buffer.capacity());
        return out;
    }
}
