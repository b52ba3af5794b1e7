/*
 * Turns GATT read and write results for the audio gain characteristic into listener calls. Each
 * method checks the GATT status first. On success it takes the gain from the characteristic's
 * current value and reports it. Otherwise it reports a get or set failure for the matching command
 * type.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.utils.LogUtils;

import java.util.Arrays;

public class BleAudioGainCommand
{
	public static final String TAG = BleAudioGainCommand.class.getSimpleName();
	
	public static boolean readCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic)
	{
		boolean requestSuccess = false;
		
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d (TAG, "Got new " + dispatchedCharacteristic.mName + ": " + Arrays.toString (data));
			
			// A Java byte is signed, so gain bytes from 128 to 255 are reported as negative
			// numbers; an empty value reports -1.
			byte gain = -1;
			if (data.length > 0)
			{
				gain = data [0];
			}
			
			// Any successful read counts as success, even when the value was empty and -1 is
			// reported.
			requestSuccess = true;
			
			LogUtils.d (TAG, "Received audio gain: " + gain);
			listener.onBleGetAudioGainSuccess (gain);
		}
		else
		{
			listener.onBleGetPropertyFailed (BleCommandType.GET_AUDIO_GAIN);
		}
		
		return requestSuccess;
	}
	
	public static void writeCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d (TAG, "Written audio gain response: " + Arrays.toString (data));
			
			// The gain is taken from the second byte of the written value, so the first byte is
			// skipped.
			int gain = BleUtils.getUInt8 (data, 1);
			listener.onBleSetAudioGainSuccess (gain);
		}
		else
		{
			listener.onBleSetPropertyFailed (BleCommandType.SET_AUDIO_GAIN);
		}
	}
}
