package com.brimelin.srmapp.home;

/**
 * Device sensitivity levels, each carrying its gain code.
 */
public enum SensitivityType {

    /**
     * Each code is sent as the gain and matched against the gain read back.
     */
    LOW(0),                 // Enum values has to match the BLE definition off the device
    MEDIUM(1),
    HIGH(2);

    public int mType;

    SensitivityType(int gain) {
        mType = gain;
    }

    /**
     * Returns null when no level has this gain, and callers must handle that.
     */
    public static SensitivityType getType(int gain) {
        for (SensitivityType type : values()) {
            if (type.mType == gain) {
                return type;
            }
        }

        return null;
    }
}
