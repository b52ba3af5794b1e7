package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.listener.BleScanListener;

/**
 * Adapter class for a scan listener
 * 
 * A BleScanListenerAdapter provides callbacks for actions after the
 * state of bluetooth scanning has been changed.
 */
public class BleScanListenerAdapter implements BleScanListener {

	/**
	 * Method called when a device has been found in the current bluetooth scan.
	 * 
	 * @param bleDevice
	 *            the device which has been found.
	 */
	@Override
	public void onBleDeviceFound(BleDevice bleDevice) { }

	/**
	 * Method called when a device has been updated in the current bluetooth
	 * scan.
	 * 
	 * @param bleDevice
	 *            the device which has been updated.
	 */
	@Override
	public void onBleDeviceUpdate(BleDevice bleDevice) { }

	/**
	 * Method called when the scan has started.
	 */
	@Override
	public void onBleScanStarted() { }

	/**
	 * Method called when all devices have been updated after a bluetooth scan.
	 * 
	 * @param wasEnabled
	 *            the new enabled state which has been updated.
	 */
	@Override
	public void onBleScanStopped(boolean wasEnabled) { }

	/**
	 * Method called when the scan is preparing.
	 */
	@Override
	public void onBleScanPreparing() { }

}
