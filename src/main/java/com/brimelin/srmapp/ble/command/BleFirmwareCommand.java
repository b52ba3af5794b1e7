/*
 * Handles firmware characteristic results. Reads return the firmware version string. Writes
 * confirm or fail one of five firmware commands (send, update, accept, stop and send complete),
 * chosen by the pending request's command type.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.utils.LogUtils;

import java.util.Arrays;

public class BleFirmwareCommand
{
	public static final String TAG = BleFirmwareCommand.class.getSimpleName();

	/**
	 * Returns true on a successful read. The version is the characteristic's value decoded as a
	 * string starting at offset 0.
	 */
	public static boolean readCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic)
	{
		boolean requestSuccess = false;

		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d(TAG, "Got new " + dispatchedCharacteristic.mName + ": " + Arrays.toString(data));

			requestSuccess = true;

			String firmwareVersion = characteristic.getStringValue(0);
			listener.onBleGetFirmwareVersionSuccess(firmwareVersion);
		}
		else
		{
			listener.onBleGetPropertyFailed(BleCommandType.GET_FIRMWARE_VERSION);
		}

		return requestSuccess;
	}

	/**
	 * With a null request or a command not listed here, a successful write is only logged and a
	 * failed write reports nothing.
	 */
	public static void writeCharacteristic(BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		BleCommandType command = null;
		if (request != null)
		{
			command = request.mType;
		}

		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d(TAG, "Written firmware command: " + Arrays.toString(data));

			if (command == BleCommandType.SEND_FIRMWARE)
			{
				listener.onBleSendFirmwareSuccess();
			}
			else if (command == BleCommandType.UPDATE_FIRMWARE)
			{
				listener.onBleUpdateFirmwareSuccess();
			}
			else if (command == BleCommandType.ACCEPT_FIRMWARE)
			{
				listener.onBleAcceptFirmwareSuccess();
			}
			else if (command == BleCommandType.STOP_FIRMWARE)
			{
				listener.onBleStopFirmwareSuccess();
			}
			else if (command == BleCommandType.SEND_FIRMWARE_COMPLETE)
			{
				listener.onBleSendFirmwareCompleteSuccess();
			}
		}
		else
		{
			if (command == BleCommandType.SEND_FIRMWARE)
			{
				listener.onBleSendFirmwareFailed();
			}
			else if (command == BleCommandType.UPDATE_FIRMWARE)
			{
				listener.onBleUpdateFirmwareFailed();
			}
			else if (command == BleCommandType.ACCEPT_FIRMWARE)
			{
				listener.onBleAcceptFirmwareFailed();
			}
			else if (command == BleCommandType.STOP_FIRMWARE)
			{
				listener.onBleStopFirmwareFailed();
			}
			else if (command == BleCommandType.SEND_FIRMWARE_COMPLETE)
			{
				// Only the send-complete failure carries an error code; the other failure
				// callbacks take no arguments.
				listener.onBleSendFirmwareCompleteFailed(BleError.COMMAND_ERROR);
			}
		}
	}
}
