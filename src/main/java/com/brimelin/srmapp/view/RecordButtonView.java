package com.brimelin.srmapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.AnimUtils;

/**
 * A record/stop button whose state decides which icon shows and whether the button grows around a
 * volume indicator that follows incoming audio levels.
 */
public class RecordButtonView extends RelativeLayout implements MainActivity.AudioLevelListener {

    private OnRecordClickListener mListener;
    private RecordButtonState mRecordButtonState = RecordButtonState.NONE;
    private Resources mRes;
    private DisplayMetrics mMetrics;

    public enum RecordButtonState {
        NONE,       // No view is displayed
        SELECTED,   // A new channel (track) is selected
        CAN_RECORD, // The system is set up so that recording can be started
        RECORDING,  // Recording is running
        STOPPED,    // If recording is paused/stopped
        FINISHED    // Finalize of the track and its fader
    }

    // Size parameters
    private float mRecordBtnSize;
    private float mRecordBtnInnerSize;

    // Subviews
    private RelativeLayout mRootView;
    private VolumeIndicatorView mVolumeIndicator;
    private ImageView mViewOuterRing;
    private ImageView mViewRecordStart;
    private ImageView mViewRecordStop;

    /**
     * Interface so that the parent activity can respond to button interaction
     */
    public interface OnRecordClickListener {
        /** Record has been pressed in the button. */
        boolean onRecordClick(boolean ask);

        /** When RecordButtonView is not active yet. */
        void onCameraClick();

        /** Stop has been pressed in the button. */
        void onStopClick();
    }

    public void setOnRecordClickedListener(OnRecordClickListener listener) {
        mListener = listener;
    }

    public RecordButtonView(Context context) {
        super(context);
        init();
    }

