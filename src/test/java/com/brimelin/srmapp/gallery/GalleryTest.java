/*
 * Drives the gallery end to end under Robolectric, using database rows and real files written by
 * session(). Each stored session is finished and holds synced video recordings, dated from the
 * shared mTime counter. The first test launches MainActivity and opens a session by building
 * GallerySessionActivity from the intent the click recorded. It then deletes one recording and
 * shares the other, checking screens, rows and files after each step. layout() forces the
 * RecyclerViews to bind their rows, and idle() runs posted work before each check. The second test
 * checks that the sync screen's result makes MainActivity open the synced session only once.
 */
package com.brimelin.srmapp.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.recording.SessionHelper;
import com.brimelin.srmapp.synchronize.SynchronizeAudioActivity;
import com.brimelin.srmapp.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

/**
 * From MainActivity's Gallery page: open a session, delete one of its recordings, share another.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The app's database singleton: session() writes through it and the assertions read back
     * through it.
     */
    private final DatabaseManager mDb = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Fake clock shared by every session() call: each session adds 60 s and each recording 1 s, so
     * no two dates are equal. From 1_500_000_000_000, session(2) is dated ...060_000 with
     * recordings at ...061_000 and ...062_000, and session(1) is dated ...122_000.
     */
    private long mTime = 1_500_000_000_000L;

    @Test
    public void openSessionDeleteAndShareRecordings() throws Exception {
        // first is stored earlier, so in the newest-first list it sits at adapter position 1,
        // which the click below relies on.
        SrmSession first = session(2);
        SrmSession second = session(1);

        // Runs before anything builds a content URI, so the share URI below is built against this
        // test's folders.
        clearFileProviderRoots();
        // Permissions are granted before the activity is built, so its startup already sees them
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // setup() takes the activity through create, start, resume and visible; the launcher
        // intent matches a start from the home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main.findViewById(R.id.layout_navigation_gallery).performClick();
        // Switching tabs posts work; idling runs it so the sessions adapter is filled before
        // counting.
        idle();
        RecyclerView sessions = main.findViewById(R.id.recycler_sessions);
        // Both stored sessions are FINISHED and have recordings, so both are listed.
        assertEquals(2, sessions.getAdapter().getItemCount());

        // Open the second session's row (sessions are listed newest first)
        layout(sessions);
        sessions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_item_session).performClick();
        // Robolectric does not start activities; the click only records the intent, which is read
        // back here and used to build the session screen by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GallerySessionActivity.class.getName(), open.getComponent().getClassName());
        // session_id carries the database id; the -1 default makes a missing extra fail the check.
        assertEquals(first.getId(), open.getIntExtra("session_id", -1));
        GallerySessionActivity sessionScreen = Robolectric.buildActivity(GallerySessionActivity.class, open).setup().get();
        RecyclerView recordings = sessionScreen.findViewById(R.id.recycler_recordings);
        assertEquals(2, recordings.getAdapter().getItemCount());

        // Long press selects a recording; delete and confirm
        layout(recordings);
        // The recording is captured before deletion so its id and file paths can still be checked
        // once its row is gone.
        SrmRecording deleted = ((RecordingItemAdapter.RecordingItemViewHolder) recordings.findViewHolderForAdapterPosition(0)).getRecordingItem().mRecording;
        recordings.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        sessionScreen.findViewById(R.id.img_delete_recordings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the posted deletion work finish before the adapter, database and files are checked.
        idle();
        assertEquals(1, recordings.getAdapter().getItemCount());
        assertEquals(1, mDb.getSrmRecordings(first.getId()).size());
        assertEquals(null, mDb.getSrmRecording(deleted.getId()));
        // The video file and its mix WAV beside it must both be removed along with the row.
        assertFalse(new File(deleted.getVideoPath()).exists());
        assertFalse(FileUtils.getFileWithExtension(deleted.getVideoPath(), FileConfig.MIX_WAV_EXT).exists());
        // The session keeps one recording, so it still counts among finished sessions with
        // recordings; both sessions remain.
        assertEquals(2, mDb.getSrmSessionsByStatesAndRecordingsPresent(new SessionState[]{SessionState.FINISHED}).size());

        // Back in the gallery, the session's row shows the recording left
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(sessionScreen).getResultIntent());
        // receiveResult hands the session screen's result to MainActivity; idling runs the refresh
        // it triggers before the row is laid out again.
        idle();
        layout(sessions);
        // Each session row holds its own nested recordings list, which must now show only the
        // recording left.
        RecyclerView row = sessions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_recordings);
        assertEquals(1, row.getAdapter().getItemCount());

        // Share the one left
        layout(recordings);
        // The only row left for the session, read from the database to get the path the share URI
        // must point at.
        SrmRecording kept = mDb.getSrmRecordings(first.getId()).get(0);
        recordings.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        sessionScreen.findViewById(R.id.img_share_recordings).performClick();
        // Sharing starts a chooser wrapping an ACTION_SEND intent whose stream extra is a content
        // URI.
        Intent chooser = shadowOf(sessionScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        // Only the URI's path must end with the video file's name; the full URI string is the
        // failure message.
        assertTrue(uri.toString(), uri.getPath().endsWith(new File(kept.getVideoPath()).getName()));
        idle();
        // After sharing and idling, the options bar for the selection is hidden again.
        assertEquals(View.GONE, sessionScreen.findViewById(R.id.layout_session_options).getVisibility());
    }

    @Test
    public void syncResultOpensTheSyncedSession() throws Exception {
        // One finished session with one recording to synchronize.
        SrmSession synced = session(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // End session, "Synchronize SRM audio": the sync screen opens for its result
        SessionHelper.synchronizeSession(main.get(), main.get(), synced);
        // The intent the helper started for the sync screen; MainActivity is then paused and
        // stopped, as it would be beneath that screen.
        Intent sync = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        // Building the sync screen from that intent lets it set its result code and intent, which
        // are read back below.
        SynchronizeAudioActivity syncScreen = Robolectric.buildActivity(SynchronizeAudioActivity.class, sync).setup().get();

        // As Android does, the result reaches the main screen before it resumes
        main.restart();
        // The result is delivered after restart but before resume, the order Android uses.
        shadowOf(main.get()).receiveResult(sync, shadowOf(syncScreen).getResultCode(), shadowOf(syncScreen).getResultIntent());
        // Drops every intent recorded so far, so the next read sees only what the result triggers
        // on resume.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.resume();
        idle();
        // MainActivity opens the session only after resume and idling, with the synced session's
        // id as session_id.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GallerySessionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(synced.getId(), open.getIntExtra("session_id", -1));
        // Once: the gallery shown again opens nothing
        main.pause().resume();
        // A second pause and resume must start nothing: the result is acted on once.
        idle();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
    }

    /** A finished session with synced video recordings and their files. */
    private SrmSession session(int numRecordings) throws Exception {
        // The -1 arguments are passed as they stand; the id the recordings below use is read from
        // the session after saveSrmSession.
        SrmSession session = SrmSession.create(-1, -1, SessionType.DEFAULT);
        session.setDateAdded(new Date(mTime += 60_000));
        session.setStateEnum(SessionState.FINISHED);
        mDb.saveSrmSession(session);
        for (int i = 0; i < numRecordings; i++) {
            SrmRecording recording = SrmRecording.create(session.getId(), RecordingType.VIDEO);
            Date date = new Date(mTime += 1_000);
            recording.setDateAdded(date);
            recording.setStateEnum(RecordingState.SYNCED);
            // Each recording gets a small video file and a 44-byte zero-filled mix WAV beside it,
            // so the delete test can check that both vanish.
            File video = FileUtils.getFile(date, FileConfig.VIDEO_MP4);
            Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
            Files.write(FileUtils.createFileWithExtension(video, FileConfig.MIX_WAV_EXT).toPath(), new byte[44]);
            recording.setVideoPath(video.getPath());
            // The video path is also stored as the thumbnail path.
            recording.setVideoPathThumb(video.getPath());
            recording.setRecordingLengthMs(3000);
            mDb.saveSrmRecording(recording);
        }
        return session;
    }

    /** Robolectric gives each test new folders, but FileProvider keeps the roots it first read. */
    public static void clearFileProviderRoots() throws Exception {
        // sCache is a private static field: it is made accessible and read with a null instance,
        // then cleared so FileProvider reads its roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void layout(RecyclerView view) {
        // Measures and lays out at a fixed 1080×1920, so the RecyclerView binds view holders;
        // otherwise findViewHolderForAdapterPosition returns null, since nothing draws in the
        // test.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
