/*
 * Runs the last calibration step: it downloads the calibration audio from the device,
 * cross-correlates it per camera and stores the resulting audio offsets. When the page becomes
 * visible it reads the active session, loads the device's Wi-Fi credentials and asks a
 * DownloadAudioHelper to synchronize the session's audio. The helper's state callbacks drive the
 * progress circle, the step texts and the action button. Once the download completes, the synced
 * recordings are split into groups of three, one group for the back camera and one more if a front
 * camera exists, and each group is cross-correlated asynchronously. When no camera is still
 * pending, either a poor-quality error is shown or calibration is marked complete and the page
 * closes itself after 500 ms.
 */
package com.brimelin.srmapp.calibration;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.audio.mixer.listener.CrossCorrelationListener;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.camera.CameraHelper;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.test.TestAudioOffset;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.synchronize.DownloadAudioHelper;
import com.brimelin.srmapp.synchronize.DownloadAudioHelperListener;
import com.brimelin.srmapp.synchronize.DownloadState;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.view.DownloadAudioView;
import com.brimelin.srmapp.view.SrmSearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalibrationAnalyzeAudioFragment extends CalibrationStepFragment {
    private SrmSession mSrmSession;
    private DownloadAudioHelper mDownloadHelper;
    private DownloadAudioView mViewDownloadAudio;
    private SrmSearchView mViewSrmSearch;
    /**
     * Holds one entry per calibrated camera: null while its correlation results are still
     * arriving, true once a valid average offset has been saved, false once any recording in its
     * group failed. A new map is built on each call to runCrossCorrelation().
     */
    private HashMap<CameraType, Boolean> mCompletedCalibrations;
    /**
     * Filled from the session's device when the page becomes visible, and passed to the audio
     * synchronization. It keeps its earlier value if no device is found.
     */
    private String mNetworkSSID;
    private String mWifiPassword;
    /**
     * Posted 500 ms after calibration completes. The action button's click removes it, so only one
     * of the two paths closes the page.
     */
    private final Runnable mCloseCalibrationRunnable = new Runnable() {
        @Override
        public void run() {
            closeCalibration();
        }
    };

    /**
     * Returns a new instance of this fragment
     */
    public static CalibrationAnalyzeAudioFragment newInstance() {
        Bundle args = new Bundle();
        CalibrationAnalyzeAudioFragment fragment = new CalibrationAnalyzeAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also hands the page listener to the download helper. The helper only exists after onCreate,
     * so a listener set before that reaches only the base class.
     */
    @Override
    public void setToNextPageListener(StepFragmentAdapter.ChangePageListener listener) {
        super.setToNextPageListener(listener);
        if (mDownloadHelper != null) {
            mDownloadHelper.setToNextPageListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create download helper
        mDownloadHelper = new DownloadAudioHelper(getActivity());
        // These callbacks write to mViewDownloadAudio, which is only assigned in onCreateView.
        // They therefore depend on the helper not reporting before the view exists.
        mDownloadHelper.setDownloadListener(new DownloadAudioHelperListener() {
            @Override
            public void setDownloadState(DownloadState state) {
                mViewDownloadAudio.setDownloadState(state);
                setButtonAction(state);
                setDownloadStateText(state);
                // On COMPLETED the circle is held at 0.99 rather than 1.0. It only fills
                // completely in showCalibrationCompleted, once correlation has succeeded.
                if (state == DownloadState.COMPLETED) {
                    mViewDownloadAudio.setProgress(0.99f);
                    // A false result means correlation never started, because there is no session
                    // or the number of synced recordings is wrong. The step then switches to
                    // MISSING_DATA, which offers a restart.
                    if (!runCrossCorrelation()) {
                        mViewDownloadAudio.setDownloadState(DownloadState.MISSING_DATA);
                        setButtonAction(DownloadState.MISSING_DATA);
                        setDownloadStateText(DownloadState.MISSING_DATA);
                    }
                }
            }

            @Override
            public void setTitle(int resId) {
                mViewDownloadAudio.setCircleTitle(resId);
            }

            // Left empty: this step shows no remaining-time value and runs no download timer.
            @Override
            public void setRemainingTime(int remainingSeconds) {
            }

            @Override
            public void setProgress(float progress) {
                mViewDownloadAudio.setProgress(progress);
            }

            @Override
            public void startDownloadTimeTimer() {
            }

            @Override
            public void stopDownloadTimeTimer() {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateLayout(inflater, R.layout.fragment_calibration_analyze_audio);
        // This is step 5 of the 5 calibration steps.
        setStepNr(5, 5);

        // Set up view
        mViewDownloadAudio = (DownloadAudioView) mRootView.findViewById(R.id.view_download_audio);
        mViewDownloadAudio.setViewStepStatus(mViewStepStatus);
        mViewDownloadAudio.setCircleTitleInProgress(R.string.calibration_analysing_audio);
        // Shows the DOWNLOADING state straight away, before the helper has reported anything. This
        // keeps the circle, button and texts consistent from the start.
        mViewDownloadAudio.setDownloadState(DownloadState.DOWNLOADING);
        setButtonAction(DownloadState.DOWNLOADING);
        setDownloadStateText(DownloadState.DOWNLOADING);
        // Search view
        mViewSrmSearch = (SrmSearchView) mRootView.findViewById(R.id.view_srm_search);
        mViewSrmSearch.showVolumeIndicator(false);
        mViewSrmSearch.showSearchingStatus(true);
        mViewSrmSearch.showCalibrationIcon(true);
        mViewSrmSearch.setCalibrationIconColor(R.color.srm_blue);
        // Step title/msg
        setStepTitle(R.string.calibration_step5_title);
        setStepMsg(R.string.calibration_step5_msg);
        // Next step
        mViewNextStepAction.setText(R.string.calibration_close_guide);
        // The action button stays hidden until setButtonAction or showCalibrationCompleted needs
        // it.
        mViewNextStepAction.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterListeners in onPause. setUserVisibleHint registers and unregisters
        // the same four adapters when visibility changes.
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            registerListeners();
            // The session is read again each time the page becomes visible. Later correlation uses
            // whatever session was stored here.
            mSrmSession = mSRMManager.getActiveSession();
            if (mSrmSession != null) {
                // Get the network SSID and password
                SrmDevice srmDevice = mDbManager.getSrmDevice(mSrmSession.getSrmId());
                if (srmDevice != null) {
                    mNetworkSSID = srmDevice.getSSID();
                    mWifiPassword = srmDevice.getWifiPassword();
                }
                // Init download listeners for completed, failed and progress updates.
                mDownloadHelper.initListeners(mSrmSession.getId());
                // Synchronize audio data
                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on HANDLER 200 ms after the page became visible, using the session
                        // and SSID captured just above.
                        mDownloadHelper.synchronizeAudioData(mSrmSession, mNetworkSSID, false, true);
                    }
                }, 200);
            }
        } else {
            unregisterListeners();
        }
    }

    private void registerListeners() {
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
    }

    private void unregisterListeners() {
        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
        mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
    }

    /**
     * Only failure callbacks are overridden. Each one moves the step to DOWNLOAD_FAILED_NO_BLE
     * through showCommunicationErrorState.
     */
    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateReadFailed(int requestCode) {
            showCommunicationErrorState();
        }
    };

    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBleGetPropertiesFailed(BlePropertyListType propertyListType) {
            showCommunicationErrorState();
        }

        @Override
        public void onBleSetPropertyFailed(BleConfig.BleCommandType bleCommandType) {
            showCommunicationErrorState();
        }
    };

    private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {
        @Override
        public void onBleGetSessionsFailed() {
            showCommunicationErrorState();
        }
    };

    private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {
        // A failed stop-transfer is deliberately ignored and leaves the current state as it is.
        @Override
        public void onBleStopTransferFailed() {
        }

        @Override
        public void onBleSetSegmentOffsetFailed(BleError bleError) {
            showCommunicationErrorState();
        }
    };

    private void showCommunicationErrorState() {
        mViewDownloadAudio.setDownloadState(DownloadState.DOWNLOAD_FAILED_NO_BLE);
        setButtonAction(DownloadState.DOWNLOAD_FAILED_NO_BLE);
        setDownloadStateText(DownloadState.DOWNLOAD_FAILED_NO_BLE);
    }

    /**
     * The button is first hidden and disabled. Each failure state then shows it again and sets a
     * click that leads back to the calibration start. DOWNLOADING, COMPLETED and any state without
     * a case leave it hidden.
     */
    private void setButtonAction(DownloadState state) {
        setVisibilityNextStepAction(false);
        mViewNextStepAction.setVisibility(View.INVISIBLE);
        switch (state) {
            case DOWNLOAD_FAILED_NO_BLE:
                mViewNextStepAction.setVisibility(View.VISIBLE);
                // Only the lost-BLE case is labelled "try again"; every other failure is labelled
                // "start again". Both labels trigger the same toCalibrationStart().
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toCalibrationStart();
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case DOWNLOAD_FAILED_NO_DATA:
                // Fall through
            case DOWNLOAD_FAILED_IO_ERROR:
                // Fall through
            case OPUS_TO_WAV_FAILED:
                mViewNextStepAction.setVisibility(View.VISIBLE);
                mViewNextStepAction.setText(R.string.calibration_start_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toCalibrationStart();
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case NO_SESSION_AVAILABLE:
                mViewNextStepAction.setVisibility(View.VISIBLE);
                mViewNextStepAction.setText(R.string.calibration_start_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toCalibrationStart();
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case MISSING_DATA:
                mViewNextStepAction.setVisibility(View.VISIBLE);
                mViewNextStepAction.setText(R.string.calibration_start_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toCalibrationStart();
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case POOR_AUDIO_QUALITY:
                mViewNextStepAction.setVisibility(View.VISIBLE);
                mViewNextStepAction.setText(R.string.calibration_start_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toCalibrationStart();
                    }
                });
                setVisibilityNextStepAction(true);
                break;
            case DOWNLOADING:
            case COMPLETED:
                break;
        }
    }

    private void toCalibrationStart() {
        // Both steps are guarded on their own. Without a CalibrationActivity the audio-restart
        // flag is not set, and without a listener the page does not move back.
        CalibrationActivity activity = getCalibrationActivity();
        if (activity != null) {
            activity.setRestartPlayingAudio(true);
        }
        if (mListener != null) {
            mListener.onToPrevPage(4);
        }
    }

    private void setDownloadStateText(DownloadState state) {
        // The message is cleared first, so states that set only the title, such as COMPLETED, show
        // an empty message.
        mViewStepMsg.setText("");
        switch (state) {
            case DOWNLOADING:
                mViewStepTitle.setText(R.string.calibration_step5_title);
                mViewStepMsg.setText(R.string.calibration_step5_msg);
                break;
            case COMPLETED:
                mViewStepTitle.setText(R.string.calibration_step5_title);
                break;
            case DOWNLOAD_FAILED_NO_BLE:
                // Fall through;
            case DOWNLOAD_FAILED_NO_DATA:
                // Fall through;
            case DOWNLOAD_FAILED_IO_ERROR:
                // All three download failures, whether lost BLE, no data or an I/O error, share
                // the connection-lost title and message.
                mViewStepTitle.setText(R.string.calibration_error_connection_lost_title);
                mViewStepMsg.setText(R.string.calibration_error_connection_lost_msg);
                break;
            case OPUS_TO_WAV_FAILED:
                mViewStepTitle.setText(R.string.calibration_step5_title);
                mViewStepMsg.setText(R.string.error_decode_failed_msg);
                break;
            case NO_SESSION_AVAILABLE:
                mViewStepTitle.setText(R.string.calibration_step5_title);
                mViewStepMsg.setText(R.string.error_session_unknown_msg);
                break;
            case MISSING_DATA:
                mViewStepTitle.setText(R.string.calibration_step5_title);
                mViewStepMsg.setText(R.string.error_audio_files_missing_msg);
                break;
            case POOR_AUDIO_QUALITY:
                mViewStepTitle.setText(R.string.calibration_error_poor_audio_title);
                mViewStepMsg.setText(R.string.calibration_error_poor_audio_msg);
                break;
        }
    }

    /************************************************************************************
     * Cross correlation
     ************************************************************************************/

    /**
     * Returns true if cross correlation is in progress
     */
    private boolean runCrossCorrelation() {
        // Returning false makes the COMPLETED callback in onCreate show MISSING_DATA.
        if (mSrmSession == null) {
            return false;
        }
        // Exactly three synced recordings are expected per camera: 3 without a front camera and 6
        // with one. For example, a device with a front camera and 5 synced recordings returns
        // false and no correlation runs.
        ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordingsByStates(mSrmSession.getId(), new RecordingState[]{RecordingState.SYNCED});
        boolean hasFrontCamera = CameraHelper.hasFrontCamera(getActivity());
        if (!hasFrontCamera && recordings.size() != 3) {
            return false;
        } else if (hasFrontCamera && recordings.size() != 6) {
            return false;
        }

        // Run cross correlation for back camera
        mCompletedCalibrations = new HashMap<>();
        // The camera is entered as null (pending) before its correlations start.
        // checkCalibrationCompleted treats any null entry as "not done yet".
        mCompletedCalibrations.put(CameraType.BACK_CAMERA, null);
        // The first three synced recordings are taken as back-camera audio and the last three as
        // front-camera audio. This relies on the order in which getSrmRecordingsByStates returns
        // them.
        List<SrmRecording> backRecordings = recordings.subList(0, 3);
        // Each camera gets its own list, which the correlation callbacks append to. It must start
        // empty for the size check in the callback to work.
        final ArrayList<Double> backAudioOffsets = new ArrayList<>();
        runCrossCorrelation(CameraType.BACK_CAMERA, backRecordings, backAudioOffsets);
        // Run cross correlation for front camera
        if (hasFrontCamera) {
            mCompletedCalibrations.put(CameraType.FRONT_CAMERA, null);
            List<SrmRecording> frontRecordings = recordings.subList(3, 6);
            final ArrayList<Double> frontAudioOffsets = new ArrayList<>();
            runCrossCorrelation(CameraType.FRONT_CAMERA, frontRecordings, frontAudioOffsets);
        }

        return true;
    }

    /**
     * Runs cross correlation for the given recordings
     */
    private void runCrossCorrelation(final CameraType cameraType, List<SrmRecording> recordings, final List<Double> audioOffsets) {
        // Run cross correlation for calibration audio
        for (final SrmRecording recording : recordings) {
            // One asynchronous correlation is started per recording, with the fixed arguments 1000
            // and 5000. Results arrive through onCalculated in whatever order the mixer delivers
            // them.
            mMixerManager.runCrossCorrelation(recording, 1000, 5000, new CrossCorrelationListener() {
                @Override
                public void onCalculated(SrmRecording recording, AudioUtils.CrossCorrelationResult result) {
                    Double audioOffset = null;
                    // An offset counts only when the score is above 0.7. For example, score 0.65
                    // with diffInMs 42 records null, as does a null result, and that later makes
                    // the whole camera fail.
                    if (result != null && result.score > 0.7f) {
                        audioOffset = result.diffInMs;
                    }
                    // Every callback adds exactly one entry, valid or null. The list therefore
                    // reaches the group size only after every recording has reported.
                    audioOffsets.add(audioOffset);
                    // Log audio offset (testing)
                    if (audioOffset != null && mCalibrationTest != null) {
                        TestAudioOffset testAudioOffset = new TestAudioOffset();
                        testAudioOffset.setCalibrationId(mCalibrationTest.getId());
                        testAudioOffset.setAudioOffset(audioOffset);
                        TestDatabaseManager.getInstance(getActivity()).saveAudioOffsetTest(testAudioOffset);
                    }
                    // Process results if all recordings were checked
                    if (audioOffsets.size() == recordings.size()) {
                        processAudioOffsets(cameraType, audioOffsets);
                    }
                }
            });
        }
    }

    /**
     * Processes the audio offsets and sends the result
     */
    private void processAudioOffsets(CameraType cameraType, List<Double> audioOffsets) {
        // Any result below zero marks the camera as failed. That covers -1 for an invalid group
        // and also a valid but negative average, such as offsets -10, -20 and -30, which average
        // to -20.
        int avgAudioOffset = getAvgAudioOffset(audioOffsets);
        if (avgAudioOffset >= 0) {
            // Calibration completed
            mCompletedCalibrations.put(cameraType, true);
            // Save the audio offset
            PrefUtils.setAudioOffsetInMs(getActivity(), cameraType, avgAudioOffset);
        } else {
            // Calibration failed
            mCompletedCalibrations.put(cameraType, false);
        }
        // Trigger that calibration is done
        checkCalibrationCompleted();
    }

    private void checkCalibrationCompleted() {
        boolean completed = true;
        boolean isPoorQuality = false;
        // completed becomes false if any camera is still pending; isPoorQuality becomes true if
        // any camera has failed.
        for (Map.Entry<CameraType, Boolean> entry : mCompletedCalibrations.entrySet()) {
            if (entry.getValue() == null) {
                completed = false;
            } else if (!entry.getValue()) {
                isPoorQuality = true;
            }
        }

        // The result is only shown while the fragment is visible. Nothing in this method re-runs
        // the check if the last result arrives while it is hidden.
        if (completed && isVisible()) {
            if (isPoorQuality) {
                DownloadState state = DownloadState.POOR_AUDIO_QUALITY;
                mViewDownloadAudio.setDownloadState(state);
                setDownloadStateText(state);
                setButtonAction(state);
            } else {
                // Log used version and SDK version
                PrefUtils.setCalibrationAndroidSdkInt(getActivity(), Build.VERSION.SDK_INT);
                PrefUtils.setCalibrationAndroidVersion(getActivity(), Build.VERSION.RELEASE);
                showCalibrationCompleted();
            }
        }
    }

    /**
     * Returns the avg audio offset
     * Returns -1 when the calibration is not valid
     */
    private int getAvgAudioOffset(List<Double> audioOffsets) {
        // Get the total offset and number of recordings with a valid offset
        double totalOffset = 0;
        int validAudioOffsets = 0;
        // Null entries are skipped for the total but still count towards the list size. One null
        // is therefore enough to make the comparison below fail.
        for (Double audioOffset : audioOffsets) {
            if (audioOffset != null) {
                validAudioOffsets++;
                totalOffset += audioOffset;
            }
        }
        // Calculate the avg audio offset, when valid
        if (validAudioOffsets != audioOffsets.size()) {
            return -1;
        } else {
            // Example: offsets 120.0, 130.0 and 125.0 give a total of 375 / 3 = 125. For an empty
            // list, 0 / 0 is NaN and Math.round(NaN) is 0, so 0 would be returned rather than -1.
            return (int) Math.round(totalOffset / audioOffsets.size());
        }
    }

    private void showCalibrationCompleted() {
        // Update views
        mViewSrmSearch.setVisibility(View.VISIBLE);
        // This is the first time the circle is set to full. The download callback stopped it at
        // 0.99.
        mViewDownloadAudio.setProgress(1.0f);
        setStepNrText(getString(R.string.calibration_guide_completed));
        setStepTitle(R.string.calibration_completed_title);
        setStepMsg(R.string.calibration_completed_msg);
        // Trigger calibration completed
        getActivity().setResult(Activity.RESULT_OK);
        final CalibrationActivity activity = getCalibrationActivity();
        if (activity != null) {
            activity.setCompleted(true);
            // Restores the volume that the activity saved before calibration started playing
            // audio.
            AudioUtils.setVolume(getActivity(), activity.getVolumeBeforeCalibration());
        }
        // Close calibration after 500 ms
        mViewNextStepAction.setVisibility(View.VISIBLE);
        mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button cancels the pending auto-close first, so the page is not closed a
                // second time after the user's choice.
                HANDLER.removeCallbacks(mCloseCalibrationRunnable);
                // With mDoAutoContinue set, the button goes back to an earlier page with audio
                // restart enabled instead of closing. Otherwise it closes right away.
                if (mDoAutoContinue) {
                    if (activity != null) {
                        activity.setRestartPlayingAudio(true);
                    }
                    if (mListener != null) {
                        mListener.onToPrevPage(5);
                    }
                } else {
                    closeCalibration();
                }
            }
        });
        // After 500 ms the calibration closes through a back press, unless the button was used
        // first.
        HANDLER.postDelayed(mCloseCalibrationRunnable, 500);
        setVisibilityNextStepAction(true);
    }

    private void closeCalibration() {
        // Closes by sending a back press to the activity, so the activity's normal back handling
        // ends the calibration.
        getActivity().onBackPressed();
    }

}
