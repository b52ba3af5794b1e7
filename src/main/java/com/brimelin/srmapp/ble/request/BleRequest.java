/*
 * Base request that carries the action, the command type, an optional payload and a caller-chosen
 * request code. Subclasses add their own fields and pass these four up unchanged.
 */
package com.brimelin.srmapp.ble.request;

import com.brimelin.srmapp.ble.BleConfig;

public class BleRequest {
    public BleConfig.BleCommandType mType;
    public BleRequestAction mAction;
    public byte[] mDataToWrite;
    public int mRequestCode;

    public BleRequest(BleRequestAction action,
                      BleConfig.BleCommandType type,
                      byte[] dataToWrite,
                      int requestCode) {
        this.mAction = action;
        this.mType = type;
        this.mDataToWrite = dataToWrite;
        this.mRequestCode = requestCode;
    }
}
