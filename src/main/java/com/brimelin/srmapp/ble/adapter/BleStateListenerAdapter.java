package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.listener.BleStateListener;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleStateCommand;

/**
 * Adapter class for a state listener.
 * 
 * A BleStateListenerAdapter provides callbacks for actions after the state of
 * the device has been changed.
 */
public class BleStateListenerAdapter implements BleStateListener {

	/**
	 * Method called when reading the ble state has succeed.
	 * 
	 * @param bleDeviceState
	 *            the current device state.
	 */
	@Override
	public void onBleStateReadSuccess(BleDeviceState bleDeviceState, int requestCode) { }

	/**
	 * Method called when reading the device state has failed.
	 */
	@Override
	public void onBleStateReadFailed(int requestCode) { }

	/**
	 * Method called when updating the device state has succeed.
	 * 
	 * @param bleStateCommand
	 *            the new device state.
	 */
	@Override
	public void onBleStateWriteSuccess(BleStateCommand bleStateCommand, int requestCode) { }

	/**
	 * Method called when updating the device state has failed.
	 */
	@Override
	public void onBleStateWriteFailed(BleError bleError, int requestCode) { }

}
