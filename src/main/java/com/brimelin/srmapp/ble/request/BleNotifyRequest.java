/*
 * Describes a request to turn notifications on or off for one GATT characteristic. It passes null
 * as the data to write, because only the characteristic and the enable flag are needed. The
 * constructor leaves mCharType unset.
 */
package com.brimelin.srmapp.ble.request;

import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig;

public class BleNotifyRequest extends BleRequest {
    public BluetoothGattCharacteristic mCharacteristic;
    public BleConfig.BleCharacteristicType mCharType;
    public boolean mEnable;

    public BleNotifyRequest(BleRequestAction action,
                            BleConfig.BleCommandType type,
                            BluetoothGattCharacteristic characteristic,
                            boolean enable,
                            int requestCode) {
        super(action, type, null, requestCode);
        this.mCharacteristic = characteristic;
        this.mEnable = enable;
    }
}
