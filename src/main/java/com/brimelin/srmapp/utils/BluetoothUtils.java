package com.brimelin.srmapp.utils;

import android.bluetooth.BluetoothAdapter;

public abstract class BluetoothUtils {

    /**
     * @return True if the device has Bluetooth and it is switched on.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
