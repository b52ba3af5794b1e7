/*
 * The three kinds of GATT operation a request can perform, each with a short display name.
 */
package com.brimelin.srmapp.ble.request;

public enum BleRequestAction {
    NotifyCharacteristic("Notify"),
    ReadCharacteristic("Read"),
    WriteCharacteristic("Write");

    public String mName;

    BleRequestAction(String name) {
        this.mName = name;
    }
}
