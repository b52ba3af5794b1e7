package com.brimelin.srmapp.utils;

import android.content.Context;

/**
 * Joins the SRM's Wi-Fi network by the SSID that the SRM reports over BLE. The checks and the
 * connect itself are those of WifiUtils.
 */
public abstract class SRMWifiUtils extends WifiUtils {

    /**
     * Prepares the process for the SRM connection: its sockets go over Wi-Fi once it is up.
     */
    public static void initConnection(Context context) {
        NetworkUtils.bindProcessToWifi(context);
    }
}
