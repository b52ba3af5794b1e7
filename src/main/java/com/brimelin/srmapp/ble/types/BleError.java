/*
 * Error kinds, each with an index from 0x0 to 0x04 and a code. Three of the kinds use -1 as their
 * code.
 */
package com.brimelin.srmapp.ble.types;

public enum BleError {
    CONNECTION_ERROR(0x0, -1),
    UNSUPPORTED_COMMAND(0x01, 0x11),
    COMMAND_ERROR(0x02, 0x1F),
    RESPONSE_ERROR(0x03, -1),
    INTERNAL_ERROR(0x04, -1);
    public int mIndex;
    public int mCode;
    BleError(int index, int code){
        this.mIndex = index;
        this.mCode = code;
    }
}
