/*
 * Runs a step-by-step download of all audio from the active SRM. onCreate creates or restores one
 * DOWNLOAD_ALL session and hands its id to the fragment adapter. Callers then report each found
 * recording through addAudioTransferRecording, which saves a TO_BE_DOWNLOADED recording row and
 * keeps the transfer in a list. The session id, that list and the completion flag survive
 * recreation through the saved-instance Bundle. Leaving by back is blocked behind a confirm dialog
 * until setCompleted or setCloseConfirmed unlocks it.
 */
package com.brimelin.srmapp.syncall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivitySteps;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Downloads all audio from the active SRM into a DOWNLOAD_ALL session. Sessions of that type are
 * discarded in onDestroy, unless the activity is only recreated for a configuration change.
 */
public class SyncAllAudioActivity extends BaseActivitySteps {

    private DatabaseManager mDbManager;
    private ArrayList<AudioTransferRecording> mAudioTransferRecordings;
    /**
     * -1 means no session yet; onCreate creates a new session for any value of 0 or below.
     */
    private int mSessionId = -1;
    private boolean mIsCompleted = false;
    /**
     * Not saved in the Bundle, so a recreated activity asks for confirmation again.
     */
    private boolean mIsCloseConfirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that any exit reports canceled unless a later step sets another result.
        setResult(RESULT_CANCELED);

        setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));

        mDbManager = DatabaseManager.getInstance(this);

        showBackButton(false);
        if (mToolbar != null) {
            float logicalDensity = mRes.getDisplayMetrics().density;
            // Converts 8 dp of right padding to pixels; at a density of 2.0 this is 16 px.
            mToolbar.setPadding(0, 0, (int) (8 * logicalDensity), 0);
        }

        if (savedInstanceState != null) {
            // A restored positive id skips the session creation below, keeping the session created
            // before recreation.
            mSessionId = savedInstanceState.getInt("session_id", -1);
            // This can come back null if no recording had been added before the state was saved.
            mAudioTransferRecordings = savedInstanceState.getParcelableArrayList("audio_recordings");
            mIsCompleted = savedInstanceState.getBoolean("is_completed", false);
        }

        if (mSessionId <= 0) {
            SrmDevice device = mSRMManager.getActiveDevice();
            // The current session is finished before the new one replaces it as the active
            // session.
            mSRMManager.finishActiveSession();
            // With no active device the session is stored with SRM id -1, and
            // addAudioTransferRecording fills in the device id later.
            SrmSession session = SrmSession.create(device == null ? -1 : device.getId(),
                    -1, SessionType.DOWNLOAD_ALL);
            session.setIsMaster(true);
            session.setSubtractTimeMs(0L);

            // The session is saved before its id is read and handed to the adapter and the
            // recordings.
            mDbManager.saveSrmSession(session);

            mSessionId = session.getId();

            mSRMManager.setActiveSession(session);
        }

        // Setup adapter
        mAdapter = new SyncAllAudioFragmentAdapter(getFragmentManager(), mListener, mSessionId);

        // Setup view pagers along with adapter
        mViewPagerFragments.setAdapter(mAdapter);

        setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
        setActivityTitle(getString(R.string.download_all_retrieving_audio));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A recreation for a configuration change keeps the session that the saved id points to.
        if (!isChangingConfigurations()) {
            discardDownloadAllSessions();
        }
    }

    private void discardDownloadAllSessions() {
        DatabaseManager.getInstance(this).deleteDownloadAllSessions();
        // Clears ready-to-record and the active session, which pointed at the session just
        // deleted.
        mSRMManager.setReadyToRecord(false);
        mSRMManager.setActiveSession(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("session_id", mSessionId);
            outState.putParcelableArrayList("audio_recordings", mAudioTransferRecordings);
            outState.putBoolean("is_completed", mIsCompleted);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops each time the screen leaves the foreground; in test mode the screen is
        // kept on.
        mSRMManager.bleStopScanning();
        if (!mTestController.isTestModeEnabled()) {
            keepScreenOn(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Teardown runs after super.onBackPressed: it cancels the mixer tasks, disconnects BLE,
        // sets the state to IDLE and reconnects to the last network if required.
        if (mIsCompleted || mIsCloseConfirmed) {
            super.onBackPressed();
            AudioMixerManager.getInstance(this).cancelTasks();
            mSRMManager.bleDisconnect();
            mSRMManager.setConnectionState(SrmConnectionState.IDLE);
            mDlManager.connectToLastNetworkIfRequired();
        } else {
            showRetrievingLastAudioNotCompletedDialog();
        }
    }

    public ArrayList<AudioTransferRecording> getAudioTransferRecordings() {
        return mAudioTransferRecordings;
    }

    private void showRetrievingLastAudioNotCompletedDialog() {
        AlertDialog.Builder syncAlertBuilder = new AlertDialog.Builder(this);

        syncAlertBuilder.setTitle(R.string.sync_not_completed_title)
                .setMessage(R.string.download_all_not_completed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.download_all_not_completed_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Continue leaves the flag false, so the next back press shows this dialog
                        // again.
                        mIsCloseConfirmed = false;
                    }
                })
                .setNegativeButton(R.string.sync_not_completed_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mIsCloseConfirmed = true;
                        // Setting the flag first makes this call take the closing branch instead
                        // of reopening the dialog.
                        onBackPressed();
                    }
                });

        AlertDialog resetDialog = syncAlertBuilder.create();
        resetDialog.show();
    }

    public void addAudioTransferRecording(AudioTransferRecording audioTransferRecording) {
        // The list is created on first use, even if the transfer is then dropped below.
        if (mAudioTransferRecordings == null) {
            mAudioTransferRecordings = new ArrayList<>();
        }

        SrmDevice activeDevice = mSRMManager.getActiveDevice();

        // Without an active device the transfer is dropped: no row is saved and nothing is added
        // to the list.
        if (activeDevice == null) {
            return;
        }

        if (mSessionId > 0) {
            SrmSession session = mDbManager.getSrmSession(mSessionId);

            // A session created while no device was active gets the device id when its first
            // recording arrives.
            if (session.getSrmId() == -1) {
                session.setSrmId(activeDevice.getId());

                mDbManager.saveSrmSession(session);
            }
        }

        SrmRecording srmRecording = SrmRecording.create(mSessionId, RecordingType.AUDIO);

        srmRecording.setBeginTs(audioTransferRecording.getStartTime());
        srmRecording.setEndTs(audioTransferRecording.getEndTime());
        // The working timestamps and the SRM-reported timestamps both start equal to the
        // transfer's times.
        srmRecording.setBeginTsFromSrm(audioTransferRecording.getStartTime());
        srmRecording.setEndTsFromSrm(audioTransferRecording.getEndTime());
        srmRecording.setStateEnum(RecordingState.TO_BE_DOWNLOADED);

        mDbManager.saveSrmRecording(srmRecording);

        // The id read after saving links the transfer to its row, and it travels with the transfer
        // through the Parcel.
        audioTransferRecording.setSrmRecordingId(srmRecording.getId());

        mAudioTransferRecordings.add(audioTransferRecording);
    }

    public boolean hasRecordings() {
        return mAudioTransferRecordings != null && mAudioTransferRecordings.size() > 0;
    }

    public long getRecordingsTotalBytes() {
        long size = 0;
        // Sums the sizes, returning 0 for a null or empty list; transfers of 1000 and 2500 bytes
        // give 3500.
        if (hasRecordings()) {

            for (AudioTransferRecording recording : mAudioTransferRecordings) {
                size += recording.getSizeInBytes();
            }
        }

        return size;
    }

    /**
     * Setting this to true lets the next back press close without the dialog.
     */
    public void setCompleted(boolean completed) {
        mIsCompleted = completed;
    }

    public void setCloseConfirmed(boolean closeConfirmed) {
        mIsCloseConfirmed = closeConfirmed;
    }
}
