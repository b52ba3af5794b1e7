/*
 * Passes test-command text from the device to the listener one character at a time, for both reads
 * and notifications. It also confirms or fails writes of test commands.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BleProcessTestCommand
{
	public static final String	TAG	= BleProcessTestCommand.class.getSimpleName ();
	
	/**
	 * Notifications carry no status, so they reuse the read path with GATT_SUCCESS; the request is
	 * ignored.
	 */
	public static boolean notifyCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, BleCharacteristicType dispatchedCharacteristic, BleRequest request)
	{
		return readCharacteristic (listener, characteristic, BluetoothGatt.GATT_SUCCESS, dispatchedCharacteristic);
	}
	
	/**
	 * Returns true on any successful read, including an empty value that produces no character
	 * callbacks.
	 */
	public static boolean readCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic)
	{
		boolean finishedRequest = false;
		
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue ();
			LogUtils.d (TAG, "Got new " + dispatchedCharacteristic.mName + ": " + Arrays.toString (data));
			
			String commandValue = "";
			if (data != null && data.length > 0)
			{
				try
				{
					commandValue = new String (data, "UTF-8");
					LogUtils.d (TAG, "Received test command value: " + commandValue);
				} catch (UnsupportedEncodingException e)
				{
					LogUtils.d (TAG, "Failed to encode test command to UTF-8");
				}
			}
			
			// Each character is sent as its own one-character string, so "OK" gives two calls, "O"
			// and then "K", in order.
			for (int i = 0; i < commandValue.length (); ++i)
			{
				listener.onBleTestCommandCharReceivedSuccess (String.valueOf (commandValue.charAt (i)));
			}
			
			finishedRequest = true;
		}
		else
		{
			listener.onBleTestCommandCharReceivedFailed ();
		}
		
		return finishedRequest;
	}
	
	/**
	 * The outcome depends only on the GATT status; the written value is just logged.
	 */
	public static void writeCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue ();
			LogUtils.d (TAG, "Written test command: " + Arrays.toString (data));
			
			listener.onBleSendTestCommandSuccess ();
		}
		else
		{
			listener.onBleSendTestCommandFailed ();
		}
	}
}
