package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.listener.BleSegmentListener;
import com.brimelin.srmapp.ble.types.BleError;

/*
 * The BleSegmentListenerAdapter provides callbacks for actions after the segments of the device have been changed.
 */
public class BleSegmentListenerAdapter implements BleSegmentListener {

	/**
	 * Provides callbacks for a successful segment get action.
	 * @param segmentTimeStamp The current time stamp of the segment.
	 * @param segmentFlags A set of flags describing the segment.
	 * @param segmentId The ID of the segment.
	 * @param totalNumberOfChunks The amount of chunks requested for the transfer.
	 */
	@Override
	public void onBleGetSegmentsSuccess(long segmentTimeStamp, long segmentFlags, long segmentId, long totalNumberOfChunks) {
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
	 * @param segementTimestamp The current time stamp of the segment.
	 * @param activeSegments List of currently active segments.
	 * @param sessionId The ID of the current session.
	 * @param totalChunks The total amount of chunks the recording is divided into.
	 */
	@Override
	public void onBleGetRecordingSuccess(long segementTimestamp, long activeSegments, long sessionId, long totalChunks) {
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
	 * @param timeStamp The current time stamp.
	 * @param flags Flags of the time segment.
	 * @param chunkIdOffset The offset of the chunk the segment is in.
	 * @param chunkCount The amount of chunks the recording is divided over.
	 */
	@Override
	public void onBleSetSegmentTimeSuccess(long timeStamp, long flags, long chunkIdOffset, long chunkCount) {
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
