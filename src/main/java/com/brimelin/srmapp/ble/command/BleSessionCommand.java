/*
 * Interprets GATT results on the session characteristic and reports them to the listener helper,
 * choosing the callback by the type of the pending BleRequest. A read yields a session count and a
 * handle. A write confirms SET_SESSION and CLOSE_SESSION at once, but an OPEN_SESSION success is
 * only reported when notifyCharacteristic handles the device notification carrying the count and
 * handle. Failures go to per-type failed callbacks, with BleError.COMMAND_ERROR where the callback
 * takes an error. All methods are static; the request passed in is the only link between a write
 * and its later notification.
 */
package com.brimelin.srmapp.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleListenerHelper;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.ble.request.BleSessionRequest;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.utils.LogUtils;

import java.util.Arrays;

public class BleSessionCommand
{
    public static final String TAG = "BleSessionCommand";

    public static boolean readCharacteristic(BleListenerHelper listenerHelper, BluetoothGattCharacteristic characteristic, int status, BleConfig.BleCharacteristicType characteristicType, BleRequest request)
    {
        boolean receivedNewData = false;

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final byte[] sessionValue = characteristic.getValue();
            LogUtils.d(TAG, "Got new " + characteristicType.mName + " | " + request.mType.mName + ": " + Arrays.toString(sessionValue));

            // The value holds one unsigned byte with the session count, then an unsigned 16-bit
            // handle at offset 1, three bytes in all. The request code from the request is passed
            // along with the result.
            final int numSessions = BleUtils.getUInt8(sessionValue);
            final int handle = BleUtils.getUInt16(sessionValue, 1);
            LogUtils.d(TAG, "Received num sessions: " + numSessions + " | handle: " + handle);

            receivedNewData = true;
            listenerHelper.onBleGetSessionsSuccess(numSessions, handle, request.mRequestCode);
        }
        else
        {
            listenerHelper.onBleGetSessionsFailed();
        }

        return receivedNewData;
    }

    public static void writeCharacteristic(BleListenerHelper listenerHelper, BluetoothGattCharacteristic characteristic, int status, BleRequest writeRequest)
    {
        // Stays null when there is no request; then no branch below matches, and neither success
        // nor failure is reported.
        BleConfig.BleCommandType type = null;

        if (writeRequest != null)
        {
            type = writeRequest.mType;
        }

        // This check only logs the written bytes; the outcome is reported in the block that
        // follows.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final byte[] sessionValue = characteristic.getValue();
            LogUtils.d(TAG, "Written session response: " + Arrays.toString(sessionValue) + " | status: " + status);
        }
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            if (type == BleConfig.BleCommandType.SET_SESSION)
            {
                // SET_SESSION and CLOSE_SESSION requests must be BleSessionRequest instances,
                // because the handle and request code are read from that subclass. Any other
                // request class would throw ClassCastException here.
                final BleSessionRequest rq = ((BleSessionRequest) writeRequest);
                listenerHelper.onBleSetSessionSuccess(rq.mHandle, rq.mRequestCode);
            }
            else if (type == BleConfig.BleCommandType.OPEN_SESSION)
            {
                // leave blank, we need the notification success
            }
            else if (type == BleConfig.BleCommandType.CLOSE_SESSION)
            {
                final BleSessionRequest rq = ((BleSessionRequest) writeRequest);
                listenerHelper.onBleCloseSessionSuccess(rq.mHandle, rq.mRequestCode);
            }
        }
        else
        {
            if (type == BleConfig.BleCommandType.SET_SESSION)
            {
                final BleSessionRequest rq = ((BleSessionRequest) writeRequest);
                listenerHelper.onBleSetSessionFailed(BleError.COMMAND_ERROR, rq.mHandle, rq.mRequestCode);
            }
            else if (type == BleConfig.BleCommandType.OPEN_SESSION)
            {
                // An open failure carries no handle or request code, so the request is not cast.
                listenerHelper.onBleOpenSessionFailed();
            }
            else if (type == BleConfig.BleCommandType.CLOSE_SESSION)
            {
                final BleSessionRequest rq = ((BleSessionRequest) writeRequest);
                listenerHelper.onBleCloseSessionFailed(BleError.COMMAND_ERROR, rq.mHandle, rq.mRequestCode);
            }
        }
    }

    public static void notifyCharacteristic(BleListenerHelper listenerHelper, BluetoothGattCharacteristic characteristic, BleRequest writeRequest)
    {
        final byte[] notificationValue = characteristic.getValue();
        LogUtils.d(TAG, "Changed session response: " + Arrays.toString(notificationValue));

        BleConfig.BleCommandType type = null;
        if (writeRequest != null)
        {
            type = writeRequest.mType;
        }

        // Only OPEN_SESSION acts on a notification. The other listed types, any unlisted type and
        // a null request (type stays null) all leave it ignored.
        if (type == BleConfig.BleCommandType.SEND_TIMESTAMP)
        {
            // leave blank, no action on notification
        }
        else if (type == BleConfig.BleCommandType.OPEN_SESSION)
        {
            // Three bytes are needed for the count byte and the two-byte handle at offset 1; a
            // shorter notification is reported as a failed open. writeRequest is non-null here
            // because type was taken from it.
            if (notificationValue.length >= 3)
            {
                final int numSessions = BleUtils.getUInt8(notificationValue);
                final int handle = BleUtils.getUInt16(notificationValue, 1);
                listenerHelper.onBleOpenSessionSuccess(numSessions, handle, writeRequest.mRequestCode);
            }
            else
            {
                listenerHelper.onBleOpenSessionFailed();
            }
        }
        else if (type == BleConfig.BleCommandType.CLOSE_SESSION)
        {
            // leave blank, we want to listen to read or write success
        }
        else if (type == BleConfig.BleCommandType.SET_SESSION)
        {
            // leave blank, we want to listen to read or write success
        }
    }

}
