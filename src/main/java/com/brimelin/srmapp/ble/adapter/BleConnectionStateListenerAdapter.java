package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.listener.BleConnectionStateListener;
import com.brimelin.srmapp.ble.types.BleConnectionState;

/**
 * Adapter class for a connection state listener
 * 
 * A BleConnectionStateListenerAdapter provides callbacks for actions after the
 * connection state of the device has been changed.
 */
public class BleConnectionStateListenerAdapter implements BleConnectionStateListener {
	
	/**
	 * Method called when the connection state has been changed.
	 * 
	 * @param newState
	 *   The new connection state.
	 * @param gattStatus
	 *   The status of the connection.
	 */
	@Override
	public void onBleConnectionStateChanged(BleConnectionState newState, int gattStatus) { }

	/**
	 * Method called when the services have been discovered.
	 */
	@Override
	public void onBleServicesDiscovered() { }

	/**
	 * Method called when the services have failed to discover.
	 */
	@Override
	public void onBleServicesFailed(boolean fromScratch) { }

	/**
	 * Method called when enabling notifications from an GATT server for a
	 *     characteristic has succeeded.
	 * @param characteristicType
	 *   The new notifying characteristic type.
	 */
	@Override
	public void onBleEnableNotificationSuccess(BleConfig.BleCharacteristicType characteristicType) { }

	/**
	 * Method called when enabling notifications from an GATT server for a
	 *     characteristic has failed.
	 * @param characteristicType
	 *   The new notifying characteristic type.
	 */
	@Override
	public void onBleEnableNotificationFailed(BleConfig.BleCharacteristicType characteristicType) { }

}
