package com.brimelin.srmapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimelin.srmapp.BuildConfig;
import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.ble.types.BleScanPower;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.settings.VideoQualityType;

/**
 * The app's settings, kept in the SharedPreferences named Config.PREFERENCES_NAME.
 */
public abstract class PrefUtils {

    private static final String KEY_AUDIO_OFFSET = "audio_offset_ms_";
    private static final String KEY_BLE_SCAN_POWER = "ble_scan_power";
    private static final String KEY_CALIBRATION_ANDROID_SDK_INT = "calibration_android_sdk_int";
    private static final String KEY_CALIBRATION_ANDROID_VERSION = "calibration_android_version";
    private static final String KEY_FIRMWARE_MINOR_CANCELLED = "firmware_minor_cancelled";
    private static final String KEY_LAST_CONNECTED_SRM = "last_connected_srm";
    private static final String KEY_LAST_RECORDING_TYPE = "last_recording_type";
    private static final String KEY_RSSI_THRESHOLD = "rssi_threshold";
    private static final String KEY_SHOW_ADVANCED_SETTINGS = "show_advanced_settings";
    private static final String KEY_TEST_DEVICE_NAME = "test_device_name";
    private static final String KEY_TEST_MODE_ENABLED = "test_mode_enabled";
    private static final String KEY_USE_LEGACY_CAMERA = "use_legacy_camera";
    private static final String KEY_VIDEO_QUALITY = "video_quality";

    /**
     * The offset in ms between the SRM audio and the phone audio found by calibration, per camera.
     * @return The stored offset, or defaultValue when calibration has not stored one.
     */
    public static Integer getAudioOffsetInMs(Context context, CameraType cameraType, Integer defaultValue) {
        String key = KEY_AUDIO_OFFSET + cameraType.mType;
        return getPrefs(context).contains(key) ? Integer.valueOf(getPrefs(context).getInt(key, 0)) : defaultValue;
    }

    public static void setAudioOffsetInMs(Context context, CameraType cameraType, int offsetMs) {
        edit(context).putInt(KEY_AUDIO_OFFSET + cameraType.mType, offsetMs).apply();
    }

    /**
     * @return The stored scan power, or the one of defaultType; null if that type is unknown.
     */
    public static BleScanPower getBleScanPower(Context context, int defaultType) {
        return BleScanPower.getType(getPrefs(context).getInt(KEY_BLE_SCAN_POWER, defaultType));
    }

    public static void setBleScanPower(Context context, BleScanPower scanPower) {
        edit(context).putInt(KEY_BLE_SCAN_POWER, scanPower.mType).apply();
    }

    public static void setCalibrationAndroidSdkInt(Context context, int sdkInt) {
        edit(context).putInt(KEY_CALIBRATION_ANDROID_SDK_INT, sdkInt).apply();
    }

    /**
     * @return The Android release the calibration was done on, or null before any calibration.
     */
    public static String getCalibrationAndroidVersion(Context context) {
        return getPrefs(context).getString(KEY_CALIBRATION_ANDROID_VERSION, null);
    }

    public static void setCalibrationAndroidVersion(Context context, String version) {
        edit(context).putString(KEY_CALIBRATION_ANDROID_VERSION, version).apply();
    }

    /**
     * @return The SRM build whose minor firmware update the user cancelled, or -1.
     */
    public static int getFirmwareMinorCancelled(Context context) {
        return getPrefs(context).getInt(KEY_FIRMWARE_MINOR_CANCELLED, -1);
    }

    public static void setFirmwareMinorCancelled(Context context, int buildVersion) {
        edit(context).putInt(KEY_FIRMWARE_MINOR_CANCELLED, buildVersion).apply();
    }

    /**
     * @return The last connected SRM from the database, or null when none is stored.
     */
    public static SrmDevice getLastConnectedSrm(Context context) {
        int id = getPrefs(context).getInt(KEY_LAST_CONNECTED_SRM, -1);
        return (id >= 0) ? DatabaseManager.getInstance(context).getSrmDevice(id) : null;
    }

    /**
     * @param deviceId The database id of the SRM, -1 for none.
     */
    public static void setLastConnectedSrm(Context context, int deviceId) {
        edit(context).putInt(KEY_LAST_CONNECTED_SRM, deviceId).apply();
    }

    public static RecordingType getLastRecordingType(Context context) {
        return RecordingType.getType(getPrefs(context).getInt(KEY_LAST_RECORDING_TYPE, RecordingType.NONE.mType));
    }

    public static void setLastRecordingType(Context context, RecordingType type) {
        edit(context).putInt(KEY_LAST_RECORDING_TYPE, type.mType).apply();
    }

    /**
     * @return The RSSI threshold found by calibration; 0 means not calibrated.
     */
    public static int getRssiThreshold(Context context) {
        return getPrefs(context).getInt(KEY_RSSI_THRESHOLD, 0);
    }

    public static void setRssiThreshold(Context context, int threshold) {
        edit(context).putInt(KEY_RSSI_THRESHOLD, threshold).apply();
    }

    public static boolean getShowAdvancedSettings(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_ADVANCED_SETTINGS, BuildConfig.ENABLE_ADVANCED_SETTINGS);
    }

    public static void setShowAdvancedSettings(Context context, boolean show) {
        edit(context).putBoolean(KEY_SHOW_ADVANCED_SETTINGS, show).apply();
    }

    public static String getTestDeviceName(Context context) {
        return getPrefs(context).getString(KEY_TEST_DEVICE_NAME, null);
    }

    public static void setTestDeviceName(Context context, String name) {
        edit(context).putString(KEY_TEST_DEVICE_NAME, name).apply();
    }

    public static boolean getTestModeEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_TEST_MODE_ENABLED, false);
    }

    public static void setTestModeEnabled(Context context, boolean enabled) {
        edit(context).putBoolean(KEY_TEST_MODE_ENABLED, enabled).apply();
    }

    /**
     * @return Whether camera API 1 is used, or defaultValue while this is not determined yet.
     */
    public static Boolean getUseLegacyCamera(Context context, Boolean defaultValue) {
        return getPrefs(context).contains(KEY_USE_LEGACY_CAMERA) ? Boolean.valueOf(getPrefs(context).getBoolean(KEY_USE_LEGACY_CAMERA, true)) : defaultValue;
    }

    public static void setUseLegacyCamera(Context context, boolean useLegacy) {
        edit(context).putBoolean(KEY_USE_LEGACY_CAMERA, useLegacy).apply();
    }

    /**
     * @return The chosen video quality, or null while none is chosen.
     */
    public static VideoQualityType getVideoQuality(Context context) {
        return VideoQualityType.getType(getPrefs(context).getInt(KEY_VIDEO_QUALITY, -1));
    }

    /**
     * @param quality The quality to record with; null clears the choice.
     */
    public static void setVideoQuality(Context context, VideoQualityType quality) {
        SharedPreferences.Editor editor = edit(context);
        (quality != null ? editor.putInt(KEY_VIDEO_QUALITY, quality.mIndex) : editor.remove(KEY_VIDEO_QUALITY)).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Config.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit(Context context) {
        return getPrefs(context).edit();
    }
}
