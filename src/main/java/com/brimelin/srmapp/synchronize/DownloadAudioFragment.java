/*
 * Runs the audio download step of the SRM synchronize wizard. It starts a DownloadAudioHelper run
 * for the current session and turns each DownloadState the helper reports into progress, a
 * next-step button action, step texts and skip visibility. A download starts either when the view
 * is built (mDoSyncOnCreate) or each time the page becomes visible to the user, in both cases
 * posted 200 ms later on the main thread. BLE state, session and segment failures arrive through
 * three listener adapters, which are registered only between onResume and onPause. A COMPLETED
 * state finishes the activity, first showing a confirm dialog when a recording of the session is
 * still INCOMPLETE.
 */
package com.brimelin.srmapp.synchronize;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.view.DownloadAudioView;

import java.util.List;

/**
 * Fragment responsible for downloading the audio files from the SRM
 */
public class DownloadAudioFragment extends SynchronizeStepFragment {

    // Handler
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static final String TAG = "DownloadAudioFragment";

    /**
     * Key under which mDoSyncOnCreate is written in onSaveInstanceState and read back in onCreate
     * after the fragment is recreated.
     */
    public static final String ARG_DO_SYNC_ON_CREATE = "do_sync_on_create";

    // Views
    private DownloadAudioView mViewDownloadAudio;

    // Helper
    private DownloadAudioHelper mDownloadHelper;

    // WiFi connection info
    private String mNetworkSSID, mWifiPassword;

    // Boolean to trigger audio synchronization
    private boolean mDoSyncOnCreate;

    // Boolean to determine if the WAV Resampler has to be used
    private boolean mUseResampler;

    /**
     * Kept only so onStop can dismiss the incomplete-audio dialog; null whenever no such dialog
     * was shown since the last stop.
     */
    private AlertDialog mIncompleteAlertDialog;

    /**
     * Defaults: the resampler is on and no sync starts on view creation. The SSID stays empty and
     * the password null until onCreate finds the session's SrmDevice.
     */
    public DownloadAudioFragment() {
        mNetworkSSID = "";
        mWifiPassword = null;
        mDoSyncOnCreate = false;
        mUseResampler = true;
        mIncompleteAlertDialog = null;
    }

    /**
     * The flag is set on the field directly as well as in the arguments, so it already holds when
     * onCreateView checks it.
     */
    public static DownloadAudioFragment newInstance(int sessionId, boolean doSyncOnCreate) {
        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);
        args.putBoolean(ARG_DO_SYNC_ON_CREATE, doSyncOnCreate);

