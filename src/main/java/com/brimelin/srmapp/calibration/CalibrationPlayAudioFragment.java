/*
 * Runs the calibration step that records short video clips while beeping, then asks the connected
 * device over BLE to add audio segments that match those clips. When the fragment becomes visible,
 * onResumeView registers four BLE listeners and clicks the action button itself. That click starts
 * a chain in which startRecording and stopRecordingDelayed call each other through HANDLER posts
 * and Timers until every clip is taken, and then a second time sync is requested. BLE callbacks
 * then run resetSensitivityAndClearSegments, requestSetSegments and onBleAllSegmentsAdded, which
 * unlocks the next step. Leaving the step unregisters the listeners and runs cancelCalibration,
 * which cancels all pending work and deletes the session's recordings unless they were completed.
 */
package com.brimelin.srmapp.calibration;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;
import com.brimelin.srmapp.camera.CameraGLView;
import com.brimelin.srmapp.camera.CameraHelper;
import com.brimelin.srmapp.camera.encoder.MediaEncoder;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.gallery.GalleryHelper;
import com.brimelin.srmapp.home.SensitivityType;
import com.brimelin.srmapp.recording.RecordingHelper;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.utils.PermissionUtils;
import com.brimelin.srmapp.view.SrmSearchView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CalibrationPlayAudioFragment extends CalibrationStepFragment {
    public static final String TAG = "CalibrationPlayAudioFragment";

    public static final String ARG_DELETE_RECORDINGS_ON_PAUSE = "delete_recordings_on_pause";
    public static final String ARG_ARE_RECORDINGS_COMPLETED = "are_recordings_completed";

    /**
     * Clips per camera: 3 in all without a front camera, and 3 back plus 3 front with one.
     */
    public static final int NUM_RECORDINGS_PER_CAM = 3;

    protected SrmSearchView mViewSrmSearch;
    protected ProgressBar mViewProgress;

    private Timer mStartRecordingTimer;
    private Timer mStopRecordingTimer;
    private Timer mPlayBeepTimer;
    private Runnable mStartRecordingRunnable;
    private CameraGLView mGLView;
    private RecordingHelper mRecordingHelper;
    private boolean mHasFrontCamera;

    private ValueAnimator mAnimProgress;

    /**
     * Starts true, so leaving the step before segments are added deletes the clips.
     * onBleAllSegmentsAdded sets it to false on success, and restarting or going back sets it to
     * true again.
     */
    private boolean mDeleteRecordingsOnPause = true;
    /**
     * Decides in onResumeView and setupNextStepAction whether the action button starts recording
     * or moves on. It is saved across instance-state restores together with the delete flag.
     */
    private boolean mAreRecordingsCompleted = false;

    private SrmSession mSrmSession;

    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateReadSuccess(BleDeviceState deviceState, int requestCode) {
            // A state read alone is not enough: it only moves on when the property read also
            // succeeded. Otherwise onBleGetPropertiesSuccess takes the same path.
            if (mBleManager.wasRetrievingPropertiesSuccessful()) {
                resetSensitivityAndClearSegments();
            }
        }

        @Override
        public void onBleStateReadFailed(int requestCode) {
            showBleCommunicationError();
        }
    };

    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType properties) {
            resetSensitivityAndClearSegments();
        }

        @Override
        public void onBleGetPropertiesFailed(BlePropertyListType properties) {
            showBleCommunicationError();
        }

        @Override
        public void onBleSetAudioGainSuccess(int newSensitivity) {
            // The gain now on the device matches the user's choice, so the override is cleared
            // before segments are requested.
            mSRMManager.getActiveDevice().setUserSensitivity(null); // Reset the sensitivity to use the SRM value again
            requestSetSegments();
        }

        @Override
        public void onBleSetPropertyFailed(BleConfig.BleCommandType propertyType) {
            // Only a failed gain write stops the flow here. Failures for other properties are
            // ignored by this step.
            if (propertyType == BleConfig.BleCommandType.SET_AUDIO_GAIN) {
                showBleCommunicationError();
            }
        }
    };

    private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {

        @Override
        public void onBleTimeSyncStarted(BleTimeSyncType timeSyncType) {
            // Not used.
        }

        @Override
        public void onBleTimeSyncCompleted(BleTimeSyncType timeSyncType) {
            // Only the second sync, which requestStartSecondTimeSync starts after the last clip,
            // leads to the stop-recording request. Other sync types are ignored here.
            if (timeSyncType == BleTimeSyncType.SECOND_SYNC) {
                mBleManager.requestStopRecording();
            }
        }

        @Override
        public void onBleTimeSyncFailed(BleTimeSyncType timeSyncType) {
            // Any sync failure, whatever its type, is reported as a lost connection.
            showConnectionLostError();
        }
    };

    private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {

        @Override
        public void onBleSetSegmentTimeFailed(BleError error) {
            // We do not finish the calibration, but we do show an error message
            // asking the user to connect to the device again.
            if (error == BleError.CONNECTION_ERROR) {
                showConnectionLostError();
            }
        }

        @Override
        public void onBleAllSegmentsAdded(long totalSizeInBytes) {
            // A total size of 0 or less means no audio segment matched the recordings. This is
            // treated as failure.
            if (totalSizeInBytes > 0) {
                // Success path: the clips are kept on pause, the step is marked done and the
                // next-step listener is installed before the auto-continue check.
                mViewSrmSearch.showContinueConnecting(false);
                mSRMManager.setConnectionState();
                mDeleteRecordingsOnPause = false;
                mAreRecordingsCompleted = true;
                enableNextStep(true);
                mTestController.requestSendOk(BleTestCommand.CONNECT_SYNC);

                // Go to next step automatically if nothing has been clicked
                enableNextStep(true);
                checkAutoContinue();
            } else {
                // A total of 0 or less leaves the flags unchanged, so a later pause still deletes
                // this run's clips.
                mViewSrmSearch.setBleStatus(R.string.audio_unavailable);
                mViewSrmSearch.setBleStatusColor(R.color.srm_red);

                showSegmentUnavailableError();

                mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
            }
        }

        @Override
        public void onBleSetSegmentTimeSuccess(long startTime, long endTime, long offset, long sizeInBytes) {

        }
    };

    private void requestSetSegments() {
        // A null result from the manager means no segment request could be built for the session.
        // Only the status text shows this, and no dialog is raised.
        if (mSRMManager.requestSetAudioSegments(getActivity(), mSrmSession) == null) {
            // Inform the user that we could not create segments.
            mViewSrmSearch.setBleStatus(R.string.error_no_recordings);
            mViewSrmSearch.setBleStatusColor(R.color.srm_red);
        }
    }

    private void showSegmentUnavailableError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed without a choice. Both buttons run onResumeView, which
        // re-registers the listeners and clicks the action button again. Because the step is not
        // completed, that click starts a new recording run.
        builder.setTitle(R.string.add_audio_segment_failed_title).setMessage(R.string.add_audio_segment_failed_msg).setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onResumeView();
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onResumeView();
                        // "Skip" also leaves the step by sending a back press to the activity.
                        getActivity().onBackPressed();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state reads the saved flags, and a missing key gives false. A fresh fragment
        // keeps the field defaults, so the delete flag is true.
        if (savedInstanceState != null) {
            mDeleteRecordingsOnPause = savedInstanceState.getBoolean(ARG_DELETE_RECORDINGS_ON_PAUSE, false);
            mAreRecordingsCompleted = savedInstanceState.getBoolean(ARG_ARE_RECORDINGS_COMPLETED, false);
        }
        // The helper reports a stop it did not ask for, such as an encoder error. The pending stop
        // timer is cancelled first so that it cannot stop again or schedule the next clip.
        mRecordingHelper = new RecordingHelper(getActivity(), new RecordingHelper.OnStoppedListener() {
            @Override
            public void isStopped(MediaEncoder.RecordingError error) {
                if (mStopRecordingTimer != null) {
                    mStopRecordingTimer.cancel();
                    mStopRecordingTimer = null;
                }
                stopRecording(false);
                if (error == MediaEncoder.RecordingError.InsufficientStorage) {
                    showInsufficientStorage(false);
                } else {
                    showCameraError();
                }
            }
        });
        mRecordingHelper.setRecordingType(RecordingType.VIDEO);
        mHasFrontCamera = CameraHelper.hasFrontCamera(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateLayout(inflater, R.layout.fragment_calibration_play_audio);

        mViewSrmSearch = mRootView.findViewById(R.id.view_srm_search);
        mViewSrmSearch.showVolumeIndicator(false);
        mViewSrmSearch.showSearchingStatus(true);
        mViewSrmSearch.showDistanceIcon(true);

        mViewProgress = mRootView.findViewById(R.id.progress_playing_audio);
        // Progress runs from 0 to 1000, and startRecording computes each clip's target on that
        // scale.
        mViewProgress.setMax(1000);
        mViewProgress.setProgress(0);

        // This is step 3 of the 5 calibration steps.
        setStepNr(3, 5);
        setStepTitle(R.string.calibration_step3_title);

        setupNextStepAction();

        // This must come after onCreate, because it hands the camera view to the RecordingHelper
        // created there.
        initCameraView();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The onResume method is only called on this fragment  if the activity has been covered by another activity
        // (so not when the user swipes to this fragment). Then we should reset everything.

        if (getUserVisibleHint()) {
            onResumeView();
        }

        // The user can continue automatically if the step has been finished
        setAutoContinue(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
        // Listeners are removed before cancelling, so BLE callbacks no longer reach this step once
        // it stops.
        cancelCalibration();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putBoolean(ARG_DELETE_RECORDINGS_ON_PAUSE, mDeleteRecordingsOnPause);
        savedInstanceState.putBoolean(ARG_ARE_RECORDINGS_COMPLETED, mAreRecordingsCompleted);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void cancelCalibration() {
        // Any running clip is stopped with saveSession set to true before the session's recordings
        // are looked up for deletion.
        stopRecording(true);

        // Nothing is deleted once segments were added successfully, or while no session has been
        // read yet.
        if (mDeleteRecordingsOnPause && mSrmSession != null) {
            ArrayList<SrmRecording> srmRecordings = mDbManager.getSrmRecordings(mSrmSession.getId());
            GalleryHelper.deleteRecordings(getActivity(), mDbManager, srmRecordings);
        }

        // Reset UI
        if (mAnimProgress != null) {
            mAnimProgress.cancel();
            mAnimProgress = null;
        }

        if (mViewProgress != null) {
            mViewProgress.setProgress(0);
        }

        if (mStartRecordingTimer != null) {
            mStartRecordingTimer.cancel();
            mStartRecordingTimer = null;
        }

        if (mStopRecordingTimer != null) {
            mStopRecordingTimer.cancel();
            mStopRecordingTimer = null;
        }

        if (mPlayBeepTimer != null) {
            mPlayBeepTimer.cancel();
            mPlayBeepTimer = null;
        }

        // A start runnable that is still queued is removed so that no recording begins after the
        // step is left.
        if (mStartRecordingRunnable != null) {
            HANDLER.removeCallbacks(mStartRecordingRunnable);
            mStartRecordingRunnable = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each change in visibility either restarts the step's flow or tears it down, so swiping
        // away cancels a run in progress.
        if (isVisibleToUser) {
            onResumeView();
        } else {
            unregisterListeners();
            cancelCalibration();
        }
    }

    private void onResumeView() {
        registerListeners();

        CalibrationActivity calibrationActivity = getCalibrationActivity();
        // The activity can ask for a fresh run, which clears the completed state once and then
        // clears the request.
        if (calibrationActivity != null && calibrationActivity.getRestartPlayingAudio()) {
            mDeleteRecordingsOnPause = true;
            mAreRecordingsCompleted = false;
            calibrationActivity.setRestartPlayingAudio(false);
        }

        // The session is read again on every resume, so cancelCalibration and the segment request
        // use the active session.
        mSrmSession = mSRMManager.getActiveSession();

        setupNextStepAction();
        // Once the clips are complete, enableNextStep(true) installs a listener that moves to the
        // next page. Otherwise the button keeps the start listener from setupNextStepAction.
        enableNextStep(mAreRecordingsCompleted);
        setVisibilityNextStepAction(false);
        if (mViewProgress != null) {
            mViewProgress.setProgress(mAreRecordingsCompleted ? 1000 : 0);
        }

        // This click starts recording when the clips are not yet complete, or moves to the next
        // page when they are.
        mViewNextStepAction.performClick();
    }

    private boolean checkCameraPermissions() {
        // Recording goes ahead only when the permission helper returns 0. Any other result leaves
        // the step idle on its start message.
        return PermissionUtils.checkCameraPermissions(getActivity(), 0, false) == 0;
    }

    private void setupNextStepAction() {
        // When the step is completed, only the label changes, and the click listener comes from
        // enableNextStep.
        if (mAreRecordingsCompleted) {
            mViewNextStepAction.setText(R.string.next_step);
        } else {
            setStepMsg(R.string.calibration_step3a_msg);
            mViewNextStepAction.setText(R.string.calibration_intro_start);
            mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!checkCameraPermissions()) {
                        return;
                    }
                    // Update step msg & action
                    setStepMsg(R.string.calibration_step3b_msg);
                    mViewNextStepAction.setText(R.string.next_step);

                    enableNextStep(false);
                    mViewSrmSearch.showVolumeIndicator(true);

                    int numRecordings;
                    if (mHasFrontCamera) {
                        // With a front camera, 3 + 3 = 6 clips are taken: 3 with the back camera
                        // and 3 with the front one.
                        numRecordings = NUM_RECORDINGS_PER_CAM + NUM_RECORDINGS_PER_CAM;
                    } else {
                        numRecordings = NUM_RECORDINGS_PER_CAM;
                    }
                    // The total and the remaining count start out equal, and each clip lowers the
                    // remaining count by one through stopRecordingDelayed.
                    startRecording(numRecordings, numRecordings);
                }
            });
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
     * The preview is paused before the recorder stops. The method returns the helper's result, or
     * false when no helper exists.
     */
    private boolean stopRecording(boolean saveSession) {
        // Stop preview
        if (mGLView != null) {
            mGLView.onPause();
        }

        if (mRecordingHelper != null) {
            return mRecordingHelper.stopRecording(saveSession);
        } else {
            return false;
        }
    }

    private void startRecording(final int numTotalRecordings, final int numRecordingsLeft) {
        // With a front camera, 6 clips are taken. The first 3 use the back camera, also on a
        // later run. The switch to the front camera happens when exactly 3 clips are left, so the
        // last 3 use it.
        if (mHasFrontCamera && numRecordingsLeft == NUM_RECORDINGS_PER_CAM) {
            mGLView.setCameraType(CameraType.FRONT_CAMERA);
        } else if (numRecordingsLeft == numTotalRecordings) {
            // This is the first clip of a run, so a run always begins on the back camera even if
            // the previous run ended on the front one.
            mGLView.setCameraType(CameraType.BACK_CAMERA);
        }
        // Start preview
        if (mGLView != null) {
            mGLView.onResume();
        }

        // Start recording after a short delay.
        mStartRecordingRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable fires 1000 ms after being posted, which gives the preview time to
                // resume before encoding starts.
                RecordingHelper.StartRecordingResult startRecordingResult = mRecordingHelper.startRecording();
                if (startRecordingResult == RecordingHelper.StartRecordingResult.Success) {
                    // Gives the share of the 1000 scale reached after this clip. With 3 clips and
                    // 3 left: 1000 / 3.0 * (3 - 3 + 1) = 333; with 2 left it gives 666.
                    int progressTargetVal = (int) (1000 / (double) numTotalRecordings * (numTotalRecordings - numRecordingsLeft + 1));
                    // The bar animates for 3000 ms from its current value. The beep plays 500 ms
                    // after recording starts, and the stop comes at 2500 ms with the remaining
                    // count lowered by one.
                    animateProgress(3000, progressTargetVal);
                    playBeepDelayed(500);
                    stopRecordingDelayed(2500, numTotalRecordings, numRecordingsLeft - 1);
                } else if (startRecordingResult == RecordingHelper.StartRecordingResult.InsufficientStorage){
                    showInsufficientStorage(true);
                } else if (startRecordingResult == RecordingHelper.StartRecordingResult.InvalidSession) {
                    // The session is not valid anymore: Go to the previous step.
                    mDeleteRecordingsOnPause = true;
                    mAreRecordingsCompleted = false;
                    if (mListener != null) {
                        mListener.onToPrevPage(2);
                    }
                } else {
                    showCameraError();
                }
            }
        };
        HANDLER.postDelayed(mStartRecordingRunnable, 1000);
    }

    private void showInsufficientStorage(boolean isStart) {
        int titleRes;
        int msgRes;
        // True when starting a recording failed, false when the recorder stopped by itself. Only
        // the title and message differ.
        if (isStart) {
            titleRes = R.string.start_recording_storage_issue_title;
            msgRes = R.string.start_recording_storage_issue_msg;
        } else {
            titleRes = R.string.end_recording_storage_issue_title;
            msgRes = R.string.end_recording_storage_issue_msg;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleRes).setMessage(msgRes).setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onResumeView();
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onResumeView();
                        getActivity().onBackPressed();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void showConnectionLostError() {
        // A dialog is raised only while the fragment is visible, so errors that arrive while it is
        // hidden are dropped.
        if (isVisible()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calibration_error_connection_lost_title).setMessage(R.string.calibration_error_connection_lost_msg).setCancelable(false)
                    .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Go back to the previous step so the session can be set up again.
                            mDeleteRecordingsOnPause = true;
                            mAreRecordingsCompleted = false;
                            if (mListener != null) {
                                mListener.onToPrevPage(2);
                            }
                        }
                    })
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onResumeView();
                            getActivity().onBackPressed();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void showCameraError() {
        // Shown both when a recording cannot start and when the recorder stops with an error other
        // than low storage.
        if (isVisible()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.camera_error_title).setMessage(R.string.camera_error_msg).setCancelable(false)
                    .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onResumeView();
                        }
                    })
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onResumeView();
                            getActivity().onBackPressed();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void initCameraView() {
        mGLView = mRootView.findViewById(R.id.view_camera);
        mRecordingHelper.setGLView(mGLView);
    }

    private void stopRecordingDelayed(final int delayMs, final int numTotalRecordings, final int numRecordingsLeft) {
        // Only one stop can be pending at a time, and scheduling a new one cancels the old.
        if (mStopRecordingTimer != null) {
            mStopRecordingTimer.cancel();
            mStopRecordingTimer = null;
        }

        mStopRecordingTimer = new Timer();
        mStopRecordingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask code runs on the Timer's own thread, so the work is posted to HANDLER
                // before it touches the recorder or the views.
                HANDLER.post(() -> {
                    stopRecording(false);
                    // The caller has already lowered the count, so 0 means the clip just stopped
                    // was the last one. Example: 3 clips give 2, 1 and then 0.
                    if (numRecordingsLeft == 0) {
                        requestStartSecondTimeSync();
                    } else {
                        if (mStartRecordingTimer != null) {
                            mStartRecordingTimer.cancel();
                        }
                        // Waits 1000 ms before posting the next start, which itself waits another
                        // 1000 ms before recording.
                        mStartRecordingTimer = new Timer();
                        mStartRecordingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                HANDLER.post(() -> startRecording(numTotalRecordings, numRecordingsLeft));
                            }
                        }, 1000);
                    }
                });
            }
        }, delayMs);
    }

    private void animateProgress(final long durationMs, final int targetProgress) {
        // Starting from the bar's current value makes each clip's animation go on from where the
        // last one ended, not from 0.
        mAnimProgress = ValueAnimator.ofInt(mViewProgress.getProgress(), targetProgress);
        mAnimProgress.setDuration(durationMs);
        mAnimProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int newVal = (int) animation.getAnimatedValue();
                mViewProgress.setProgress(newVal);
            }
        });
        mAnimProgress.start();
    }

    private void enableNextStep(boolean enable) {
        // Enabling replaces the button's start listener with one that moves to the next page.
        // Disabling only hides the status view and keeps the current listener.
        if (enable) {
            mViewSrmSearch.showDistanceIcon(false);
            mViewStepMsg.setText("");
            mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onToNextPage();
                    }
                }
            });
        }

        mViewStepStatus.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void playBeepDelayed(final long delayMs) {
        if (mPlayBeepTimer != null) {
            mPlayBeepTimer.cancel();
            mPlayBeepTimer = null;
        }

        mPlayBeepTimer = new Timer();
        mPlayBeepTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HANDLER.post(() -> {
                    // The beep is skipped if the fragment was hidden while the timer was pending.
                    if (isVisible()) {
                        AudioUtils.playBeep(getActivity());
                    }
                });
            }
        }, delayMs);
    }

    private void requestStartSecondTimeSync() {
        // High connection priority is requested before the second sync, and the sync is given the
        // session's subtract time.
        mBleManager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        long subtractTimeMs = mSrmSession.getSubtractTimeMs();
        mBleManager.requestTimeSyncStart(BleTimeSyncType.SECOND_SYNC, subtractTimeMs);
    }

    private void resetSensitivityAndClearSegments() {
        SrmDevice srmDevice = mSRMManager.getActiveDevice();
        SensitivityType userSensitivity = srmDevice.getUserSensitivity();

        // If the user chose no sensitivity, or the device gain already matches it, segments are
        // requested right away. Otherwise the gain is written first, and onBleSetAudioGainSuccess
        // then requests the segments.
        if (userSensitivity == null || srmDevice.getAudioGainEnum() == userSensitivity) {
            requestSetSegments();
        } else {
            mBleManager.requestSetAudioGain(userSensitivity.mType);
        }
    }

    public static CalibrationPlayAudioFragment newInstance() {
        CalibrationPlayAudioFragment fragment = new CalibrationPlayAudioFragment();
        // The arguments bundle is empty, because this fragment reads its state only from saved
        // instance state and the activity.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
