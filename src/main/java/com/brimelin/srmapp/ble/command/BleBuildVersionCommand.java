/*
 * Decodes GATT read and write results for text-valued device properties: build versions, hardware
 * revision, device id, remaining recording and battery time, and multi-user mode. The pending
 * request's command type chooses how the UTF-8 value is parsed and which listener method receives
 * it. For every request the command id is also mapped to a BleBuildType, which only the
 * build-version callbacks use. Numeric properties go through getLongValue, which parses the text
 * after its first two characters and falls back to a default value.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.ble.types.BleBuildType;
import com.brimelin.srmapp.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BleBuildVersionCommand
{
	public static final String	TAG		= BleSessionCommand.class.getSimpleName ();
	
	/**
	 * Returns true whenever a handled command succeeds, even if parsing fell back to a default. A
	 * command that is not handled returns false with no listener call. On failure the command
	 * passed to the listener is null when there is no request.
	 */
	public static boolean readCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic, BleRequest request)
	{
		boolean requestSuccess = false;
		
		BleCommandType command = null;
		BleBuildType buildType = null;
		
		if (request != null)
		{
			command = request.mType;
			buildType = BleBuildType.getType (command.mCommandId);
		}
		
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue ();
			LogUtils.d (TAG, "Got new " + dispatchedCharacteristic.mName + ": " + Arrays.toString (data));
			
			if (command == BleCommandType.GET_BUILD_VERSION || command == BleCommandType.GET_BUILD_COMPAT || command == BleCommandType.GET_BUILD_BOOTLOADER)
			{
				requestSuccess = true;
				
				String version = getStringValue (data, false);
				listener.onGetBuildVersionSuccess (buildType, version);
			}
			else if (command == BleCommandType.GET_HARDWARE_REVISION)
			{
				requestSuccess = true;
				
				String version = getStringValue (data, false);
				listener.onGetHardwareRevisionSuccess (version);
			}
			else if (command == BleCommandType.GET_DEVICE_ID)
			{
				requestSuccess = true;
				
				long deviceId = getLongValue (data, -1);
				listener.onGetDeviceId (deviceId);
			}
			else if (command == BleCommandType.GET_REMAINING_REC_TIME)
			{
				requestSuccess = true;
				
				long recTime = getLongValue (data, -1);
				listener.onGetRemainingRecTime (recTime);
			}
			else if (command == BleCommandType.GET_REMAINING_BAT_TIME)
			{
				requestSuccess = true;
				
				// The battery default is Short.MAX_VALUE (32767), and the long result is narrowed
				// to int.
				int batTime = (int) getLongValue (data, Short.MAX_VALUE);
				listener.onGetRemainingBatTime (batTime);
			}
			else if (command == BleCommandType.GET_MULTI_USER_MODE)
			{
				requestSuccess = true;
				
				// Only the text after the last comma is compared, so "a,1" gives true and "1,0"
				// gives false. Text without a comma is compared whole.
				String mode = getStringValue (data, true);
				boolean multiUserMode = mode.equals ("1");
				listener.onGetMultiUserMode (multiUserMode);
			}
		}
		else
		{
			listener.onBleGetPropertyFailed (command);
		}
		
		return requestSuccess;
	}
	
	public static void writeCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		BleCommandType command = null;
		BleBuildType buildType = null;
		
		if (request != null)
		{
			command = request.mType;
			buildType = BleBuildType.getType (command.mCommandId);
		}
		
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			// Only the three build-version commands and SET_MULTI_USER_MODE report success here;
			// the build-version case passes just the build type.
			if (command == BleCommandType.GET_BUILD_VERSION || command == BleCommandType.GET_BUILD_COMPAT || command == BleCommandType.GET_BUILD_BOOTLOADER)
			{
				listener.onSetBuildVersionSuccess (buildType);
			}
			else if (command == BleCommandType.SET_MULTI_USER_MODE)
			{
				byte[] response = characteristic.getValue ();
				// Multi-user mode is the second byte of the echoed value: 1 gives true and any
				// other byte gives false. A value shorter than two bytes gives null.
				Boolean multiUserMode = response.length >= 2 ? response [1] == (byte) 1 : null;
				
				listener.onSetMultiUserModeSuccess (multiUserMode);
			}
		}
		else
		{
			listener.onBleSetPropertyFailed (command);
		}
	}
	
	/**
	 * Returns "" for null or empty input, or when decoding fails.
	 */
	private static String getStringValue (byte[] stringData, boolean removeBeforeComma)
	{
		String version = "";
		
		if (stringData != null && stringData.length > 0)
		{
			try
			{
				version = new String (stringData, "UTF-8");
				if (removeBeforeComma)
				{
					// lastIndexOf returns -1 when there is no comma, so adding 1 keeps the whole
					// string.
					version = version.substring (version.lastIndexOf (",") + 1);
				}
				
				LogUtils.d (TAG, "Received build version: " + version);
			} catch (UnsupportedEncodingException e)
			{
				LogUtils.d (TAG, "Failed to encode build version to UTF-8");
			}
		}
		return version;
	}
	
	/**
	 * For example, "ab0x1F" drops "ab", sees "0x" and parses "1F" as hex, giving 31, while "ab42"
	 * gives 42. Text of two characters or fewer, or text that cannot be parsed such as "abxyz",
	 * returns defaultValue.
	 */
	public static long getLongValue (byte[] rawData, long defaultValue)
	{
		long value = defaultValue;
		
		String data = getStringValue (rawData, false);
		if (data.length () <= 2)
		{
			return value;
		}
		
		data = data.substring (2, data.length ());
		
		try
		{
			if (data.startsWith ("0x"))
			{
				data = data.substring (2, data.length ());
				value = Long.parseLong (data, 16);
			}
			else
			{
				value = Long.parseLong (data);
			}
		} catch (NumberFormatException | IndexOutOfBoundsException e)
		{
		}
		
		// Parse errors are swallowed, so value still holds the default if parsing failed.
		return value;
	}
}
