/*
 * Describes one characteristic operation: a command type plus an action, which each constructor
 * picks as a read by default, a write with a payload, or a notify with a characteristic.
 */
package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.request.BleRequestAction;

public class BleProperty
{
	public BluetoothGattCharacteristic	mCharacteristic;
	public BleConfig.BleCommandType		mCommandType;
	public byte[]						mBytesToWrite	= null;
	public BleRequestAction				mAction			= BleRequestAction.ReadCharacteristic;
	/**
	 * Boxed so that it starts as null before any outcome is set.
	 */
	public Boolean						mIsSuccess;

	public BleProperty(BleConfig.BleCommandType commandType)
	{
		mCommandType = commandType;
		mIsSuccess = null;
	}

	public BleProperty(BleConfig.BleCommandType commandType, byte[] bytesToWrite)
	{
		// Chains to the base constructor first, then replaces the default read action.
		this(commandType);
		mAction = BleRequestAction.WriteCharacteristic;
		mBytesToWrite = bytesToWrite;
	}

	public BleProperty(BleConfig.BleCommandType commandType, BluetoothGattCharacteristic characteristic)
	{
		this(commandType);
		mAction = BleRequestAction.NotifyCharacteristic;
		mCharacteristic = characteristic;
	}
}
