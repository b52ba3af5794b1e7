/*
 * Marks which of the two time-sync steps a request belongs to.
 */
package com.brimelin.srmapp.ble.types;

public enum BleTimeSyncType {
    FIRST_SYNC,
    SECOND_SYNC
}
