/*
 * Commands that change the device state, keyed by codes 0x00 to 0x03. getState returns the command
 * for a code and falls back to NONE for any unknown code, so it never returns null.
 */
package com.brimelin.srmapp.ble.types;

public enum BleStateCommand {
    NONE(0x00, "NONE"),
    START_RECORDING(0x01, "START_RECORDING"),
    STOP_RECORDING(0x02, "STOP_RECORDING"),
    CLEAR(0x03, "CLEAR");

    public final int mState;
    public final String mName;

    BleStateCommand(int state, String name){
        this.mState = state;
        this.mName = name;
    }

    public static BleStateCommand getState(int state) {
        BleStateCommand s = NONE;
        for (BleStateCommand dState : BleStateCommand.values())
            if (dState.mState == state) s = dState;
        return s;
    }
}