    public RecordButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_recording_button, this);

        mRootView = (RelativeLayout) findViewById(R.id.root_recording_button);

        // Initialize resources and metrics to read values for sizes
        mRes = getResources();
        mMetrics = mRes.getDisplayMetrics();

        // Read sizes from resources to be able to animate it
        mRecordBtnSize = mRes.getDimension(R.dimen.main_record_btn_size);
        // The inner size is the button size minus the padding on both sides.
        mRecordBtnInnerSize = mRecordBtnSize - 2 * mRes.getDimension(R.dimen.main_record_btn_padding);

        // Set size of volume indicator view
        mVolumeIndicator = (VolumeIndicatorView) findViewById(R.id.volume_indicator);
        mVolumeIndicator.setBitmapWidth((int) (90.0f * mMetrics.density));
        mVolumeIndicator.setBitmapHeight((int) (90.0f * mMetrics.density));
        // Only the inner size is truncated to int before the density-scaled 20 is subtracted.
        mVolumeIndicator.setInnerCircleDiameter((int) mRecordBtnInnerSize - 20.0f * mMetrics.density);
        mVolumeIndicator.setCircleDiameter1(10.0f * mMetrics.density);
        mVolumeIndicator.setCircleDiameter2(5.0f * mMetrics.density);

        // Views that can change its content depending on recording state.
        mViewOuterRing = (ImageView) findViewById(R.id.img_outer_ring);
        mViewRecordStart = (ImageView) findViewById(R.id.img_record_start);
        mViewRecordStop = (ImageView) findViewById(R.id.img_record_stop);

        // A click starts recording only in CAN_RECORD or STOPPED. In every other state it is
        // passed on as a camera click.
        mRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // If button is pressed in camera mode.
                if (mRecordButtonState == RecordButtonState.CAN_RECORD || mRecordButtonState == RecordButtonState.STOPPED) {
                    startRecording();
                } else if (mListener != null) {
                    mListener.onCameraClick();
                }
            }
        });

        mViewRecordStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });
    }

    /**
     * Start recording. Returns true if it was successful. It may cancel due to the SrmSession not having started.
     */
    private boolean startRecording() {
        // Without a listener nothing starts and the state stays unchanged.
        if (mListener == null) {
            return false;
        }

        boolean recordingStarted = false;
        SRMManager srmManager = SRMManager.getInstance(getContext());
        SrmSession activeSession = srmManager.getActiveSession();
        if (activeSession != null && activeSession.isStarted()) {
            srmManager.getSrmState();
            if (srmManager.isReadyToRecord()) {
                // ask is false only when resuming from STOPPED. The state moves to RECORDING only
                // if the listener reports success.
                recordingStarted = mListener.onRecordClick(mRecordButtonState != RecordButtonState.STOPPED);
                if (recordingStarted) {
                    toRecordingState(RecordButtonState.RECORDING);
                }
            }
        }
        return recordingStarted;
    }

    private void stopRecording() {
        if (mListener != null) {
            mListener.onStopClick();
        }
    }

    public void toRecordingState(RecordButtonState state) {
        // Captured before the overwrite so showVolumeIndicator can tell which transition happened.
        final RecordButtonState fromState = mRecordButtonState;

        mRecordButtonState = state;

        // Reset all views to almost initial state. Some of them now have a padding that may have been modified in a previous animation.
        mViewRecordStart.setVisibility(GONE);
        // Alpha is reset because SELECTED dims the start icon to 0.32.
        mViewRecordStart.setAlpha(1.0f);
        mViewRecordStop.setVisibility(GONE);

        switch (mRecordButtonState) {
            case NONE:
                break;
            case SELECTED: // A new channel (track) is selected
                mViewRecordStart.setVisibility(VISIBLE);
                mViewRecordStart.setAlpha(0.32f);
                break;
            case CAN_RECORD: // The system is set up so that recording can be started
                mViewRecordStart.setVisibility(VISIBLE);
                break;
            case RECORDING: // Recording is running
                mViewRecordStop.setVisibility(VISIBLE);
                break;
            case STOPPED: // If recording is paused/stopped
                mViewRecordStart.setVisibility(VISIBLE);
                break;
            case FINISHED: // Finalize of the track and its fader
                break;
        }

        // animate the button if necessary
        showVolumeIndicator(fromState, mRecordButtonState);
    }

    /**
     * Same state does nothing. NONE, SELECTED and CAN_RECORD snap back to the small size and hide
     * the indicator. RECORDING grows the button over 250 ms unless it comes from STOPPED, where
     * the size is kept. FINISHED shrinks it only when coming from STOPPED. STOPPED only shows the
     * indicator.
     */
    private void showVolumeIndicator(final RecordButtonState fromState, final RecordButtonState toState) {
        if (fromState == toState) {
            return;
        } else if (toState == RecordButtonState.NONE || toState == RecordButtonState.SELECTED || toState == RecordButtonState.CAN_RECORD) {
            // Set record button view back to its original state
            int newSize = (int) mRes.getDimension(R.dimen.main_record_btn_size);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRootView.getLayoutParams();
            params.width = newSize;
            params.height = newSize;
            mRootView.setLayoutParams(params);

            // These paddings (0, 5 dp, 16 dp) match interpolateRecordBtn at time 0.
            int outerRingPadding = (int) (0.0f * mMetrics.density);
            mViewOuterRing.setPadding(outerRingPadding, outerRingPadding, outerRingPadding, outerRingPadding);
            int recStartPadding = (int) (5.0f * mMetrics.density);
            mViewRecordStart.setPadding(recStartPadding, recStartPadding, recStartPadding, recStartPadding);
            int recStopPadding = (int) (16.0f * mMetrics.density);
            mViewRecordStop.setPadding(recStopPadding, recStopPadding, recStopPadding, recStopPadding);

            mVolumeIndicator.setVisibility(INVISIBLE);
        } else if (toState == RecordButtonState.RECORDING && fromState != RecordButtonState.STOPPED) {
            // Animate record button for recording mode
            Animation anim = getAnimRecordBtn(true);
            AnimUtils.startAnimation(mRootView, anim, 250);
            mVolumeIndicator.setVisibility(VISIBLE);
        } else if (toState == RecordButtonState.FINISHED && fromState == RecordButtonState.STOPPED) {
            // Revert paused record button animation
            Animation anim = getAnimRecordBtn(false);
            AnimUtils.startAnimation(mRootView, anim, 250);
            mVolumeIndicator.setVisibility(VISIBLE);
        } else if (toState == RecordButtonState.STOPPED) {
            mVolumeIndicator.setVisibility(VISIBLE);
        }
    }

    private Animation getAnimRecordBtn(final boolean biggerSize) {
        // The Animation transforms nothing itself. applyTransformation is used as a per-frame
        // callback that resizes the views through layout params.
        return new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                interpolateRecordBtn(biggerSize, interpolatedTime);
            }
        };
    }

    private void interpolateRecordBtn(boolean biggerSize, float interpolatedTime) {
        // Shrinking runs the same curve backwards.
        float time = biggerSize ? interpolatedTime : 1.0f - interpolatedTime;

        // This does the animation from small recording mode to finished mode
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRootView.getLayoutParams();
        // The button grows by up to 30 dp, for example density 2 at time 0.5 adds 30 px.
        params.width = (int) (mRecordBtnSize + 30.0f * mMetrics.density * time);
        params.height = (int) (mRecordBtnSize + 30.0f * mMetrics.density * time);
        mRootView.setLayoutParams(params);

        // The inner circle gains 30 dp but loses 20 dp, so it ends up 10 dp larger at time 1.
        mVolumeIndicator.setInnerCircleDiameter((int)(mRecordBtnInnerSize + 30.0f * mMetrics.density * time) - 20.0f * mMetrics.density * time);
        mVolumeIndicator.setCircleDiameter1(10.0f * mMetrics.density * time);
        mVolumeIndicator.setCircleDiameter2(5.0f * mMetrics.density * time);

        int outerRingPadding = (int) (10.0f * mMetrics.density * time);
        mViewOuterRing.setPadding(outerRingPadding, outerRingPadding, outerRingPadding, outerRingPadding);
        int recStartPadding = (int) ((5.0f + 10.0f * time) * mMetrics.density);
        mViewRecordStart.setPadding(recStartPadding, recStartPadding, recStartPadding, recStartPadding);
        int recStopPadding = (int) ((16.0f + 10.0f * time) * mMetrics.density);
        mViewRecordStop.setPadding(recStopPadding, recStopPadding, recStopPadding, recStopPadding);
    }

    /**
     * Jumps straight to the end size without animation: big uses time 1, otherwise time 0.
     */
    public void setRecordBtnSize(boolean big) {
        interpolateRecordBtn(big, 1.0f);
    }

    @Override
    public void onNewAudioLevel(float level) {
        if (mVolumeIndicator != null) {
            mVolumeIndicator.setAudioVolume(level);
        }
    }

    /** Performs a click on the record button. */
    public boolean callRecordStartOnClick() {
        if (mRootView != null) {
            // This goes through the root click listener, so the same state check applies.
            return mRootView.performClick();
        }
        return false;
    }

    /** Performs a click on the stop button. */
    public boolean callRecordStopOnClick() {
        if (mViewRecordStop != null) {
            return mViewRecordStop.performClick();
        }
        return false;
    }

    public ImageView getViewOuterRing() {
        return mViewOuterRing;
    }
}
