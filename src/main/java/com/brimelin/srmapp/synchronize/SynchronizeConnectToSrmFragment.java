/*
 * Drives the synchronize step that reconnects to the recorder a stored session belongs to and
 * prepares its audio segments for download. After connecting, the BLE callbacks form a chain:
 * version properties check the device and firmware, generic properties request the session list,
 * then the session is selected, a recording is stopped if needed, a second time sync may run, and
 * finally the segments are requested. The last segment callback enables the next step only when
 * there is data and enough storage. The dialogs share one field so that only one is visible at a
 * time. Listeners are attached in onResume and detached in onPause, so callbacks reach this
 * fragment only while it is resumed.
 */
package com.brimelin.srmapp.synchronize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.recording.SessionHelper;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.adapter.UserInteractionListenerAdapter;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestCommandListener;
import com.brimelin.srmapp.utils.FirmwareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Connect step for audio synchronization. It narrows which recorder may connect and answers
 * test-framework commands for the CONNECT_SYNC and CONNECT_WIFI steps.
 */
public class SynchronizeConnectToSrmFragment extends ConnectToSrmFragment implements TestCommandListener {

    /**
     * Stays false until the delayed task posted in setUserVisibleHint runs, so onResume restarts
     * scanning only after that first delayed restart.
     */
    protected boolean mIsAllowedToReScan = false;
    /**
     * The dialog currently shown, if any. Every show method returns early while it is still
     * showing, so a second error that arrives during an open dialog is dropped rather than
     * stacked.
     */
    private AlertDialog mVisibleDialog;
    /**
     * Set once all segments are added with a positive size. setupSearchView clears it whenever BLE
     * is not connected, and while it is true the search view keeps its connected look.
     */
    private boolean mIsConnectCompleted = false;
    /**
     * -1 means no session. The SrmSession is loaded in onCreate only for values of 0 or more.
     */
    protected int mSessionId = -1;
    /**
     * Read by most callbacks below without a null check, so the flow expects onCreate to have
     * found a session for mSessionId.
     */
    protected SrmSession mSrmSession;
    /**
     * Device ids already refused for weak signal. The list is never cleared, so each device
     * triggers the wrong-SRM path at most once per fragment instance.
     */
    private List<Long> mDeviceIdsCancelled = new ArrayList<>();

    /**
     * Passed to requestStopRecording and matched again in onBleStateReadSuccess to continue the
     * flow after recording stops.
     */
    public static final int REQUEST_STOP_RECORDING_BEFORE_SYNC = 1;

    /**
     * A saved instance state takes precedence over the arguments from newInstance.
     * onSaveInstanceState always writes the key, so a restored fragment keeps the same session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (savedInstanceState != null) {
            mSessionId = savedInstanceState.getInt("session_id");
        } else if (bundle != null) {
            mSessionId = bundle.getInt("session_id", -1);
        }

        if (mSessionId >= 0) {
            mSrmSession = mDbManager.getSrmSession(mSessionId);
        }
    }

    @Override
    protected void connectToDevice(BleDevice device) {
        // The RSSI check is evaluated even when connecting is not allowed. Only its result is
        // gated below.
        SRMManager.RssiCheckType rssiCheck = mSRMManager.checkRssiToConnect(device, true, mRssiThresholdOffset);
        // Cleared while the wrong-SRM dialog is open and while the fragment is not visible to the
        // user. When false, the device is only passed to the test-framework check.
        if(mIsAllowedToConnect) {
            if (rssiCheck == SRMManager.RssiCheckType.ALLOWED_TO_CONNECT) {
                mSRMManager.connectToBleDevice(device, true);
            } else if (rssiCheck == SRMManager.RssiCheckType.CONFIRM_CONNECT) {
                if (!mDeviceIdsCancelled.contains(device.getDeviceId())) {
                    mDeviceIdsCancelled.add(device.getDeviceId());
                    showWrongSrmError();
                }
            }
        }

        // Runs for every scanned device, whatever the RSSI result or the connect flag.
        mSRMManager.checkForTestFrameworkSrm(device, true);
    }

    /**
     * In test mode the reset request is reported to the test controller as an error, and no dialog
     * is shown.
     */
    private UserInteractionListenerAdapter mUserInteractionListenerAdapter = new UserInteractionListenerAdapter() {
        @Override
        public void onShowResetSrmDialog() {
            if(mTestController.isTestModeEnabled()) {
                mTestController.requestSendError();
            } else {
                showResetSrmDialog();
            }
        }
    };

