/*
 * Routes GATT callbacks for the audio segment characteristic to listener calls, picking the
 * callback by the command type of the pending request. Reads answer only GET_AUDIO_SEGMENTS.
 * Writes confirm the offset, transfer start and stop, and recording commands. Notifications carry
 * the results of SET_SEGMENT_TIME and GET_AUDIO_RECORDING. A null request is treated as having no
 * command, so none of the command branches match it. Every segment payload is read as four 32-bit
 * fields at byte offsets 0, 4, 8 and 12.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.utils.LogUtils;

import java.util.Arrays;

public class BleAudioSegmentCommand
{
	public static final String TAG = BleAudioSegmentCommand.class.getSimpleName();
	
	/**
	 * Returns true only for a successful GET_AUDIO_SEGMENTS read, even when the payload is too
	 * short and a failure is reported. For any other command the value is only logged and false is
	 * returned.
	 */
	public static boolean readCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType dispatchedCharacteristic, BleRequest request)
	{
		boolean requestSuccess = false;
		BleCommandType command = request != null ? request.mType : null;
		
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d (TAG, "Got new " + dispatchedCharacteristic.mName + " | " + (command != null ? command.mName : null) + ": " + Arrays.toString (data));
			
			if (command == BleCommandType.GET_AUDIO_SEGMENTS)
			{
				requestSuccess = true;
				
				// Sixteen bytes hold the four 32-bit fields. A shorter value, such as 12 bytes, is
				// reported as a failure instead of being partly decoded.
				if (data.length >= 16)
				{
					long totalSize = BleUtils.getUInt32 (data, 0);
					long start = BleUtils.getUInt32 (data, 4);
					long end = BleUtils.getUInt32 (data, 8);
					long size = BleUtils.getUInt32 (data, 12);
					
					LogUtils.d (TAG, "Received total size: " + totalSize + " | start: " + start + " | end: " + end + " | size: " + size);
					listener.onBleGetSegmentsSuccess (totalSize, start, end, size);
				}
				else
				{
					listener.onBleGetSegmentsFailed ();
				}
			}
		}
		else
		{
			// A failed read for any other command, or with no request, produces no listener call.
			if (command == BleCommandType.GET_AUDIO_SEGMENTS)
			{
				listener.onBleGetSegmentsFailed ();
			}
		}
		
		return requestSuccess;
	}
	
	/**
	 * A successful write reports success at once for every handled command except
	 * SET_SEGMENT_TIME, whose result comes later through notifyCharacteristic. A failed write maps
	 * to each command's own failure callback, passing COMMAND_ERROR where the callback takes an
	 * error.
	 */
	public static void writeCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
	{
		BleCommandType command = request != null ? request.mType : null;
		
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			byte[] data = characteristic.getValue();
			LogUtils.d (TAG, "Written audio segment: " + Arrays.toString (data));
			
			if (command == BleCommandType.SET_SEGMENT_TIME)
			{
				// the segment time result arrives as a notification, see notifyCharacteristic
			}
			else if (command == BleCommandType.SET_SEGMENT_OFFSET)
			{
				listener.onBleSetSegmentOffsetSuccess ();
			}
			else if (command == BleCommandType.START_AUDIO_TRANSFER)
			{
				listener.onBleStartTransferSuccess ();
			}
			else if (command == BleCommandType.STOP_AUDIO_TRANSFER)
			{
				listener.onBleStopTransferSuccess ();
			}
			else if (command == BleCommandType.SET_AUDIO_RECORDING)
			{
				listener.onBleSetRecordingSuccess ();
			}
		}
		else
		{
			if (command == BleCommandType.SET_SEGMENT_TIME)
			{
				listener.onBleSetSegmentTimeFailed (BleError.COMMAND_ERROR);
			}
			else if (command == BleCommandType.SET_SEGMENT_OFFSET)
			{
				listener.onBleSetSegmentOffsetFailed (BleError.COMMAND_ERROR);
			}
			else if (command == BleCommandType.START_AUDIO_TRANSFER)
			{
				listener.onBleStartTransferFailed ();
			}
			else if (command == BleCommandType.STOP_AUDIO_TRANSFER)
			{
				listener.onBleStopTransferFailed ();
			}
			else if (command == BleCommandType.SET_AUDIO_RECORDING)
			{
				listener.onBleSetRecordingFailed (BleError.COMMAND_ERROR);
			}
		}
	}
	
	/**
	 * A notification has no GATT status, so the value is decoded directly. The pending request
	 * tells which command the notification answers.
	 */
	public static void notifyCharacteristic (BleListenerHelper listener, BluetoothGattCharacteristic characteristic, BleRequest request)
	{
		byte[] data = characteristic.getValue();
		LogUtils.d (TAG, "Changed audio segment: " + Arrays.toString (data));
		
		BleCommandType command = request != null ? request.mType : null;
		
		if (command == BleCommandType.SET_SEGMENT_TIME)
		{
			// A SET_SEGMENT_TIME reply shorter than 16 bytes is reported as RESPONSE_ERROR. The
			// same case for GET_AUDIO_RECORDING below is reported as COMMAND_ERROR.
			if (data.length >= 16)
			{
				long time_start = BleUtils.getUInt32 (data, 0);
				long time_stop = BleUtils.getUInt32 (data, 4);
				long offset = BleUtils.getUInt32 (data, 8);
				long size = BleUtils.getUInt32 (data, 12);
				
				LogUtils.d (TAG, "Audio segment; Start: " + time_start + " | end: " + time_stop + " | offset: " + offset + " | size: " + size);
				listener.onBleSetSegmentTimeSuccess (time_start, time_stop, offset, size);
			}
			else
			{
				listener.onBleSetSegmentTimeFailed (BleError.RESPONSE_ERROR);
			}
		}
		else if (command == BleCommandType.GET_AUDIO_RECORDING)
		{
			if (data.length >= 16)
			{
				long time_start = BleUtils.getUInt32 (data, 0);
				long time_stop = BleUtils.getUInt32 (data, 4);
				long offset = BleUtils.getUInt32 (data, 8);
				long size = BleUtils.getUInt32 (data, 12);
				
				LogUtils.d (TAG, "Audio segment; Start: " + time_start + " | end: " + time_stop + " | offset: " + offset + " | size: " + size);
				listener.onBleGetRecordingSuccess (time_start, time_stop, offset, size);
			}
			else
			{
				listener.onBleGetRecordingFailed (BleError.COMMAND_ERROR);
			}
		}
		else if (command == BleCommandType.GET_AUDIO_SEGMENTS)
		{
			// A notification that arrives while GET_AUDIO_SEGMENTS is pending is reported as a
			// segments failure, since readCharacteristic is where that result is decoded.
			listener.onBleGetSegmentsFailed ();
		}
		else if (command == BleCommandType.SET_SEGMENT_OFFSET)
		{
			// handled in writeCharacteristic
		}
		else if (command == BleCommandType.START_AUDIO_TRANSFER)
		{
			// handled in writeCharacteristic
		}
		else if (command == BleCommandType.STOP_AUDIO_TRANSFER)
		{
			// handled in writeCharacteristic
		}
	}
}
