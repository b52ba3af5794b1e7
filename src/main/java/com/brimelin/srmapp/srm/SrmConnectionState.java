/*
 * Lists the four connection phases of the SRM, from idle through searching and connecting to
 * connected.
 */
package com.brimelin.srmapp.srm;

public enum SrmConnectionState {
    IDLE,
    SEARCHING,
    CONNECTING,
    CONNECTED
}