    /**
     * Cannot be dismissed. Its OK button calls bleRestartScanning(true), which is the only way out
     * of the dialog.
     */
    private void showResetSrmDialog() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.unexpected_srm_issue_title)
                .setMessage(R.string.unexpected_srm_issue_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mSRMManager.bleRestartScanning(true);
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateWriteSuccess(BleStateCommand command, int requestCode) {
        }

        @Override
        public void onBleStateReadSuccess(BleDeviceState deviceState, int requestCode) {
            // Only a request code of 1 moves the flow on; other values are ignored. Within the same
            // phone boot the second time sync runs first, and its completion then requests the
            // segments.
            if(requestCode == REQUEST_STOP_RECORDING_BEFORE_SYNC) {
                // Requested when the recorder has to hold a session, that is, when the session
                // list is refreshed after the generic properties arrive.
                if(SessionHelper.isSessionInSamePhoneBoot(mSrmSession)) {
                    requestStartSecondTimeSync();
                } else {
                    requestSetSegments();
                }
            }
        }

        @Override
        public void onBleStateReadFailed(int requestCode) {
            showBleCommunicationError();
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }

        @Override
        public void onBleStateWriteFailed(BleError error, int requestCode) {
            if(error == BleError.CONNECTION_ERROR) {
                showBleCommunicationError();
            }
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }
    };

    /**
     * The version check comes first. Only after requestStateAndProperties does a
     * GENERIC_PROPERTIES result lead on to the session list.
     */
    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType type) {
            if (type == BlePropertyListType.VERSION_PROPERTIES) {
                SrmDevice activeSrm = mSRMManager.getActiveDevice();

                // The connected recorder must be the one the session was recorded on. A missing
                // active device or a different id stops the flow with the wrong-SRM dialog.
                if (activeSrm == null || mSrmSession.getSrmId() != activeSrm.getId()) {
                    showWrongSrmError();
                } else {
                    // When checkFirmwareVersion returns false, the flow resumes from the listener
                    // instead. A cancelled minor update still continues with
                    // requestStateAndProperties, while a cancelled major update or app update
                    // disconnects and scans again.
                    boolean readyToContinue = FirmwareUtils.checkFirmwareVersion(getBaseActivity(), activeSrm, new FirmwareUtils.FirmwareListener() {
                        @Override
                        public void onMajorVersionCancelled() {
                            mSRMManager.bleDisconnect();
                            mSRMManager.bleRestartScanning();
                        }

                        @Override
                        public void onMinorVersionCancelled() {
                            mSRMManager.requestStateAndProperties();
                        }

                        @Override
                        public void onAppUpdateCancelled() {
                            mSRMManager.bleDisconnect();
                            mSRMManager.bleRestartScanning();
                        }
                    });

                    if (readyToContinue) {
                        mSRMManager.requestStateAndProperties();
                    }
                }

            } else if (type == BlePropertyListType.GENERIC_PROPERTIES) {
                // Its result arrives in onBleGetSessionsSuccess, which chooses the next step from
                // the device state.
                mBleManager.requestGetSessions();
            }
        }

        @Override
        public void onBleGetPropertiesFailed(BlePropertyListType type) {
            showBleCommunicationError();
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }
    };

    private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {
        @Override
        public void onBleTimeSyncStarted(BleTimeSyncType syncType) {
        }

        @Override
        public void onBleTimeSyncCompleted(BleTimeSyncType syncType) {
            // Only the second sync moves on to the segments. Completions of other sync types are
            // ignored here.
            if(syncType == BleTimeSyncType.SECOND_SYNC) {
                requestSetSegments();
            }
        }

        @Override
        public void onBleTimeSyncFailed(BleTimeSyncType syncType) {
            // Every sync failure shows the retry-or-skip dialog, whatever the sync type.
            showSyncSessionFailed();
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }

        @Override
        public void onBleGetSessionsSuccess(int numSessions, int handle, int requestCode) {
            BleDeviceState deviceState = mBleManager.getBleDeviceState();
            // Chooses the next step from the device state. IDLE selects the session at once.
            // RECORDING asks the user first, except in test mode or when numSessions is 1
            // or less. RECOVERY selects only when numSessions is 0. Any other case sends
            // no request, so the flow waits here.
            if(deviceState == BleDeviceState.IDLE) {
                mBleManager.requestSetSession(mSrmSession.getSrmHandle());
            } else if(deviceState == BleDeviceState.RECORDING) {
                if(mTestController.isTestModeEnabled()) {
                    mBleManager.requestSetSession(mSrmSession.getSrmHandle());
                } else if (numSessions > 1) { // More than 1 session
                    // With several sessions on the recorder, only the master may stop the
                    // recording. Stop then re-sends requestSetSession from the dialog, while a
                    // non-master can only leave the step.
                    if (mSrmSession.isMaster()) {
                        showStopRecordingWarning();
                    } else {
                        showStopRecordingNotAllowed();
                    }
                } else { // only one that should be currently recording
                    mBleManager.requestSetSession(mSrmSession.getSrmHandle());
                }
            } else if(deviceState == BleDeviceState.RECOVERY) {
                if(numSessions == 0) {
                    mBleManager.requestSetSession(mSrmSession.getSrmHandle());
                }
            }
        }

        @Override
        public void onBleGetSessionsFailed() {
            showBleCommunicationError();
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }

        // A set session leads to one of three paths. In IDLE the flow goes to the second time sync
        // or the segments, as on the stop-recording path. In RECORDING the recording is stopped
        // first, tagged with request code 1. Any other state, for example RECOVERY, goes straight
        // to the segments.
        @Override
        public void onBleSetSessionSuccess(int activeSessionHandle, int requestCode) {
            BleDeviceState deviceState = mBleManager.getBleDeviceState();
            if(deviceState == BleDeviceState.IDLE ) {
                if(SessionHelper.isSessionInSamePhoneBoot(mSrmSession)) {
                    requestStartSecondTimeSync();
                } else {
                    requestSetSegments();
                }
            } else if(deviceState == BleDeviceState.RECORDING) {
                mBleManager.requestStopRecording(REQUEST_STOP_RECORDING_BEFORE_SYNC);
            } else {
                requestSetSegments();
            }
        }

        @Override
        public void onBleSetSessionFailed(BleError error, int activeSessionHandle, int requestCode) {
            // Only COMMAND_ERROR marks the session as unavailable, both in the UI and in the
            // database. Other errors are only reported to the test controller.
            if(error == BleError.COMMAND_ERROR) {
                mViewSrmSearch.setBleStatus(R.string.audio_unavailable);
                mViewSrmSearch.setBleStatusColor(R.color.srm_red);

                // Mark all recordings still to be downloaded as data unavailable
                ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordingsByStates(mSessionId, new RecordingState[]{RecordingState.TO_BE_DOWNLOADED});
                // Each recording is saved one by one, so if an exception is thrown partway
                // through, the earlier recordings keep their new state.
                if(recordings != null) {
                    for (SrmRecording srmRec : recordings) {
                        srmRec.setStateEnum(RecordingState.DATA_UNAVAILABLE);
                        mDbManager.saveSrmRecording(srmRec);
                    }
                }

                showSessionUnavailableError();
            }
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }
    };

    private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {
        @Override
        public void onBleSetSegmentTimeSuccess(long startTime, long endTime, long offset, long sizeInBytes) {
        }

        @Override
        public void onBleSetSegmentTimeFailed(BleError error) {
            // Only a connection error shows the dialog. Every failure is still reported to the
            // test controller.
            if(error == BleError.CONNECTION_ERROR) {
                showBleCommunicationError();
            }
            mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
        }

        // This is the end of the chain. A downloadSize of 0 or less counts as no audio, so the
        // status turns red and the step is left through the dialog.
        @Override
        public void onBleAllSegmentsAdded(long downloadSize) {
            if (downloadSize > 0L) {
                mViewSrmSearch.setBleStatus(R.string.ble_state_connected);
                mViewSrmSearch.setBleStatusColor(R.color.srm_blue);
                mIsConnectCompleted = true;
                mViewSrmSearch.showContinueConnecting(false);
                // The connected status is shown before the storage check, so a device that lacks
                // space still looks connected while the storage dialog explains why the next step
                // stays disabled.
                mSRMManager.setConnectionState();

                // Only here is the next step enabled. setConnectionState disables it again for any
                // state other than CONNECTED.
                if(AudioMixerManager.getInstance(getActivity()).hasSufficientStorageForSync(mSrmSession, downloadSize)) {
                    enableNextStep(true);
                    checkAutoContinue();
                    mTestController.requestSendOk(BleTestCommand.CONNECT_SYNC);
                } else {
                    showInsufficientStorage();
                }
            } else {
                mViewSrmSearch.setBleStatus(R.string.audio_unavailable);
                mViewSrmSearch.setBleStatusColor(R.color.srm_red);
                showSegmentUnavailableError();
                mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
            }
        }
    };

    /**
     * Blocks connectToDevice from connecting while the dialog is open. Both buttons re-enable it:
     * Try Again disconnects and scans again, and Cancel marks the close as confirmed and leaves
     * the screen.
     */
    private void showWrongSrmError() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        mIsAllowedToConnect = false;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.sync_audio_incorrect_srm_title)
                .setMessage(R.string.sync_audio_incorrect_srm_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mIsAllowedToConnect = true;
                        mSRMManager.bleDisconnect();
                        mSRMManager.bleRestartScanning();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mIsAllowedToConnect = true;
                        SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                        if (act != null)
                            act.setCloseConfirmed(true);
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * Shown only to the master of a recorder that holds more than one session. Choosing stop sends
     * requestSetSession again, and onBleSetSessionSuccess, seeing RECORDING, then stops the
     * recording.
     */
    private void showStopRecordingWarning() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.stop_recording_title)
                .setMessage(R.string.stop_recording_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.stop_recording, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mBleManager.requestSetSession(mSrmSession.getSrmHandle());
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                        if (act != null)
                            act.setCloseConfirmed(true);
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * Shown when the session is not the master and the recorder holds several sessions. The only
     * button leaves the screen without stopping anything.
     */
    private void showStopRecordingNotAllowed() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.stop_not_allowed_title)
                .setMessage(R.string.stop_not_allowed_description)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                    if (act != null)
                        act.setCloseConfirmed(true);
                    getActivity().onBackPressed();
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * Try Again restarts the whole connection by disconnecting and scanning again, so the chain
     * runs from the version properties once more. Skip leaves the screen.
     */
    private void showSyncSessionFailed() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.sync_session_failed_title)
                .setMessage(R.string.sync_session_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mSRMManager.bleDisconnect();
                        mSRMManager.bleRestartScanning();
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                        if (act != null)
                            act.setCloseConfirmed(true);
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * Follows the COMMAND_ERROR branch of onBleSetSessionFailed, after the pending recordings have
     * been marked DATA_UNAVAILABLE.
     */
    private void showSessionUnavailableError() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.set_session_failed_title)
                .setMessage(R.string.set_session_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                        if (act != null)
                            act.setCloseConfirmed(true);
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * Shown when all segments are added but the total download size is not positive.
     */
    private void showSegmentUnavailableError() {
        if (!isVisible()) return;
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.add_audio_segment_failed_title)
                .setMessage(R.string.add_audio_segment_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                        if (act != null)
                            act.setCloseConfirmed(true);
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * Shown when the AudioMixerManager storage check fails for the computed download size. The
     * only way out is leaving the screen.
     */
    private void showInsufficientStorage() {
        if(!isVisible()) return;
        if(mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.sync_storage_issue_title)
                .setMessage(R.string.sync_storage_issue_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SynchronizeAudioActivity act = getSynchronizeAudioActivity();
                        if (act != null)
                            act.setCloseConfirmed(true);
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = b.create();
        mVisibleDialog.show();
    }

    /**
     * A null result means no segment request was made, so only the red status changes and the flow
     * stops. Otherwise the result arrives in the segment listener.
     */
    private void requestSetSegments() {
        if(mSRMManager.requestSetAudioSegments(getActivity(), mSrmSession) == null) {
            mViewSrmSearch.setBleStatus(R.string.error_no_recordings);
            mViewSrmSearch.setBleStatusColor(R.color.srm_red);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each register call here has a matching unregister in onPause, so callbacks stop while
        // the fragment is paused.
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
        mSRMManager.registerUserInteractionListener(mUserInteractionListenerAdapter);
        mTestController.registerTestCommandListener(this);

        // This setup runs only when the fragment is the visible page. Hidden pages register
        // listeners but do not connect or scan.
        if(getUserVisibleHint()) {
            mIsAllowedToConnect = true;
            setupSearchView();
            // Restart scanning once rescanning has been allowed
            if (mIsAllowedToReScan) {
                SrmConnectionState state = mSRMManager.getSrmState();
                // Scanning restarts only from IDLE or SEARCHING, so a connection already in
                // progress is not broken by coming back to the screen.
                if (state == SrmConnectionState.IDLE || state == SrmConnectionState.SEARCHING) {
                    mSRMManager.bleRestartScanning();
                }
            }

            // In test mode, auto-continue is not switched on here, and the next step is driven by
            // CONNECT_WIFI through onTestCommandReceivedSuccess.
            if(!mTestController.isTestModeEnabled()) {
                setAutoContinue(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
        mSRMManager.unregisterUserInteractionListener(mUserInteractionListenerAdapter);
        mTestController.unregisterTestCommandListener(this);
    }

    @Override
    public void setConnectionState(SrmConnectionState previousState, SrmConnectionState currentState, boolean isReadyToRecord, BleDevice device) {
        super.setConnectionState(previousState, currentState, isReadyToRecord, device);

        // Any state other than CONNECTED disables the next step, so a dropped link after all
        // segments were added requires the chain to complete again.
        if(currentState != SrmConnectionState.CONNECTED) {
            enableNextStep(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Connecting follows visibility, so an off-screen page never connects to a scanned device.
        mIsAllowedToConnect = isVisibleToUser;
        if(isVisibleToUser) {
            // Each time the page becomes visible, the connection state is reset to IDLE before the
            // search view is set up.
            mSRMManager.setConnectionState(SrmConnectionState.IDLE);
            setupSearchView();

            // After 200 ms, rescanning is allowed for later onResume calls, and the scan restarts
            // with a disconnect first, but only if the state is still IDLE or SEARCHING.
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsAllowedToReScan = true;
                    SrmConnectionState state = mSRMManager.getSrmState();
                    if (state == SrmConnectionState.IDLE || state == SrmConnectionState.SEARCHING) {
                        mSRMManager.bleDisconnect();
                        mSRMManager.bleRestartScanning();
                    }
                }
            }, 200L);

            showSkip(true); // this step is allowed to skip
        }
    }

    /**
     * The completed flag is kept only while BLE is still connected. The searching views are shown
     * again only when no connection has completed, so returning to a finished page keeps its
     * result.
     */
    private void setupSearchView() {
        if(mBleManager.getBleState() != BleConnectionState.CONNECTED)
            mIsConnectCompleted = false;
        if (mViewSrmSearch != null && !mIsConnectCompleted) {
            mViewSrmSearch.showStartingSearchAtIdle(true);
            mViewSrmSearch.showContinueConnecting(true);
        }
    }

    /**
     * Requests connection priority 1 and starts the SECOND_SYNC using the session's subtract time.
     * Completion continues in onBleTimeSyncCompleted, which then requests the segments.
     */
    private void requestStartSecondTimeSync() {
        mBleManager.requestConnectionPriority(1);
        long timeMs = mSrmSession.getSubtractTimeMs();
        mBleManager.requestTimeSyncStart(BleTimeSyncType.SECOND_SYNC, timeMs);
    }

    @Override
    protected int getRssiThresholdOffset() {
        // The threshold offset here is 10 more than the base fragment's, for example 15 when the
        // base returns 5.
        return super.getRssiThresholdOffset() + 10;
    }

    @Override
    public boolean onTestCommandReceivedSuccess(BleTestCommand command, String[] arguments) {
        if(getUserVisibleHint()) {
            if(command == BleTestCommand.CONNECT_SYNC) {
                if(mBleManager.getBleState() == BleConnectionState.CONNECTED) {
                    if(mDlManager.getTotalBytesToDownload() > 0L) {
                        mTestController.requestSendOk(command);
                    } else {
                        mTestController.requestSendError(command);
                    }
                } else {
                    mTestController.requestSendError(command);
                }
            } else if(command == BleTestCommand.CONNECT_WIFI) {
                // CONNECT_WIFI sends no reply here. It clicks the next-step action if that view
                // exists.
                if(mViewNextStepAction != null) {
                    mViewNextStepAction.performClick();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putInt("session_id", mSessionId);
        }
    }

    /**
     * Does nothing when the host activity is not a SynchronizeAudioActivity.
     */
    protected void showSkip(boolean show) {
        Activity act = getActivity();
        if (act instanceof SynchronizeAudioActivity) {
            ((SynchronizeAudioActivity) act).showSkip(show);
        }
    }

    /**
     * Returns null when the host is another activity type or the fragment is detached, so callers
     * check the result before use.
     */
    protected SynchronizeAudioActivity getSynchronizeAudioActivity() {
        Activity act = getActivity();

        if (act instanceof SynchronizeAudioActivity) {
            return (SynchronizeAudioActivity) act;
        }

        return null;
    }

    /**
     * The id stored here is read back in onCreate when there is no saved instance state.
     */
    public static SynchronizeConnectToSrmFragment newInstance(int sessionId) {
        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);

        SynchronizeConnectToSrmFragment frag = new SynchronizeConnectToSrmFragment();
        frag.setArguments(args);

        return frag;
    }
}
