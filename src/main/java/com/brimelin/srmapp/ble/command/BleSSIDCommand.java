/*
 * Turns the result of a GATT read or write on the SSID characteristic into listener helper calls.
 * A successful read decodes the value as a string and passes it on, and a successful write reports
 * success. Any other status reports a failure tagged GET_SSID or SET_SSID. Both methods are static
 * and keep no state.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.utils.LogUtils;

import java.util.Arrays;

public class BleSSIDCommand
{
    public static final String TAG = "BleSSIDCommand";

    /**
     * Returns true only when status is GATT_SUCCESS. The raw bytes are logged first, then the
     * value is read as a string from offset 0, so the whole value becomes the SSID.
     */
    public static boolean readCharacteristic(BleListenerHelper listenerHelper, BluetoothGattCharacteristic characteristic, int status, BleConfig.BleCharacteristicType characteristicType)
    {
        boolean receivedNewData = false;

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final byte[] ssidValue = characteristic.getValue();
            LogUtils.d(TAG, "Got new " + characteristicType.mName + ": " + Arrays.toString(ssidValue));

            final String ssid = characteristic.getStringValue(0);
            receivedNewData = true;
            listenerHelper.onBleGetSSIDSuccess(ssid);
        }
        else
        {
            listenerHelper.onBleGetPropertyFailed(BleConfig.BleCommandType.GET_SSID);
        }

        return receivedNewData;
    }

    public static void writeCharacteristic(BleListenerHelper listenerHelper, BluetoothGattCharacteristic characteristic, int status, BleRequest request)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final byte[] ssidValue = characteristic.getValue();
            LogUtils.d(TAG, "Written SSID response: " + Arrays.toString(ssidValue));
            listenerHelper.onBleSetSSIDSuccess();
        }
        else
        {
            listenerHelper.onBleSetPropertyFailed(BleConfig.BleCommandType.SET_SSID);
        }
    }
}
