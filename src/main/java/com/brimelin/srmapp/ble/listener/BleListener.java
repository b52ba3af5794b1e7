package com.brimelin.srmapp.ble.listener;

/**
 * Basic listener class for implemented listeners to listen to ble properties changes.
 * <p/>
 * Please implement which events you want to listen to also, for example:
 * {@link BleConnectionStateListener}
 * {@link BleSegmentListener}
 */
public interface BleListener
{
}
