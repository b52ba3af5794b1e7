/*
 * Receives SRM connection state changes with both the old and the new state, the ready-to-record
 * flag and the related BleDevice.
 */
package com.brimelin.srmapp.srm.listener;

import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.srm.SrmConnectionState;

public interface SrmConnectionStateListener {
    /**
     * Sets the connection state of SRM.
     */
    void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState, boolean isReadyToRecord, BleDevice bleDevice);
}
