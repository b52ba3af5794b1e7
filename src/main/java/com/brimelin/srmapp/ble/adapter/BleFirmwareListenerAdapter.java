package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.listener.BleFirmwareListener;
import com.brimelin.srmapp.ble.types.BleError;

/**
 * Adapter class for firmware listener
 * 
 * A BleFirmwareListenerAdapter provides callbacks for actions after the
 * firmware of the device has been changed. 
 */
public class BleFirmwareListenerAdapter implements BleFirmwareListener {

	/**
	 * Method called when a request to update the firmware succeed.
	 */
	@Override
	public void onBleUpdateFirmwareSuccess() { }

	/**
	 * Method called when a request to update the firmware failed.
	 */
	@Override
	public void onBleUpdateFirmwareFailed() { }

	/**
	 * Method called when a request to accept the update succeed.
	 */
	@Override
	public void onBleAcceptFirmwareSuccess() { }

	/**
	 * Method called when a request to accept the firmware update failed.
	 */
	@Override
	public void onBleAcceptFirmwareFailed() { }

	/**
	 * Method called when a request to stop sending the firmware succeed.
	 */
	@Override
	public void onBleStopFirmwareSuccess() { }

	/**
	 * Method called when a request to stop sending the firmware failed.
	 */
	@Override
	public void onBleStopFirmwareFailed() { }

	/**
	 * Method called when a request to send the firmware block succeed.
	 */
	@Override
	public void onBleSendFirmwareSuccess() { }

	/**
	 * Method called when a request to send the firmware block failed.
	 */
	@Override
	public void onBleSendFirmwareFailed() { }

	/**
	 * Method called when a request to send to firmware complete succeed.
	 */
	@Override
	public void onBleSendFirmwareCompleteSuccess() { }

	/**
	 * Method called when a request to send to firmware complete failed.
	 */
	@Override
	public void onBleSendFirmwareCompleteFailed(BleError error) { }
}
