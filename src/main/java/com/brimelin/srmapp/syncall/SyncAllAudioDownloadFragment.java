/*
 * Runs one step of a paged flow that downloads a session's audio from the active device and shows
 * progress, result text and a next-step button. onCreate reads the session id (and, from
 * arguments, the auto-start flag), loads the session and the device's Wi-Fi credentials, and
 * builds a SyncAllAudioDownloadHelper whose listener callbacks drive the DownloadAudioView, the
 * step title and message, and the button action. The download starts 200 ms after onCreateView
 * when the auto-start flag is set, or otherwise each time the page becomes visible to the user.
 * BLE state and segment listeners are registered only between onResume and onPause; their failures
 * switch the UI to the no-BLE failure state or open dialogs. The helper is created in onCreate, so
 * onCreate must run before onCreateView and any sync start.
 */
package com.brimelin.srmapp.syncall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.synchronize.DownloadAudioHelperListener;
import com.brimelin.srmapp.synchronize.DownloadState;
import com.brimelin.srmapp.view.DownloadAudioView;

public class SyncAllAudioDownloadFragment extends BaseFragmentStep {
    //CLASS
    public static final String TAG = "SyncAllAudioDownloadFragment";
    /**
     * Key for the auto-start flag in both the arguments and the saved state; the session id is
     * stored under the literal key "session_id".
     */
    public static final String ARG_DO_SYNC_ON_CREATE = "do_sync_on_create";

    //PROPERTIES
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * -1 means no session. onCreate loads the session for ids >= 0, but setUserVisibleHint starts
     * a sync only for ids > 0, so id 0 is loaded yet never synced on visibility.
     */
    protected int mSessionId = -1;
    protected SrmSession mSrmSession;
    private DownloadAudioView mViewDownloadAudio;
    private SyncAllAudioDownloadHelper mDownloadHelper;
    /**
     * Stays empty and the password stays null when no active device exists; both are passed to the
     * helper and to the Wi-Fi check on retry.
     */
    private String mNetworkSSID = "";
    private String mWifiPassword = null;
    private boolean mDoSyncOnCreate = false;
    /**
     * Passed as the last argument to every synchronizeAudioData call and set back to true on each
     * visible hint.
     */
    private boolean mUseResampler = true;
    /**
     * Holds only the stop-transfer dialog so onStop can dismiss it; the offset-failure dialog is
     * not tracked here.
     */
    private AlertDialog mIncompleteAlertDialog = null;

    //CLASS METHODS

