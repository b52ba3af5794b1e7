package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.listener.BleSessionListener;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;

/**
 * Adapter class for a session listener
 * 
 * A BleSessionListenerAdapter provides callbacks for actions after the
 * session of the device has been changed.
 */
public class BleSessionListenerAdapter implements BleSessionListener {
	/**
	 * Method called when that the time sync is started.
	 * @param timeSyncType current timesync state
	 */
	@Override
	public void onBleTimeSyncStarted(BleTimeSyncType timeSyncType) { }

	/**
	 * Method called when that the time sync is completed.
	 * @param timeSyncType current timesync state
	 */
	@Override
	public void onBleTimeSyncCompleted(BleTimeSyncType timeSyncType) { }

	/**
	 * Method called when that the time sync has failed.
	 * @param timeSyncType current timesync state
	 */
	@Override
	public void onBleTimeSyncFailed(BleTimeSyncType timeSyncType) { }

	/**
	 * Method called when opening a session has success.
	 */
	@Override
	public void onBleOpenSessionSuccess(int numSessions, int sessionHandle, int requestCode) { }

	/**
	 * Method called when opening a session has failed.
	 */
	@Override
	public void onBleOpenSessionFailed() { }

	/**
	 * Method called when setting the session has succeeded.
	 */
	@Override
	public void onBleSetSessionSuccess(int sessionHandle, int requestCode) { }

	/**
	 * Method called when setting the session has failed.
	 */
	@Override
	public void onBleSetSessionFailed(BleError error, int sessionHandle, int requestCode) { }

	/**
	 * Method called when closing the session has succeeded.
	 */
	@Override
	public void onBleCloseSessionSuccess(int sessionHandle, int requestCode) { }

	/**
	 * Method called when closing the session has failed.
	 */
	@Override
	public void onBleCloseSessionFailed(BleError error, int sessionHandle, int requestCode) { }

	/**
	 * Method called when getting the session has succeeded.
	 */
	@Override
	public void onBleGetSessionsSuccess(int numSessions, int sessionHandle, int requestCode) { }

	/**
	 * Method called when getting the session has failed.
	 */
	@Override
	public void onBleGetSessionsFailed() { }
}
