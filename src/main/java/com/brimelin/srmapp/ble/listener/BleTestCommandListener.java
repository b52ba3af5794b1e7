/*
 * Callbacks for test commands: the send outcome, a received test beat, and characteristic data
 * received as a string or failed.
 */
package com.brimelin.srmapp.ble.listener;

public interface BleTestCommandListener extends BleListener
{
    void onBleSendTestCommandSuccess();

    void onBleSendTestCommandFailed();

    void onBleTestBeatReceived();

    void onBleTestCommandCharReceivedSuccess(String decValue);

    void onBleTestCommandCharReceivedFailed();
}
