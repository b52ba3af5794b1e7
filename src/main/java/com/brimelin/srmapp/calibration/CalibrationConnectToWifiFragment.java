/*
 * Runs calibration step 4 of 5, reusing ConnectToWifiFragment to move the audio from the device
 * over Wi-Fi. When the page becomes visible it loads the active session's device SSID and password
 * into inherited fields, disables the next button and shows the skip option. 200 ms later it sends
 * the BLE start-audio-transfer command. The segment listener, registered only between onResume and
 * onPause, handles the reply. Success starts the Wi-Fi connection and its check; failure
 * disconnects BLE and asks the user to retry from an earlier page or skip.
 */
package com.brimelin.srmapp.calibration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.synchronize.ConnectToWifiFragment;
import com.brimelin.srmapp.synchronize.SynchronizeStepFragment;

public class CalibrationConnectToWifiFragment extends ConnectToWifiFragment {

    protected SrmSession mSrmSession;

    /**
     * Returns a new instance of this fragment
     */
    public static CalibrationConnectToWifiFragment newInstance() {
        return new CalibrationConnectToWifiFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setStepNr(4, 5);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
    }

    /**
     * On success the Wi-Fi connection is set up before it is checked, so the check works on a
     * connection that has already been started.
     */
    private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {
        @Override
        public void onBleStartTransferSuccess() {
            initWifiConnection();
            checkWifiConnection();
        }

        @Override
        public void onBleStartTransferFailed() {
            // BLE is disconnected before the dialog appears, so a retry starts again from a
            // disconnected device.
            mSRMManager.bleDisconnect();
            showStartTransferFailed();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mSrmSession = mSRMManager.getActiveSession();
            if (mSrmSession != null) {
                // Get the network SSID and password
                SrmDevice srmDevice = mDbManager.getSrmDevice(mSrmSession.getSrmId());
                if (srmDevice != null) {
                    mNetworkSSID = srmDevice.getSSID();
                    mWifiPassword = srmDevice.getWifiPassword();
                }
            }
            // Disable the button
            mDefaultButtonState = NextButtonState.DISABLED;
            setNextButtonState(mDefaultButtonState);
            // Send the start audio transfer BLE command
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleManager.requestStartAudioTransfer();
                }
            }, 200);
            // Show the skip option
            SynchronizeStepFragment.showSkip(true, this);
        }
    }

    private void showStartTransferFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.start_audio_transfer_failed_title)
                .setMessage(R.string.start_audio_transfer_failed_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        BaseActivity activity = getBaseActivity();
                        if (activity != null && activity instanceof CalibrationActivity) {
                            ((CalibrationActivity) activity).setRestartPlayingAudio(true);
                        }
                        if (mListener != null) {
                            // Retry marks the activity to restart audio playback and moves back to
                            // an earlier page, with the argument 3.
                            mListener.onToPrevPage(3);
                        }
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Skip leaves through a back press, the same way the analyze step closes
                        // the calibration.
                        getActivity().onBackPressed();
                    }
                });
        builder.create().show();
    }

}
