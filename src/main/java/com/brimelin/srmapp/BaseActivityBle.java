/*
 * Adds SRM manager callbacks to the base activity. While the activity is resumed, it is registered
 * as both the BLE connection listener and the SRM state listener. On pause, it stops scanning and
 * unregisters both. The callback bodies are empty, so subclasses override only the ones they need.
 */
package com.brimelin.srmapp;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.listener.BleConnectionStateListener;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;

/**
 * Base activity class to be used by activities that needs BLE and SRM callbacks,
 * see {@link BleConnectionStateListener} and {@link SrmConnectionStateListener} for the callback methods.
 * Use this base activity in a concrete Activity which needs these features.
 */

public class BaseActivityBle extends BaseActivity implements BleConnectionStateListener, SrmConnectionStateListener
{
    @Override
    protected void onResume()
    {
        super.onResume();

        mSRMManager.registerBleConnStateListener(this);
        mSRMManager.registerSrmStateListener(this);

        mSRMManager.setConnectionState();

        // Scanning restarts only when the BLE state is not CONNECTED and no scan is running, so
        // resuming does not interrupt a live connection or an active scan.
        if (BleManager.getInstance(this).getBleState() != BleConnectionState.CONNECTED && !BleScanner.getInstance(this).isScanning())
        {
            mSRMManager.bleRestartScanning();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scanning stops on every pause, after the base class has released its receivers and
        // location updates.
        mSRMManager.bleStopScanning();
        mSRMManager.unregisterBleConnStateListener(this);
        mSRMManager.unregisterSrmStateListener(this);
    }

    // BleConnectionStateListener implementation

    @Override
    public void onBleConnectionStateChanged(BleConnectionState connectionState, int bluetoothGattStatus)
    {

    }

    @Override
    public void onBleServicesDiscovered()
    {

    }

    @Override
    public void onBleServicesFailed(boolean canRetry)
    {

    }

    @Override
    public void onBleEnableNotificationSuccess(BleConfig.BleCharacteristicType characteristic)
    {

    }

    @Override
    public void onBleEnableNotificationFailed(BleConfig.BleCharacteristicType characteristic)
    {

    }

    // SrmConnectionStateListener implementation

    @Override
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState, boolean isReadyToRecord, BleDevice failedDevice)
    {

    }
}
