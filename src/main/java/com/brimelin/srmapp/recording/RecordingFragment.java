/*
 * Runs the recording screen, where the user picks video or audio, starts and stops a recording
 * through a RecordingHelper, and sees elapsed time, remaining storage, the latest recording's
 * thumbnail and the SRM device's connection and battery state. onCreate builds the helper and
 * settles the recording type, onCreateView wires the views, and onVisible registers the listeners,
 * restores an audio recording still marked RECORDING in the database, and animates the hand-over
 * from the previous screen. The record button starts recording; stop requests go through
 * stopRecordingAnim, then stopRecording, then thumbnail creation. waitForAnimations and onPause
 * undo the screen before it is left. Two java.util.Timer instances tick on background threads and
 * post every view change to HANDLER, while mRecordingHelper holds the type, recording flag and
 * active recording that nearly every method reads.
 */
package com.brimelin.srmapp.recording;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseFragmentBle;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.camera.CameraGLView;
import com.brimelin.srmapp.camera.CameraHelper;
import com.brimelin.srmapp.camera.encoder.MediaEncoder;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.gallery.GallerySessionActivity;
import com.brimelin.srmapp.home.SensitivityType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.settings.VideoQualityActivity;
import com.brimelin.srmapp.settings.VideoQualityType;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.listener.ReadyToRecordListener;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestCommandListener;
import com.brimelin.srmapp.utils.AnimUtils;
import com.brimelin.srmapp.utils.AnimationBundle;
import com.brimelin.srmapp.utils.BatteryUtils;
import com.brimelin.srmapp.utils.DateHelper;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.DialogUtils;
import com.brimelin.srmapp.utils.PermissionUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.view.BatteryIndicatorView;
import com.brimelin.srmapp.view.RecordButtonView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingFragment extends BaseFragmentBle implements ReadyToRecordListener, TestCommandListener {
    public static final boolean SHOW_VIDEO_QUALITY = false;

    public static final String TAG = "RecordingFragment";
    /**
     * Bundle key written by onSaveInstanceState and read back in onCreate, so the chosen recording
     * type survives recreation; the value is stored as a Serializable enum.
     */
    public static final String ARG_RECORDING_TYPE = "recording_type";

    private CameraGLView mGLView;
    private OrientationEventListener mOrientationListener;
    /**
     * -1 matches no Surface rotation constant, so the first orientation event only records the
     * current rotation and can never count as a 180 degree flip.
     */
    private int mLastDeviceRotation = -1;
    /**
     * Created in onCreate and assumed non-null by almost every other method; only isRecording
     * checks it for null. It owns the recording type, the recording flag, the active recording and
     * the GL view used for capture.
     */
    private RecordingHelper mRecordingHelper;
    /**
     * Non-null only while the elapsed-time counter runs; startRecordingTimer always cancels the
     * previous instance first, so at most one counter ticks.
     */
    private Timer mRecordingTimer;

    private LinearLayout mLayoutHowToConnect;
    private LinearLayout mLayoutRecordingType;
    private RelativeLayout mLayoutAudioOnly;
    private RelativeLayout mLayoutMediaThumb;
    private RelativeLayout mLayoutRecordingTop;
    private RelativeLayout mLayoutSensitivity;
    private RelativeLayout mViewSwitchCamera;
    private RelativeLayout mViewVideoQuality;

    private TextView mViewRecordingTypeVideo;
    private TextView mViewRecordingTypeAudio;
    private TextView mViewEndSession;
    private TextView mViewRecordingTimer;
    private ImageView mViewAudioThumb;
    private TextView mViewThumbCount;
    private ImageView mViewVideoThumb;
    private ProgressBar mViewThumbLoading;

    private ImageView mViewSensitivityImg;
    private ImageView mViewRecordingBusy;

    /**
     * Set when the user picks cancel in the end-session dialog and cleared again each time
     * stopRecordingAnim runs.
     */
    private boolean mIsEndSessionCancelled;
    /**
     * Kept so that showConfirmEndSession can tell whether its dialog is already on screen and
     * avoid stacking a second one.
     */
    private AlertDialog mEndSessionDialog;
    /**
     * Free storage expressed as milliseconds of recording; shown after the slash in the video
     * timer label. It is not counted down while recording, only recomputed when the type changes,
     * the GL view is reattached, or the recording timer stops.
     */
    private long mTotalRemainingMs;

    /**
     * Read once in onCreateView; when false, setRecordingType and showCameraSwitch leave the
     * switch-camera button alone.
     */
    private boolean mHasFrontCamera;

    private LinearLayout mLayoutBatteryStatus;
    private BatteryIndicatorView mBatteryIndicatorTop;
    private TextView mViewBatteryStatusTop;
    private TextView mViewRemainingRecTimeTop;

    /**
     * Fires once a minute to refresh the remaining-time text; null means not running, which
     * startRemainingRecTimeTimer uses to avoid creating a second timer.
     */
    private Timer mRemainingRecTimeTimer;

    //region Constructor

    public RecordingFragment() {
        // Required empty public constructor
    }

    /**
     * Passes an empty argument bundle; the recording type is not given here but worked out in
     * onCreate from saved state or preferences.
     */
    public static RecordingFragment newInstance() {
        Bundle args = new Bundle();
        RecordingFragment fragment = new RecordingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize a new recording helper
        mRecordingHelper = new RecordingHelper(getActivity(), new RecordingHelper.OnStoppedListener() {
            // Called by the helper when a recording ends on its own. The UI is first put back into
            // the stopped state with discard false, then the error picks the dialog: insufficient
            // storage gets the end-of-recording wording, the limit gets its own dialog, and any
            // other value, including one without a specific meaning, falls back to the camera
            // error.
            @Override public void isStopped(MediaEncoder.RecordingError error) {
                stopRecordingAnim(false);

                if(error == MediaEncoder.RecordingError.InsufficientStorage) {
                    showInsufficientStorage(false);
                } else if(error == MediaEncoder.RecordingError.RecordingLimitReached) {
                    showRecordingLimitReach();
                } else {
                    showCameraError();
                }
            }
        });

        RecordingType recordingType = null;

        // Saved state takes priority. If there is none, or it holds no type, the type defaults to
        // VIDEO and is then replaced by the last type stored in preferences unless that is null or
        // NONE. For example, a fresh start with AUDIO stored first sets VIDEO and then AUDIO.
        if (savedInstanceState != null) {
            recordingType = (RecordingType) savedInstanceState.getSerializable(ARG_RECORDING_TYPE);
            mRecordingHelper.setRecordingType(recordingType);
        }

        if (recordingType == null) {
            // Default recording type is video
            mRecordingHelper.setRecordingType(RecordingType.VIDEO);

            // Use last used type if allowed
            RecordingType lastType = PrefUtils.getLastRecordingType(getActivity());

            if (lastType != null && lastType != RecordingType.NONE) {
                mRecordingHelper.setRecordingType(lastType);
            }
        }

        // Only built here; the listener is enabled in onVisible and disabled in onPause, so
        // orientation events arrive only while the screen is shown.
        createFlipOrientationListener();
    }

    /**
     * The flag only picks the wording: true is used when starting a recording fails for lack of
     * space, false when the helper stops a running recording for the same reason. The dialog
     * cannot be cancelled, and its single OK button just dismisses it.
     */
    private void showInsufficientStorage(boolean startRecording) {
        int titleId, msgId;

        if(startRecording) {
            titleId = R.string.start_recording_storage_issue_title;
            msgId = R.string.start_recording_storage_issue_msg;
        } else {
            titleId = R.string.end_recording_storage_issue_title;
            msgId = R.string.end_recording_storage_issue_msg;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId)
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the helper reports RecordingLimitReached; same non-cancellable, OK-only dialog
     * pattern as the storage warning.
     */
    private void showRecordingLimitReach() {
        int titleId, msgId;

        titleId = R.string.end_recording_limit_title;
        msgId = R.string.end_recording_limit_msg;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId)
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fallback dialog for any start failure other than lack of storage, and for any stop error
     * other than storage or the recording limit.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.camera_error_title)
                .setMessage(R.string.camera_error_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Turning the device by 180 degrees leaves it in the same portrait or landscape configuration,
     * so onConfigurationChanged does not resize the camera then. This listener compares each
     * display rotation with the previous one and resizes the preview only on those half turns.
     */
    private void createFlipOrientationListener() {
        final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // If screen is rotated 180 degrees: notify CameraGLView to rotate preview
                int currentRotation = windowManager.getDefaultDisplay().getRotation();

                // Example: previous ROTATION_90, now ROTATION_270, so the preview is resized.
                // Previous ROTATION_0, now ROTATION_90 is a quarter turn: no resize here, only the
                // stored rotation changes.
                if (   ((currentRotation == Surface.ROTATION_90) && (mLastDeviceRotation == Surface.ROTATION_270))
                        || ((currentRotation == Surface.ROTATION_270) && (mLastDeviceRotation == Surface.ROTATION_90))
                        || ((currentRotation == Surface.ROTATION_0) && (mLastDeviceRotation == Surface.ROTATION_180))
                        || ((currentRotation == Surface.ROTATION_180) && (mLastDeviceRotation == Surface.ROTATION_0))) {

                    // Set the new orientation
                    if (mGLView != null) {
                        mGLView.resizeCamera();
                    }
                }

                // Store the current rotation
                mLastDeviceRotation = currentRotation;
            }
        };
    }

    /**
     * The order matters. initCameraView must run before setRecordingType, which resumes or pauses
     * mGLView. initTopBar must run before the first real setRecordingTime, because it looks up the
     * timer label. Name and status colours start light gray for video and dark gray for audio, the
     * same end colours that setRecordingType animates to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_recording, container, false);
        // initViews comes from the base fragment and must run before any lookup that uses
        // mRootView.
        initViews(mRootView);

        // Set colors
        if (mRecordingHelper.getRecordingType() == RecordingType.VIDEO) {
            setSrmNameColor(mRes.getColor(R.color.srm_light_gray));
            setSrmStatusColor(mRes.getColor(R.color.srm_light_gray));
        } else {
            setSrmNameColor(mRes.getColor(R.color.srm_dark_gray));
            setSrmStatusColor(mRes.getColor(R.color.srm_dark_gray));
        }

        // Init camera view
        initCameraView();

        // Init top bar
        initTopBar();

        mLayoutBatteryStatus = (LinearLayout) mRootView.findViewById(R.id.layout_battery_status_top);
        // Starts hidden and stays hidden until setBatteryLevel receives a battery reading.
        mLayoutBatteryStatus.setVisibility(View.GONE);

        mBatteryIndicatorTop = (BatteryIndicatorView) mRootView.findViewById(R.id.battery_indicator_top);
        // Takes a colour resource id, not a resolved colour value.
        mBatteryIndicatorTop.setBatteryColor(R.color.srm_white);

        mViewBatteryStatusTop = (TextView) mRootView.findViewById(R.id.text_battery_status_top);
        mViewRemainingRecTimeTop = (TextView) mRootView.findViewById(R.id.text_remaining_rec_time_top);

        // Init switch camera button
        mHasFrontCamera = CameraHelper.hasFrontCamera(getActivity());
        mViewSwitchCamera = (RelativeLayout) mRootView.findViewById(R.id.layout_switch_camera);
        mViewSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Run the switch procedure off the UI thread
                long delay = 0;
                // A zero-delay java.util.Timer runs the switch on that timer's thread instead of
                // the UI thread. The camera is paused with true before switching and resumed
                // afterwards, so the switch happens between the two calls.
                new Timer().schedule(new TimerTask() {
                    @Override public void run() {
                        // Switch the camera
                        mGLView.onPause(true);
                        mGLView.switchCamera();
                        mGLView.onResume();
                    }
                }, delay);

            }
        });

        // Init video quality
        mViewVideoQuality = (RelativeLayout) mRootView.findViewById(R.id.layout_video_quality);
        // Opens the video quality settings. When the user returns, onVisible compares the stored
        // preference with the quality the helper is using and reattaches the GL view if they
        // differ.
        mViewVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailIntent = new Intent(getActivity(), VideoQualityActivity.class);
                startActivity(detailIntent);
                setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
            }
        });

        // Init 'how to connect' button
        mLayoutHowToConnect = (LinearLayout) mRootView.findViewById(R.id.layout_how_to_connect);
        mLayoutHowToConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether this button is visible is decided by canShowHowToConnect in onVisible
                // and setConnectionState.
                showHowToConnect();
            }
        });
        // Faded in for AUDIO and out for VIDEO by setRecordingType.
        mLayoutAudioOnly = (RelativeLayout) mRootView.findViewById(R.id.layout_audio_only);

        // Init recording type
        initRecordingType();

        // Load recording type
        setRecordingType(mRecordingHelper.getRecordingType(), true);

        // Init media thumb
        mLayoutMediaThumb = (RelativeLayout) mRootView.findViewById(R.id.layout_media_thumb);
        // Opens the gallery for the active session with REQUEST_SESSION_UPDATE; onActivityResult
        // then refreshes the session and reloads this thumbnail.
        mLayoutMediaThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open gallery activity
                SrmSession activeSession = mSRMManager.getActiveSession();
                Intent intent = new Intent(getActivity(), GallerySessionActivity.class);
                intent.putExtra("session_id", activeSession.getId());
                startActivityForResult(intent, BaseActivity.REQUEST_SESSION_UPDATE);
            }
        });
        mViewVideoThumb = (ImageView) mRootView.findViewById(R.id.img_video_thumb);
        mViewAudioThumb = (ImageView) mRootView.findViewById(R.id.img_audio_thumb);
        mViewThumbCount = (TextView) mRootView.findViewById(R.id.text_thumb_count);
        mViewThumbLoading = (ProgressBar) mRootView.findViewById(R.id.progress_thumb_loading);

        // Init bottom navigation
        initBottomNavigation(mRootView);

        return mRootView;
    }

    /**
     * Gives the GL view to the helper and routes touches on the preview: horizontal swipes switch
     * the recording type, and anything else is treated as a tap to focus.
     */
    private void initCameraView() {
        // Get the GL view
        mGLView = (CameraGLView) mRootView.findViewById(R.id.view_camera);
        mRecordingHelper.setGLView(mGLView);

        final OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(getMainActivity()) {
            // Swiping left selects AUDIO and swiping right selects VIDEO, but only while a started
            // session exists and nothing is recording; otherwise the swipe is ignored.
            @Override public void onSwipeLeft() {
                SrmSession activeSession = mSRMManager.getActiveSession();

                // Can only change recording type when there is an active session
                if (activeSession != null && activeSession.isStarted() && !mRecordingHelper.isRecording()) {
                    setRecordingType(RecordingType.AUDIO, false);
                }
            }

            @Override public void onSwipeRight() {
                SrmSession activeSession = mSRMManager.getActiveSession();

                // Can only change recording type when there is an active session
                if (activeSession != null && activeSession.isStarted() && !mRecordingHelper.isRecording()) {
                    setRecordingType(RecordingType.VIDEO, false);
                }
            }
        };

        // The swipe detector sees each event first; focus runs only when it does not consume the
        // event. Returning true claims every touch for the preview view.
        mGLView.setOnTouchListener((view, motionEvent) -> {
            if (!swipeListener.onTouch(view, motionEvent)) {
                // Tap to focus
                mGLView.focusCamera(null);
            }

            return true;
        });

        // On the first onCreateView the timer label has not been looked up yet, so
        // setRecordingTime does nothing here; initTopBar repeats both steps once the label exists.
        mTotalRemainingMs = mRecordingHelper.getRemainingStorageSpaceInMs();

        setRecordingTime(0);
    }

    /**
     * Wires the top bar: sensitivity button, blinking busy indicator, timer label and end-session
     * button. The timer is reset to 0 against freshly computed remaining storage.
     */
    private void initTopBar() {
        mLayoutRecordingTop = (RelativeLayout) mRootView.findViewById(R.id.layout_recording_top);

        mLayoutSensitivity = (RelativeLayout) mRootView.findViewById(R.id.layout_sensitivity);
        mLayoutSensitivity.setOnClickListener(view -> showSensitivity());

        mViewSensitivityImg = (ImageView) mRootView.findViewById(R.id.img_sensitivity);
        updateSensitivityButtonTop();


        mViewRecordingBusy = (ImageView) mRootView.findViewById(R.id.img_recording_busy);
        mViewRecordingTimer = (TextView) mRootView.findViewById(R.id.text_recording_timer);
        mTotalRemainingMs = mRecordingHelper.getRemainingStorageSpaceInMs();
        setRecordingTime(0);

        mViewEndSession = (TextView) mRootView.findViewById(R.id.text_end_session);
        mViewEndSession.setOnClickListener(view -> showConfirmEndSession());
    }

    /**
     * Uses the last connected device, not the active one, so the icon still shows its gain after a
     * disconnect. With no device, the generic icon is shown; a gain value outside the three cases
     * leaves the current icon unchanged.
     */
    private void updateSensitivityButtonTop() {
        SrmDevice activeDevice = mSRMManager.getLastConnectedDevice();
        if(activeDevice != null) {
            SensitivityType sensitivity = activeDevice.getAudioGainEnum();
            switch (sensitivity) {
                case LOW: mViewSensitivityImg.setImageResource(R.drawable.ic_sensitivity_low); break;
                case MEDIUM: mViewSensitivityImg.setImageResource(R.drawable.ic_sensitivity_medium); break;
                case HIGH: mViewSensitivityImg.setImageResource(R.drawable.ic_sensitivity_high); break;
            }
        } else {
            mViewSensitivityImg.setImageResource(R.drawable.ic_sensitivity);
        }
    }

    /**
     * Tapping the label of the type that is already selected does nothing, because
     * setRecordingType returns early on a non-initial call with the same type.
     */
    private void initRecordingType() {
        mLayoutRecordingType = (LinearLayout) mRootView.findViewById(R.id.layout_recording_type);

        mViewRecordingTypeVideo = (TextView) mRootView.findViewById(R.id.text_recording_type_video);
        mViewRecordingTypeVideo.setOnClickListener(view -> setRecordingType(RecordingType.VIDEO, false));

        mViewRecordingTypeAudio = (TextView) mRootView.findViewById(R.id.text_recording_type_audio);
        mViewRecordingTypeAudio.setOnClickListener(view -> setRecordingType(RecordingType.AUDIO, false));
    }

    /**
     * Only PERMISSION_GRANTED counts as allowed; any other result from PermissionUtils is treated
     * as no access.
     */
    private boolean checkCameraPermissions() {
        // Do we have permissions to access the camera?
        return PermissionUtils.checkCameraPermissions(getActivity(), 0, false) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hooks the record button after the base class has built the bottom navigation; without a
     * navigation bar no listener is set.
     */
    @Override
    protected void initBottomNavigation(View view) {
        // Super
        super.initBottomNavigation(view);

        if(mBottomNavigation != null) {
            mBottomNavigation.setOnRecordClickListener(new RecordButtonView.OnRecordClickListener() {
                // The return value reports whether a recording started, and the test command path
                // reads it through callRecordStartOnClick. Already recording means a test error
                // and false. Missing camera permission means false with no dialog and no test
                // message. Otherwise the result of startRecording decides success.
                @Override public boolean onRecordClick(boolean fromUser) {
                    // Start recording
                    RecordingHelper.StartRecordingResult result = null;

                    if (!isRecording()) {
                        // Do we have permissions to access the camera?
                        // We need to check this as the user can arrive at this screen without granting these permissions (ie, deny on start)
                        if (!checkCameraPermissions()) {
                            return false;
                        }

                        // Set the orientation
                        DeviceUtils.DeviceOrientation orientation = DeviceUtils.getCurrentOrientationWithReverse(getActivity());
                        setRequestedOrientation(orientation);

                        // Start recording in helper
                        result = mRecordingHelper.startRecording();

                        if(result == RecordingHelper.StartRecordingResult.Success) {
                            RecordingType recType = mRecordingHelper.getRecordingType();

                            // Perform animations
                            AnimationBundle bundle = new AnimationBundle(true);
                            // Fades out the type selector and moves the bottom background to the
                            // recording layout: only the soft navigation bar for video, an opaque
                            // soft bar with a large transparent main bar for audio.
                            bundle.add(getAnimRecordingType(false), 250);

                            if(recType == RecordingType.VIDEO) {
                                bundle.add(getAnimBgSplitBottom(BottomSplitMode.SOFT_NAV_BAR_ONLY_TRANSPARENT), 250);
                            } else if(recType == RecordingType.AUDIO) {
                                bundle.add(getAnimBgSplitBottom(BottomSplitMode.SOFT_NAV_BAR_OPAQUE_MAIN_NAV_BAR_TRANSPARENT_BIG), 250);
                            }
                            bundle.startAnimation(mRootView, 250);

                            // Removes every top-bar control that must not be used mid-recording
                            // and shows the busy indicator, which the recording timer then blinks.
                            mLayoutSensitivity.setVisibility(View.GONE);
                            mViewSwitchCamera.setVisibility(View.GONE);
                            mViewVideoQuality.setVisibility(View.GONE);
                            mViewEndSession.setVisibility(View.GONE);
                            mLayoutMediaThumb.setVisibility(View.GONE);
                            mViewRecordingBusy.setVisibility(View.VISIBLE);
                            mLayoutBatteryStatus.setVisibility(View.GONE);

                            startRecordingTimer();

                            mTestController.requestSendOk(BleTestCommand.START_RECORDING);
                        } else {
                            if(result == RecordingHelper.StartRecordingResult.InsufficientStorage) {
                                showInsufficientStorage(true);
                            } else {
                                showCameraError();
                            }
                        }

                        // Any failure, whether storage or camera, also reports START_RECORDING as
                        // failed to the test controller, after the dialog is shown.
                        if (result != RecordingHelper.StartRecordingResult.Success) {
                            mTestController.requestSendError(BleTestCommand.START_RECORDING);
                        }
                    } else {
                        mTestController.requestSendError(BleTestCommand.START_RECORDING);
                    }

                    return (result == RecordingHelper.StartRecordingResult.Success);
                }

                // A stop from the button keeps the recording, because discard is false.
                @Override public void onStopClick() {
                    // Stop
                    stopRecordingAnim(false);
                }

                @Override public void onCameraClick() {
                }
            });
        }

    }
    //endregion

    //region Actions

    private void showConfirmEndSession() {
        // Guards against a second dialog when the button is tapped again while the first is open.
        if(mEndSessionDialog != null && mEndSessionDialog.isShowing()) {
            return;
        }

        // Three choices: synchronize the SRM audio and end, clear the SRM after a second
        // confirmation, or cancel and go back to recording. The stacked-button styling is applied
        // after show, because AlertDialog creates its buttons when it is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogUtils.getStackedDialogTheme());
        builder.setMessage(R.string.end_session_msg)
                .setTitle(R.string.end_session)
                .setCancelable(false)
                .setPositiveButton(R.string.synchronize_srm_audio, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        // Continue and synchronize session
                        continueAndSynchronize();
                    }
                })
                .setNegativeButton(R.string.clear_srm, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        // Continue and clear session
                        showClearMicDialog();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancelling only sets the flag and refreshes the status bar; the session
                    // stays as it was.
                    @Override public void onClick(DialogInterface dialog, int id) {
                        // User has cancelled end session
                        mIsEndSessionCancelled = true;

                        // Cancel end session and return to recording
                        updateStatusBarVisibility();
                    }
                });

        mEndSessionDialog = builder.create();
        mEndSessionDialog.show();
        DialogUtils.setDialogButtonsStacked(mEndSessionDialog);
    }

    /**
     * Second confirmation before the SRM's audio is deleted. The negative button has an empty
     * handler, so it just dismisses the dialog.
     */
    private void showClearMicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogUtils.getStackedDialogTheme());
        builder.setMessage(R.string.clear_mic_message)
                .setTitle(R.string.clear_srm)
                .setCancelable(false)
                .setPositiveButton(R.string.do_continue, (dialog, id) -> {
                    // Continue and permanently (!) delete all SRM audio recordings
                    continueAndDeleteSrmAudio();
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {

                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resets the screen before handing over to SessionHelper, and clears the ready flag so the
     * screen stops acting on a ready SRM while audio transfers. The boolean from SessionHelper is
     * passed on, and the CONNECT_SYNC test command uses it to report an error.
     */
    private boolean continueAndSynchronize() {
        // Session ends after synchronization
        resetUiElements();

        // SRM audio is about to transfer: do not wait for ready to record
        mSRMManager.setReadyToRecord(false);

        MainActivity activity = getMainActivity();

        return SessionHelper.synchronizeActiveSession(getActivity(), activity);
    }

    /**
     * Order: reset the UI, discard the active session, go home if the activity is still attached,
     * then clear the ready flag, drop the BLE connection and start scanning again for a device.
     */
    private void continueAndDeleteSrmAudio() {
        // Close session and reset underlying Ux
        resetUiElements();
        SessionHelper.discardActiveSession(getActivity());

        // Open home screen
        MainActivity activity = getMainActivity();

        if (activity != null) {
            activity.goToFragmentUsingAnimations(MainScreenType.HOME);
        }

        // Do not wait for ready to record anymore
        mSRMManager.setReadyToRecord(false);
        mSRMManager.bleDisconnect();
        mSRMManager.bleRestartScanning();
    }

    /**
     * Returns the screen to its no-session look. An empty thumbnail path makes setVideoThumb hide
     * the thumbnail area. The bottom background is set with from and to equal and fraction 1.0, so
     * it changes at once, and the activity is told the new mode so the next screen starts from it.
     */
    private void resetUiElements() {
        // Reset UI elements
        setRecordingTime(0);

        showRecordingType(false);

        // Reset thumb
        setVideoThumb(null, 0);

        // Show default bottom navbar (without record button)
        mBottomNavigation.setNavbarSize(false);

        // Set record button to normal size (reset after possible animation)
        mBottomNavigation.getRecordButton().setRecordBtnSize(false);
        mBottomNavigation.showMainButtons(true);

        // Reset background
        BottomSplitMode newMode = BottomSplitMode.SOFT_NAV_BAR_OPAQUE_MAIN_NAV_BAR_TRANSPARENT;
        interpolateBgSplitBottom(newMode, newMode, 1.0f);

        // Reset main activity state
        MainActivity mainActivity = getMainActivity();

        if (mainActivity != null) {
            mainActivity.setBottomSplitMode(newMode);
        }
    }

    /**
     * initial is true only from onCreateView; it forces the full apply even though the helper
     * already holds that type. Any other call with the current type returns at once. Each change
     * is written to preferences, where onCreate reads it the next time.
     */
    private void setRecordingType(RecordingType recordingType, boolean initial) {
        if(!initial && mRecordingHelper.getRecordingType() == recordingType) {
            return;
        }

        // Store in helper
        mRecordingHelper.setRecordingType(recordingType);

        // Store last used
        PrefUtils.setLastRecordingType(getActivity(), recordingType);

        final long duration = 250;

        // VIDEO resumes the camera, fades name and status from dark to light gray, hides the
        // audio-only layout and fades the audio label from red to light gray while the video label
        // turns red at once. AUDIO pauses the camera and sets both labels directly, with no colour
        // fade.
        if (recordingType == RecordingType.VIDEO) {
            mGLView.onResume();

            mViewRecordingTypeVideo.setTextColor(mRes.getColor(R.color.srm_red));

            AnimationBundle bundle = new AnimationBundle(true);

            if (mHasFrontCamera) {
                bundle.add(AnimUtils.getAnimUsingAlpha(mViewSwitchCamera, true), duration);
            }
            bundle.add(getAnimForName(R.color.srm_dark_gray, R.color.srm_light_gray), duration);
            bundle.add(getAnimForStatus(mRes.getColor(R.color.srm_dark_gray), mRes.getColor(R.color.srm_light_gray)), duration);
            bundle.add(AnimUtils.getAnimUsingAlpha(mLayoutAudioOnly, false), duration);
            bundle.add(getAnimForRecordingType(RecordingType.AUDIO, R.color.srm_red, R.color.srm_light_gray));
            bundle.startAnimation(mRootView, duration);
        } else if (recordingType == RecordingType.AUDIO) {
            mGLView.onPause();

            mViewRecordingTypeAudio.setTextColor(mRes.getColor(R.color.srm_red));
            mViewRecordingTypeVideo.setTextColor(mRes.getColor(R.color.srm_medium_gray));

            AnimationBundle bundle = new AnimationBundle(true);

            if (mHasFrontCamera) {
                bundle.add(AnimUtils.getAnimUsingAlpha(mViewSwitchCamera, false), duration);
            }
            bundle.add(getAnimForName(R.color.srm_light_gray, R.color.srm_dark_gray), duration);
            bundle.add(getAnimForStatus(mRes.getColor(R.color.srm_light_gray), mRes.getColor(R.color.srm_dark_gray)), duration);
            bundle.add(AnimUtils.getAnimUsingAlpha(mLayoutAudioOnly, true), duration);
            bundle.startAnimation(mRootView, duration);
        }

        // After the colour changes, the selector row slides so the chosen label sits in place;
        // remaining storage is then recomputed because it depends on the type, and the timer label
        // is reset.
        animateRecordingType(recordingType, duration);

        mTotalRemainingMs = mRecordingHelper.getRemainingStorageSpaceInMs();

        setRecordingTime(0);
    }

    private void animateRecordingType(final RecordingType recordingType, final long duration) {
        // The start padding is read inside the posted runnable, so the slide starts from whatever
        // padding is current when it runs. clearAnimation stops a slide still in progress before
        // the new one starts.
        HANDLER.post(new Runnable() {
            @Override public void run() {
                final int paddingFrom = mLayoutRecordingType.getPaddingLeft();

                Animation a = new Animation() {
                    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
                        int paddingTo = 0;

                        if (recordingType == RecordingType.VIDEO) {
                            // Targets are 64dp for VIDEO and -62dp for AUDIO. Example at density
                            // 2.0 going from 128px to -124px: at interpolatedTime 0.5 the padding
                            // is 128 + (-252 × 0.5) = 2px. Any other type targets 0.
                            paddingTo = (int) (64 * mMetrics.density);
                        } else if (recordingType == RecordingType.AUDIO) {
                            paddingTo = (int) (-62 * mMetrics.density);
                        }

                        int paddingLeft = (int) (paddingFrom + ((paddingTo - paddingFrom) * interpolatedTime));

                        mLayoutRecordingType.setPadding(paddingLeft, 0, 0, 0);
                    }
                };
                a.setDuration(duration);

                mLayoutRecordingType.clearAnimation();
                mLayoutRecordingType.startAnimation(a);
            }
        });
    }

    /**
     * Resolves both colour ids once, then on each frame blends them with ArgbEvaluator by
     * interpolatedTime: 0 gives the start colour, 1 the end colour. Only the VIDEO and AUDIO
     * labels are coloured; any other type changes nothing.
     */
    protected Animation getAnimForRecordingType(final RecordingType recordingType, int colorFrom, int colorTo) {
        final int start = ContextCompat.getColor(getActivity(), colorFrom);
        final int end = ContextCompat.getColor(getActivity(), colorTo);
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

        return new Animation() {
            @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
                int currentColor = (Integer) argbEvaluator.evaluate(interpolatedTime, start, end);

                switch (recordingType) {
                    case VIDEO:
                        mViewRecordingTypeVideo.setTextColor(currentColor);
                        break;
                    case AUDIO:
                        mViewRecordingTypeAudio.setTextColor(currentColor);
                        break;
                }
            }
        };
    }

    /**
     * Shows the thumbnail area with a spinner while a thumbnail is being made. The count text
     * changes only while loading, so the -1 that onThumbFailed passes with false is never
     * displayed.
     */
    public void showVideoThumbLoading(boolean isLoading, long recordingCount) {
        // Set the thumb region visible
        mLayoutMediaThumb.setVisibility(View.VISIBLE);

        // Loading of video thumbnail in progress
        mViewThumbLoading.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);

        if (isLoading) {
            mViewThumbCount.setText(String.valueOf(recordingCount));
        }
    }

    /**
     * Declared synchronized, so calls serialize on the fragment. Everything is reset first, and
     * the area is shown again only for a non-empty path. A null or empty path therefore just hides
     * the thumbnail, which resetUiElements relies on.
     */
    public synchronized void setVideoThumb(String videoPathThumb, long recordingCount) {
        mViewThumbLoading.setVisibility(View.INVISIBLE);

        mViewAudioThumb.setVisibility(View.INVISIBLE);

        mViewVideoThumb.setImageResource(android.R.color.transparent);

        mLayoutMediaThumb.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(videoPathThumb)) {
            mLayoutMediaThumb.setVisibility(View.VISIBLE);

            Activity activity = getActivity();

            // Glide is given the activity as context, so the image load is skipped once the
            // fragment is detached; the count is still updated.
            if (activity != null) {
                mViewVideoThumb.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(videoPathThumb)
                        .into(mViewVideoThumb);
            }

            mViewThumbCount.setText(String.valueOf(recordingCount));
        }
    }

    /**
     * Switches the thumbnail to the audio look: white background and audio icon, with the video
     * image hidden. The count is the session's total number of recordings.
     */
    public void setAudioThumb(long recordingCount) {
        mViewThumbLoading.setVisibility(View.INVISIBLE);

        mViewVideoThumb.setVisibility(View.INVISIBLE);

        mLayoutMediaThumb.setVisibility(View.VISIBLE);
        mLayoutMediaThumb.setBackgroundColor(mRes.getColor(R.color.srm_white));
        mViewAudioThumb.setVisibility(View.VISIBLE);

        mViewThumbCount.setText(String.valueOf(recordingCount));
    }

    /**
     * Looks up both the recording count and the newest recording of the active session. Nothing
     * changes when there is no session or no recording. A video whose thumbnail path is still
     * empty ends up hiding the area through setVideoThumb; createVideoThumb is what makes the
     * image.
     */
    public void loadLastRecordingThumb() {
        // Get current active session
        SrmSession activeSession = mSRMManager.getActiveSession();

        if (activeSession != null) {
            long numRecordings = mDbManager.getNumSrmRecordings(activeSession.getId());
            SrmRecording newestRecording = mDbManager.getLastSrmRecording(activeSession.getId());

            // Set the thumbnail for this recording
            if (newestRecording != null) {
                RecordingType recordingType = newestRecording.getRecordingTypeEnum();

                if(recordingType == RecordingType.VIDEO) {
                    setVideoThumb(newestRecording.getVideoPathThumb(), numRecordings);
                } else if(recordingType == RecordingType.AUDIO) {
                    setAudioThumb(numRecordings);
                }
            }
        }
    }

    /**
     * Returns quietly before the view exists. The Rect only carries the right offset from dimens,
     * which applyWindowInsets receives as the right margin with 0 on the left.
     */
    private void applyBatteryStatusMargin() {
        if (mLayoutBatteryStatus == null) {
            return;
        }

        Rect margin = new Rect();
        margin.right = (int) mRes.getDimension(R.dimen.recording_battery_status_right);

        applyWindowInsets(mLayoutBatteryStatus, 0, margin.right);
    }

    /**
     * Mirror of the battery margin: only a left offset from dimens is passed to applyWindowInsets.
     */
    private void applyThumbMargin() {
        if (mLayoutMediaThumb == null) {
            return;
        }

        Rect margin = new Rect();
        margin.left = (int) mRes.getDimension(R.dimen.recording_thumb_left);

        applyWindowInsets(mLayoutMediaThumb, margin.left, 0);
    }

    @Override
    public void onResume() {
        // Before the fragment is created, only the base lifecycle runs; split modes are refreshed
        // only when the fragment is also visible.
        if (!mIsCreated) {
            super.onResume();
            return;
        }

        super.onResume();

        if (mIsVisible) {
            updateSplitModes();
        }
    }

    /**
     * Runs each time the screen becomes visible and does nothing until the view exists. It
     * restarts the camera and listeners, restores an audio recording that is still running, and
     * animates from the previous screen (home, gallery, or neither). It then refreshes thumbnails
     * and timers, and finally reports OPEN_RECORD_SCREEN to the test controller.
     */
    @Override
    protected void onVisible() {
        super.onVisible();

        if (mGLView == null) {
            return;
        }

        // Analytics
        Analytics.getInstance().sendScreen(getActivity(), "Recording");

        // Keep screen on during recording
        keepScreenOn(true);

        // Set GL view for the capture helper
        if (mRecordingHelper.getRecordingType() == RecordingType.VIDEO) {
            // The stored quality and legacy-camera setting (defaulting to true) are compared with
            // what the helper is using. If either differs, the GL view is handed over again and
            // remaining storage is recomputed, because the duration that fits depends on the
            // settings.
            VideoQualityType videoQualityAdded = PrefUtils.getVideoQuality(getActivity());
            VideoQualityType videoQualityUsed = mRecordingHelper.getVideoQualityUsed();
            boolean useLegacyCameraAdded = PrefUtils.getUseLegacyCamera(getActivity(), true);
            boolean isUsingLegacyCamera = mRecordingHelper.isUsingLegacyCamera();

            if (videoQualityAdded != videoQualityUsed || useLegacyCameraAdded != isUsingLegacyCamera) {
                mRecordingHelper.setGLView(mGLView);

                mTotalRemainingMs = mRecordingHelper.getRemainingStorageSpaceInMs();
            }

            // Resume the (current) camera
            mGLView.onResume();
        }

        // Register orientation listener
        if (mOrientationListener.canDetectOrientation()) {
            // canDetectOrientation is false when the device has no usable sensor; the listener
            // then stays off, matching the same check in onPause.
            mOrientationListener.enable();
        }

        // Register for SRM events
        mSRMManager.registerReadyToRecordListener(this);

        // Register for test commands
        mTestController.registerTestCommandListener(this);

        // Set active screen
        mBottomNavigation.setActiveScreen(MainScreenType.RECORDING);

        // Not recording at start of fragment
        mRecordingHelper.setRecording(false);

        // Get current active session
        SrmSession activeSession = mSRMManager.getActiveSession();

        // Are we recording? Find the active recording
        if (activeSession != null) {
            // Find the active recording
            ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordingsByTypeAndStates(activeSession.getId(), RecordingType.AUDIO, new RecordingState[]{RecordingState.RECORDING}, false);

            if (recordings != null && recordings.size() > 0) {
                SrmRecording recording = recordings.get(0);
                mRecordingHelper.setActiveRecording(recording);
                mRecordingHelper.setRecording(true);

                // Get current time
                long timePassed = DateHelper.getElapsedTimeSinceBootInMs();

                // Set the timer based on the recording start time
                startRecordingTimer(timePassed - recording.getBeginTs());

                // We are starting in the recording state
                mLayoutSensitivity.setVisibility(View.INVISIBLE);
                mViewSwitchCamera.setVisibility(View.INVISIBLE);
                mViewVideoQuality.setVisibility(View.INVISIBLE);
                mViewEndSession.setVisibility(View.INVISIBLE);

                mLayoutMediaThumb.setVisibility(View.INVISIBLE);
                mBottomNavigation.getRecordButton().toRecordingState(RecordButtonView.RecordButtonState.RECORDING);
            }
        }

        // Refresh the sensitivity button for the last connected SRM
        updateSensitivityButtonTop();

        // Apply window insets to dynamic (via animation) parts of the top bar
        applyWindowInsets(mLayoutRecordingTop);

        // Apply margin to battery status
        applyBatteryStatusMargin();

        // Apply margin to thumb
        applyThumbMargin();

        // Animation of screen transition
        MainScreenType lastFragment = getLastActiveFragmentType();
        SrmConnectionState stateNew = mSRMManager.getSrmState();
        boolean readyToRecord = mSRMManager.isReadyToRecord();
        // durationParent is the per-animation duration for the background and name animations. It
        // becomes 250 only when coming from home while ready to record; in every other case it
        // stays 0.
        AnimationBundle bundle = new AnimationBundle(false);
        long duration = 250;
        long durationParent = 0;

        // Animate views from other fragments to this fragment
        if(lastFragment == MainScreenType.HOME) {
            if(readyToRecord) {
                setRecordingTime(0);

                bundle.add(getAnimRecordingTop(true));
                bundle.add(getAnimLayoutSearch(false));
                durationParent = duration;
            } else {
                mLayoutRecordingTop.setVisibility(View.VISIBLE);
                mLayoutSrmNameAndState.setVisibility(View.VISIBLE);

                bundle.add(getAnimLayoutSearch(true));
            }

        } else if(lastFragment == MainScreenType.GALLERY) {
            if(readyToRecord) {
                bundle.add(getAnimRecordingTop(true));

                mLayoutSearching.setVisibility(View.INVISIBLE);
            } else {
                mLayoutRecordingTop.setVisibility(View.INVISIBLE);

                bundle.add(getAnimLayoutSearch(true));
            }

        } else {
            boolean hasActiveSession = (
                    (activeSession != null) && (activeSession.getStateEnum() == SessionState.STARTED));

            mLayoutRecordingTop.setVisibility(View.INVISIBLE);

            if (readyToRecord) {
                mLayoutRecordingTop.setVisibility(View.VISIBLE);
                mLayoutSearching.setVisibility(View.INVISIBLE);

                if (hasActiveSession) {
                    mBottomNavigation.setNavbarSize(true);
                    mBottomNavigation.getRecordButton().setRecordBtnSize(true);
                }
            } else {
                mLayoutSearching.setVisibility(View.VISIBLE);
                mLayoutSearching.setScaleX(1.0f);
                mLayoutSearching.setScaleY(1.0f);
                mBottomNavigation.setNavbarSize(false);
            }

            if (hasActiveSession) {
                mBottomNavigation.showMainButtons(false);
            } else {
                mBottomNavigation.showMainButtons(true);
            }
        }

        // The type selector starts hidden; it fades in near the end of onVisible only when ready
        // to record and not recording.
        showRecordingType(false);

        // Has fragment fully replaced the previous fragment? Set content instantly then
        TopSplitMode newTopMode = getTopSplitMode();

        // Coming from the gallery, the top background first snaps to the gallery's opaque
        // full-screen mode; the animated transition is then added to the bundle.
        if(lastFragment == MainScreenType.GALLERY) {
            newTopMode = TopSplitMode.FULL_SCREEN_OPAQUE;
        }

        interpolateBgSplitTop(newTopMode, newTopMode, 1.0f);

        // Animate background transition
        bundle.add(getAnimBgSplitTop(), durationParent); // Top bar of fragment

        BottomSplitMode newBottomMode = getBottomSplitMode();
        interpolateBgSplitBottom(newBottomMode, newBottomMode, 1.0f);
        bundle.add(getAnimBgSplitBottom(), durationParent);

        RecordingType recordingType = mRecordingHelper.getRecordingType();

        // Maps the previous screen's name and status look to this one. When ready, name and state
        // are hidden. Otherwise for VIDEO the name fades to light gray, from dark gray coming from
        // home or from transparent coming from the gallery; the status colour comes from
        // getColorForStatus.
        if(lastFragment == MainScreenType.HOME) {
            // Going from home we have to map the home screen 'HomeMode' setting to the current mode
            if (readyToRecord) {
                bundle.add(getAnimForNameAndState(false)); // If ready to record, hide name and state
            } else if (recordingType == RecordingType.VIDEO) {
                // If not ready to record and video, animate dark to light gray
                bundle.add(getAnimForName(R.color.srm_dark_gray, R.color.srm_light_gray), durationParent);
                bundle.add(getAnimForStatus(mSrmStatusColor, getColorForStatus(stateNew, readyToRecord, R.color.srm_light_gray)), durationParent);
            }

            // Fade out main navigation
            bundle.add(getAnimMainNavigation(false), durationParent);

        } else if(lastFragment == MainScreenType.GALLERY) {
            if(readyToRecord) {
                mLayoutSrmNameAndState.setVisibility(View.INVISIBLE);
            } else if (recordingType == RecordingType.VIDEO) {
                // Going from gallery, animate name to light gray
                bundle.add(getAnimForName(android.R.color.transparent, R.color.srm_light_gray), durationParent);

                bundle.add(getAnimForStatus(mSrmStatusColor, getColorForStatus(stateNew, readyToRecord, R.color.srm_light_gray)), durationParent);
            }

            bundle.add(getAnimMainNavigation(false), durationParent);

        } else {

            // Set name and status of SRM
            if (readyToRecord) {
                mLayoutSrmNameAndState.setVisibility(View.INVISIBLE);
            } else {
                mLayoutSrmNameAndState.setVisibility(View.VISIBLE);

                if (recordingType == RecordingType.VIDEO) {
                    setSrmNameColor(mRes.getColor(R.color.srm_light_gray));
                } else {
                    setSrmNameColor(mRes.getColor(R.color.srm_dark_gray));
                }
            }

            showMainNavigation(false);
        }

        // Set 'how to connect' button (also hide when fragment has just opened)
        if (canShowHowToConnect(stateNew, readyToRecord)) {
            mLayoutHowToConnect.setAlpha(1);
            mLayoutHowToConnect.setVisibility(View.VISIBLE);
            mLayoutHowToConnect.setEnabled(true);
        } else {
            mLayoutHowToConnect.setVisibility(View.INVISIBLE);
        }

        if (readyToRecord && !isRecording()) {
            // Animate recording type
            bundle.add(getAnimRecordingType(true), durationParent);
        }
        bundle.startAnimation(mRootView, duration);

        // Start recording button
        MainActivity activity = getMainActivity();

        // The record button receives audio levels from the activity while visible; onPause removes
        // the same listener.
        if (mBottomNavigation != null && activity != null) {
            activity.addAudioLevelListener(mBottomNavigation.getRecordButton());
        }

        // Reset last active fragment type
        if (activity != null) {
            // Reset to NONE, so a later onVisible without navigation takes the branch that sets
            // views directly.
            activity.setLastActiveFragmentType(MainScreenType.NONE);
        }

        // The latest thumbnail is reloaded only for a started session, while createVideoThumb is
        // always tried and acts only when the last recording is a video with no thumbnail yet.
        if (activeSession != null) {
            boolean hasActiveSession = activeSession.isStarted();

            // Update for new SRM audio recordings
            if(hasActiveSession) {
                loadLastRecordingThumb();
            }

            final SrmRecording lastRecording = mDbManager.getLastSrmRecording(activeSession.getId());

            createVideoThumb(lastRecording, hasActiveSession);
        }

        // Start the remaining recording time timer
        startRemainingRecTimeTimer();

        // Display that we are ready to test (delay by 750ms for faster screen transition)
        HANDLER.postDelayed(new Runnable() {
            @Override public void run() {
                mTestController.requestSendOk(BleTestCommand.OPEN_RECORD_SCREEN);
            }
        }, 750);
    }

    /**
     * TOP_TRANSPARENT when ready to record or when a session is in STARTED state, otherwise
     * TOP_GONE. The connection state is read but does not affect the result.
     */
    @Override protected TopSplitMode getTopSplitModeForFragment() {
        SrmConnectionState srmState = mSRMManager.getSrmState();
        boolean isReadyToRecord = mSRMManager.isReadyToRecord();
        boolean hasActiveSession = false;
        SrmSession activeSession = mSRMManager.getActiveSession();

        if (activeSession != null &&
                activeSession.getStateEnum() == SessionState.STARTED) {
            hasActiveSession = true;
        }

        if (isReadyToRecord) {
            return TopSplitMode.TOP_TRANSPARENT;
        } else if (hasActiveSession) {
            return TopSplitMode.TOP_TRANSPARENT;
        } else {
            return TopSplitMode.TOP_GONE;
        }
    }

    /**
     * Decision tree over ready, session started, type and recording. Example: ready, started
     * session, VIDEO, not recording gives MAIN_NAV_BAR_TRANSPARENT_BIG; the same while recording
     * gives SOFT_NAV_BAR_ONLY_TRANSPARENT. Not ready depends only on the type.
     */
    @Override protected BottomSplitMode getBottomSplitModeForFragment() {
        RecordingType recordingType = mRecordingHelper.getRecordingType();
        SrmConnectionState srmState = mSRMManager.getSrmState();
        boolean isReadyToRecord = mSRMManager.isReadyToRecord();
        boolean hasActiveSession = false;
        SrmSession activeSession = mSRMManager.getActiveSession();

        if (activeSession != null &&
                activeSession.getStateEnum() == SessionState.STARTED) {
            hasActiveSession = true;
        }

        if (isReadyToRecord) {
            if (hasActiveSession) {
                if (recordingType == RecordingType.VIDEO) {
                    if (isRecording()) {
                        return BottomSplitMode.SOFT_NAV_BAR_ONLY_TRANSPARENT;
                    } else {
                        return BottomSplitMode.MAIN_NAV_BAR_TRANSPARENT_BIG;
                    }
                } else {
                    return BottomSplitMode.SOFT_NAV_BAR_OPAQUE_MAIN_NAV_BAR_TRANSPARENT_BIG;
                }
            } else {
                if (recordingType == RecordingType.VIDEO) {
                    if (isRecording()) {
                        return BottomSplitMode.SOFT_NAV_BAR_ONLY_TRANSPARENT;
                    } else {
                        return BottomSplitMode.MAIN_NAV_BAR_TRANSPARENT;
                    }
                } else {
                    return BottomSplitMode.SOFT_NAV_BAR_OPAQUE_MAIN_NAV_BAR_TRANSPARENT;
                }
            }
        } else {
            if (recordingType == RecordingType.VIDEO) {
                return BottomSplitMode.HALF_WAY_TRANSPARENT;
            } else {
                return BottomSplitMode.SOFT_NAV_BAR_OPAQUE_HALF_WAY_TRANSPARENT;
            }
        }
    }

    /**
     * Animates the bottom background towards the mode getBottomSplitModeForFragment computes at
     * call time.
     */
    protected Animation getAnimBgSplitBottom() {
        return getAnimBgSplitBottom(getBottomSplitModeForFragment());
    }

    /**
     * Returns null instead of an animation when the bar already matches the request: VISIBLE when
     * asked to show, INVISIBLE when asked to hide. A GONE bar asked to hide does not match, so it
     * still gets a fade-out animation.
     */
    protected Animation getAnimRecordingTop(boolean visible) {
        int visibility = mLayoutRecordingTop.getVisibility();

        if ((visible && visibility == View.VISIBLE) || (!visible && visibility == View.INVISIBLE)) {
            // Already in the requested state: set without animation
            mLayoutRecordingTop.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
            return null;
        }

        return AnimUtils.getAnimUsingAlpha(mLayoutRecordingTop, visible);
    }

    protected Animation getAnimHowToConnectBtn(boolean visible) {
        return AnimUtils.getAnimUsingAlpha(mLayoutHowToConnect, visible);
    }

    protected Animation getAnimBatteryStatus(boolean visible) {
        return AnimUtils.getAnimUsingAlpha(mLayoutBatteryStatus, visible);
    }

    protected Animation getAnimRecordingType(boolean visible) {
        return AnimUtils.getAnimUsingAlpha(mLayoutRecordingType, visible);
    }

    /**
     * Sets alpha along with visibility, so a later alpha fade starts from a value that matches
     * what is on screen.
     */
    private void showRecordingType(boolean visible) {
        mLayoutRecordingType.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mLayoutRecordingType.setAlpha(visible ? 1.0f : 0.0f);
    }

    /**
     * Does nothing when there is no front camera; otherwise the button is visible only when
     * requested and the type is VIDEO, and invisible in every other case.
     */
    private void showCameraSwitch(boolean visible) {
        if (mHasFrontCamera) {
            RecordingType type = mRecordingHelper.getRecordingType();

            if (visible && type == RecordingType.VIDEO && mHasFrontCamera) {
                mViewSwitchCamera.setVisibility(View.VISIBLE);
            } else {
                mViewSwitchCamera.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs before the screen is left for targetScreenType. It stops battery updates, hides the
     * battery status and thumbnail, and fades out screen parts. A finished or discarded session
     * shrinks the navigation bar. Backgrounds are animated towards the target screen's look. The
     * caller continues after 250ms, the same length as the bundle.
     */
    @Override
    public boolean waitForAnimations(MainScreenType targetScreenType, MainActivity.OnWaitForAnimationListener listener) {
        if (mSRMManager == null) {
            return false;
        }

        // Switch navigation buttons according to target screen type
        mBottomNavigation.setActiveScreen(targetScreenType);

        // Unsubscribe from battery level events
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);

        // Hide battery status
        mLayoutBatteryStatus.setVisibility(View.GONE);

        // Hide thumbnail
        mLayoutMediaThumb.setVisibility(View.GONE);

        // Get current SRM state
        SrmConnectionState srmState = mSRMManager.getSrmState();
        boolean readyToRecord = mSRMManager.isReadyToRecord();
        SrmSession activeSession = mSRMManager.getActiveSession();
        AnimationBundle bundle = new AnimationBundle(true);

        // Animations
        bundle.add(getAnimHowToConnectBtn(false));
        bundle.add(getAnimRecordingType(false));

        // Animate status of SRM if needed
        if (mRecordingHelper.getRecordingType() == RecordingType.VIDEO) {
            bundle.add(getAnimForName(R.color.srm_light_gray, R.color.srm_dark_gray));
            bundle.add(getAnimForStatus(mSrmStatusColor, getColorForStatus(srmState, readyToRecord, R.color.srm_dark_gray)));
        }

        RecordButtonView recordButton = mBottomNavigation.getRecordButton();

        // The record button shows FINISHED and the bar shrinks only for a FINISHED or
        // DATA_DISCARDED session; in every other case the button goes back to NONE.
        if (activeSession != null &&
                (activeSession.getStateEnum() == SessionState.FINISHED || activeSession.getStateEnum() == SessionState.DATA_DISCARDED)) {
            recordButton.toRecordingState(RecordButtonView.RecordButtonState.FINISHED);
            bundle.add(mBottomNavigation.getAnimNavbar(false));
        } else {
            recordButton.toRecordingState(RecordButtonView.RecordButtonState.NONE);
        }

        if (targetScreenType == MainScreenType.HOME) {
            // Animate to home
            bundle.add(getAnimBgSplitTop(TopSplitMode.HALF_WAY_OPAQUE));
            bundle.add(getAnimBgSplitBottom(BottomSplitMode.HALF_WAY_OPAQUE));

            bundle.add(getAnimMainNavigation(true));

            if (readyToRecord) {
                // Scale is set to 0 so the search layout grows in from nothing on the home screen.
                mLayoutSearching.setScaleX(0.0f);
                mLayoutSearching.setScaleY(0.0f);

                bundle.add(getAnimForNameAndState(true), 250);
                bundle.add(getAnimLayoutSearch(true), 250);
            }

        } else if (targetScreenType == MainScreenType.GALLERY) {
            // Animate to gallery
            bundle.add(getAnimBgSplitTop(TopSplitMode.FULL_SCREEN_OPAQUE));
            bundle.add(getAnimBgSplitBottom(BottomSplitMode.MAIN_NAV_BAR_OPAQUE));

            bundle.add(getAnimForNameAndState(false));

            // Only hide the searching layout while scanning
            if(!readyToRecord) {
                bundle.add(getAnimLayoutSearch(false));
            }
        }

        // Delay the transition for better animations
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onContinue(targetScreenType);
            }
        }, 250);

        // Run the bundled animation
        bundle.startAnimation(mRootView, 250);

        return true;
    }

    @Override
    public void onPause() {
        // Before creation, only the base lifecycle runs. Otherwise the camera is paused before
        // super.onPause, and in test mode the screen-on flag is kept.
        if (!mIsCreated) {
            super.onPause();
            return;
        }

        if (mRecordingHelper.getRecordingType() == RecordingType.VIDEO) {
            // Stop the camera
            mGLView.onPause();
        }

        super.onPause();

        // Allow the screen to turn off again
        if (!mTestController.isTestModeEnabled()) {
            keepScreenOn(false);
        }

        // Disable the orientation listener
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.disable();
        }

        // Unregister for SRM events
        mSRMManager.unregisterReadyToRecordListener(this);

        // Unregister for test commands
        mTestController.unregisterTestCommandListener(this);

        // Stop recording if in progress
        stopRecording(true);

        // Stop recording remaining time timer
        stopRemainingRecTimeTimer();

        if (mBottomNavigation != null) {
            MainActivity activity = getMainActivity();

            if (activity != null) {
                activity.removeAudioLevelListener(mBottomNavigation.getRecordButton());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the type under ARG_RECORDING_TYPE, the key onCreate reads back.
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable(ARG_RECORDING_TYPE, mRecordingHelper.getRecordingType());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Every connection change first hides all top-bar controls and then shows only those that fit
     * the new state. The status colour's fallback is dark gray for AUDIO and light gray otherwise.
     */
    @Override
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState,
                                   boolean isReadyToRecord, BleDevice bleDevice) {
        // Super
        super.setConnectionState(oldState, newState, isReadyToRecord, bleDevice);
        int defaultColor = mRecordingHelper.getRecordingType() == RecordingType.AUDIO ?
                R.color.srm_dark_gray : R.color.srm_light_gray;
        mViewSrmStatus.setTextColor(getColorForStatus(newState, isReadyToRecord, defaultColor));

        // Hide all buttons
        mLayoutSensitivity.setVisibility(View.GONE);
        mViewSwitchCamera.setVisibility(View.GONE);
        mViewVideoQuality.setVisibility(View.GONE);
        mViewRecordingBusy.setVisibility(View.GONE);
        mViewEndSession.setVisibility(View.GONE);
        mLayoutBatteryStatus.setVisibility(View.GONE);
        mLayoutHowToConnect.setVisibility(View.INVISIBLE);

        if (canShowHowToConnect(newState, isReadyToRecord)) {
            mLayoutHowToConnect.setAlpha(1);
            mLayoutHowToConnect.setVisibility(View.VISIBLE);
            mLayoutHowToConnect.setEnabled(true);
        }

        if (isReadyToRecord) {
            mLayoutDisconnect.setVisibility(View.INVISIBLE);
        }

        RecordButtonView recordButton = mBottomNavigation.getRecordButton();

        // Switch between states
        if (isReadyToRecord) {
            // Bundle animations
            AnimationBundle bundle = new AnimationBundle(true);

            // Get current active session
            SrmSession activeSession = mSRMManager.getActiveSession();

            // Ready and recording: the busy indicator comes back, the record button shows
            // RECORDING, and the type selector stays hidden.
            if(isRecording()) {
                // Show 'busy indicator' again
                mViewRecordingBusy.setVisibility(View.VISIBLE);
                recordButton.toRecordingState(RecordButtonView.RecordButtonState.RECORDING);

                // Set name and status of SRM
                bundle.add(getAnimForNameAndState(false));

                // Animations
                bundle.add(getAnimLayoutSearch(false));
                bundle.add(getAnimRecordingType(false));
                bundle.add(getAnimBgSplitTop(TopSplitMode.TOP_TRANSPARENT));
                bundle.add(getAnimRecordingTop(true));
            } else {
                // Ready and idle: sensitivity, camera switch and battery status are shown. The
                // end-session button appears only for a started session that still has recordings
                // in TO_BE_DOWNLOADED state.
                mLayoutSensitivity.setVisibility(View.VISIBLE);
                showCameraSwitch(true);
                mViewVideoQuality.setVisibility(View.GONE);

                // Update battery status
                updateBatteryStatus();

                // Flag if session has started
                boolean hasActiveSession = false;

                // Number of recordings still to be downloaded
                long numRecordings = 0;

                if (activeSession != null && activeSession.isStarted()) {
                    // A session must pass both isStarted and a STARTED state for the end-session
                    // and record-button logic that follows.
                    hasActiveSession = (activeSession.getStateEnum() == SessionState.STARTED);

                    // Find the active recordings
                    numRecordings = mDbManager.getNumSrmRecordingsByStates(activeSession.getId(), new RecordingState[]{RecordingState.TO_BE_DOWNLOADED});
                }

                if (hasActiveSession) {
                    // Should we show the end session button?
                    if (numRecordings > 0) {
                        mViewEndSession.setVisibility(View.VISIBLE);
                    }

                    // Switch record button to stopped state
                    recordButton.toRecordingState(RecordButtonView.RecordButtonState.STOPPED);
                } else {
                    // Delay setting the state, so animation in view is visible
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isRecording()) {
                                recordButton.toRecordingState(RecordButtonView.RecordButtonState.CAN_RECORD);
                            }
                        }
                    }, 500);
                }

                // Set name and status of SRM
                bundle.add(getAnimForNameAndState(false));

                // Animations
                bundle.add(getAnimLayoutSearch(false));
                bundle.add(getAnimRecordingType(true));
                bundle.add(getAnimBgSplitTop(TopSplitMode.TOP_TRANSPARENT));
                bundle.add(getAnimRecordingTop(true));
            }

            // With a STARTED session, the navigation bar and record button grow to their large
            // size along with the other animations.
            if (activeSession != null && activeSession.getStateEnum() == SessionState.STARTED) {
                // Animation of bottom navbar and record button to full/large
                bundle.add(mBottomNavigation.getAnimNavbar(true));
            }

            // Run animation
            bundle.startAnimation(mRootView, 250);

        } else {
            // Set record button to selected state
            recordButton.toRecordingState(RecordButtonView.RecordButtonState.SELECTED);

            // Reset animation if this fragment was hidden
            switch (newState) {
                case IDLE:
                case SEARCHING:
                    mLayoutSearching.setVisibility(View.VISIBLE);

                    // Hide the recording thumb
                    mLayoutMediaThumb.setVisibility(View.INVISIBLE);

                    // Default (small) record button size
                    mBottomNavigation.showMainButtons(true);
                    mBottomNavigation.setNavbarSize(false);

                    // Bundle animations
                    AnimationBundle bundle = new AnimationBundle(true);

                    // The timer label is reset only when the top bar is about to fade in from not
                    // visible.
                    if(mLayoutRecordingTop.getVisibility() != View.VISIBLE) {
                        setRecordingTime(0);
                        bundle.add(getAnimRecordingTop(true));
                    }

                    bundle.add(getAnimForNameAndState(true));
                    bundle.add(getAnimLayoutSearch(true));
                    bundle.add(getAnimRecordingType(false));
                    bundle.add(getAnimBgSplitTop(TopSplitMode.TOP_TRANSPARENT));

                    // Run animation
                    bundle.startAnimation(mRootView, 250);

                    break;
            }
        }
    }

    /**
     * When the SRM becomes ready, rotation follows the sensor. When it is no longer ready, the
     * screen locks to its current orientation, reverse included.
     */
    @Override
    public void onReadyToRecordChanged(boolean isReadyToRecord) {
        // Switch between states
        updateSplitModesAnim();

        // Update sensitivity button
        mLayoutSensitivity.setVisibility(isReadyToRecord ? View.VISIBLE : View.INVISIBLE);

        // While not ready to record allow portrait (scanning) mode plus support for reverse orientations
        if (isReadyToRecord) {
            setRequestedOrientation(DeviceUtils.DeviceOrientation.SENSOR);
        } else {
            setRequestedOrientation(DeviceUtils.getCurrentOrientationWithReverse(getActivity()));
        }
    }

    /**
     * Safe before onCreate: with no helper yet it reports false.
     */
    public boolean isRecording() {
        return (mRecordingHelper == null) ? false : mRecordingHelper.isRecording();
    }
    //endregion

    //region Recording timer

    private long mRecordingTimePassed = 0;
    private void startRecordingTimer() {
        startRecordingTimer(0);
    }

    /**
     * Aligns the counter to whole seconds. Example: 63500ms gives extraMs 500, so 63000 is shown,
     * the first tick comes after 500ms and shows 64000, and later ticks follow every 1000ms. The
     * field grows on the timer thread, and the label update plus busy-indicator toggle are posted
     * to HANDLER, so the indicator blinks once every two seconds.
     */
    private void startRecordingTimer(long timePassedMs) {
        stopRecordingTimer();

        long extraMs = timePassedMs % 1000;

        // Start counting
        mRecordingTimePassed = timePassedMs - extraMs;
        setRecordingTime(mRecordingTimePassed);

        mRecordingTimer = new Timer();
        mRecordingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                // Count up
                mRecordingTimePassed += 1000;

                // Perform UI updates on UI thread
                HANDLER.post(new Runnable() {
                    @Override public void run() {
                        setRecordingTime(mRecordingTimePassed);

                        if (mViewRecordingBusy.getVisibility() == View.VISIBLE) {
                            mViewRecordingBusy.setVisibility(View.GONE);
                        } else {
                            mViewRecordingBusy.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 1000 - extraMs, 1000);
    }

    /**
     * Cancelling is skipped when no timer exists. Remaining storage is recomputed on every call,
     * so the next video label total reflects the current free space.
     */
    private void stopRecordingTimer() {
        if (mRecordingTimer != null) {
            mRecordingTimer.cancel();
            mRecordingTimer = null;
        }

        mTotalRemainingMs = mRecordingHelper.getRemainingStorageSpaceInMs();
    }

    /**
     * Video shows elapsed time over remaining storage as two time strings joined by a slash; audio
     * shows elapsed time only. Nothing happens before initTopBar has found the label.
     */
    private void setRecordingTime(long recordingTimePassed) {
        // Set the recording time label if view is present
        if (mViewRecordingTimer != null) {
            if (mRecordingHelper.getRecordingType() == RecordingType.VIDEO) {
                mViewRecordingTimer.setText(
                        String.format("%s/%s",
                                DateHelper.getTimeStringLong(recordingTimePassed),
                                DateHelper.getTimeStringLong(mTotalRemainingMs)));

            } else {
                mViewRecordingTimer.setText(DateHelper.getTimeStringLong(recordingTimePassed));
            }
        }
    }

    //endregion

    public void stopRecordingAnim(boolean discard) {
        // The button goes to STOPPED even when nothing is recording, in which case only a test
        // error is reported. A real stop also releases the orientation lock set when recording
        // started. The top-bar controls and end-session button are shown again in both cases.
        RecordButtonView recordButton = mBottomNavigation.getRecordButton();

        if (recordButton != null) {
            recordButton.toRecordingState(RecordButtonView.RecordButtonState.STOPPED);
        }

        // Stop
        if (isRecording()) {
            stopRecording(discard);

            // Unlock device rotation after recording
            setRequestedOrientation(DeviceUtils.DeviceOrientation.SENSOR);
        } else {
            mTestController.requestSendError();
        }

        updateSplitModes();

        // Show sensitivity & camera switch
        mViewRecordingBusy.setVisibility(View.GONE);
        mLayoutSensitivity.setVisibility(View.VISIBLE);
        showCameraSwitch(true);
        mViewVideoQuality.setVisibility(View.GONE);

        mViewEndSession.setVisibility(View.VISIBLE);
        mIsEndSessionCancelled = false;
    }

    /**
     * The timer is stopped first, so the elapsed count freezes before the helper finishes. The
     * type-specific follow-up and the OK report run only when the helper confirms the stop;
     * otherwise STOP_RECORDING is reported as failed.
     */
    public void stopRecording(boolean discard) {
        // Stop the recording timer
        stopRecordingTimer();

        // Stop recording in helper
        if (mRecordingHelper.stopRecording(discard)) {
            RecordingType recordingType = mRecordingHelper.getRecordingType();

            if(recordingType == RecordingType.VIDEO) {
                SrmRecording newestRecording = mRecordingHelper.getActiveRecording();

                // Try and create new thumb (if one doesn't exist)
                createVideoThumb(newestRecording, !discard);

                // Make the new video known to the media scanner
                refreshMedia(newestRecording.getVideoPath());

            } else if(recordingType == RecordingType.AUDIO) {
                if (!discard) {
                    // Get current active session
                    SrmSession activeSession = mSRMManager.getActiveSession();
                    long numRecordings = 0;

                    if (activeSession != null) {
                        // Find the active recordings
                        numRecordings = mDbManager.getNumSrmRecordings(activeSession.getId());
                    }

                    setAudioThumb(numRecordings);
                }
            }

            // Scanning for the SRM restarts only after a kept recording and only outside test
            // mode.
            if (!discard && !mTestController.isTestModeEnabled()) {
                // Start listening for SRM again
                mSRMManager.bleRestartScanning();
            }

            mTestController.requestSendOk(BleTestCommand.STOP_RECORDING);

        } else {
            mTestController.requestSendError(BleTestCommand.STOP_RECORDING);
        }
    }

    /**
     * MediaScannerConnection.scanFile adds the file to the system media store so other apps can
     * find it; the completion callback does nothing.
     */
    private void refreshMedia(String path) {
        MediaScannerConnection.scanFile(getActivity(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Acts only for a VIDEO recording whose thumbnail path is still empty. The spinner and count
     * are shown at once. When the image is ready, it replaces the spinner only if setThumb is true
     * and the SRM is still ready to record; a failure just hides the spinner.
     */
    private void createVideoThumb(final SrmRecording recording, boolean setThumb) {
        if (recording == null) {
            return;
        }

        if (recording.getRecordingTypeEnum() != RecordingType.VIDEO || !TextUtils.isEmpty(recording.getVideoPathThumb())) {
            return;
        }

        SrmSession activeSession = mSRMManager.getActiveSession();
        final long numRecordings = (activeSession != null) ? mDbManager.getNumSrmRecordings(activeSession.getId()) : 0;

        // Retrieve thumbnail
        ThumbnailManager thumbManager = ThumbnailManager.getInstance(getActivity());
        thumbManager.setThumbCreatedListener(new ThumbnailManager.ThumbCreatedListener() {
            @Override public void onThumbCreated(String videoPathThumb) {
                if (setThumb && mSRMManager.isReadyToRecord()) {
                    setVideoThumb(videoPathThumb, numRecordings);
                }
            }

            @Override public void onThumbFailed() {
                showVideoThumbLoading(false, -1);
            }
        });
        thumbManager.runCreateVideoThumb(recording);
        showVideoThumbLoading(true, numRecordings);
    }

    /**
     * While the SRM is ready to record, no orientation is forced (UNDEFINED); otherwise
     * DeviceUtils decides. A missing manager counts as not ready.
     */
    @Override public DeviceUtils.DeviceOrientation getDesiredOrientation(Context context) {
        return ((mSRMManager != null) && mSRMManager.isReadyToRecord()) ?
                DeviceUtils.DeviceOrientation.UNDEFINED : DeviceUtils.getDesiredOrientation(context);
    }

    //region ITestCommandListener

    @Override public boolean onTestCommandReceivedSuccess(BleTestCommand testCommand, String[] arguments) {

        // Start and stop commands run through the record button's own click paths, so they follow
        // the same checks as a user tap, and a false result is reported as an error. CONNECT_SYNC
        // uses the sync result. DISCONNECT_MDI discards any recording in progress.
        if(testCommand == BleTestCommand.START_RECORDING) {
            // Use standard click event
            boolean success = mBottomNavigation.getRecordButton().callRecordStartOnClick();

            if (!success) {
                mTestController.requestSendError(testCommand);
            }
        } else if(testCommand == BleTestCommand.STOP_RECORDING) {
            // Use standard click event
            boolean success = mBottomNavigation.getRecordButton().callRecordStopOnClick();

            if (!success) {
                mTestController.requestSendError(testCommand);
            }
        } else if(testCommand == BleTestCommand.CONNECT_SYNC) {
            boolean success = continueAndSynchronize();

            if(!success) {
                mTestController.requestSendError(testCommand);
            }
        } else if(testCommand == BleTestCommand.DISCONNECT_MDI) {
            if(isRecording()) {
                // Stop recording
                stopRecording(true);
            }
        }

        return true;
    }

    //endregion

    //region Battery status

    private void updateBatteryStatus() {
        // Uses the active device, not the last connected one, and reuses the normal battery
        // callback so the top bar is updated the same way as by a live reading.
        SrmDevice activeDevice = mSRMManager.getActiveDevice();

        if (activeDevice != null) {
            // Set the battery level
            onBleBatteryLevelSuccess(activeDevice.getBatteryLevel(), activeDevice.getIsCharging());
        }
    }

    /**
     * The top-bar battery display is updated only while not recording, because recording hides
     * that layout.
     */
    @Override protected void onBleBatteryLevelSuccess(short level, boolean isCharging) {
        // Super
        super.onBleBatteryLevelSuccess(level, isCharging);

        // Update battery status in top bar
        if (!isRecording()) {
            setBatteryLevel(level, isCharging);
        }
    }

    /**
     * A battery reading that timed out hides the battery status, except during a recording, when
     * it is hidden already.
     */
    @Override protected void onBleBatteryLevelTimeOut(BleDevice bleDevice) {
        // Super
        super.onBleBatteryLevelTimeOut(bleDevice);

        // Clear battery status in top bar
        if(!isRecording()) {
            mLayoutBatteryStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Predicted levels reach the top bar through the same not-recording check as measured levels.
     */
    @Override protected void setPredictedBatteryLevel(short newPredictedLevel, boolean isCharging) {
        super.setPredictedBatteryLevel(newPredictedLevel, isCharging);

        if(!isRecording()) {
            setBatteryLevel(newPredictedLevel, isCharging);
        }
    }

    /**
     * BatteryUtils builds the text from seconds and the device's recording flag; nothing is shown
     * before the view has been looked up.
     */
    public void setRemainingRecTime(long remainingRecTimeInSec, boolean isRecording) {
        // Set text
        if (mViewRemainingRecTimeTop != null) {
            mViewRemainingRecTimeTop.setText(BatteryUtils.getRemainingRecTimeText(
                    remainingRecTimeInSec, isRecording));
        }
    }

    /**
     * Each reading shows the layout again and updates both the text and the indicator with the
     * level and charging state.
     */
    private void setBatteryLevel(short level, boolean isCharging) {
        // Show layout
        mLayoutBatteryStatus.setVisibility(View.VISIBLE);

        // Set text
        mViewBatteryStatusTop.setText(BatteryUtils.getRemainingBatteryText(getActivity(), level));

        // Set value
        mBatteryIndicatorTop.setBatteryLevel(level);
        mBatteryIndicatorTop.setIsCharging(isCharging);
    }

    //endregion

    //region Remaining recording time update

    public void startRemainingRecTimeTimer() {
        // Do not create for multiple times
        if (mRemainingRecTimeTimer != null) {
            return;
        }

        // A delay of 0 and a period of 60000ms refresh the text right away and then once a minute.
        // Views are changed only inside the runnable posted to HANDLER, and a missing device skips
        // that tick.
        mRemainingRecTimeTimer = new Timer();
        mRemainingRecTimeTimer.schedule(new TimerTask() {
            @Override public void run() {
                // From timer thread go to UI thread
                HANDLER.post(() -> {
                    // Get remaining rec time
                    SrmDevice srmDevice = mSRMManager.getLastConnectedDevice();

                    if (srmDevice != null) {
                        // Set text
                        setRemainingRecTime(srmDevice.getRemainingRecTimeInSec(),
                                srmDevice.getIsRecording());
                    }
                });
            }
        }, 0, 60000L);
    }

    /**
     * Safe to call repeatedly; clearing the field lets startRemainingRecTimeTimer create a fresh
     * timer later.
     */
    public void stopRemainingRecTimeTimer() {
        if (mRemainingRecTimeTimer != null) {
            mRemainingRecTimeTimer.cancel();
            mRemainingRecTimeTimer = null;
        }
    }

    //endregion

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Quarter turns change the configuration and are handled here; half turns are caught by
        // the orientation listener instead.
        super.onConfigurationChanged(newConfig);

        if (mGLView != null) {
            mGLView.resizeCamera();
        }
    }

    @Override
    public boolean allowBleScanning() {
        // Only start scanning when not recording
        SrmSession activeSession = mSRMManager.getActiveSession();

        // Uses the same query as onVisible: an AUDIO recording of the active session still in
        // RECORDING state blocks BLE scanning.
        if (activeSession != null) {
            // Find the active recording
            ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordingsByTypeAndStates(activeSession.getId(), RecordingType.AUDIO, new RecordingState[]{RecordingState.RECORDING}, false);

            if (recordings != null && recordings.size() > 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean mustShowStatusBar() {
        // The recording screen never asks for the status bar.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the gallery hides the thumbnail at once, refreshes the session, then
        // reloads the thumbnail, since recordings may have changed. Returning from sensitivity
        // settings only redraws the sensitivity icon.
        if (requestCode == BaseActivity.REQUEST_SESSION_UPDATE) {
            // Hide the video thumbnail right away (so user sees immediate feedback)
            mLayoutMediaThumb.setVisibility(View.INVISIBLE);

            // Refresh the active session
            mSRMManager.refreshActiveSession();

            // Update the thumbnail
            loadLastRecordingThumb();

        } else if (requestCode == BaseActivity.REQUEST_SENSITIVITY_UPDATE) {
            // Update sensitivity button (because it might have changed)
            updateSensitivityButtonTop();
        }
    }
}
