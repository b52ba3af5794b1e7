/*
 * Singleton BLE controller bound to the application context that configures the access and
 * commands services when asked to set up a connection's services.
 */
package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class BleManager extends BleController
{
	public static final String TAG = BleManager.class.getSimpleName();
	private static BleManager mInstance;

	private BleManager(Context context)
	{
		super(context);
	}

	@Override
	protected boolean configureServices(BluetoothGatt gatt)
	{
		boolean allSuccess = true;
		
		// The non-short-circuit & makes the commands service get configured even when the access
		// service fails; the result is true only if both succeed.
		allSuccess = configureService(BleConfig.BleServiceType.SERVICE_ACCESS) & allSuccess;
		allSuccess = configureService(BleConfig.BleServiceType.SERVICE_COMMANDS) & allSuccess;
		
		return allSuccess;
	}

	public static synchronized BleManager getInstance(Context context)
	{
		if (mInstance == null) {
			// Holding the application context keeps the singleton from retaining an activity.
			mInstance = new BleManager(context.getApplicationContext());
		}
		return mInstance;
	}
}
