/*
 * Scan lifecycle callbacks for preparing, started and stopped, with a flag telling whether a
 * timeout ended the scan. Also reports found and updated devices.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.BleDevice;

public interface BleScanListener
{
    void onBleDeviceFound(BleDevice device);

    void onBleDeviceUpdate(BleDevice device);

    void onBleScanStarted();

    void onBleScanPreparing();

    void onBleScanStopped(boolean scanTimedOut);
}
