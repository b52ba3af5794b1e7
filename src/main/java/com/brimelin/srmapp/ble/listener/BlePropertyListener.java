/*
 * Callbacks for device properties: get and set results for names, identifiers, battery, recording
 * time, build and firmware versions, SSID and audio gain. Also covers failure reports, recording
 * state and level timeouts. Most getters deliver the decoded value, while most setters report bare
 * success.
 */
package com.brimelin.srmapp.ble.listener;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.types.BleBuildType;
import com.brimelin.srmapp.ble.types.BlePropertyListType;

public interface BlePropertyListener extends BleListener
{
    void onBleGetPropertiesSuccess(BlePropertyListType listType);

    void onBleGetPropertiesFailed(BlePropertyListType listType);

    /**
     * BleSerialNrCommand passes a same-named helper method an empty string when no byte of the
     * read value lies between 1 and 127.
     */
    void onBleGetSerialNumberSuccess(String serialNumberString);

    void onBleGetDeviceNameSuccess(String deviceName);

    void onBleSetDeviceNameSuccess(String deviceName);

    void onGetDeviceId(long deviceId);

    void onSetDeviceId();

    void onGetHardwareRevisionSuccess(String revision);

    void onSetHardwareRevisionSuccess();

    void onGetMultiUserMode(boolean isMultiUserMode);

    void onSetMultiUserModeSuccess(Boolean multiUserMode);

    void onGetRemainingBatTime(int remainingBatTimeMinutes);

    void onSetRemainingBatTime();

    void onGetRemainingRecTime(long remainingRecTimeSeconds);

    void onSetRemainingRecTime();

    void onBleGetFirmwareVersionSuccess(String fwVersion);

    void onGetBuildVersionSuccess(BleBuildType buildType, String buildVersion);

    void onSetBuildVersionSuccess(BleBuildType buildType);

    void onBleBatteryLevelSuccess(short batteryLevel, boolean isCharging);

    void onBlePeakLevelSuccess(short[] peakLevel, float averagePeakLevel);

    void onBleGetSSIDSuccess(String ssidName);

    void onBleSetSSIDSuccess();

    void onBleGetAudioGainSuccess(int gain);

    void onBleSetAudioGainSuccess(int gain);

    /**
     * Property get and set failures share these two methods and are told apart by command type,
     * such as GET_SSID, SET_SSID or GET_SERIAL_NUMBER from the command classes.
     */
    void onBleGetPropertyFailed(BleConfig.BleCommandType type);

    void onBleSetPropertyFailed(BleConfig.BleCommandType type);

    void onBleRecordingStateChanged(boolean isRecording);

    void onBleBatteryLevelTimeOut(BleDevice device);

    void onBlePeakLevelTimeOut(BleDevice device);


}
