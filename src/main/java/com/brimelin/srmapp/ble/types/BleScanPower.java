/*
 * Scan power levels 0 to 2, each with a display label. getType returns the level for a code and
 * returns null for any code outside 0 to 2.
 */
package com.brimelin.srmapp.ble.types;

public enum BleScanPower {
    LOW(0, "Ble Scan Power: Low"),
    MEDIUM(1, "Ble Scan Power: Balanced"),
    HIGH(2, "Ble Scan Power: High");

    public int mType;
    public String mName;

    BleScanPower(int type, String name) {
        this.mType = type;
        this.mName = name;
    }

    public static BleScanPower getType(int type) {
        for (BleScanPower power : BleScanPower.values()) {
            if (power.mType == type) return power;
        }
        return null;
    }
}