        DownloadAudioFragment fragment = new DownloadAudioFragment();
        fragment.doSyncOnCreate(doSyncOnCreate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setToNextPageListener(StepFragmentAdapter.ChangePageListener listener) {
        // The helper is only built in onCreate, so a listener set before then reaches the base
        // class but not mDownloadHelper.
        super.setToNextPageListener(listener);
        if (mDownloadHelper != null) {
            mDownloadHelper.setToNextPageListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the saved state
        if (savedInstanceState != null) {
            // After recreation the saved flag replaces the constructor default; getBoolean yields
            // false if the key is absent.
            mDoSyncOnCreate = savedInstanceState.getBoolean(ARG_DO_SYNC_ON_CREATE);
        }

        // Retrieve the Network SSID from the SrmSession in order to have a valid SSID to use in the #checkWifiConnection call
        if (mSrmSession != null) {
            // If there is no session or no matching device, mNetworkSSID stays "" and
            // mWifiPassword stays null. Both the delayed sync and the retry WiFi check then use
            // those values.
            SrmDevice srmDevice = mDbManager.getSrmDevice(mSrmSession.getSrmId());
            if (srmDevice != null) {
                mNetworkSSID = srmDevice.getSSID();
                mWifiPassword = srmDevice.getWifiPassword();
            }
        }

        // Initialize the download helper
        mDownloadHelper = new DownloadAudioHelper(getActivity());
        // The helper drives every screen change during a download through these callbacks, so they
        // must only run after onCreateView has assigned mViewDownloadAudio.
        mDownloadHelper.setDownloadListener(new DownloadAudioHelperListener() {
            @Override
            public void setDownloadState(DownloadState downloadState) {
                // On COMPLETED the activity is marked completed and the progress is forced to full
                // before setButtonAction runs, because setButtonAction calls
                // finishSynchronization, which may close the activity.
                if (downloadState == DownloadState.COMPLETED) {
                    SynchronizeAudioActivity synchronizeAudioActivity = getSynchronizeAudioActivity(DownloadAudioFragment.this);
                    if (synchronizeAudioActivity != null) {
                        synchronizeAudioActivity.setCompleted(true);
                    }
                    mViewDownloadAudio.setProgress(1f);
                }
                mViewDownloadAudio.setDownloadState(downloadState);
                setButtonAction(downloadState);
                setDownloadStateText(downloadState);
                // Order matters: the view state is set first, then the button, the texts and the
                // skip control, all from the same state value.
                updateSkip(downloadState);
            }

            @Override
            public void setProgress(float progress) {
                mViewDownloadAudio.setProgress(progress);
            }

            @Override
            public void setRemainingTime(int timeInSec) {
                mViewDownloadAudio.setRemainingTime(timeInSec, 0.0);
            }

            @Override
            public void setTitle(int titleResId) {
                mViewDownloadAudio.setCircleTitle(titleResId);
            }

            @Override
            public void startDownloadTimeTimer() {
                mViewDownloadAudio.startDownloadTimeTimer();
            }

            @Override
            public void stopDownloadTimeTimer() {
                mViewDownloadAudio.stopDownloadTimeTimer();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateLayout(inflater, R.layout.fragment_download_audio);
        setStepNr(3);

        mViewDownloadAudio = mRootView.findViewById(R.id.view_download_audio);
        mViewDownloadAudio.setViewStepStatus(mViewStepStatus);
        mViewDownloadAudio.setCircleTitleInProgress(R.string.download);

        // Set screen in initial state
        DownloadState downloadState = DownloadState.DOWNLOADING;
        mViewDownloadAudio.setDownloadState(downloadState);
        setButtonAction(downloadState);
        setDownloadStateText(downloadState);
        mViewDownloadAudio.setProgress(0f);

        // Set listeners
        mDownloadHelper.initListeners(mSessionId);

        // Start synchronizing already
        if (mDoSyncOnCreate) {
            synchronizeAudioDataDelayed();
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so BLE failures only change the screen or open
        // dialogs while the fragment is resumed.
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The reference is cleared after dismissing, so a later stop does nothing unless a new
        // incomplete-audio dialog was created.
        if (mIncompleteAlertDialog != null) {
            mIncompleteAlertDialog.dismiss();
        }

        mIncompleteAlertDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean(ARG_DO_SYNC_ON_CREATE, mDoSyncOnCreate);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only when the page becomes visible and no sync was already scheduled at view creation.
        // Each such call resets the resampler to on, turns it off only when test mode and the
        // no-resampler option are both set, and then schedules a new download.
        if (isVisibleToUser && !mDoSyncOnCreate) {
            mUseResampler = true;
            if (mTestController.isTestModeEnabled() && mTestController.useNoResampler()) {
                mUseResampler = false;
            }

            synchronizeAudioDataDelayed();
        }
    }

    /**
     * Sets whether the audio synchronization starts when the view is created
     */
    public void doSyncOnCreate(boolean doSyncOnCreate) {
        mDoSyncOnCreate = doSyncOnCreate;
    }

    /**
     * Starts the audio synchronization after a short delay
     */
    private void synchronizeAudioDataDelayed() {
        // The runnable reads mSrmSession, mNetworkSSID and mUseResampler when it runs, not when it
        // is posted, so a value changed within the 200 ms is picked up.
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDownloadHelper.synchronizeAudioData(mSrmSession, mNetworkSSID, true, mUseResampler);
            }
        }, 200);
    }

    /**
     * A failed state read and a failed state write both show DOWNLOAD_FAILED_NO_BLE; successful
     * reads and writes change nothing here.
     */
    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateReadFailed(int requestCode) {
            DownloadState downloadState = DownloadState.DOWNLOAD_FAILED_NO_BLE;
            mViewDownloadAudio.setDownloadState(downloadState);
            setButtonAction(downloadState);
            setDownloadStateText(downloadState);
            updateSkip(downloadState);
        }

        @Override
        public void onBleStateReadSuccess(BleDeviceState state, int requestCode) {
        }

        @Override
        public void onBleStateWriteFailed(BleError error, int requestCode) {
            DownloadState downloadState = DownloadState.DOWNLOAD_FAILED_NO_BLE;
            mViewDownloadAudio.setDownloadState(downloadState);
            setButtonAction(downloadState);
            setDownloadStateText(downloadState);
            updateSkip(downloadState);
        }

        @Override
        public void onBleStateWriteSuccess(BleStateCommand command, int requestCode) {
        }
    };

    private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {
        @Override
        public void onBleCloseSessionFailed(BleError error, int handle, int requestCode) {
            // Only the close-session failure is handled; the dialog is informational and changes
            // no download state.
            showCloseSessionFailed();
        }
    };

    private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {

        @Override
        public void onBleSetSegmentOffsetFailed(BleError error) {
            // COMMAND_ERROR is ignored; any other offset error opens the communication-error
            // dialog, whose retry steps back a page.
            if (error != BleError.COMMAND_ERROR) {
                showSetAudioOffsetFailed();
            }
        }

        @Override
        public void onBleStopTransferFailed() {
            showStopTransferFailed();
        }
    };

    /**
     * The button is hidden first; only the failure states, NO_SESSION_AVAILABLE and MISSING_DATA
     * show it again. DOWNLOADING keeps it hidden with no handler, and COMPLETED leaves it hidden
     * while the activity finishes.
     */
    private void setButtonAction(DownloadState downloadState) {
        setVisibilityNextStepAction(false);

        switch (downloadState) {
            case DOWNLOADING:
                mViewNextStepAction.setText(R.string.go_to_gallery);
                mViewNextStepAction.setOnClickListener(null);
                break;
            case COMPLETED:
                finishSynchronization();
                break;
            case DOWNLOAD_FAILED_NO_BLE:
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // A BLE failure goes back through onToPrevPage(2) instead of retrying
                            // in place as the data and decode failures do.
                            mListener.onToPrevPage(2);
                        }
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case DOWNLOAD_FAILED_NO_DATA:
            case DOWNLOAD_FAILED_IO_ERROR:
            case OPUS_TO_WAV_FAILED:
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Retry restarts the download at once, without the 200 ms delay, if
                        // checkWifiConnection succeeds for the device's SSID and password.
                        // Otherwise it steps back one page through onToPrevPage().
                        if (mDlManager.checkWifiConnection(getActivity(), mNetworkSSID, mWifiPassword)) {
                            mDownloadHelper.synchronizeAudioData(mSrmSession, mNetworkSSID, true, mUseResampler);
                        } else {
                            if (mListener != null) {
                                mListener.onToPrevPage();
                            }
                        }
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case NO_SESSION_AVAILABLE:
                mViewNextStepAction.setText(R.string.skip_syncing_process);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Without a session, skipping simply behaves like pressing back in the
                        // hosting activity.
                        getActivity().onBackPressed();
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case MISSING_DATA:
                mViewNextStepAction.setText(R.string.go_to_gallery);
                // With files missing, the only way on is to close the activity.
                mViewNextStepAction.setOnClickListener(v -> getActivity().finish());
                setVisibilityNextStepAction(true);
                break;
        }
    }

    /**
     * Every path marks the activity completed and finishes it. The difference is whether the user
     * must first confirm a dialog about incomplete recordings.
     */
    private void finishSynchronization() {
        if (mSrmSession != null) {
            // Check for any incomplete audio files
            boolean hasIncompleteAudio = false;
            List<SrmRecording> srmRecordings = mDbManager.getSrmRecordings(mSrmSession.getId());
            // Stops at the first INCOMPLETE recording. For example, with three recordings where
            // the second is INCOMPLETE, the loop breaks on the second and the dialog is shown. An
            // empty list leaves the flag false and finishes at once.
            for (SrmRecording srmRecording : srmRecordings) {
                if (srmRecording.getStateEnum() == RecordingState.INCOMPLETE) {
                    hasIncompleteAudio = true;
                    break;
                }
            }

            if (!hasIncompleteAudio) {
                SynchronizeAudioActivity synchronizeAudioActivity = getSynchronizeAudioActivity(this);
                if (synchronizeAudioActivity != null) {
                    synchronizeAudioActivity.setCompleted(true);
                }

                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so only the OK button dismisses it, and OK both marks completion
                // and finishes the activity.
                builder.setTitle(R.string.synchronize_audio)
                        .setMessage(R.string.srm_incomplete_audio_download)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, id) -> {
                            SynchronizeAudioActivity synchronizeAudioActivity1 = getSynchronizeAudioActivity(DownloadAudioFragment.this);
                            if (synchronizeAudioActivity1 != null) {
                                synchronizeAudioActivity1.setCompleted(true);
                            }
                            getActivity().finish();
                        });
                // Stored so onStop can dismiss it if the fragment stops before the user answers.
                mIncompleteAlertDialog = builder.create();
                mIncompleteAlertDialog.show();
            }
        } else {
            // With no session there are no recordings to check, so completion is recorded and the
            // activity closes directly.
            SynchronizeAudioActivity synchronizeAudioActivity = getSynchronizeAudioActivity(this);
            if (synchronizeAudioActivity != null) {
                synchronizeAudioActivity.setCompleted(true);
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private void setDownloadStateText(DownloadState downloadState) {
        // The message is cleared first, so COMPLETED and any state without a case end up with an
        // empty message. The title is the same step-3 title in every case.
        mViewStepMsg.setText("");

        switch (downloadState) {
            case DOWNLOADING:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.connect_srm_step_3_msg);
                break;
            case COMPLETED:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                break;
            case DOWNLOAD_FAILED_NO_BLE:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.error_download_failed_msg);
                break;
            case DOWNLOAD_FAILED_NO_DATA:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.error_download_failed_msg);
                break;
            case DOWNLOAD_FAILED_IO_ERROR:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.error_download_failed_msg);
                break;
            case OPUS_TO_WAV_FAILED:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.error_decode_failed_msg);
                break;
            case NO_SESSION_AVAILABLE:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.error_session_unknown_msg);
                break;
            case MISSING_DATA:
                mViewStepTitle.setText(R.string.connect_srm_step_3);
                mViewStepMsg.setText(R.string.error_audio_files_missing_msg);
                break;
        }
    }

    private void updateSkip(DownloadState downloadState) {
        // Skip is hidden first and shown again only while downloading or after a download, BLE or
        // decode failure. It stays hidden for COMPLETED, NO_SESSION_AVAILABLE and MISSING_DATA.
        showSkip(false, DownloadAudioFragment.this);

        switch (downloadState) {
            case DOWNLOADING:
                showSkip(true, DownloadAudioFragment.this);
                break;
            case DOWNLOAD_FAILED_NO_BLE:
            case DOWNLOAD_FAILED_NO_DATA:
            case DOWNLOAD_FAILED_IO_ERROR:
            case OPUS_TO_WAV_FAILED:
                showSkip(true, DownloadAudioFragment.this);
                break;
        }
    }

    private void showCloseSessionFailed() {
        // OK only dismisses the dialog; the download state and the page stay unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.close_session_failed_title)
                .setMessage(R.string.close_session_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    private void showStopTransferFailed() {
        // Same pattern as the close-session dialog: informational, not cancelable, dismissed by
        // OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.stop_audio_transfer_failed_title)
                .setMessage(R.string.stop_audio_transfer_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Public, unlike the other dialogs; retry steps back with onToPrevPage(2) when a page listener
     * is set, and otherwise just closes the dialog.
     */
    public void showSetAudioOffsetFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.communication_error_title)
                .setMessage(R.string.communication_error_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onToPrevPage(2);
                        }
                    }
                });
        builder.create().show();
    }
}
