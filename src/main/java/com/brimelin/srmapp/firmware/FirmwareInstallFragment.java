/*
 * Uploads the bundled firmware image to the SRM and walks the user through installation on one
 * wizard page, showing a simulated circular progress bar and a final success or failure state.
 * Once the page becomes visible, uploadFirmware streams the asset through UploadFirmwareClient
 * while a one-second timer keeps asking the device whether the firmware transfer is complete. The
 * first completion success triggers one update-firmware request; its success disconnects and
 * rescans, the scan listener reconnects to the last device, and a property fetch with matching
 * build versions leads to accept-firmware and COMPLETED. Every failure path funnels into
 * setUploadState, which stops both timers and offers a retry button. The progress fields are
 * shared between the timer thread and the UI under mSynchronizeProgressUpdate.
 */
package com.brimelin.srmapp.firmware;

import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BleFirmwareListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.upload.UploadFirmwareClient;
import com.brimelin.srmapp.upload.types.UploadErrorType;
import com.brimelin.srmapp.utils.BuildUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as an SRM connection-state listener between onResume and onPause, so searching
 * and connecting phases of the reconnection show up as upload states.
 */
public class FirmwareInstallFragment extends BaseFragmentStep implements SrmConnectionStateListener {

    /**
     * Lock shared by the progress TimerTask, which runs on a Timer thread, and by
     * setNextProgressBlockade and setProgress, so the progress fields are read and written
     * consistently.
     */
    private final Object mSynchronizeProgressUpdate = new Object();

    private LinearLayout mLayoutProgress;
    private ProgressBar mProgressInstall;
    private TextView mViewTitle;
    private TextView mViewPercentage;
    private TextView mViewProgressMsg;
    private TextView mViewError;

    private Drawable mDrawableProgress;
    private Drawable mDrawableProgressError;

    /**
     * Both timers are null whenever they are not running; the start methods check for null, so
     * calling them twice never schedules a second task.
     */
    private Timer mProgressTimer;
    private Timer mFirmwareCompleteTimer;

    private String mNetworkSSID = "";
    private String mWifiPassword = null;

    private enum UploadState {
        UPLOADING,
        SEARCHING,
        CONNECTING,
        COMPLETED,
        UPLOAD_FAILED_NO_BLE,
        UPLOAD_FAILED_NO_DATA,
        UPLOAD_FAILED_IO_ERROR,
        INSTALL_FAILED,
    }

    private boolean mIsUploading = false;

    /**
     * End, in simulated milliseconds, of all tasks before the current one; the progress timer
     * catches up to this value quickly.
     */
    private long mLastTargetMs = 0;
    /**
     * Expected duration of the current task, used as the divisor for how far into that task the
     * progress is.
     */
    private long mLastTaskTimeMs = 0;
    /**
     * Simulated elapsed time that drives the bar; progress shown is mProgressTimeMs /
     * mExpectedTimeMs.
     */
    private long mProgressTimeMs = 0;
    /**
     * Sum of all task durations announced so far; reaching 95% of it without the next task being
     * announced counts as a failed installation.
     */
    private long mProgressTimeBlockade = 0;
    /**
     * Denominator for the displayed fraction. With the blockades used here (10000 + 24000 = 34000
     * ms), the bar can reach at most about 0.95 * 34000 / 35000 = 92% before the timeout fires.
     */
    private long mExpectedTimeMs = 35 * 1000; // Expect maximum of 35 seconds
    /**
     * Gates both automatic reconnection in the scan listener and the SEARCHING state; cleared
     * after the firmware is accepted so the final disconnect does not restart the cycle.
     */
    protected boolean mIsAllowedToConnect = true;

    /**
     * Guarded by mSynchronizeUpdateFirmwareRequest because the completion poll produces repeated
     * success callbacks and only the first one may send the update request.
     */
    private boolean mIsUpdateFirmwareRequested = false;
    private boolean mIsUpdateFirmwareSuccess = false;

    private final Object mSynchronizeUpdateFirmwareRequest = new Object();

