/*
 * Receives Android GATT callbacks for a device connection, logs most of them with their status,
 * and forwards the relevant ones to one BleControllerListener. For characteristic events it first
 * maps the characteristic's UUID to a BleCharacteristicType, so the listener gets the type without
 * doing its own lookup. That type is null when the UUID is not in BleConfig. Events reach this
 * object only if it was the callback given when the connection was opened. While no listener is
 * set, events are logged or dropped.
 */
package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.listener.BleControllerListener;
import com.brimelin.srmapp.utils.LogUtils;

public class BleControllerCallback extends BluetoothGattCallback {

    public static final String TAG = "BleControllerCallback";

    /**
     * Holds a single receiver: setListener replaces it, and with null every forwarding step below
     * is skipped.
     */
    private BleControllerListener mListener;

    public void setListener(BleControllerListener listener) {
        mListener = listener;
    }

    // -----------------------------------------------------
    // Callbacks
    // -----------------------------------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        logCallback("onConnectionStateChange: status=" + BleUtils.getStatusName(status) +
                        ", newState=" + BleUtils.getStateName(newState),
                status);
        if (mListener != null) {
            mListener.bleOnConnectionStateChange(gatt, status, newState);
        }
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        logCallback("onServicesDiscovered: status=" + BleUtils.getStatusName(status), status);
        if (mListener != null) {
            mListener.bleOnServicesDiscovered(gatt, status);
        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logCallback("onCharacteristicRead: characteristic=" + characteristic.getUuid() +
                        ", status=" + BleUtils.getStatusName(status),
                status);
        if (mListener != null) {
            // This is null when the UUID matches none of the BleCharacteristicType constants, and
            // the listener receives it as it is.
            BleCharacteristicType type = BleCharacteristicType.getType(characteristic.getUuid());
            mListener.bleOnCharacteristicRead(gatt, characteristic, status, type);
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (mListener != null) {
            // SESSION is checked first to skip the table scan. For that UUID getType would return
            // the same constant, and unknown UUIDs still come out as null.
            BleCharacteristicType type = BleCharacteristicType.SESSION;
            if(!characteristic.getUuid().equals(BleCharacteristicType.SESSION.mUuid)) {
                type = BleCharacteristicType.getType(characteristic.getUuid());
            }

            mListener.bleOnCharacteristicWrite(gatt, characteristic, status, type);
        }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Not logged, unlike most callbacks here; each change reported by the device reaches the
        // listener with its mapped type, or with null.
        if (mListener != null) {
            BleCharacteristicType type = BleCharacteristicType.getType(characteristic.getUuid());
            mListener.bleOnCharacteristicChanged(gatt, characteristic, type);
        }
    }


    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only logged; descriptor reads, RSSI readings, MTU changes and reliable write results
        // never reach the listener.
        logCallback("onDescriptorRead: descriptor=" + descriptor.getUuid() +
                        ", status=" + BleUtils.getStatusName(status),
                status);
        // NOT IMPLEMENTED
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The characteristic UUID is logged along with the descriptor's, because the notification
        // descriptor has the same UUID on every characteristic.
        logCallback("onDescriptorWrite: characteristic=" + descriptor.getCharacteristic().getUuid() +
                        ", descriptor=" + descriptor.getUuid() +
                        ", status=" + BleUtils.getStatusName(status),
                status);
        if (mListener != null) {
            mListener.bleOnDescriptorWrite(gatt, descriptor, status);
        }
    }


    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        logCallback("onReadRemoteRssi: rssi=" + rssi +
                        ", status=" + BleUtils.getStatusName(status),
                status);
        // NOT IMPLEMENTED
    }


    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        logCallback("onMtuChanged: mtu=" + mtu +
                        ", status=" + BleUtils.getStatusName(status),
                status);
        // NOT IMPLEMENTED
    }


    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        logCallback("onReliableWriteCompleted: status=" + BleUtils.getStatusName(status), status);
        // NOT IMPLEMENTED
    }


    // -----------------------------------------------------
    // Utils
    // -----------------------------------------------------

    private void logCallback(String message, int status) {
        // Status GATT_SUCCESS is logged at debug level and any other status at error level.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogUtils.d(TAG, message);
        } else {
            LogUtils.e(TAG, message);
        }
    }
}
