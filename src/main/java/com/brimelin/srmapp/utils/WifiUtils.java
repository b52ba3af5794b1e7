package com.brimelin.srmapp.utils;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.wifi.WifiConnectionState;

import java.util.List;

public abstract class WifiUtils {
	public static final String TAG = "WifiUtils";

	/**
	 * Check if you are connected to a specific WiFi network.
	 *
	 * @param context The context
	 * @param withSSID The ssid of the WiFi network you want to check if you're connected to
	 * @return True if connected to the WiFi network, false otherwise
	 */
	public static boolean isConnectedToWifi(Context context, String withSSID) {
		return (isConnectedToWifiExtended(context, withSSID) == WifiConnectionState.CONNECTED);
	}

	/**
	 * Get the current WiFi connection state.
	 * This supports multiple possible values unlike {@link #isConnectedToWifi(android.content.Context, String)}
	 * @param context The context
	 * @param withSSID The ssid of the WiFi network you want to check if you're connected to
	 * @return The current WiFi connection state
	 */
	public static WifiConnectionState isConnectedToWifiExtended(Context context, String withSSID) {
		WifiConnectionState state = WifiConnectionState.NONE;

		// A null context or an empty SSID returns NONE before WifiManager is touched.
		if (context == null || context.getApplicationContext() == null || TextUtils.isEmpty(withSSID)) {
			return state;
		}

		WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) {
			Log.d(TAG, "Wifi enabled");

			WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
			if (wifiInfo != null) {
				// WifiInfo.getSSID returns UTF-8 names wrapped in double quotes, so the target is
				// quoted before comparing.
				String ssid = getQuotedSSID(withSSID) ;
				String connectedSsid = wifiInfo.getSSID();
				
				// A null SSID from WifiInfo is treated as the wrong network.
				if (connectedSsid != null && connectedSsid.equals(ssid)) {
					// A matching SSID counts as CONNECTED only once the supplicant reaches
					// COMPLETED. Every earlier state is reported as CONNECTING.
					if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
						Log.d(TAG, "Wifi connected to '" + withSSID + "'");
						state = WifiConnectionState.CONNECTED;
					} else {
						state = WifiConnectionState.CONNECTING;
					}
				} else {
					Log.d(TAG, "Wifi connected to '" + connectedSsid + "'");
					state = WifiConnectionState.CONNECTED_TO_WRONG_NETWORK;
				}

			} else {
				Log.d(TAG, "No wifi connection");
				state = WifiConnectionState.DISCONNECTED;
			}

		} else {
			Log.d(TAG, "Wifi disabled");
			state = WifiConnectionState.WIFI_DISABLED;
		}

		return state;
	}

	
	/**
	 * Connect to a WiFi network
	 * @param context The context
	 * @param ssid The ssid of the WiFi network to connect to
	 * @param password The password for the WiFi network to connect to
	 * @return True if the WiFi network was found and enabled, false otherwise
	 */
	public static boolean connectToWifi(Context context, String ssid, String password) {
		boolean connected = false;
		if (!TextUtils.isEmpty(ssid)) {
			String ssidWithQuotes = getQuotedSSID(ssid);
			// Unlike isConnectedToWifiExtended, this path requires a non-null context.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Check if network is already present
            if (!isNetworkPresent(wifiManager, ssidWithQuotes, password)) {
                // Add network
                addNetwork(wifiManager, ssidWithQuotes, password);
            }
			
			// Connect to network
			if (wifiManager != null) {
				List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
				if (configs != null) {
					for (WifiConfiguration config : configs) {
						if (config.SSID != null && config.SSID.equals(ssidWithQuotes)) {
							// enableNetwork with true also disables every other saved network.
							wifiManager.disconnect();
							wifiManager.enableNetwork(config.networkId, true);
							// This only means a matching entry was found and enabling was
							// requested. The result of enableNetwork is ignored, so the link may
							// not be up yet.
							connected = true;
							break;
						}
					}
				}
			}
			Log.d(TAG, "Is '" + ssid + "' network found: " + connected);
		}
		return connected;
	}

    /**
     * Check if a network configuration entry for the network with the given SSID exists. Updates the password if it does exist.
     * @param wifiManager The WiFi manager
     * @param ssid The ssid of the network
     * @param password The password of the network
     * @return True if a network configuration entry for the network with the given ssid has been found, false otherwise.
     */
    private static boolean isNetworkPresent(WifiManager wifiManager, String ssid, String password) {
        boolean found=false;
        if (wifiManager == null) return false;

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config: configs) {
                if (config.SSID != null && config.SSID.equals(ssid)) {
                    // if the network configuration is present we need to update its password
                    if(BleConfig.BleCommandType.SET_SSID.mCommandId==0) {
                        config.wepTxKeyIndex = 0;
                        config.wepKeys[0] = password;
                    }
                    else if(BleConfig.BleCommandType.SET_SSID.mCommandId==1) {
                        // In a WifiConfiguration, quotes mark the pre-shared key as an ASCII
                        // passphrase rather than a hex key.
                        config.preSharedKey = "\"" + password + "\"";
                    }
                    // This runs for every saved entry with a matching SSID, not just the first.
                    // The result of updateNetwork is ignored, so found only means a match existed.
                    wifiManager.updateNetwork(config);
                    found = true;
                }
            }
        }

        return found;
    }

	/**
	 * Add a network configuration entry
	 * @param wifiManager The WiFi manager
	 * @param ssid The ssid of the WiFi network
	 * @param password The password for the WiFi network
	 * @return True if adding a network configuration entry was successful, false otherwise
	 */
	private static boolean addNetwork(WifiManager wifiManager, String ssid, String password) {
		if (wifiManager == null) return false;

		// Create new WiFi network configuration
		WifiConfiguration wfc = new WifiConfiguration();
		wfc.SSID = ssid;
		// The highest priority makes this entry preferred over other saved networks.
		wfc.priority = Integer.MAX_VALUE;

		// A null password skips every security setting, leaving the configuration's defaults.
		if(password != null) {
			if(BleConfig.BleCommandType.SET_SSID.mCommandId == 0) {
				//Enable WEP
				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

				wfc.wepTxKeyIndex = 0;
				wfc.wepKeys[0] = password;

			}
			else if(BleConfig.BleCommandType.SET_SSID.mCommandId == 1){
				//Enable WPA/WPA2-PSK
				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

				wfc.preSharedKey = "\""+password+"\"";

			}
		}
		// Add network
		int netId = wifiManager.addNetwork(wfc);
		// WifiManager.addNetwork returns -1 on failure.
		return (netId >= 0);
	}

	/**
	 * Returns the String including literal double quotes around it
	 */
	public static String getQuotedSSID(String ssid) {
		// A null input yields null rather than a quoted string.
		if (ssid == null) return null;
		String ssidWithQuotes  = ssid;
		// "Home" becomes "\"Home\"", while an already quoted value is returned unchanged. A lone
		// quote character also counts as quoted.
		if(!ssidWithQuotes .startsWith("\"") || !ssidWithQuotes .endsWith("\"")) {
			ssidWithQuotes =  "\"" + ssid + "\"";
		}
		return ssidWithQuotes;
	}
}
