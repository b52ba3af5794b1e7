/*
 * Wraps one scanned Bluetooth device with the latest values decoded from its advertisement and a
 * rolling history of signal strengths. Identity is the hardware address, so two instances for the
 * same device compare equal, which lets a list lookup find an earlier entry. RSSI samples are kept
 * as positive magnitudes, newest first, with at most 100 retained.
 */
package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.LinkedList;

public class BleDevice
{
	private final BluetoothDevice	mBluetoothDevice;
	/**
	 * Newest sample sits at index 0; values are absolute, so a smaller number means a stronger
	 * signal.
	 */
	private LinkedList<Integer>		mRssiList			= new LinkedList<>();
	private long					mDeviceId;
	private short					mPeakLevel;
	private boolean					mIsRecording;
	private short					mBatteryLevel;
	private boolean					mIsCharging;

	public BleDevice(BluetoothDevice bluetoothDevice)
	{
		mBluetoothDevice = bluetoothDevice;
		// -1 marks peak and battery as not yet reported.
		mPeakLevel = -1;
		mBatteryLevel = -1;
	}

	public BluetoothDevice getBluetoothDevice()
	{
		return mBluetoothDevice;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof BleDevice)
		{
			BleDevice device = (BleDevice) o;
			// Equality and hashCode both use only the address, which keeps them consistent for
			// list and hash lookups.
			return mBluetoothDevice.getAddress().equals(device.getBluetoothDevice().getAddress());
		}
		
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return mBluetoothDevice.getAddress().hashCode();
	}

	public String getName()
	{
		String name = mBluetoothDevice.getName();
		// Falls back to the address when the reported name is null or empty.
		return TextUtils.isEmpty(name) ? mBluetoothDevice.getAddress() : name;
	}
	public String getAddress()
	{
		return mBluetoothDevice.getAddress();
	}

	public int getLastRssi()
	{
		if (mRssiList.size() > 0)
		{
			return Math.abs(mRssiList.getFirst());
		}
		// An empty history yields Integer.MAX_VALUE, the weakest possible magnitude.
		return Integer.MAX_VALUE;
	}

	public LinkedList<Integer> getRssiList()
	{
		return mRssiList;
	}

	public boolean wasBelowValueXTimes(int value, int times)
	{
		// Counts consecutive values from the newest one that are below the given value
		int count = 0;
		// Stops at the first sample that is not below value. Example: history [50, 55, 70], value
		// 60, times 2: 50 and 55 count, so it returns true before 70 is read; [50, 70, 55] returns
		// false.
		while (count < mRssiList.size() && mRssiList.get(count) < value)
		{
			count++;

			if (count >= times)
				return true;
		}

		return false;
	}

	public void addRssi(int rssi)
	{
		mRssiList.addFirst(Math.abs(rssi));

		// Drops the oldest sample once a 101st arrives.
		if (mRssiList.size() > 100)
		{
			mRssiList.removeLast();
		}
	}

	public long getDeviceId() {
		return mDeviceId;
	}
	public void setDeviceId(long deviceId) {
		mDeviceId = deviceId;
	}

	public short getPeakLevel() {
		return mPeakLevel;
	}
	public void setPeakLevel(short peakLevel) {
		mPeakLevel = peakLevel;
	}

	public boolean getIsRecording() {
		return mIsRecording;
	}
	public void setIsRecording(boolean isRecording) {
		mIsRecording = isRecording;
	}

	public short getBatteryLevel() {
		return mBatteryLevel;
	}
	public void setBatteryLevel(short batteryLevel) {
		mBatteryLevel = batteryLevel;
	}

	public boolean getIsCharging() {
		return mIsCharging;
	}
	public void setIsCharging(boolean isCharging) {
		mIsCharging = isCharging;
	}

	@Override
	public String toString() {
		return "BleDevice: address=" + mBluetoothDevice.getAddress();
	}
}
