/*
 * Notified with the BleRequest that timed out.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.request.BleRequest;

public interface BleRequestTimeOutListener
{
    void onBleRequestTimeOut(BleRequest request);

}
