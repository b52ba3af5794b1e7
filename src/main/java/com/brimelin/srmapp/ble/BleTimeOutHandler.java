/*
 * Tracks one outstanding BLE request and reports it to a listener if it is not completed within
 * 3000 ms. waitForTimeOut makes the given request current and posts a delayed check;
 * commandCompleted clears it only if it is still current. Starting a new wait replaces the current
 * request, so the earlier check finds a mismatch and stays silent.
 */
package com.brimelin.srmapp.ble;

import android.os.Handler;

import com.brimelin.srmapp.ble.listener.BleRequestTimeOutListener;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.utils.LogUtils;

public class BleTimeOutHandler extends Handler
{
	public	static final String TAG = BleTimeOutHandler.class.getSimpleName();
	private static final int BLE_COMMAND_TIME_OUT = 3000; // milliseconds
	
	private BleRequest mRequest;
	private BleRequestTimeOutListener mListener;

	/**
	 * The default Handler constructor binds to the looper of the creating thread, so that thread
	 * must have one.
	 */
	public BleTimeOutHandler()
	{
	}

	public void setListener(BleRequestTimeOutListener listener) {
		mListener = listener;
	}

	public void waitForTimeOut(final BleRequest command)
	{
		mRequest = command;
		
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// This is an identity comparison: the time-out fires only if this exact request
				// was neither completed nor replaced.
				if (BleTimeOutHandler.this.mRequest == command)
				{
					LogUtils.e(TAG, "BLE command time-out: " + command.mType.mName);

					if (BleTimeOutHandler.this.mListener != null)
					{
						BleTimeOutHandler.this.mListener.onBleRequestTimeOut(command);
					}
				}
			}
		}, BLE_COMMAND_TIME_OUT);
	}

	public void commandCompleted(BleRequest command)
	{
		if (mRequest == command)
			mRequest = null;
	}
}
