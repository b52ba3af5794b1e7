/*
 * Turns peak levels from the device, whether read or notified, into the raw level array plus a
 * volume from 0 to 1 for the listener. Notifications go through the same path as a successful
 * read.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.request.BleRequest;

public class BlePeakLevelCommand
{
	/**
	 * Notifications have no GATT status, so GATT_SUCCESS is passed in and the request goes unused.
	 */
	public static boolean notifyCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, BleCharacteristicType dispatchedCharacteristic, BleRequest request)
	{
		return readCharacteristic(listener, characteristic, BluetoothGatt.GATT_SUCCESS, dispatchedCharacteristic);
	}

	public static boolean readCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic)
	{
		boolean requestSuccess = false;

		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();

			requestSuccess = true;

			// Levels come back as shorts, which are wide enough to hold unsigned byte values.
			short[] peakLevels = BleUtils.getUInt8s(data);
			listener.onBlePeakLevelSuccess(peakLevels, getVolumeFromPeakLevels(peakLevels));
		}
		else
		{
			listener.onBleGetPropertyFailed(BleCommandType.GET_PEAK_LEVEL);
		}

		return requestSuccess;
	}

	/**
	 * For example, a last level of 1 gives 0, 128 gives 127/254 = 0.5 and 255 gives 1. An empty
	 * array or a last level of 0 gives 0.
	 */
	public static float getVolumeFromPeakLevels(short[] peakLevels)
	{
		float volume = 0;

		// Only the last peak level is used
		if (peakLevels.length >= 1)
		{
			// 0 gives no volume, 1..255 map to 0..1
			short volumeOneToTwoFiftyFive = peakLevels[peakLevels.length - 1];
			if (volumeOneToTwoFiftyFive > 0)
			{
				volume = (volumeOneToTwoFiftyFive - 1) / 254f;
			}
		}

		return volume;
	}
}
