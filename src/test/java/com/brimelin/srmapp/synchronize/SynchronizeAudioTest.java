package com.brimelin.srmapp.synchronize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.encoder.OpusToWav;
import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.download.AudioSegment;
import com.brimelin.srmapp.download.DownloadAudioClient;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.stubs.srm.SrmStandIn;
import com.brimelin.srmapp.syncall.SyncAllAudioActivity;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A recorded SRM session (the stand-in's, with a click 2 s after it opened) is
 * downloaded over the stand-in's Wi-Fi server, decoded to WAV and marked synced.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeAudioTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private DatabaseManager mDb;
    private SrmStandIn mSrm;
    private SrmDevice mDevice;

    @Before
    public void setUp() {
        mDb = DatabaseManager.getInstance(mApp);
    }

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    /** Runs the main looper until done, for at most maxMs of looper time. */
    private static void runUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The SRM as calibration leaves it, with one 4 s session that closed now; returns its handle. */
    private int recordedSrm() throws InterruptedException {
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mSrm = SrmStandIn.install(mApp);
        mSrm.setBuildVersion("1.4-" + BuildUtils.getBuildVersionInImg(mApp));
        short[] click = new short[4 * 48000];
        for (int i = 2 * 48000; i < 2 * 48000 + 240; i++) {
            click[i] = 20000;
        }
        mSrm.setSignal(click);
        PrefUtils.setRssiThreshold(mApp, 60);
        PrefUtils.setAudioOffsetInMs(mApp, CameraType.BACK_CAMERA, 100);
        runUntil(() -> false, 5000);
        mDevice = SrmDevice.create(mSrm.getDeviceId(), mSrm.getName());
        mDb.saveSrmDevice(mDevice);
        return mSrm.recordSession(4000);
    }

    /** The session with a 2 s video taken from 1 s to 3 s into it, as the recording job stores it. */
    private SrmRecording recordedVideo(int handle) throws Exception {
        SrmSession session = SrmSession.create(mDevice.getId(), handle, SessionType.DEFAULT);
        session.setSubtractTimeMs(0);
        session.setStateEnum(SessionState.FINISHED);
        mDb.saveSrmSession(session);
        SrmRecording rec = SrmRecording.create(session.getId(), RecordingType.VIDEO);
        rec.setCameraTypeEnum(CameraType.BACK_CAMERA);
        rec.setBeginTs(SystemClock.elapsedRealtime() - 3000);
        rec.setEndTs(SystemClock.elapsedRealtime() - 1000);
        rec.setStateEnum(RecordingState.TO_BE_DOWNLOADED);
        File video = FileUtils.getFile(rec.getDateAdded(), FileConfig.VIDEO_MP4);
        Files.write(video.toPath(), new byte[] {0});
        rec.setVideoPath(video.getPath());
        mDb.saveSrmRecording(rec);
        ByteArrayOutputStream phone = new ByteArrayOutputStream();
        phone.write(new byte[2 * 2 * 48000]);
        WavEncoder.createWavFile(phone, FileUtils.createFileWithExtension(video, FileConfig.MOBILE_WAV_EXT), 48000, 1);
        return rec;
    }

    private Activity startSync(SrmRecording rec) {
        return Robolectric.buildActivity(SynchronizeAudioActivity.class, new Intent(mApp, SynchronizeAudioActivity.class)
                .putExtra("session_id", rec.getSessionId())).setup().get();
    }

    /** The samples of a mono or the right channel of a stereo WAV, after checking its header. */
    private static short[] wav(File file, int channels) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
        assertEquals(channels, b.getShort(22));
        assertEquals(48000, b.getInt(24));
        assertEquals(b.capacity() - 44, b.getInt(40));
        short[] samples = new short[(b.capacity() - 44) / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = b.getShort(44 + 2 * (i * channels + channels - 1));
        }
        return samples;
    }

    /** The shown view with this text, or null. */
    private static View shown(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int peakAt(short[] samples) {
        int at = 0;
        for (int i = 0; i < samples.length; i++) {
            at = Math.abs(samples[i]) > Math.abs(samples[at]) ? i : at;
        }
        return at;
    }

    @Test
    public void syncSessionWritesTrimmedWavsAndMarksRecordingSynced() throws Exception {
        SrmRecording rec = recordedVideo(recordedSrm());
        Activity activity = startSync(rec);
        runUntil(activity::isFinishing, 20000);

        rec = mDb.getSrmRecording(rec.getId());
        assertEquals(RecordingState.SYNCED, rec.getStateEnum());
        // The SRM's segment: the video's times widened by 500 ms on each side
        assertEquals(rec.getBeginTs() - 500, rec.getBeginTsFromSrm());
        assertTrue(rec.getEndTsFromSrm() >= rec.getEndTs() + 500);
        // The SRM audio trimmed to the 2 s video, moved by the calibration offset (100 ms): the
        // click 1 s into the video is heard 1.1 s into the WAV
        short[] srm = wav(FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.SRM_WAV_EXT), 1);
        assertEquals(2 * 48000, srm.length, 240);
        assertEquals(1100 * 48, peakAt(srm), 240);
        // The mix: phone audio left, the SRM audio right, the same click
        assertEquals(peakAt(srm), peakAt(wav(FileUtils.getFileWithExtension(rec.getVideoPath(), FileConfig.MIX_WAV_EXT), 2)));
    }

    @Test
    public void downloadCutShowsErrorAndTryAgainCompletes() throws Exception {
        SrmRecording rec = recordedVideo(recordedSrm());
        mSrm.cutDownloadsAfter(50000);
        Activity activity = startSync(rec);
        String error = mApp.getString(R.string.error_download_failed_msg);
        runUntil(() -> shown(activity.getWindow().getDecorView(), error) != null, 30000);
        assertTrue(shown(activity.getWindow().getDecorView(), error) != null);
        assertTrue(mDb.getSrmRecording(rec.getId()).getStateEnum() != RecordingState.SYNCED);

        mSrm.cutDownloadsAfter(-1);
        shown(activity.getWindow().getDecorView(), mApp.getString(R.string.try_again)).performClick();
        runUntil(activity::isFinishing, 20000);
        assertEquals(RecordingState.SYNCED, mDb.getSrmRecording(rec.getId()).getStateEnum());
    }

    /** Resampled to the phone's clock, the SRM's WAV keeps the end of its audio. */
    @Test
    public void resampledWavKeepsTheEndOfTheAudio() throws Exception {
        mSrm = SrmStandIn.install(mApp);
        File opus = new File(mApp.getCacheDir(), "drift.opus");
        Files.write(opus.toPath(), mSrm.getSessionAudio(mSrm.recordSession(4000)));
        File wav = new File(mApp.getCacheDir(), "drift.wav");
        // 4 s of SRM audio took 4.2 s on the phone's clock: it is resampled to about 45714 Hz
        assertTrue(new OpusToWav(null, OpusToWav.DecoderType.CUSTOM, EncodingType.OPUS_TO_WAV, null)
                .execute(opus, wav, 0, 4200, 0, 4200, true));
        assertEquals(4000 * 45714 / 1000, wav(wav, 1).length, 480);
    }

    /** A packet lost on the way from the SRM is reported, and its place is kept for its re-download. */
    @Test
    public void lostPacketIsReportedAndItsPlaceKept() throws Exception {
        File opus = new File(mApp.getCacheDir(), "lost.opus");
        AudioSegment segment = new AudioSegment(null, 0, 0, 0, 3 * 1396, opus);
        DownloadAudioClient client = new DownloadAudioClient(null, null);
        client.addSegment(segment);
        client.setActiveSegment(0);
        client.setBytesToDownload(3 * 1396);
        // Each packet is its storage offset (little-endian) and 1396 audio bytes; the second is lost
        byte[] audio = new byte[1396];
        Arrays.fill(audio, (byte) 7);
        ByteBuffer packets = ByteBuffer.allocate(2 * 1400).order(ByteOrder.LITTLE_ENDIAN);
        packets.putInt(0).put(audio).putInt(2 * 1396).put(audio);
        assertEquals(WriteDataState.COMPLETED_WITH_LOST_PACKETS, client.onData(packets.array(), packets.capacity()));
        client.onClose(WriteDataState.COMPLETED_WITH_LOST_PACKETS);

        assertEquals(1396, segment.getMissingSegments().get(0).getWriteOffset());
        byte[] file = Files.readAllBytes(opus.toPath());
        assertEquals(3 * 1396, file.length);
        assertEquals(0, file[1396]);
        assertEquals(7, file[2 * 1396]);
    }

    @Test
    public void syncAllDownloadsEverySessionOfTheSrm() throws Exception {
        recordedSrm();
        runUntil(() -> false, 1000);
        mSrm.recordSession(500);
        // As Settings opens it to sync the last known audio
        ActivityController<SyncAllAudioActivity> controller = Robolectric.buildActivity(SyncAllAudioActivity.class,
                new Intent(mApp, SyncAllAudioActivity.class).putExtra("auto_continue", true)).setup();
        // A configuration change recreates the screen while the audio downloads; the download
        // goes on in the same session
        runUntil(() -> false, 1000);
        Activity activity = controller.recreate().get();
        // Once all is synced, the user goes to the gallery
        String toGallery = mApp.getString(R.string.go_to_gallery);
        runUntil(() -> shown(activity.getWindow().getDecorView(), toGallery) != null, 30000);
        shown(activity.getWindow().getDecorView(), toGallery).performClick();
        assertTrue(activity.isFinishing());

        // Each recording ends in a session of its own
        List<SrmRecording> recs = new ArrayList<>();
        List<SrmSession> sessions = mDb.getSrmSessionsBySrmId(mDevice.getId());
        assertEquals(2, sessions.size());
        for (SrmSession session : sessions) {
            assertEquals(1, mDb.getSrmRecordings(session.getId()).size());
            recs.add(mDb.getSrmRecordings(session.getId()).get(0));
        }
        recs.sort(Comparator.comparingLong(SrmRecording::getBeginTsFromSrm));
        for (int i = 0; i < 2; i++) {
            SrmRecording rec = recs.get(i);
            long lengthMs = i == 0 ? 4000 : 500;
            assertEquals(RecordingState.SYNCED, rec.getStateEnum());
            // The SRM's times of the session are stored, and the WAV holds all of its audio
            assertEquals(lengthMs, rec.getEndTsFromSrm() - rec.getBeginTsFromSrm());
            File opus = new File(rec.getFilePathOpus());
            short[] srm = wav(new File(opus.getParent(), FileUtils.stripExtension(opus.getName()) + FileConfig.SRM_WAV_EXT.mExt), 1);
            assertEquals(lengthMs * 48, srm.length);
            if (i == 0) {
                assertEquals(2 * 48000, peakAt(srm), 240);
            }
        }
    }
}
