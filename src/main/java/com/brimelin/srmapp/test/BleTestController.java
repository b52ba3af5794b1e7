/*
 * A single shared BLE controller that configures only the test service on a GATT connection and
 * enables notifications on it.
 */
package com.brimelin.srmapp.test;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleController;

public class BleTestController extends BleController
{
	public static final String TAG = "BleTestController";
	
	// Singleton
	private static BleTestController mInstance = null;
	
	private BleTestController(Context c)
	{
		super(c);
	}
	
	@Override
	protected boolean configureServices(BluetoothGatt gatt)
	{
		// The return value comes only from configureService. Notifications are enabled whether or
		// not configuration succeeded.
		boolean success = configureService(BleConfig.BleServiceType.SERVICE_TEST);
		enableNotifications(BleConfig.BleServiceType.SERVICE_TEST);
		return success;
	}

	synchronized public static BleTestController getInstance(Context c)
	{
		// Synchronization keeps concurrent callers from creating two instances. The long-lived
		// instance holds the application context, not the caller's.
		if (mInstance == null) mInstance = new BleTestController(c.getApplicationContext());
		return mInstance;
	}
}
