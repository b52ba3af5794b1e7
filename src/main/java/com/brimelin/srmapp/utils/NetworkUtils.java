package com.brimelin.srmapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public abstract class NetworkUtils {
    public static final String TAG = "NetworkUtils";

    private static ConnectivityManager.NetworkCallback mWifiCallback;

    /**
     * @return The state of the Wi-Fi network connection.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        return getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @return The current Wi-Fi connection, or null while Wi-Fi is not on a network.
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return (info != null && info.getNetworkId() != -1) ? info : null;
    }

    /**
     * Binds the process to each Wi-Fi network that comes up, so the app's sockets reach the SRM
     * over its Wi-Fi network even though that network has no internet. Registers once.
     */
    public static synchronized void bindProcessToWifi(Context context) {
        if (mWifiCallback != null) {
            return;
        }
        final ConnectivityManager cm = getConnectivityManager(context);
        mWifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LogUtils.d(TAG, "Bind process to Wi-Fi network " + network);
                cm.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                if (network.equals(cm.getBoundNetworkForProcess())) {
                    cm.bindProcessToNetwork(null);
                }
            }
        };
        cm.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), mWifiCallback);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
