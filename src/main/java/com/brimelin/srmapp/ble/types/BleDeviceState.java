/*
 * Device states keyed by integer codes 0x00 to 0x02. getState maps a code back to its state and
 * falls back to IDLE for any unknown code, so it never returns null.
 */
package com.brimelin.srmapp.ble.types;

public enum BleDeviceState {
    IDLE(0x00, "IDLE"),
    RECORDING(0x01, "RECORDING"),
    RECOVERY(0x02, "RECOVERY");

    public final int mState;
    public final String mName;

    BleDeviceState(int state, String name){
        this.mState = state;
        this.mName = name;
    }

    public static BleDeviceState getState(int state) {
        BleDeviceState s = IDLE;
        for (BleDeviceState dState : BleDeviceState.values())
            if (dState.mState == state) s = dState;
        return s;
    }
}
