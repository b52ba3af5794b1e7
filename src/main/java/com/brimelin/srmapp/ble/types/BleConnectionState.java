/*
 * Three connection states, from DISCONNECTED through CONNECTING to CONNECTED.
 */
package com.brimelin.srmapp.ble.types;

public enum BleConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
