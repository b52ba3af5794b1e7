package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.listener.BleSegmentListener;
import com.brimelin.srmapp.ble.types.BleError;

/*
 * The BleSegmentListenerAdapter provides callbacks for actions after the segments of the device have been changed.
 */
public class BleSegmentListenerAdapter implements BleSegmentListener {

	/**
	 * Provides callbacks for a successful segment get action.
	 * @param totalSizeInBytes The total size in bytes.
	 * @param startTime The start time of the segments.
	 * @param endTime The end time of the segments.
	 * @param sizeInBytes The size in bytes.
	 */
	@Override
	public void onBleGetSegmentsSuccess(long totalSizeInBytes, long startTime, long endTime, long sizeInBytes) {
		// do nothing
	}

	/**
	 * Called when the device failed to get a certain segment.
	 */
	@Override
	public void onBleGetSegmentsFailed() {
		// do nothing
	}

	/**
	 * Produces callbacks for successfully setting the recording state.
	 */
	@Override
	public void onBleSetRecordingSuccess() {
		// do nothing
	}

	/**
	 * Handles a failure in setting the recording state.
	 * @param status The gatt connection status.
	 */
	@Override
	public void onBleSetRecordingFailed(BleError status) {
		// do nothing
	}

	/**
	 * Used to handle callbacks when successfully getting the recording state.
	 * @param startTime The start time of the recording.
	 * @param endTime The end time of the recording.
	 * @param offset The offset of the recording.
	 * @param sizeInBytes The size of the recording in bytes.
	 */
	@Override
	public void onBleGetRecordingSuccess(long startTime, long endTime, long offset, long sizeInBytes) {
		// do nothing
	}

	/**
	 * When getting the recording failed.
	 * @param status The current gatt connection status.
	 */
	@Override
	public void onBleGetRecordingFailed(BleError status) {
		// do nothing
	}

	/**
	 * When all segments have been added to the recording.
	 * @param totalBytesTransferred The total amount of data in bytes transferred to the device.
	 */
	@Override
	public void onBleAllSegmentsAdded(long totalBytesTransferred) {
		// do nothing
	}

	/**
	 * When starting the device has been transferred successfully.
	 */
	@Override
	public void onBleStartTransferSuccess() {
		// do nothing
	}

	/**
	 * When starting the device transfer failed.
	 */
	@Override
	public void onBleStartTransferFailed() {
		// do nothing
	}

	/**
	 * Provides callbacks for offset setting success.
	 */
	@Override
	public void onBleSetSegmentOffsetSuccess() {
		// do nothing
	}

	/**
	 * When setting the offset segment fails.
	 */
	@Override
	public void onBleSetSegmentOffsetFailed(BleError bleStatus) {
		// do nothing
	}

	/**
	 * Provide callbacks for successfully setting the time segment. 
	 * @param startTime The start time of the segment.
	 * @param endTime The end time of the segment.
	 * @param offset The offset of the segment.
	 * @param sizeInBytes The size of the segment in bytes.
	 */
	@Override
	public void onBleSetSegmentTimeSuccess(long startTime, long endTime, long offset, long sizeInBytes) {
		// do nothing
	}

	/**
	 * When setting the time segment failed.
	 */
	@Override
	public void onBleSetSegmentTimeFailed(BleError bleStatus) {
		// do nothing
	}

	/**
	 * Provides callbacks for successfully stopping the segment transfer.
	 */
	@Override
	public void onBleStopTransferSuccess() {
		// do nothing
	}

	/**
	 * When stopping the device segment transfer failed.
	 */
	@Override
	public void onBleStopTransferFailed() {
		// do nothing
	}

}
