/*
 * Request that adds a BleTimeSyncType to the base fields. The tag records whether the write
 * belongs to the FIRST_SYNC or the SECOND_SYNC step of a time sync.
 */
package com.brimelin.srmapp.ble.request;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;

public class BleTimeSyncRequest extends BleRequest {
    public BleTimeSyncType mSyncType;

    public BleTimeSyncRequest(BleRequestAction action,
                              BleConfig.BleCommandType type,
                              byte[] dataToWrite,
                              int requestCode,
                              BleTimeSyncType syncType) {
        super(action, type, dataToWrite, requestCode);
        this.mSyncType = syncType;
    }
}
