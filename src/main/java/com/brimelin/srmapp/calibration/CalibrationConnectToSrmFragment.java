/*
 * Runs the first calibration step: scans for SRM devices over BLE, samples the signal strength of
 * the closest one over a timed window, and stores an RSSI threshold derived from those samples.
 * Connections stay blocked through mIsAllowedToConnect until that threshold is stored; after that,
 * connectToDevice connects to devices that pass the RSSI check. Once connected, the listener
 * adapters drive the device through version and generic properties, device state, session
 * handling, time sync and an audio gain change, each callback issuing the next request. The 200 ms
 * timer runs on a background thread and shares the elapsed time and progress fraction with the
 * main-thread progress animation. setupConnection resets everything and restarts the search; the
 * error and confirmation dialogs return to it or to startConnecting.
 */
package com.brimelin.srmapp.calibration;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.BaseFragment;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.test.TestCalibration;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.home.SensitivityType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.adapter.UserInteractionListenerAdapter;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.synchronize.ConnectToSrmFragment;
import com.brimelin.srmapp.utils.DialogUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SRM connect to device fragment with periodic scan of BLE devices to find closest SRM. Depending
 * on that found SRM's RSSI it will select the RSSI threshold.
 */
public class CalibrationConnectToSrmFragment extends ConnectToSrmFragment
        implements SrmConnectionStateListener {

    /**
     * Upper bound, in ms, to which the measurement window can be extended when RSSI samples arrive
     * too slowly.
     */
    private static final int SCAN_LIMIT_MAX_TIME_MS = 60000;
    /**
     * Amount added to the measurement window each time the timer finds too few samples.
     */
    private static final int SCAN_LIMIT_STEP_TIME_MS = 5000;
    /**
     * Samples the closest device needs before a threshold is computed; also the number of samples
     * expected by the end of the window.
     */
    private static final int MINIMUM_NUM_RSSI_VALUES = 10;
    /**
     * Request code passed to requestClear and later compared in onBleStateReadSuccess to decide
     * whether an IDLE device should start recording.
     */
    public static final int REQUEST_CLEAR_BEFORE_START_RECORDING = 1;
    /**
     * Taken from the hosting CalibrationActivity in setupConnection; when set, it receives the
     * RSSI statistics and is saved to the test database.
     */
    private TestCalibration mCalibrationTest;

    // Progress animation

    private ValueAnimator mAnimProgress;
    /**
     * Fraction of the progress animation played, written on the main thread by the animator and
     * read by the timer thread, hence volatile.
     */
    private volatile double mProgressFactor;

    // RSSI timer and threshold

    private Timer mClosestDeviceTimer;
    /**
     * Milliseconds counted by the timer thread, 200 per tick; reset to 0 whenever a new timer
     * starts.
     */
    private int mClosestDeviceTimePassed = 0;

    /**
     * Only set by showWrongSrmError, which uses it to avoid stacking a second wrong-SRM dialog.
     */
    private AlertDialog mVisibleDialog;

    // BLE listeners

    private BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {

        // A scan start restarts the RSSI measurement only while connecting is still blocked, so a
        // rescan after the threshold is known does not remeasure.
        @Override
        public void onBleScanStarted() {
            if (!mIsAllowedToConnect) {
                stopClosestDeviceTimer();
                startClosestDeviceTimer();
            }
        }
    };

    /**
     * Reacts to device state reads; nothing happens until property retrieval has succeeded, so a
     * state read that arrives early is ignored.
     */
    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {

        @Override
        public void onBleStateReadSuccess(BleDeviceState bleState, int requestCode) {
            if (!mBleManager.wasRetrievingPropertiesSuccessful()) {
                return;
            }

            switch (bleState) {

                case RECORDING:
                    mBleManager.requestGetSessions();

                    break;
                case IDLE:
                    // An IDLE device with an open local session (not finished and not discarded)
                    // is left as it is; otherwise it either starts recording after a clear or asks
                    // for its session list.
                    SrmSession activeSession = mSRMManager.getActiveSession();
                    if (activeSession != null
                            && activeSession.getStateEnum() != SessionState.FINISHED
                            && activeSession.getStateEnum() != SessionState.DATA_DISCARDED) {
                        break;
                    }
                    // Continue with recording again
                    if (requestCode == REQUEST_CLEAR_BEFORE_START_RECORDING) {
                        mBleManager.requestStartRecording();
                    } else {
                        mBleManager.requestGetSessions();
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onBleStateReadFailed(int requestCode) {
            showBleCommunicationError();
        }
    };

    /**
     * Version properties gate the firmware check; generic properties lead to the session request
     * that continues the connection sequence.
     */
    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {

        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType type) {

            if (type == BlePropertyListType.VERSION_PROPERTIES) {
                SrmDevice device = mSRMManager.getActiveDevice();
                // When the firmware check returns true, the sequence continues at once; otherwise
                // the outcome is left to the listener callbacks below.
                if (FirmwareUtils.checkFirmwareVersion(getBaseActivity(), device,
                        new FirmwareUtils.FirmwareListener() {

                            @Override
                            public void onMajorVersionCancelled() {
                                // A cancelled major firmware update or app update drops this
                                // device and returns to scanning, which restarts the RSSI
                                // measurement if connecting is still blocked.
                                mSRMManager.bleDisconnect();
                                mSRMManager.bleRestartScanning();
                            }

                            @Override
                            public void onMinorVersionCancelled() {
                                // A cancelled minor update is not blocking, so the connection
                                // sequence continues as if the check had passed.
                                mSRMManager.requestStateAndProperties();
                            }

                            @Override
                            public void onAppUpdateCancelled() {
                                mSRMManager.bleDisconnect();
                                mSRMManager.bleRestartScanning();
                            }
                        })) {
                    mSRMManager.requestStateAndProperties();
                }
            } else if (type == BlePropertyListType.GENERIC_PROPERTIES) {
                // Retrieved properties, request the sessions
                mBleManager.requestGetSessions();
            }
        }

        @Override
        public void onBleGetPropertiesFailed(BlePropertyListType listType) {
            showBleCommunicationError();
        }

        @Override
        public void onBlePeakLevelSuccess(short[] channelValues, float normalized) {
            // Peak level values arrive only after goToNextStep enables the peak level
            // notification; they drive the volume indicator.
            if (mViewSrmSearch != null) {
                mViewSrmSearch.onNewAudioLevel(normalized);
            }
        }

        @Override
        public void onBleSetAudioGainSuccess(int newAudioGain) {
            // Reached only after onBleTimeSyncCompleted asked for a new audio gain; completing the
            // gain change ends this step.
            goToNextStep();
        }

        @Override
        public void onBleSetPropertyFailed(BleConfig.BleCommandType commandType) {
            // Only a failed audio gain change is reported; other failed property writes are
            // ignored here.
            if (commandType == BleConfig.BleCommandType.SET_AUDIO_GAIN) {
                showBleCommunicationError();
            }
        }

    };

    /**
     * Decides what to do with the session list based on the device state read just before.
     */
    private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {

        @Override
        public void onBleGetSessionsSuccess(int numSessions, int sessionHandle, int requestCode) {
            // The state is taken from the manager's last read, so this relies on a state read
            // having come before requestGetSessions.
            BleDeviceState state = mBleManager.getBleDeviceState();

            if (state == BleDeviceState.IDLE) {
                // Zero sessions means no active session; the device is cleared with the request
                // code that leads to a new recording.
                if (numSessions == 0) {
                    mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                } else if (mSRMManager.mustShowRecoveryDialog(numSessions, sessionHandle)) {
                    // Other sessions available. Show dialog
                    mSRMManager.callShowIdleWithSessionsDialog(false);
                } else {
                    // Continue with the latest active session
                    SrmSession activeSession = mSRMManager.getActiveSession();
                    // Assumes an active local session exists whenever the manager says no recovery
                    // dialog is needed.
                    mBleManager.requestSetSession(activeSession.getSrmHandle());
                }
            } else if (state == BleDeviceState.RECORDING) {
                // While recording with a session handle present, only time sync is needed before
                // calibration can continue.
                if (sessionHandle > 0) {
                    mSRMManager.startTimeSyncIfRequired();
                } else if (numSessions == 0) {
                    // Open new sessions
                    mBleManager.requestOpenSession(SRMManager.REQUEST_OPEN_CALIBRATION_SESSION);
                }
            } else if (state == BleDeviceState.RECOVERY) {
                // In RECOVERY with sessions still present nothing is requested here.
                if (numSessions == 0) {
                    // Delete all sessions before connecting again
                    mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                }
            }
        }

        @Override
        public void onBleGetSessionsFailed() {
            showBleCommunicationError();
        }

        @Override
        public void onBleSetSessionSuccess(int sessionHandle, int requestCode) {
            mBleManager.getBleDeviceState();
        }

        @Override
        public void onBleSetSessionFailed(BleError error, int sessionHandle, int requestCode) {

        }

        @Override
        public void onBleTimeSyncStarted(BleTimeSyncType timeSyncType) {
        }

        @Override
        public void onBleTimeSyncCompleted(BleTimeSyncType timeSyncType) {
            // After time sync the device is fully connected; the step now makes sure the
            // microphone sensitivity is HIGH.
            mViewSrmSearch.showContinueConnecting(false);
            mSRMManager.setConnectionState();

            SensitivityType requestedSensitivity = SensitivityType.HIGH;
            SrmDevice device = mSRMManager.getActiveDevice();
            // The current gain is mapped to a sensitivity; a gain with no matching type gives
            // null, which is treated like HIGH and skips the gain change.
            SensitivityType previousSensitivity = SensitivityType.getType(device.getAudioGain());
            // The pre-calibration sensitivity is kept only once, so later runs do not overwrite
            // the user's own setting with HIGH.
            if (device.getUserSensitivity() == null) {
                device.setUserSensitivity(previousSensitivity);
            }

            if (previousSensitivity == null || previousSensitivity == requestedSensitivity) {
                goToNextStep();
            } else {
                // Sends the gain value of HIGH; onBleSetAudioGainSuccess continues to the next
                // step, and a failure shows the communication error.
                mBleManager.requestSetAudioGain(requestedSensitivity.mType);
            }
        }

        @Override
        public void onBleTimeSyncFailed(BleTimeSyncType timeSyncType) {
            // A failed time sync drops the device and scans again instead of showing an error.
            mSRMManager.bleDisconnect();
            mSRMManager.bleRestartScanning();
        }

    };

    @Override
    protected void connectToDevice(BleDevice device) {
        // The RSSI check runs for every device, but its result is used only once connecting is
        // allowed, that is, after the threshold has been measured.
        SRMManager.RssiCheckType rssiCheckType = mSRMManager.checkRssiToConnect(device, true, mRssiThresholdOffset);

        if (mIsAllowedToConnect) {
            if (rssiCheckType == SRMManager.RssiCheckType.ALLOWED_TO_CONNECT) {
                mSRMManager.connectToBleDevice(device, true);
            } else if (rssiCheckType == SRMManager.RssiCheckType.CONFIRM_CONNECT) {
                // CONFIRM_CONNECT asks the user through a dialog, which also blocks further
                // connections until the user chooses.
                showWrongSrmError(device);
            }
        }

        // Check for test framework SRM
        mSRMManager.checkForTestFrameworkSrm(device, true);
    }

    /**
     * Every prompt from the manager ends in clearing the SRM. In test mode the clear is requested
     * directly, without dialogs. The idle-with-sessions prompt has no test-mode shortcut and
     * always shows the confirmation dialog.
     */
    private UserInteractionListenerAdapter mUserInteractionListenerAdapter = new UserInteractionListenerAdapter() {

        @Override
        public void onShowSyncActiveSession() {
            if (mTestController.isTestModeEnabled()) {
                mBleManager.requestClear( REQUEST_CLEAR_BEFORE_START_RECORDING);
            } else {
                showConfirmClearDialog();
            }
        }

        @Override
        public void onShowSingleUserDialog() {
            if (mTestController.isTestModeEnabled()) {
                mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
            } else {
                showConfirmClearDialog();
            }
        }

        @Override
        public void onShowJoinSessionsDialog(int numSessions) {
            // Zero sessions does nothing. In test mode this path clears with the request code
            // used elsewhere.
            if (numSessions > 0) {
                // Both branches act the same whether or not the session count reaches
                // MAX_NUMBER_OF_SESSIONS.
                if (numSessions < SRMManager.MAX_NUMBER_OF_SESSIONS) {
                    if (mTestController.isTestModeEnabled()) {
                        mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                    } else {
                        showConfirmClearDialog();
                    }
                } else {
                    if (mTestController.isTestModeEnabled()) {
                        mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                    } else {
                        showConfirmClearDialog();
                    }
                }
            }
        }

        @Override
        public void onShowRecoveryDialog(boolean join) {
            if (join) {
                // Delete all sessions before creating a new one to sync
                if (mTestController.isTestModeEnabled()) {
                    mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                } else {
                    showConfirmClearDialog();
                }
            } else {
                // Delete all sessions before creating a new one to sync
                if (mTestController.isTestModeEnabled()) {
                    mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                } else {
                    showConfirmClearDialog();
                }
            }
        }

        @Override
        public void onShowIdleWithSessionsDialog(boolean singleOnly) {
            showConfirmClearDialog();
        }

        @Override
        public void onShowResetSrmDialog() {
            // In test mode a reset request is reported through the test controller instead of a
            // dialog.
            if (mTestController.isTestModeEnabled()) {
                mTestController.requestSendError();
            } else {
                showResetSrmDialog();
            }
        }
    };

    /**
     * Shown only while the fragment is visible; OK restarts the whole connection setup.
     */
    private void showResetSrmDialog() {
        if (isVisible()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.unexpected_srm_issue_title).setMessage(R.string.unexpected_srm_issue_msg)
                    .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setupConnection();
                        }
                    });
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Asks the user for confirmation to clear the SRM, losing the data present on it.
     */
    private void showConfirmClearDialog() {

        // Both buttons lead on: confirming moves to the second clear dialog, cancelling restarts
        // the connection setup and the RSSI measurement.
        if (isVisible()) {
            String msg = getString(R.string.calibration_srm_data_lost_warning_msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calibration_srm_data_lost_warning_title).setMessage(msg).setCancelable(false)
                    .setPositiveButton(R.string.clear_srm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showClearMicDialog();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setupConnection();
                        }
                    });
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Second confirmation before data is lost; only Continue sends the clear request, whose
     * request code lets the IDLE state handler start a new recording.
     */
    private void showClearMicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogUtils.getStackedDialogTheme());
        builder.setMessage(R.string.clear_mic_message).setTitle(R.string.clear_srm)
                .setCancelable(false).setPositiveButton(R.string.do_continue, (dialog, which) -> {
                    mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    setupConnection();
                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Alerts the user when no SRM has been found to connect to.
     */
    private void showNoSrmFound() {
        // The progress animation is cancelled so it stops at its current value while the dialog is
        // open.
        if (isVisible()) {
            if (mAnimProgress != null) {
                mAnimProgress.cancel();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calibration_error_no_srm_title).setMessage(R.string.calibration_error_no_srm_msg)
                    .setCancelable(false).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry starts a new scan and measurement without resetting the
                            // listeners or the connection state, unlike setupConnection.
                            startConnecting();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setupConnection();
                            // Cancel resets the connection before leaving the screen via the
                            // activity's back handling.
                            getActivity().onBackPressed();
                        }
                    });
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Alerts the user when the SRM to connect is too far away.
     */
    private void showDistanceError() {
        // Shown when a device was seen but never reached the required number of samples within the
        // window, with auto-continue off.
        if (isVisible()) {
            if (mAnimProgress != null) {
                mAnimProgress.cancel();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calibration_distance_error_title)
                    .setMessage(R.string.calibration_distance_error_msg).setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startConnecting();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setupConnection();
                            getActivity().onBackPressed();
                        }
                    });
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Guards against a hidden fragment and against a second wrong-SRM dialog already on screen.
     */
    private void showWrongSrmError(final BleDevice device) {
        if (!isVisible()) {
            return;
        }

        if (mVisibleDialog != null && mVisibleDialog.isShowing()) {
            return;
        }

        // Blocking connections stops connectToDevice from acting on further scan results while the
        // dialog is open.
        mIsAllowedToConnect = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sync_audio_incorrect_srm_title)
                .setMessage(R.string.sync_audio_incorrect_srm_msg).setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startConnecting();
                    }
                }).setNegativeButton(R.string.connect_srm_step_1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Choosing to connect anyway lifts the block and connects to the device
                        // that failed the RSSI check.
                        mIsAllowedToConnect = true;
                        mSRMManager.connectToBleDevice(device, true);
                    }
                });

        mVisibleDialog = builder.create();
        mVisibleDialog.show();
    }

    // Fragment override methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds mRootView and the views used by initView.
        super.onCreateView(inflater, container, savedInstanceState);

        // Update display

        initView();
        setAutoContinue(true);
        // Connections stay blocked until the timer has measured and stored an RSSI threshold.
        mIsAllowedToConnect = false;

        // Return created view

        return mRootView;

    }

    /**
     * Initialize the view
     */
    private void initView() {
        // A maximum of 1000 matches the 0 to 1000 range of the progress animator, so progress is
        // shown in tenths of a percent.
        if (mViewProgress != null) {
            mViewProgress.setVisibility(View.VISIBLE);
            mViewProgress.setProgress(0);
            mViewProgress.setMax(1000);
        }

        // Strings and buttons

        setStepNr(1, 5);
        setStepTitle(R.string.calibration_step1_title);
        setStepMsg(R.string.calibration_step1_msg);

        if (mViewSrmSearch != null) {
            mViewSrmSearch.showVolumeIndicator(true);
            mViewSrmSearch.showContinueConnecting(true);
            mViewSrmSearch.setVolumeIndicatorColor(mRes.getColor(R.color.srm_calibration_volume));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the whole search, and the RSSI measurement with it, from a
        // disconnected state.
        setupConnection();
        setAutoContinue(true);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners, scanning and the timer are stopped while paused, so no callbacks reach a
        // paused fragment.
        unregisterListeners();
    }

    @Override
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState state, boolean isReadyToRecord,
            BleDevice bleDevice) {
        super.setConnectionState(oldState, state, isReadyToRecord, bleDevice);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility changes in a pager start or stop the search the same way resume and pause do.
        if (isVisibleToUser) {
            setupConnection();
        } else {
            unregisterListeners();
        }
    }

    /**
     * Resets to a clean starting point: listeners registered, connecting blocked, device
     * disconnected and state IDLE, the view reset, then a new search started.
     */
    private void setupConnection() {
        registerListeners();

        mIsAllowedToConnect = false;
        mSRMManager.setReadyToRecord(false);
        mSRMManager.bleDisconnect();
        mSRMManager.setConnectionState(SrmConnectionState.IDLE);

        CalibrationActivity activity = getCalibrationActivity();
        if (activity != null) {
            mCalibrationTest = activity.getCalibrationTest();
        }

        initView();

        if (mAnimProgress != null) {
            mAnimProgress.cancel();
        }

        enableNextStep(false);
        setVisibilityNextStepAction(false);
        if (mViewSrmSearch != null) {
            mViewSrmSearch.showDistanceIcon(true);
            mViewSrmSearch.showContinueConnecting(true);
        }

        startConnecting();
    }

    private void startConnecting() {
        // Returns without doing anything if the views or the manager are not available yet.
        if (mViewSrmSearch == null || mViewProgress == null || mSRMManager == null) {
            return;
        }

        mViewSrmSearch.showLoadingDots(true);
        mViewProgress.setProgress(0);

        setVisibilityNextStepAction(false);
        showNextStep();

        mSRMManager.bleDisconnect();
        mSRMManager.bleRestartScanning();

        // If scanning is already running, no scan start callback may follow, so the measurement
        // timer is restarted here; otherwise onBleScanStarted starts it.
        if (BleScanner.getInstance(getActivity()).isScanning()) {
            // startClosestDeviceTimer does nothing while a timer exists, so the old one is stopped
            // first to force a fresh measurement window.
            stopClosestDeviceTimer();
            startClosestDeviceTimer();
        }
    }

    private void showNextStep() {
        mViewNextStepAction.setText(R.string.next_step);
        mViewNextStepAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onToNextPage();
                }
            }
        });
    }

    /**
     * Enables peak level notifications for the volume indicator, allows moving on, and lets the
     * base class continue automatically if that is enabled.
     */
    private void goToNextStep() {
        mBleManager.enableNotification(BleConfig.BleCommandType.NOTIFY_PEAK_LEVEL);
        enableNextStep(true);

        checkAutoContinue();
    }

    /**
     * Must be paired with unregisterListeners, which also stops scanning and the timer.
     */
    private void registerListeners() {
        mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.registerUserInteractionListener(mUserInteractionListenerAdapter);
    }

    private void unregisterListeners() {
        mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.unregisterUserInteractionListener(mUserInteractionListenerAdapter);
        mSRMManager.bleStopScanning();

        stopClosestDeviceTimer();
    }

    /**
     * Animates progress from 0 to 1000 over the given time and keeps mProgressFactor in step for
     * the timer thread. With the starting window of 10000 ms the duration is 12000 ms.
     */
    private void animateProgress(long millis) {
        mAnimProgress = ValueAnimator.ofInt(0, 1000);
        mAnimProgress.setDuration(millis);
        mAnimProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (Integer) animator.getAnimatedValue();
                mViewProgress.setProgress(animatedValue);
                mProgressFactor = (double) animator.getCurrentPlayTime() / animator.getDuration();
            }
        });
        mAnimProgress.start();
    }

    /**
     * Changes the animation's duration while keeping the fraction already played. Example: 6000 ms
     * into a 12000 ms animation (0.5), a new time of 15000 ms resumes at 7500 ms.
     */
    private void updateProgressAnimation(long millis) {
        if (mAnimProgress == null) {
            return;
        }

        double rssiFactor = getProgressFactor();

        mAnimProgress.cancel();
        mAnimProgress.setDuration(millis);
        mAnimProgress.setCurrentPlayTime((long) (millis * rssiFactor));
        mAnimProgress.start();
    }

    /**
     * Fraction 0.0 to 1.0 of the progress animation; 0.0 when no animation has been created yet.
     * Called on the main thread.
     */
    private double getProgressFactor() {
        // Read from the animator itself rather than from mProgressFactor, since this runs on the
        // main thread.
        if (mAnimProgress == null) {
            return 0.0;
        }

        double duration = mAnimProgress.getDuration();
        double current = mAnimProgress.getCurrentPlayTime();
        return current / duration;
    }

    /**
     * A running timer is kept as is; callers stop it first to restart the measurement.
     */
    private void startClosestDeviceTimer() {
        if (mClosestDeviceTimer != null) {
            return;
        }

        // Length of the measurement window in ms, starting at 10000; shared with the posted
        // animation update, hence atomic.
        final AtomicInteger time = new AtomicInteger(10000);

        mClosestDeviceTimePassed = 0;
        final Timer timer = new Timer();
        mClosestDeviceTimer = timer;
        timer.schedule(new TimerTask() {

            // Runs every 200 ms on the timer's own thread; UI work is posted to the main handler.
            @Override
            public void run() {
                // Step 1: Take the closest device to see if we are receiving enough RSSI samples

                BleDevice closestDevice = getClosestDevice(1);

                if (closestDevice != null) {
                    LinkedList<Integer> rssiValues = closestDevice.getRssiList();

                    // Extend the scan time when fewer RSSI values arrive than expected

                    double numberRssiReceived = ((double) mClosestDeviceTimePassed / time.get()) * MINIMUM_NUM_RSSI_VALUES;

                    // The expected count grows in proportion to elapsed time: after 5000 ms of a
                    // 10000 ms window, 5 samples are expected. With only 3, the window grows to
                    // 15000 ms, and this repeats on later ticks while samples lag, up to 60000 ms.
                    if (rssiValues.size() < numberRssiReceived && time.get() < SCAN_LIMIT_MAX_TIME_MS) {
                        time.addAndGet(SCAN_LIMIT_STEP_TIME_MS);

                        // The animation must change on the main thread, so the new window length
                        // is posted there.
                        BaseFragment.HANDLER.post(() -> updateProgressAnimation(time.get()));
                    }
                }

                // Step 2: Once we have a closest device and enough RSSI samples, calculate
                // threshold based on these

                double rssiFactor = mProgressFactor;

                // The window ends when the counted time reaches its length or the progress bar is
                // almost full, whichever comes first.
                if (mClosestDeviceTimePassed >= time.get() || rssiFactor >= 0.99) {
                    // A device with at least 10 samples is required here; a device with fewer
                    // samples counts as not found.
                    closestDevice = getClosestDevice(MINIMUM_NUM_RSSI_VALUES);

                    if (closestDevice != null) {
                        // Stopping first ensures the threshold is computed only once, even if the
                        // timer could still fire.
                        stopClosestDeviceTimer();

                        LinkedList<Integer> rssiValues = closestDevice.getRssiList();

                        // Sorted copy of the RSSI values

                        ArrayList<Integer> rssiSorted = new ArrayList<>(rssiValues);
                        // The sorted copy supplies the minimum and maximum for the test snapshot.
                        Collections.sort(rssiSorted);

                        if (rssiSorted.size() >= MINIMUM_NUM_RSSI_VALUES) {

                            // Calculate average of 7 values

                            int sum = 0;

                            // Sums the samples at positions 3 through 9 of the list in arrival
                            // order, seven values. Example: samples -60, -62, -58, -61, -59, -63,
                            // -60 give a sum of -423.
                            for (int i = MINIMUM_NUM_RSSI_VALUES -7; i < MINIMUM_NUM_RSSI_VALUES; i++) {
                                sum += rssiValues.get(i);
                            }
                            // Dividing by 10 - 3 = 7 gives the mean of those seven values; -423 /
                            // 7 = -60.43 rounds to -60, which is stored as the threshold.
                            long average = Math.round((double) sum / (MINIMUM_NUM_RSSI_VALUES -3));

                            int rssiThreshold = (int) average;
                            PrefUtils.setRssiThreshold(getActivity(), rssiThreshold);

                            // Test snapshot

                            if (mCalibrationTest != null) {
                                // Records the lowest and highest sample and the sample count
                                // alongside the threshold for the calibration test.
                                mCalibrationTest.setMinRssi(rssiSorted.get(0));
                                mCalibrationTest.setMaxRssi(rssiSorted.get(rssiSorted.size() - 1));
                                mCalibrationTest.setRssiCount(rssiSorted.size());
                                mCalibrationTest.setRssiThreshold(rssiThreshold);

                                TestDatabaseManager.getInstance(getActivity()).saveCalibrationTest(mCalibrationTest);
                            }
                        }

                        // Lifts the block so the next scan results reach connectToDevice with the
                        // new threshold in place.
                        mIsAllowedToConnect = true;

                    } else {
                        // Checks whether any device was seen at all, to choose between the
                        // distance error and the no-SRM dialog.
                        final BleDevice hasClosestDevice = getClosestDevice(1);

                        // Time limit reached

                        stopClosestDeviceTimer(timer);
                        BaseFragment.HANDLER.post(new Runnable() {

                            @Override
                            public void run() {
                                if (hasClosestDevice != null) {
                                    // With auto-continue on, a weak or distant device just starts
                                    // a new measurement instead of showing an error.
                                    if (mDoAutoContinue) {
                                        startConnecting();
                                    } else {
                                        showDistanceError();
                                    }
                                } else {
                                    showNoSrmFound();
                                }
                            }
                        });

                    }
                }

                // The counter advances on every tick, including the last, and is reset only when a
                // new timer starts.
                mClosestDeviceTimePassed += 200;
            }
        }, 200, 200);

        // The progress bar runs 2000 ms past the measurement window, so the elapsed-time check
        // normally ends the window before the progress fraction reaches 0.99.
        animateProgress(time.get() + 2000);
    }

    /**
     * Synchronized with the overload below, since both the main thread and the timer thread stop
     * timers.
     */
    private synchronized void stopClosestDeviceTimer() {
        if (mClosestDeviceTimer != null) {
            mClosestDeviceTimer.cancel();
            mClosestDeviceTimer = null;
        }
    }

    /**
     * Leaves mClosestDeviceTimer alone if it already refers to a newer timer, so a restart made
     * meanwhile is not lost.
     */
    private synchronized void stopClosestDeviceTimer(Timer timer) {
        timer.cancel();
        if (mClosestDeviceTimer == timer) {
            mClosestDeviceTimer = null;
        }
    }

    /**
     * Delegates to the scanner singleton; returns null when no device has at least minNrSamples
     * RSSI values.
     */
    private BleDevice getClosestDevice(int minNrSamples) {

        return BleScanner.getInstance(getActivity()).getClosestDevice(minNrSamples);
    }

    @Override
    protected int getRssiThresholdOffset() {
        // Adds 10 to the base class offset for this step.
        return super.getRssiThresholdOffset() + 10;
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity; setupConnection
     * then keeps the previous test object.
     */
    protected CalibrationActivity getCalibrationActivity() {
        Activity activity = getActivity();
        if (activity instanceof CalibrationActivity) {
            return (CalibrationActivity) activity;
        }

        return null;
    }

    // Factory method

    public static CalibrationConnectToSrmFragment newInstance() {
        return new CalibrationConnectToSrmFragment();
    }
}
