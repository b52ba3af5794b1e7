/*
 * Receives raw GATT events with the same arguments as the matching BluetoothGattCallback methods;
 * the characteristic methods also take the characteristic's BleConfig type.
 */
package com.brimelin.srmapp.ble.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brimelin.srmapp.ble.BleConfig;

public interface BleControllerListener
{
    void bleOnConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void bleOnServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * The only callback that returns a value. Its boolean matches the one the command classes'
     * readCharacteristic methods return, which is true there only after a successful read.
     */
    boolean bleOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleConfig.BleCharacteristicType characteristicType);

    void bleOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleConfig.BleCharacteristicType characteristicType);

    void bleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BleConfig.BleCharacteristicType characteristicType);

    void bleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
