package com.brimelin.srmapp.ble.adapter;

import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.listener.BlePropertyListener;
import com.brimelin.srmapp.ble.types.BleBuildType;
import com.brimelin.srmapp.ble.types.BlePropertyListType;

/**
 * Adapter class for a Property listener.
 * 
 * A BlePropertyListenerAdapter provides callbacks for actions after the
 * properties of the device have been changed.
 */
public class BlePropertyListenerAdapter implements BlePropertyListener {

	/**
	 * Method called when getting the name of the device has succeed.
	 * 
	 * @param deviceName
	 *            the name of the device as String.
	 */
	@Override
	public void onBleGetDeviceNameSuccess(String deviceName) { }

	/**
	 * Method called when setting the name of the device has succeed.
	 * 
	 * @param deviceName
	 *            the name of the device as String.
	 */
	@Override
	public void onBleSetDeviceNameSuccess(String deviceName) { }

	/**
	 * Method called when getting the audio gain of the device has succeeded. 
	 * 
	 * @param audioGain       A value between 0 (min) and 225 (max).
	 */
	@Override
	public void onBleGetAudioGainSuccess(int audioGain) { }

	/**
	 * Method called when setting the device audio gain has succeeded. 
	 * 
	 * @param audioGain       A value between 0 (min) and 225 (max).
	 */
	@Override
	public void onBleSetAudioGainSuccess(int audioGain) { }

	/**
	 * Every callback in this adapter is empty. A listener can extend it and override only the
	 * events it handles, and the rest are dropped silently.
	 */
	@Override
	public void onBleGetFirmwareVersionSuccess(String firmwareVersion) { }

	/**
	 * Method called when getting the peak levels has succeed.
	 * 
	 * @param peakLevels
	 *            the peak levels.
	 * @param peakBias
	 *            the peak bias.
	 */
	@Override
	public void onBlePeakLevelSuccess(short[] peakLevels, float peakBias) { }

	/**
	 * Method called when getting the peak levels has timed out.
	 */
	@Override
	public void onBlePeakLevelTimeOut(BleDevice bleDevice) { }

	/**
	 * Method called when getting the battery level has succeed.
	 * 
	 * @param batteryLevel       the voltage as a short.
	 * @param chargingState true if the device is currently charging
	 */
	@Override
	public void onBleBatteryLevelSuccess(short batteryLevel, boolean chargingState) { }

	/**
	 * Method called when getting the battery level has timed out.
	 */
	@Override
	public void onBleBatteryLevelTimeOut(BleDevice bleDevice) { }

	/**
	 * Method called when the ssid of the wifi has been get.
	 * 
	 * @param ssid
	 *            the ssid of the wifi as String.
	 */
	@Override
	public void onBleGetSSIDSuccess(String ssid) { }

	/**
	 * Method called when the ssid of the wifi has been set.
	 */
	@Override
	public void onBleSetSSIDSuccess() { }

	/**
	 * Method called when getting the serial number has succeed.
	 * 
	 * @param serialNumber
	 *            the serial number as a String.
	 */
	@Override
	public void onBleGetSerialNumberSuccess(String serialNumber) { }

	/**
	 * Method called when the recording state has been changed.
	 * 
	 * @param isRecording
	 *            new status for recording.
	 */
	@Override
	public void onBleRecordingStateChanged(boolean isRecording) { }

	/**
	 * Method called when getting a property from the device has failed.
	 */
	@Override
	public void onBleGetPropertyFailed(BleConfig.BleCommandType commandType) { }

	/**
	 * Method called when setting a property from the device has failed.
	 */
	@Override
	public void onBleSetPropertyFailed(BleConfig.BleCommandType commandType) { }

	/**
	 * Method called when getting properties from the device has failed.
	 */
	@Override
	public void onBleGetPropertiesFailed(BlePropertyListType propertyListType) { }

	/**
	 * Method called when getting properties from the device has succeed.
	 */
	@Override
	public void onBleGetPropertiesSuccess(BlePropertyListType propertyListType) { }

	@Override
	public void onGetBuildVersionSuccess(BleBuildType buildType, String version) { }

	/**
	 * Only the build type is passed back, not the version that was set.
	 */
	@Override
	public void onSetBuildVersionSuccess(BleBuildType buildType) {
	}

	@Override
	public void onGetHardwareRevisionSuccess(String hardwareRevision) {
	}

	@Override
	public void onSetHardwareRevisionSuccess() {
	}

  /**
   * This takes a boxed Boolean, unlike onGetMultiUserMode, so an override that unboxes it throws
   * NullPointerException if null is passed.
   */
  @Override
  public void onSetMultiUserModeSuccess(Boolean enabled) {
  }
	
  @Override
  public void onGetMultiUserMode(boolean enabled) {
	  
	
  }

  /**
   * The remaining recording time arrives as a long, while the remaining battery time below is an
   * int. An override must keep these exact parameter types to override rather than overload.
   */
  @Override
  public void onGetRemainingRecTime(long remainingRecTime) {
	  
  }

  @Override
  public void onGetRemainingBatTime(int remainingBatTime) {
	  
  }

  /**
   * deviceId is a long, so a narrower parameter type in a subclass would declare a new method
   * instead of overriding this one.
   */
  @Override
  public void onGetDeviceId(long deviceId) {
	  
  }

  /**
   * These set callbacks carry no value, so an override cannot learn from them what was written.
   */
  @Override
  public void onSetRemainingBatTime() {
	  
  }

  @Override
  public void onSetRemainingRecTime() {
	  
  }

  @Override
  public void onSetDeviceId() {
	  
  }

}
