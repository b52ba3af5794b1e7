/*
 * Callbacks for segment and recording transfer: segment listing and offset, transfer start and
 * stop, segment time, and recording get and set. The offset, segment time and recording failures
 * carry a BleError. The listing and transfer start or stop failures carry nothing.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.types.BleError;

public interface BleSegmentListener extends BleListener
{
    void onBleGetSegmentsFailed();

    void onBleGetSegmentsSuccess(long totalSizeInBytes, long startTime, long endTime, long sizeInBytes);

    void onBleSetSegmentOffsetSuccess();

    void onBleSetSegmentOffsetFailed(BleError error);

    void onBleAllSegmentsAdded(long fileSize);

    void onBleStartTransferSuccess();

    void onBleStartTransferFailed();

    void onBleStopTransferSuccess();

    void onBleStopTransferFailed();

    void onBleSetSegmentTimeFailed(BleError error);

    void onBleSetSegmentTimeSuccess(long startTime, long endTime, long offset, long sizeInBytes);

    void onBleGetRecordingFailed(BleError error);

    void onBleGetRecordingSuccess(long startTime, long endTime, long offset, long sizeInBytes);

    void onBleSetRecordingFailed(BleError error);

    void onBleSetRecordingSuccess();
}
