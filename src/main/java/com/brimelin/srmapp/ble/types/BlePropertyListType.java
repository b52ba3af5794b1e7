/*
 * Two kinds of property list: version properties and generic properties.
 */
package com.brimelin.srmapp.ble.types;

public enum BlePropertyListType {
    VERSION_PROPERTIES,
    GENERIC_PROPERTIES
}
