/*
 * Success and failure callbacks for each firmware step: update, accept, stop, send and send
 * complete. Only the send-complete failure carries a BleError.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.types.BleError;

public interface BleFirmwareListener
{
    void onBleUpdateFirmwareSuccess();

    void onBleUpdateFirmwareFailed();

    void onBleAcceptFirmwareSuccess();

    void onBleAcceptFirmwareFailed();

    void onBleStopFirmwareSuccess();

    void onBleStopFirmwareFailed();

    void onBleSendFirmwareSuccess();

    void onBleSendFirmwareFailed();

    void onBleSendFirmwareCompleteSuccess();

    void onBleSendFirmwareCompleteFailed(BleError error);
}
