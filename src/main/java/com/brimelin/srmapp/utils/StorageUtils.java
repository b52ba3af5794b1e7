package com.brimelin.srmapp.utils;

import android.os.Environment;

public abstract class StorageUtils {

    /**
     * @return The bytes available to the app on the external storage, where the recordings go.
     */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