    /**
     * Create a new instance
     *
     * @param doSyncOnCreate if you want the synchronization to start at the creation of
     *                       the fragment
     * @param sessionId    session id
     * @return the new fragment
     */
    public static SyncAllAudioDownloadFragment newInstance(boolean doSyncOnCreate, int sessionId) {
        // The flag is set both directly on the instance and in the arguments; onCreate reads it
        // back from the arguments, so both paths end with the same value.
        Bundle args = new Bundle();
        args.putBoolean(ARG_DO_SYNC_ON_CREATE, doSyncOnCreate);
        args.putInt("session_id", sessionId);

        SyncAllAudioDownloadFragment fragment = new SyncAllAudioDownloadFragment();
        fragment.doSyncOnCreate(doSyncOnCreate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Forwards the listener to the helper only if it already exists; a listener set before
     * onCreate reaches just the base class.
     */
    @Override
    public void setToNextPageListener(StepFragmentAdapter.ChangePageListener listener) {
        super.setToNextPageListener(listener);

        if (mDownloadHelper != null) {
            mDownloadHelper.setToNextPageListener(listener);
        }
    }

    //CLASS - LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // A saved state takes priority over the arguments, and from it only the session id is read
        // back.
        if (savedInstanceState != null) {
            mSessionId = savedInstanceState.getInt("session_id");
        } else if (arguments != null) {
            mSessionId = arguments.getInt("session_id", -1);
            mDoSyncOnCreate = arguments.getBoolean(ARG_DO_SYNC_ON_CREATE);
        }
        // A negative id leaves mSrmSession null.
        if (mSessionId >= 0) {
            mSrmSession = mDbManager.getSrmSession(mSessionId);
        }

        // Without an active device the SSID stays empty and the password null.
        SrmDevice device = mSRMManager.getActiveDevice();
        if (device != null) {
            mNetworkSSID = device.getSSID();
            mWifiPassword = device.getWifiPassword();
        }

        mDownloadHelper = new SyncAllAudioDownloadHelper(getActivity());
        // Bridges helper events to the view. Only setDownloadState goes through the handler; the
        // other callbacks touch mViewDownloadAudio directly, which needs onCreateView to have run.
        mDownloadHelper.setDownloadListener(new DownloadAudioHelperListener() {
            @Override
            public void setDownloadState(final DownloadState state) {
                // Posting with zero delay queues the whole UI update on the main thread instead of
                // running it inside the helper's call.
                HANDLER.postDelayed(() -> {
                    // On completion the activity is flagged completed and the progress forced to
                    // full before the state is applied, so the view never shows a finished state
                    // with partial progress.
                    if (state == DownloadState.COMPLETED) {
                        SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();
                        if(activity != null) {
                            activity.setCompleted(true);
                        }
                        mViewDownloadAudio.setProgress(1f);
                    }
                    mViewDownloadAudio.setDownloadState(state);
                    setButtonAction(state);
                    setDownloadStateText(state);
                    updateSkip(state);
                }, 0);
            }

            @Override
            public void setProgress(float progress) {
                mViewDownloadAudio.setProgress(progress);
            }

            @Override
            public void setRemainingTime(int remainingSeconds) {
                // The second argument is always 0.0 here; only the seconds value comes from the
                // helper.
                mViewDownloadAudio.setRemainingTime(remainingSeconds, 0.0);
            }

            @Override
            public void startDownloadTimeTimer() {
                mViewDownloadAudio.startDownloadTimeTimer();
            }

            @Override
            public void stopDownloadTimeTimer() {
                mViewDownloadAudio.stopDownloadTimeTimer();
            }

            @Override
            public void setTitle(int res) {
                mViewDownloadAudio.setCircleTitle(res);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflation sets mRootView, which the lookup below needs.
        inflateLayout(inflater, R.layout.fragment_download_audio);
        setStepNr(3);

        mViewDownloadAudio = (DownloadAudioView) mRootView.findViewById(R.id.view_download_audio);
        mViewDownloadAudio.setViewStepStatus(mViewStepStatus);
        mViewDownloadAudio.setCircleTitleInProgress(R.string.download);
        // Starts in DOWNLOADING, which keeps the next-step button hidden with no click action
        // until the helper reports another state.
        DownloadState initState = DownloadState.DOWNLOADING;
        mViewDownloadAudio.setDownloadState(initState);
        setButtonAction(initState);
        setDownloadStateText(initState);
        mViewDownloadAudio.setProgress(0f);

        // The helper's listeners are set up with the session id before any sync can start,
        // including the delayed auto-start below.
        mDownloadHelper.initListeners(mSessionId);
        if (mDoSyncOnCreate) {
            synchronizeAudioDataDelayed();
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only turned on here; nothing in this fragment turns it off.
        keepScreenOn(true);
        // Registered only while resumed, so BLE failures that arrive while paused do not change
        // the UI.
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed so the dialog does not outlive the visible fragment; the reference is cleared
        // even when none was shown.
        if (mIncompleteAlertDialog != null) {
            mIncompleteAlertDialog.dismiss();
        }
        mIncompleteAlertDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is written here, but onCreate reads only the session id back from the saved
        // state.
        if (outState != null) {
            outState.putBoolean(ARG_DO_SYNC_ON_CREATE, mDoSyncOnCreate);
            outState.putInt("session_id", mSessionId);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Don't do anything if it should sync at start.
        if (!isVisibleToUser || mDoSyncOnCreate) {
            return;
        }

        mUseResampler = true;
        // Each time the page becomes visible with a positive id, another delayed sync is
        // scheduled.
        if (mSessionId > 0) {
            synchronizeAudioDataDelayed();
        }
    }

    //CLASS - ACCESSORS

    /**
     * When you set this value to true, the sync will start at the beginning (onCreate)
     *
     * @param doSync if it should start at onCreate
     */
    public void doSyncOnCreate(boolean doSync) {
        mDoSyncOnCreate = doSync;
    }


    //CLASS - LOGIC
    private void synchronizeAudioDataDelayed() {
        // Waits 200 ms before starting; the fields are read when the runnable runs, not when it is
        // posted.
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDownloadHelper.synchronizeAudioData(mSessionId, mNetworkSSID, true, mUseResampler);
            }
        }, 200);
    }

    /**
     * The button is hidden first and only states with an action make it visible again. DOWNLOADING
     * clears the click listener so an action left from an earlier failed or completed state cannot
     * fire during a new download.
     */
    private void setButtonAction(DownloadState state) {
        setVisibilityNextStepAction(false);
        switch (state) {
            case DOWNLOADING:
                mViewNextStepAction.setText(R.string.go_to_gallery);
                mViewNextStepAction.setOnClickListener(null);
                break;

            case COMPLETED:
                mViewNextStepAction.setText(R.string.go_to_gallery);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finishSynchronization();
                    }
                });
                setVisibilityNextStepAction(true);
                break;

            // A lost BLE connection goes back two pages via onToPrevPage(2) rather than retrying
            // in place.
            case DOWNLOAD_FAILED_NO_BLE:
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onToPrevPage(2);
                        }

                    }
                });
                setVisibilityNextStepAction(true);
                break;

            // Retry first checks the Wi-Fi connection against the device's SSID and password; if
            // it holds, the sync reruns on this page, otherwise the flow steps back one page.
            case DOWNLOAD_FAILED_NO_DATA:
            case DOWNLOAD_FAILED_IO_ERROR:
            case OPUS_TO_WAV_FAILED:
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDlManager.checkWifiConnection(
                                getActivity(), mNetworkSSID, mWifiPassword
                        )) {
                            mDownloadHelper.synchronizeAudioData(mSessionId, mNetworkSSID, true, mUseResampler);
                        } else {
                            if (mListener != null) {
                                mListener.onToPrevPage();
                            }
                        }
                    }
                });
                setVisibilityNextStepAction(true);
                break;

            // Skipping acts like the back key on the hosting activity.
            case NO_SESSION_AVAILABLE:
                mViewNextStepAction.setText(R.string.skip_syncing_process);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
                setVisibilityNextStepAction(true);
                break;

            // Finishes the activity without setting a result, unlike finishSynchronization, which
            // sets RESULT_OK and marks completion first.
            case MISSING_DATA:
                mViewNextStepAction.setText(R.string.go_to_gallery);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                setVisibilityNextStepAction(true);
        }
    }

    /**
     * Sets RESULT_OK and the completed flag before finishing so the caller receives the success
     * result; nothing happens if the fragment is detached.
     */
    private void finishSynchronization() {
        SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();
        if(activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.setCompleted(true);
            activity.finish();
        }
    }

    private void setDownloadStateText(DownloadState state) {
        // Cleared first so the message is blank for any state without a case below.
        mViewStepMsg.setText("");
        switch (state) {
            case DOWNLOADING:
                mViewStepTitle.setText(R.string.download_all_retrieving_last_audio);
                mViewStepMsg.setText(R.string.download_all_intro_msg);
                break;

            case COMPLETED:
                mViewStepTitle.setText(R.string.download_all_retrieving_last_audio);
                // The total is cut to whole seconds, then split: 5,430,000 ms gives 5430 s, hours
                // = 5430 / 3600 = 1, minutes = 5430 / 60 % 60 = 90 % 60 = 30; leftover seconds are
                // dropped.
                long totalRecordingTime = mDownloadHelper.getTotalRecordingTimeInMs() / 1000;
                long minutes = totalRecordingTime / 60 % 60;
                long hours = totalRecordingTime / 3600;
                mViewStepMsg.setText(getResources().getString(R.string.download_all_complete_msg, hours, minutes, mDownloadHelper.getNumRecordingsProcessed()));
                break;

            case DOWNLOAD_FAILED_NO_BLE:
            case DOWNLOAD_FAILED_NO_DATA:
            case DOWNLOAD_FAILED_IO_ERROR:
                mViewStepTitle.setText(R.string.download_all_retrieving_last_audio);
                mViewStepMsg.setText(R.string.download_all_failed_error_msg);
                break;

            case OPUS_TO_WAV_FAILED:
                mViewStepTitle.setText(R.string.download_all_retrieving_last_audio);
                mViewStepMsg.setText(R.string.error_decode_failed_msg);
                break;

            case NO_SESSION_AVAILABLE:
                mViewStepTitle.setText(R.string.download_all_retrieving_last_audio);
                mViewStepMsg.setText(R.string.download_all_no_recordings_available_msg);
                break;

            case MISSING_DATA:
                mViewStepTitle.setText(R.string.download_all_retrieving_last_audio);
                mViewStepMsg.setText(R.string.error_audio_files_missing_msg);
                break;
        }
    }

    private void updateSkip(DownloadState state) {
        switch (state) {
            case DOWNLOADING:
            case COMPLETED:
            case DOWNLOAD_FAILED_NO_BLE:
            case DOWNLOAD_FAILED_NO_DATA:
            case DOWNLOAD_FAILED_IO_ERROR:
            case OPUS_TO_WAV_FAILED:
            case NO_SESSION_AVAILABLE:
            case MISSING_DATA:
                break;
        }
    }

    //CLASS - LISTENERS
    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateWriteSuccess(BleStateCommand command, int requestCode) {
        }

        // A failed state write switches the UI straight to DOWNLOAD_FAILED_NO_BLE, on the calling
        // thread and without going through the helper.
        @Override
        public void onBleStateWriteFailed(BleError error, int requestCode) {
            DownloadState state = DownloadState.DOWNLOAD_FAILED_NO_BLE;
            mViewDownloadAudio.setDownloadState(state);
            setButtonAction(state);
            setDownloadStateText(state);
            updateSkip(state);
        }

        public void onBleStateReadSuccess(BleDeviceState state, int requestCode) {

        }

        // A failed state read is handled exactly like a failed write.
        public void onBleStateReadFailed(int requestCode) {
            DownloadState state = DownloadState.DOWNLOAD_FAILED_NO_BLE;
            mViewDownloadAudio.setDownloadState(state);
            setButtonAction(state);
            setDownloadStateText(state);
            updateSkip(state);
        }
    };

    private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {

        @Override
        public void onBleStopTransferFailed() {
            showStopTransferFailed();
        }

        @Override
        public void onBleSetSegmentOffsetFailed(BleError bleError) {
            // COMMAND_ERROR is ignored here; any other offset error opens the communication-error
            // dialog.
            if (bleError != BleError.COMMAND_ERROR) {
                showSetAudioOffsetFailed();
            }
        }
    };

    //CLASS - HELPERS
    private void showStopTransferFailed() {
        // The dialog can only be closed with OK; storing it lets onStop dismiss it, and a second
        // failure replaces the stored reference.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.stop_audio_transfer_failed_title)
                .setMessage(R.string.stop_audio_transfer_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        mIncompleteAlertDialog = dialog;
        dialog.show();
    }

    /**
     * Not stored, so onStop does not dismiss it; Retry goes back two pages, the same target as the
     * no-BLE retry.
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

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
