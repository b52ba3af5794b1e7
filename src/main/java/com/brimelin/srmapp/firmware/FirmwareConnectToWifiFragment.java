/*
 * Sends the bundled firmware image to the active SRM over BLE, then brings up the Wi-Fi link for
 * the firmware install flow. Each time the page becomes visible, it takes the SSID and password
 * from the active device, disables the next button and schedules mSendFirmwareRunnable 200 ms
 * later. The runnable measures the firmware asset and asks the BLE manager to start the transfer
 * with that size. The firmware listener, registered only between onResume and onPause, starts the
 * Wi-Fi connection and its checks on success, or disconnects and returns to the previous page on
 * failure.
 */
package com.brimelin.srmapp.firmware;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import com.brimelin.srmapp.ble.adapter.BleFirmwareListenerAdapter;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.synchronize.ConnectToWifiFragment;
import com.brimelin.srmapp.synchronize.SynchronizeStepFragment;

import java.io.IOException;

/**
 * This class is an implementation of {@link ConnectToWifiFragment} specifically for the
 * {@link FirmwareInstallActivity}.
 */
public class FirmwareConnectToWifiFragment extends ConnectToWifiFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBleManager.registerFirmwareListener(mBleFirmwareListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBleManager.unregisterFirmwareListener(mBleFirmwareListenerAdapter);
    }

    @Override
    public void onDetach() {
        // A pending send must not run after detach, because getFirmwareSizeInBytes calls
        // getActivity(), which returns null once the fragment is detached.
        HANDLER.removeCallbacks(mSendFirmwareRunnable);
        super.onDetach();
    }

    /**
     * {@inheritDoc}
     *
     * If visible, fetch the SSID and Wi-Fi password and try to send the firmware.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Cancelling first means repeated visibility changes leave at most one pending send, and
        // hiding the page drops a send that has not run yet.
        HANDLER.removeCallbacks(mSendFirmwareRunnable);

        if (isVisibleToUser) {
            SrmDevice lastDevice = mSRMManager.getActiveDevice();

            // With no active device, mNetworkSSID and mWifiPassword keep whatever values they
            // already had.
            if (lastDevice != null) {
                mNetworkSSID = lastDevice.getSSID();
                mWifiPassword = lastDevice.getWifiPassword();
            }

            mDefaultButtonState = NextButtonState.DISABLED;
            setNextButtonState(mDefaultButtonState);
            HANDLER.postDelayed(mSendFirmwareRunnable, 200);

            SynchronizeStepFragment.showSkip(true, this);
        }
    }

    /**
     * Returns the firmware size in bytes.
     *
     * @return The firmware size.
     */
    private long getFirmwareSizeInBytes() {
        // The result stays 0 if openFd throws, for example when the asset is missing or stored
        // compressed, or if the length is UNKNOWN_LENGTH. That 0 is still passed to
        // requestSendFirmware.
        long bytes = 0;
        try {
            AssetFileDescriptor assetFileDescriptor = getActivity().getAssets().openFd("firmware/srm.img");
            if (assetFileDescriptor != null) {
                long declaredLength = assetFileDescriptor.getLength();
                if (declaredLength != AssetFileDescriptor.UNKNOWN_LENGTH) {
                    bytes = declaredLength;
                }
                assetFileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private final Runnable mSendFirmwareRunnable = new Runnable() {
        @Override
        public void run() {
            long firmwareSizeInBytes = getFirmwareSizeInBytes();

            // Request to start sending the firmware
            mBleManager.requestSendFirmware(firmwareSizeInBytes);
        }
    };

    private BleFirmwareListenerAdapter mBleFirmwareListenerAdapter = new BleFirmwareListenerAdapter() {
        @Override
        public void onBleSendFirmwareSuccess() {
            // Init Wi-Fi and immediately start checking
            initWifiConnection();
            checkWifiConnection();
        }

        @Override
        public void onBleSendFirmwareFailed() {
            mSRMManager.bleDisconnect();
            // mListener can be null when no page listener is attached, in which case the page
            // stays put after the disconnect.
            if (mListener != null) {
                mListener.onToPrevPage();
            }
        }
    };

    public static FirmwareConnectToWifiFragment newInstance() {
        FirmwareConnectToWifiFragment fragment = new FirmwareConnectToWifiFragment();

        return fragment;
    }
}
