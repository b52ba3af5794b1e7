/*
 * Six Wi-Fi connection states, each holding in its public mName field a string equal to the
 * constant's own name.
 */
package com.brimelin.srmapp.wifi;

public enum WifiConnectionState {

	NONE("NONE"),
	WIFI_DISABLED("WIFI_DISABLED"),
	DISCONNECTED("DISCONNECTED"), 
	CONNECTED_TO_WRONG_NETWORK("CONNECTED_TO_WRONG_NETWORK"), 
	CONNECTING("CONNECTING"), 
	CONNECTED("CONNECTED");

	public String mName;

	private WifiConnectionState(String pName) {
		mName = pName;
	}

}
