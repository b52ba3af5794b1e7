/*
 * Turns system connectivity and Wi-Fi network-state broadcasts into app broadcasts with the action
 * WIFI_STATE_CHANGED, carrying a WifiState and the current SSID. onReceive reads the active
 * network and the WifiManager connection info, picks a state for each action it handles, and hands
 * it to broadcastIntent. The static mIsWifiEnabled is shared by every instance, so enabled and
 * disabled are reported only when they change.
 */
package com.brimelin.srmapp.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brimelin.srmapp.utils.NetworkUtils;

public class WifiReceiver extends BroadcastReceiver {

	public static final String TAG = WifiReceiver.class.getSimpleName();

	public static final String PARAM_WIFI_STATE = "wifi_state";
	public static final String PARAM_WIFI_SSID = "wifi_ssid";
	public static final String WIFI_STATE_CHANGED = "wifi_state_changed";

	/**
	 * Last reported enabled flag. It is null until the first NETWORK_STATE_CHANGED_ACTION, and
	 * static so that it outlives each receiver instance.
	 */
	private static Boolean mIsWifiEnabled;

	public enum WifiState {
		WIFI_STATE_UNKNOWN,
		WIFI_STATE_DISABLED,
		WIFI_STATE_ENABLED,
		WIFI_STATE_DISCONNECTED,
		WIFI_STATE_CONNECTED
	}

	public WifiReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		String wifiSSID = null;

		// If there is no connection info, the SSID stays null and is broadcast as null.
		if (myWifiInfo != null) {
			wifiSSID = myWifiInfo.getSSID();
		}

		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// Only Wi-Fi connectivity changes are handled; a missing networkType extra reads as -1
			// and is ignored.
			if (intent.getIntExtra("networkType", -1) == ConnectivityManager.TYPE_WIFI) {
				if (netInfo != null) {
					NetworkInfo.DetailedState ds = netInfo.getDetailedState();
					NetworkInfo.State state = netInfo.getState();

					// An active Wi-Fi network that is not yet connected sends nothing.
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						if (netInfo.isConnected()) {
							Log.d(TAG, "Wifi connected");
							broadcastIntent(context, WifiState.WIFI_STATE_CONNECTED, wifiSSID);
						}
					} else {
						// The SRM's network has no internet, so another network may stay the active one
						NetworkInfo wifiNetInfo = NetworkUtils.getNetworkInfo(context);
						if (wifiNetInfo == null || !wifiNetInfo.isConnected()) {
							Log.d(TAG, "Wifi disconnected");
							broadcastIntent(context, WifiState.WIFI_STATE_DISCONNECTED, wifiSSID);
						}
					}
				} else {
					// With no active network at all, the receiver reports the network as
					// disconnected.
					Log.d(TAG, "Wifi disconnected");
					broadcastIntent(context, WifiState.WIFI_STATE_DISCONNECTED, wifiSSID);
				}
			}
		}

		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			int wifiState = myWifiManager.getWifiState();
			if (myWifiManager.isWifiEnabled() ) {
				// On the first event, or after Wi-Fi was disabled, ENABLED is sent instead of
				// CONNECTED even if info is already connected, so CONNECTED waits for a later
				// broadcast.
				if (mIsWifiEnabled == null || !mIsWifiEnabled) {
					Log.d(TAG, "Wifi enabled");
					broadcastIntent(context, WifiState.WIFI_STATE_ENABLED, wifiSSID);
					mIsWifiEnabled = true;
				} else {
					if (info != null && info.isConnected()) {
						Log.d(TAG, "Wifi connected");
						broadcastIntent(context, WifiState.WIFI_STATE_CONNECTED, wifiSSID);
					}
				}
			} else {
				// DISABLED goes out once per transition, or on the first event if Wi-Fi starts
				// off.
				if (mIsWifiEnabled == null || mIsWifiEnabled) {
					Log.d(TAG, "Wifi disabled");
					broadcastIntent(context, WifiState.WIFI_STATE_DISABLED, wifiSSID);
					mIsWifiEnabled = false;
				}
			}
		}

	}

	/**
	 * The enum is stored as a Serializable extra, so listeners must read PARAM_WIFI_STATE with
	 * getSerializableExtra.
	 */
	private void broadcastIntent(Context context, WifiState pState, String pSSID) {
		Intent intent = new Intent(WIFI_STATE_CHANGED);
		intent.putExtra(PARAM_WIFI_STATE, pState);
		intent.putExtra(PARAM_WIFI_SSID, pSSID);
		context.sendBroadcast(intent);
	}
}
