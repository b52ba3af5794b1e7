/*
 * Request that adds an integer handle to the base fields. It passes action, type, payload and
 * request code straight to the base constructor.
 */
package com.brimelin.srmapp.ble.request;

import com.brimelin.srmapp.ble.BleConfig;

public class BleSessionRequest extends BleRequest {
    public int mHandle;

    public BleSessionRequest(BleRequestAction action,
                             BleConfig.BleCommandType type,
                             byte[] dataToWrite,
                             int handle,
                             int requestCode) {
        super(action, type, dataToWrite, requestCode);
        this.mHandle = handle;
    }
}
