/*
 * Reads and writes the device state characteristic. On a read, the first byte of the value is
 * mapped to a BleDeviceState; on a write, it is mapped to a BleStateCommand. Each result goes to
 * the listener with the request's request code, so the caller can match it to the request it sent.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.utils.LogUtils;

public class BleDeviceStateCommand
{
	public static final String TAG = BleDeviceStateCommand.class.getSimpleName();

	/**
	 * Returns the decoded state, or null when the read failed. Unlike the other handlers, this
	 * method reads request.mRequestCode on both paths, so request must not be null.
	 */
	public static BleDeviceState readCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic, BleRequest request)
	{
		BleDeviceState state = null;

		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			int field = BleUtils.getUInt8(data);
			// Bytes 1 and 2 are read as a 16-bit length, but the value is not used.
			@SuppressWarnings("unused") int length = BleUtils.getUInt16(data, 1);

			state = BleDeviceState.getState(field);

			LogUtils.d(TAG, "Got new " + dispatchedCharacteristic.mName + ": " + state);
			listener.onBleStateReadSuccess(state, request.mRequestCode);
		}
		else
		{
			listener.onBleStateReadFailed(request.mRequestCode);
		}

		return state;
	}

	public static void writeCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();

			int field = BleUtils.getUInt8(data);

			BleStateCommand command = BleStateCommand.getState(field);
			listener.onBleStateWriteSuccess(command, request.mRequestCode);
		}
		else
		{
			// A failed write always reports COMMAND_ERROR, whatever the GATT status was.
			listener.onBleStateWriteFailed(BleError.COMMAND_ERROR, request.mRequestCode);
		}
	}
}
