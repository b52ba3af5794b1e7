/*
 * Session callbacks. Get and open successes carry the session count, a handle and the request
 * code. Set and close outcomes carry the handle and request code, plus an error on failure, while
 * get and open failures carry nothing. Time sync has started, completed and failed callbacks, each
 * tagged with a BleTimeSyncType.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;

public interface BleSessionListener extends BleListener
{
    void onBleGetSessionsFailed();

    void onBleGetSessionsSuccess(int numSessions, int sessionHandle, int requestCode);

    void onBleOpenSessionFailed();

    void onBleOpenSessionSuccess(int numSessions, int sessionHandle, int requestCode);

    void onBleSetSessionFailed(BleError error, int sessionHandle, int requestCode);

    void onBleSetSessionSuccess(int sessionHandle, int requestCode);

    void onBleCloseSessionFailed(BleError error, int sessionHandle, int requestCode);

    void onBleCloseSessionSuccess(int sessionHandle, int requestCode);

    void onBleTimeSyncCompleted(BleTimeSyncType timeSyncType);

    void onBleTimeSyncFailed(BleTimeSyncType timeSyncType);

    void onBleTimeSyncStarted(BleTimeSyncType timeSyncType);

}
