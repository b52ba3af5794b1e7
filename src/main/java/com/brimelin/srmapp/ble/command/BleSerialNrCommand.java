/*
 * Handles the result of a GATT read of the serial number characteristic. On success it passes the
 * decoded string to the listener helper; otherwise it reports a GET_SERIAL_NUMBER failure.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.utils.LogUtils;

import java.util.Arrays;

public class BleSerialNrCommand
{
    public static final String TAG = "BleSerialNrCommand";

    public static boolean readCharacteristic(BleListenerHelper listenerHelper, BluetoothGattCharacteristic characteristic, int status, BleConfig.BleCharacteristicType characteristicType)
    {
        boolean receivedNewData = false;

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final byte[] serialNrValue = characteristic.getValue();
            LogUtils.d(TAG, "Got new " + characteristicType.mName + ": " + Arrays.toString(serialNrValue));

            // Java bytes are signed, so only values 1 to 127 count as data. A value of [0, 0, 0]
            // or [-1, -1] yields an empty string, while [0, 65] is decoded as a string from offset
            // 0.
            boolean hasData = false;
            for (byte dataByte : serialNrValue)
            {
                if (dataByte > 0)
                {
                    hasData = true;
                    break;
                }
            }

            // Set even when the serial number comes out empty, since the read itself succeeded.
            receivedNewData = true;
            listenerHelper.onBleGetSerialNumberSuccess(hasData ? characteristic.getStringValue(0) : "");
        }
        else
        {
            listenerHelper.onBleGetPropertyFailed(BleConfig.BleCommandType.GET_SERIAL_NUMBER);
        }

        return receivedNewData;
    }

}