    public static FirmwareInstallFragment newInstance() {
        Bundle args = new Bundle();

        FirmwareInstallFragment fragment = new FirmwareInstallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wi-Fi credentials are captured once here so the retry button can later check that the
        // phone is still on the SRM's network.
        SrmDevice srmDevice = mSRMManager.getActiveDevice();
        if (srmDevice != null) {
            mNetworkSSID = srmDevice.getSSID();
            mWifiPassword = srmDevice.getWifiPassword();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateLayout(inflater, R.layout.fragment_firmware_install);

        mLayoutProgress = mRootView.findViewById(R.id.layout_circular_progress);
        mProgressInstall = mRootView.findViewById(R.id.progress_circular);
        mViewTitle = mRootView.findViewById(R.id.text_circular_progress_title);
        mViewPercentage = mRootView.findViewById(R.id.text_circular_percentage);
        mViewProgressMsg = mRootView.findViewById(R.id.text_circular_progress_msg);
        mViewError = mRootView.findViewById(R.id.text_circular_progress_error);

        mDrawableProgress = mRes.getDrawable(R.drawable.shape_circular_progress_with_bg);
        mDrawableProgressError = mRes.getDrawable(R.drawable.shape_circular_progress_error);

        //create a circular progressBar
        mProgressInstall.setMax(1000);
        mProgressInstall.setProgressDrawable(mDrawableProgress);
        setProgress(0.0f);

        mViewTitle.setText(R.string.installation);

        setStepNr(3);
        mViewStepTitle.setText(R.string.installing_firmware);
        mViewStepMsg.setText("");
        mViewNextStepAction.setText(R.string.firmware_close_screen);
        // The close action is wired here, but it stays hidden until setButtonAction shows it for
        // the COMPLETED state.
        mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        setVisibilityNextStepAction(false);

        return mRootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().sendScreen(getActivity(), "FirmwareUpdate");

        mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
        mSRMManager.registerSrmStateListener(this);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        mBleManager.registerFirmwareListener(mBleFirmwareListenerAdapter);

        // Only resumes an upload that was already running; a fresh upload is started from
        // setUserVisibleHint instead. The progress timer continues from its previous value rather
        // than resetting to zero.
        if (getUserVisibleHint()) {
            if (mIsUploading) {
                // Proceed with a running upload or firmware installation.
                continueProgressUpdateTimer();

                // After a successful update request only the reconnection remains, so polling for
                // completion is not restarted and scanning picks the device up again.
                if (mIsUpdateFirmwareSuccess) {
                    // The firmware is installed, just wait for recovery
                    mSRMManager.bleRestartScanning();
                }
                else {
                    startRequestUpdateTimer();
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        stopProgressUpdateTimer();
        stopRequestUpdateTimer();

        mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
        mSRMManager.unregisterSrmStateListener(this);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        mBleManager.unregisterFirmwareListener(mBleFirmwareListenerAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page becomes visible with no upload in progress, the flags are reset and a
        // new upload is posted; during an active upload, becoming visible again does nothing.
        if (isVisibleToUser) {
            if (!mIsUploading) {
                // Allow reconnecting to the SRM during installation
                mIsAllowedToConnect = true;
                mIsUpdateFirmwareRequested = false;
                mIsUpdateFirmwareSuccess = false;

                // Upload firmware
                HANDLER.postDelayed(this::uploadFirmware, 200); // Give the viewpager some time.
            }
        }
    }

    @Override
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState, boolean isReadyToRecord, BleDevice bleDevice) {
        // SEARCHING is ignored once the firmware has been accepted, so the disconnect that follows
        // COMPLETED does not replace the completed screen; other connection states are not shown
        // at all.
        switch (newState) {
            case SEARCHING:
                if (mIsAllowedToConnect)
                    setUploadState(UploadState.SEARCHING);
                break;
            case CONNECTING:
                setUploadState(UploadState.CONNECTING);
                break;
        }
    }

    private final BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {

        @Override
        public void onBleDeviceFound(BleDevice bleDevice) {
            checkLastConnectedDevice(bleDevice);
        }

        @Override
        public void onBleDeviceUpdate(BleDevice bleDevice) {
            checkLastConnectedDevice(bleDevice);
        }

        // Found and update events both route here; a connect is issued only while reconnection is
        // allowed, the BLE link is not already connected, and the device is the last one
        // connected.
        private void checkLastConnectedDevice(BleDevice bleDevice) {
            BleConnectionState state =  mBleManager.getBleState();
            if (mIsAllowedToConnect &&
                    state != BleConnectionState.CONNECTED &&
                    mSRMManager.isLastConnectedDevice(bleDevice)) {
                mSRMManager.connectToBleDevice(bleDevice, true);
            }
        }
    };

    private final BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {

        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType listType) {
            // Defaults to failure, so a missing active device counts as incompatible as well.
            boolean startOver = true;
            // Check if version info is available
            SrmDevice srmDevice = mSRMManager.getActiveDevice();
            if (srmDevice != null) {
                // Compare srm-version with firmware version
                int srmBuildVersion = BuildUtils.getBuildVersion(srmDevice.getBuildVersion());
                int firmwareBuildVersion = BuildUtils.getBuildVersionInImg(getActivity());
                if (srmBuildVersion == firmwareBuildVersion) {
                    // We are fully compatible, start sequence for accepting firmware
                    startOver = false;
                    mBleManager.requestAcceptFirmware();
                }
            }

            if (startOver) {
                // Incompatible firmware on target device
                setUploadState(UploadState.INSTALL_FAILED);
            }
        }

        @Override
        public void onBleGetPropertiesFailed(BlePropertyListType listType) {
            setUploadState(UploadState.UPLOAD_FAILED_NO_BLE);
        }
    };

    private final BleFirmwareListenerAdapter mBleFirmwareListenerAdapter = new BleFirmwareListenerAdapter() {

        @Override
        public void onBleSendFirmwareCompleteSuccess() {
            // Request the firmware update only once
            synchronized (mSynchronizeUpdateFirmwareRequest) {
                if (!mIsUpdateFirmwareRequested) {
                    mIsUpdateFirmwareRequested = true;

                    // Expected time for the installation step
                    setNextProgressBlockade(12 * 2000);

                    // Indeed... send update firmware request
                    mBleManager.requestUpdateFirmware();
                }
            }
        }

        @Override
        public void onBleSendFirmwareCompleteFailed(BleError error) {
            // A null timer means polling has already been stopped, so late failure replies from
            // earlier polls are dropped.
            if (mFirmwareCompleteTimer == null)
                return;
            // For now, mute the command error.
            if (error == BleError.COMMAND_ERROR)
                return;

            // Stop sending firmware complete. We will restart installation process
            mIsUpdateFirmwareRequested = false;
            setUploadState(UploadState.UPLOAD_FAILED_NO_BLE);
        }

        @Override
        public void onBleUpdateFirmwareSuccess() {
            // Stop uploading, update commands and start restarting process
            stopRequestUpdateTimer();
            mIsUpdateFirmwareRequested = false;
            mIsUpdateFirmwareSuccess = true;

            // Reset connection
            mSRMManager.bleDisconnect();
            mSRMManager.bleRestartScanning();
        }

        @Override
        public void onBleUpdateFirmwareFailed() {
            mIsUpdateFirmwareRequested = false;
            setUploadState(UploadState.UPLOAD_FAILED_NO_BLE);
        }

        @Override
        public void onBleAcceptFirmwareSuccess() {
            setUploadState(UploadState.COMPLETED);
            // Set after the state change so the following disconnect neither triggers reconnection
            // nor shows SEARCHING.
            mIsAllowedToConnect = false;

            // Disconnect from device for recognition sequence
            mSRMManager.bleDisconnect();
        }

        @Override
        public void onBleAcceptFirmwareFailed() {
            setUploadState(UploadState.UPLOAD_FAILED_NO_BLE);
        }
    };

    /**
     * Upload firmware image to SRM so it will be installed.
     * The WiFi connection used may be completely different, causing some very
     * long waiting sessions. Instead, use a progress interaction that will always
     * return the user to a former page if anything fails.
     *
     * @return always false
     */
    private boolean uploadFirmware() {
        // Returns false on every path; an IOException from opening the asset is only printed and
        // leaves mIsUploading false.
        try {
            mProgressInstall.setProgressDrawable(mDrawableProgress);
            setProgress(0.0f);
            setUploadState(UploadState.UPLOADING);

            AssetFileDescriptor fd = getActivity().getAssets().openFd("firmware/srm.img");
            if (fd != null) {
                fd.getLength();

                // The progress model is rebuilt from zero for each attempt, starting with a 10 s
                // budget for the transfer; without a later blockade the timer fails the
                // installation at 9500 ms.
                resetProgressBlockade();
                setNextProgressBlockade(10 * 1000); // First upload step = 10 seconds
                startProgressUpdateTimer();

                UploadFirmwareClient.UploadFirmwareListener uploadListener = new UploadFirmwareClient.UploadFirmwareListener() {
                    @Override
                    public void onDataWritten(long totalBytesWritten, boolean isOk, boolean isCompleted) {
                    }

                    @Override
                    public void onUploadFirmwareError(final UploadErrorType errorType, String error) {
                        // Upload errors are posted to HANDLER so that the view updates in
                        // setUploadState run there rather than on the caller's thread.
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                switch (errorType) {
                                    // Socket errors lead to the INSTALL_FAILED button, which sends
                                    // the user two pages back, while data errors lead to a button
                                    // that can retry in place.
                                    case SOCKET_ERROR:
                                        // Treated as a failed installation
                                        setUploadState(UploadState.INSTALL_FAILED);
                                        break;
                                    case IO_FILE_ERROR:
                                        // Assets are not present...
                                        setUploadState(UploadState.UPLOAD_FAILED_IO_ERROR);
                                        break;
                                    case NO_DATA:
                                    case DATA_INCOMPLETE:
                                    case CONNECTION_ERROR:
                                    case IO_UPLOAD_ERROR:
                                    case CLOSING_ERROR:
                                        // If upload can't progress, or completes incompletely
                                        // it is considered a failed upload.
                                        setUploadState(UploadState.UPLOAD_FAILED_NO_DATA);
                                        break;
                                }

                                // Debugging
                                mTestController.requestSendError(BleTestCommand.AUDIO_OFFSET);
                            }
                        });
                    }
                };

                UploadFirmwareClient client = new UploadFirmwareClient(fd, uploadListener);
                client.start();

                // Completion polling starts right after the client, so it overlaps the transfer;
                // the device only reports success once the image has fully arrived.
                startRequestUpdateTimer();

                // Set last, so an exception while opening the asset leaves the flag false and a
                // later visibility change can try again.
                mIsUploading = true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reset progress values.
     */
    private void resetProgressBlockade() {
        mLastTargetMs = 0;
        mLastTaskTimeMs = 0;
        mProgressTimeMs = 0;
        mProgressTimeBlockade = 0;
    }

    /**
     * This will set a time blockade for the progress timer.
     *
     * @param taskTimeMs Expected time spent on next task
     */
    private void setNextProgressBlockade(long taskTimeMs) {
        synchronized (mSynchronizeProgressUpdate) {
            // Moves the catch-up target to the end of the task that just finished and makes
            // taskTimeMs the new current task. E.g. from a reset state, 10000 then 24000 gives
            // target 10000, task 24000, blockade 34000.
            mLastTargetMs += mLastTaskTimeMs;
            mLastTaskTimeMs = taskTimeMs;
            mProgressTimeBlockade += taskTimeMs;
        }
    }

    /**
     * Start and/or continue the progress timer which will advance a progress bar value.
     * Progress moves fast up to the end of the previous task, then slows down
     * while the current task takes longer.
     *
     * If the progress reaches 95% of the blockade, the process is considered a failed transfer.
     */
    private void startProgressUpdateTimer() {
        // Unlike continueProgressUpdateTimer, it restarts the simulated time at zero, but only
        // when no timer is running.
        if (mProgressTimer == null) {
            mProgressTimeMs = 0;
            continueProgressUpdateTimer();
        }
    }

    private void continueProgressUpdateTimer() {
        if (mProgressTimer == null) {
            mProgressTimer = new Timer();
            // Ticks every 100 ms. At the start of a task each tick adds 100 ms, matching real
            // time, and the step shrinks as the task progresses.
            mProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mSynchronizeProgressUpdate) {
                        // Catch up quickly until the end of the previous task is reached.
                        if (mProgressTimeMs < mLastTargetMs) {
                            mProgressTimeMs += 500;
                        }
                        else {
                            // Fraction of the current task's expected time already spent.
                            float taskProgress = (1.0f / mLastTaskTimeMs) * (mProgressTimeMs - mLastTargetMs);

                            // The further into the task, the smaller the step.
                            float taskProgressVal = (1.0f - taskProgress) * 0.5f + 0.5f;
                            mProgressTimeMs += (long) (100 * taskProgressVal); // It will slow down
                        }

                        // If less than 95% of the blockade
                        if (mProgressTimeMs < (mProgressTimeBlockade * 0.95f)) {
                            // Make sure we do not increase progress over the blockade
                            mProgressTimeMs = Math.min(mProgressTimeBlockade, mProgressTimeMs);

                            // Update based on total expected time
                            float progress = (1.0f / mExpectedTimeMs) * mProgressTimeMs;
                            // The fraction is captured before the post, so the UI thread uses this
                            // tick's value, e.g. 17500 / 35000 shows 50%.
                            HANDLER.post(() -> setProgress(progress));
                        }
                        else {
                            // The timer is cancelled from its own task, so this is the last tick;
                            // the failure is posted to the UI thread.
                            stopProgressUpdateTimer();
                            HANDLER.post(() -> setUploadState(UploadState.INSTALL_FAILED));
                        }
                    }
                }
            }, 100, 100);
        }
    }

    /**
     * Stop this timer. It can be restarted by calling startProgressUpdateTimer().
     */
    private void stopProgressUpdateTimer() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
        }
    }

    private void startRequestUpdateTimer() {
        if (mFirmwareCompleteTimer == null) {
            mFirmwareCompleteTimer = new Timer();
            // Asks the device about the transfer once per second after a one-second delay; the
            // replies arrive in mBleFirmwareListenerAdapter until stopRequestUpdateTimer or a
            // failure state cancels it.
            mFirmwareCompleteTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBleManager.requestFirmwareComplete();
                }
            }, 1000, 1000);
        }
    }

    private void stopRequestUpdateTimer() {
        if (mFirmwareCompleteTimer != null) {
            mFirmwareCompleteTimer.cancel();
            mFirmwareCompleteTimer = null;
        }
    }

    /**
     * Sets the progress on the progressBar.
     *
     * @param progress A progress value between 0 and 1
     */
    private void setProgress(float progress) {
        // Called from posted runnables and from onCreateView; it locks so it does not interleave
        // with a tick that is changing the progress fields. E.g. 0.923 sets the bar to 923 and the
        // text to 92%.
        synchronized (mSynchronizeProgressUpdate) {
            mProgressInstall.setProgress((int)(progress * 1000));
            String percentage = String.valueOf((int) (progress * 100)) + "%";
            mViewPercentage.setText(percentage);
            // Overwrites the message on every call, so callers that want different text set it
            // after calling this, as COMPLETED does.
            mViewProgressMsg.setText(R.string.please_wait);
        }
    }

    private void setUploadState(final UploadState state) {
        // Every view a state might change is reset first, so only what the chosen case sets
        // remains visible.
        mViewError.setVisibility(View.GONE);
        mViewStepMsg.setText("");
        mViewStepStatus.setVisibility(View.INVISIBLE);
        mLayoutProgress.setVisibility(View.GONE);

        switch (state) {

            case UPLOADING:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mProgressInstall.setProgressDrawable(mDrawableProgress);

                mViewTitle.setText(R.string.installation);
                mViewStepTitle.setText(R.string.installing_firmware);
                mViewStepMsg.setText(R.string.firmware_do_not_disconnect);
                break;

            case SEARCHING:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mProgressInstall.setProgressDrawable(mDrawableProgress);

                mViewStepTitle.setText(R.string.installing_firmware);
                mViewStepMsg.setText(R.string.firmware_installing);

                // If the user disconnected from the target network, prepare to change it back
                mDlManager.connectToLastNetworkIfRequired();
                break;

            case CONNECTING:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mProgressInstall.setProgressDrawable(mDrawableProgress);

                mViewStepTitle.setText(R.string.installing_firmware);
                mViewStepMsg.setText(R.string.firmware_connecting);
                break;

            case COMPLETED:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mProgressInstall.setProgressDrawable(mDrawableProgress);

                stopProgressUpdateTimer();
                // Posted so that it runs after any setProgress a timer tick has already posted;
                // otherwise a stale value could overwrite 100%.
                HANDLER.post(() -> {
                    setProgress(1.0f);
                    mViewProgressMsg.setText(R.string.complete);
                });
                mViewStepTitle.setText(R.string.installing_firmware);
                mViewStepStatus.setImageResource(R.drawable.ic_selected);
                mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_blue));
                mViewStepStatus.setVisibility(View.VISIBLE);
                mViewStepMsg.setText(R.string.firmware_update_completed);
                break;

            case UPLOAD_FAILED_NO_BLE:
            case UPLOAD_FAILED_NO_DATA:
            case UPLOAD_FAILED_IO_ERROR:
            case INSTALL_FAILED:
                mViewError.setVisibility(View.VISIBLE);
                mViewError.setText(R.string.unable_to_upload);
                mProgressInstall.setProgressDrawable(mDrawableProgressError);

                // Both timers stop, so no further completion requests or timeout failures follow;
                // the bar is filled to 100% with the error drawable.
                stopRequestUpdateTimer();
                stopProgressUpdateTimer();
                HANDLER.post(() -> setProgress(1.0f));
                mViewStepTitle.setText(R.string.installing_firmware);
                mViewStepMsg.setText(R.string.firmware_update_failed);
                mViewStepStatus.setImageResource(R.drawable.ic_cross);
                mViewStepStatus.setImageTintMode(PorterDuff.Mode.ADD);
                mViewStepStatus.setColorFilter(mRes.getColor(R.color.srm_red));
                mViewStepStatus.setVisibility(View.VISIBLE);

                // Enable retrying
                mIsUploading = false;
                break;

        }

        setButtonAction(state);
    }

    private void setButtonAction(UploadState state) {
        // Hidden unless the state below shows it
        setVisibilityNextStepAction(false);

        switch (state) {

            case UPLOADING:
            case SEARCHING:
            case CONNECTING:
                // Installation state
                mViewNextStepAction.setText(R.string.firmware_close_screen);
                mViewNextStepAction.setOnClickListener(null);
                break;

            case COMPLETED:
                setVisibilityNextStepAction(true);
                mViewNextStepAction.setText(R.string.firmware_close_screen);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
                break;

            case UPLOAD_FAILED_NO_BLE:
            case INSTALL_FAILED:
                setVisibilityNextStepAction(true);
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // BLE and installation failures send the user two pages back so the
                            // whole sequence starts again.
                            mListener.onToPrevPage(2);
                        }
                    }
                });
                break;

            case UPLOAD_FAILED_NO_DATA:
            case UPLOAD_FAILED_IO_ERROR:
                setVisibilityNextStepAction(true);
                mViewNextStepAction.setText(R.string.try_again);
                mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If we still have wifi connection to target network, retry uploading firmware
                        // If not, send the user back to obtain the wifi connection
                        if (mDlManager.checkWifiConnection(getActivity(), mNetworkSSID, mWifiPassword)) {
                            uploadFirmware();
                        }
                        else if (mListener != null) {
                            mListener.onToPrevPage();
                        }
                    }
                });
                break;
        }
    }
}
