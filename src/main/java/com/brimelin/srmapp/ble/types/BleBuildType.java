/*
 * Maps integer codes 0x00 to 0x02 to version kinds. getType scans the values and returns null for
 * any other code.
 */
package com.brimelin.srmapp.ble.types;

public enum BleBuildType {
    BUILD_VERSION(0x00),
    COMPAT_VERSION(0x01),
    BOOTLOADER_VERSION(0x02);


    public int mType;

    BleBuildType(int type) {
        this.mType = type;
    }

    public static BleBuildType getType(int type) {
        for (BleBuildType t : BleBuildType.values())
            if (t.mType == type) return t;
        return null;
    }
}
