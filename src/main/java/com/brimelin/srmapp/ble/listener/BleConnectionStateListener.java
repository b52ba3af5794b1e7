/*
 * Callbacks for link-level events: connection state changes with their raw status, the outcome of
 * service discovery, and whether enabling notifications on a given characteristic succeeded.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.types.BleConnectionState;

public interface BleConnectionStateListener extends BleListener
{
    void onBleConnectionStateChanged(BleConnectionState state, int status);

    void onBleServicesDiscovered();

    void onBleServicesFailed(boolean discoverServicesFailed);

    void onBleEnableNotificationSuccess(BleConfig.BleCharacteristicType characteristic);

    void onBleEnableNotificationFailed(BleConfig.BleCharacteristicType characteristic);
}
