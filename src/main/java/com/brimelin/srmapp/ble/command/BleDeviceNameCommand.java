/*
 * Handles GATT read and write results for the device name. The name is decoded as UTF-8 and passed
 * to the listener, or a get or set failure is reported.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BleDeviceNameCommand
{
	public static final String TAG = BleDeviceNameCommand.class.getSimpleName();

	/**
	 * Returns true on any successful read. A null or empty value gives the name "" rather than a
	 * failure.
	 */
	public static boolean readCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic)
	{
		boolean requestSuccess = false;

		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d(TAG, "Got new " + dispatchedCharacteristic.mName + ": " + Arrays.toString(data));

			requestSuccess = true;

			String name = "";
			if (data != null && data.length > 0)
			{
				try
				{
					name = new String(data, "UTF-8");
					LogUtils.d(TAG, "Received device name: " + name);
				}
				catch (UnsupportedEncodingException e)
				{
					LogUtils.d(TAG, "Failed to encode device name to UTF-8");
				}
			}

			listener.onBleGetDeviceNameSuccess(name);
		}
		else
		{
			listener.onBleGetPropertyFailed(BleCommandType.GET_DEVICE_NAME);
		}

		return requestSuccess;
	}

	public static void writeCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] response = characteristic.getValue();
			
			// The first byte of the written value is skipped and the rest is decoded as the name.
			// For example, a one-byte response gives "".
			String name = "";
			if (response != null && response.length > 0)
			{
				byte[] data = new byte [response.length - 1];
				System.arraycopy (response, 1, data, 0, response.length - 1);
				
				try
				{
					name = new String (data, "UTF-8");
					LogUtils.d(TAG, "Received device name: " + name);
				}
				catch (UnsupportedEncodingException e)
				{
					LogUtils.d(TAG, "Failed to encode device name to UTF-8");
				}
			}
			
			// Success is reported even when the name is empty or decoding failed.
			listener.onBleSetDeviceNameSuccess (name);
		}
		else
		{
			listener.onBleSetPropertyFailed (BleCommandType.SET_DEVICE_NAME);
		}
	}
}
