/*
 * Results of reading and writing device state. Each callback carries an int id; a read success
 * adds the new BleDeviceState, a write success the BleStateCommand and a write failure a BleError.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleStateCommand;

public interface BleStateListener extends BleListener
{
    void onBleStateReadFailed(int readId);

    void onBleStateReadSuccess(BleDeviceState newState, int readId);

    void onBleStateWriteSuccess(BleStateCommand command, int writeId);

    void onBleStateWriteFailed(BleError error, int writeId);
}
