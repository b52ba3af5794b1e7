/*
 * Settings base fragment that, while resumed, listens for BLE scan results and connects on its
 * own. A found or updated device is connected when the activity allows it and no link is connected
 * yet. It must either be the last connected device, or, if no device was ever connected, pass the
 * RSSI check. The listener is registered in onResume and removed in onPause.
 */
package com.brimelin.srmapp.settings;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.srm.SRMManager;

public class BaseFragmentSettingsBle extends BaseFragmentSettings {

	private BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {

		@Override
		public void onBleDeviceFound(BleDevice bleDevice) {
			checkLastConnectedDevice(bleDevice);
		}

		@Override
		public void onBleDeviceUpdate(BleDevice bleDevice) {
			checkLastConnectedDevice(bleDevice);
		}

		private void checkLastConnectedDevice(BleDevice foundDevice) {
			BaseActivity baseActivity = getBaseActivity();
			boolean isAllowedToConnect = true;
			// Without an attached activity, connecting stays allowed.
			if (baseActivity != null) {
				isAllowedToConnect = baseActivity.isAllowedToConnect();
			}

			BleConnectionState bleConnectionState = mBleManager.getBleState();
			if (isAllowedToConnect && bleConnectionState != BleConnectionState.CONNECTED) {
				if (mSRMManager.isLastConnectedDevice(foundDevice)) {
					mSRMManager.connectToBleDevice(foundDevice, false);
				} else if (mSRMManager.getLastConnectedDevice() == null) {
					// never connected before: only connect when the RSSI check allows it
					SRMManager.RssiCheckType rssiCheckType = mSRMManager.checkRssiToConnect(foundDevice, false);
					// Both an allowed and a confirm result lead straight to a connection; any
					// other result does nothing.
					if (rssiCheckType == SRMManager.RssiCheckType.ALLOWED_TO_CONNECT
							|| rssiCheckType == SRMManager.RssiCheckType.CONFIRM_CONNECT) {
						mSRMManager.connectToBleDevice(foundDevice, false);
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
	}
}
