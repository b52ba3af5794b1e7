/*
 * Stores one device as a row of the srm_device table through ORMLite annotations; the static
 * create factory fills in the device id, the name and the time it was added. Most members are
 * plain getter and setter pairs over persisted columns. The remaining recording time and the
 * remaining battery time are each stored together with the wall-clock millisecond at which they
 * were set, and their getters subtract the time elapsed since then. Battery level, the charging
 * flag, the user sensitivity and the hardware revision have no @DatabaseField, so they live only
 * in memory.
 */
package com.brimelin.srmapp.datamodel.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimelin.srmapp.home.SensitivityType;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName="srm_device")
public class SrmDevice {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_FIRMWARE_VERSION = "firmware_version";
    public static final String COLUMN_BUILD_VERSION = "build_version";
    public static final String COLUMN_COMPAT_VERSION = "compat_version";
    public static final String COLUMN_BOOTLOADER_VERSION = "bootloader_version";
    public static final String COLUMN_SERIAL_NUMBER = "serial_number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATE_ADDED = "date_added";
    public static final String COLUMN_DATE_LAST_CONNECTED = "date_last_connected";
    public static final String COLUMN_IS_RECORDING = "is_recording";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_WIFI_PASSWORD = "wifi_password";
    public static final String COLUMN_HARDWARE_REVISION = "hardware_revision";

    public static final String COLUMN_IS_MULTI_USER = "is_multi_user";

    public static final String COLUMN_REMAINING_REC_TIME = "remaining_rec_time";
    public static final String COLUMN_REMAINING_REC_TIME_UNIX = "remaining_rec_time_unix";
    public static final String COLUMN_REMAINING_BAT_TIME = "remaining_bat_time";
    public static final String COLUMN_REMAINING_BAT_TIME_UNIX = "remaining_bat_time_unix";

    public static final String COLUMN_AUDIO_GAIN = "audio_gain";

    /**
     * Starts at -1 and has no setter; generatedId means the database supplies the value.
     */
    @DatabaseField(columnName=COLUMN_ID, generatedId = true)
    private int id = -1;

    @DatabaseField(columnName=COLUMN_DEVICE_ID)
    private long deviceId;

    @DatabaseField(columnName=COLUMN_FIRMWARE_VERSION)
    private String firmwareVersion;

    @DatabaseField(columnName=COLUMN_BUILD_VERSION)
    private String buildVersion;

    @DatabaseField(columnName=COLUMN_COMPAT_VERSION)
    private String compatVersion;

    @DatabaseField(columnName=COLUMN_BOOTLOADER_VERSION)
    private String bootLoaderVersion;

    private String hardwareRevision;

    @DatabaseField(columnName=COLUMN_SERIAL_NUMBER)
    private String serialNumber;

    @DatabaseField(columnName=COLUMN_NAME)
    private String name;

    @DatabaseField(columnName=COLUMN_DATE_ADDED)
    private Date dateAdded;

    @DatabaseField(columnName=COLUMN_DATE_LAST_CONNECTED)
    private Date dateLastConnected;

    @DatabaseField(columnName=COLUMN_IS_RECORDING)
    private boolean isRecording;

    @DatabaseField(columnName=COLUMN_IS_MULTI_USER)
    private boolean isMultiUser;

    /**
     * Seconds of recording time left at the moment of the last set; callers read the counted-down
     * value through getRemainingRecTimeInSec rather than this raw number.
     */
    @DatabaseField(columnName=COLUMN_REMAINING_REC_TIME)
    private long remainingRecTimeInSec;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis at which remainingRecTimeInSec was
     * last set. It is persisted, so the countdown continues across a reload.
     */
    @DatabaseField(columnName=COLUMN_REMAINING_REC_TIME_UNIX)
    private long remainingRecTimeUnix;

    /**
     * Minutes of battery time at the last set; remainingBatTimeUnix below holds the matching set
     * time in milliseconds.
     */
    @DatabaseField(columnName=COLUMN_REMAINING_BAT_TIME)
    private int remainingBatTimeInMin;

    @DatabaseField(columnName=COLUMN_REMAINING_BAT_TIME_UNIX)
    private long remainingBatTimeUnix;

    // not stored by ORM
    private short mBatteryLevel = -1;
    private boolean mIsCharging;
    /**
     * Kept as an enum in memory only, unlike audioGain, which is persisted as an int and converted
     * by getAudioGainEnum.
     */
    private SensitivityType mUserSensitivity;

    @DatabaseField(columnName = COLUMN_SSID)
    private String ssid;

    @DatabaseField(columnName = COLUMN_WIFI_PASSWORD)
    private String wifiPassword;

    @DatabaseField(columnName = COLUMN_AUDIO_GAIN)
    private int audioGain;

    private SrmDevice() {
        // no argument constructor needed for ORM
    }

    public int getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getCompatVersion() {
        return compatVersion;
    }

    public void setCompatVersion(String compatVersion) {
        this.compatVersion = compatVersion;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getBootLoaderVersion() {
        return bootLoaderVersion;
    }

    public void setBootLoaderVersion(String bootLoaderVersion) {
        this.bootLoaderVersion = bootLoaderVersion;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSSID() { return ssid; }

    public void setSSID(String SSID) {
        this.ssid = SSID;
    }

    public String getWifiPassword() { return wifiPassword; }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public int getAudioGain() { return audioGain; }

    public void setAudioGain(int audioGain){
        this.audioGain = audioGain;
    }

    /**
     * Converts the stored int on every call without caching, so a later setAudioGain shows up at
     * once; the result for an int with no matching type depends on SensitivityType.getType.
     */
    public SensitivityType getAudioGainEnum() {
        return SensitivityType.getType(audioGain);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Date getDateLastConnected() {
        return dateLastConnected;
    }

    public void setDateLastConnected(Date dateLastConnected) {
        this.dateLastConnected = dateLastConnected;
    }

    public boolean getIsRecording() {
        return isRecording;
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    /**
     * Returns -1 until setBatteryLevel is called, since the value is not loaded from the table.
     */
    public short getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(short batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public boolean getIsCharging() {
        return mIsCharging;
    }

    public void setIsCharging(boolean isCharging) {
        mIsCharging = isCharging;
    }

    public SensitivityType getUserSensitivity() {
        return mUserSensitivity;
    }

    public void setUserSensitivity(SensitivityType sensitivityType) {
        mUserSensitivity = sensitivityType;
    }

    /**
     * Recomputed on each call: the whole seconds elapsed since the setter ran are taken off the
     * stored value, and the result is clamped at 0. Integer division truncates, so 1999 ms counts
     * as 1 s. Example: 600 set four minutes ago gives 600 - 240 = 360; set fifteen minutes ago, it
     * gives 0.
     */
    public long getRemainingRecTimeInSec() {
        long current = System.currentTimeMillis();
        long diff = remainingRecTimeInSec - ((current - remainingRecTimeUnix) / 1000);
        return Math.max(diff, 0);
    }

    /**
     * Stamps the current wall-clock time together with the value, so each call restarts the
     * countdown from now.
     */
    public void setRemainingRecTimeInSec(long remainingRecTimeInSec) {
        this.remainingRecTimeInSec = remainingRecTimeInSec;
        this.remainingRecTimeUnix = System.currentTimeMillis();
    }

    /**
     * Elapsed time is truncated to whole minutes and cast to int. It is subtracted from a positive
     * stored value and added to a zero or negative one, with no clamp. Example: 90 set 30 minutes
     * ago gives 60, -90 gives -60, and 90 set 120 minutes ago gives -30.
     */
    public int getRemainingBatTimeInMin() {
        // elapsed minutes since the value was set
        int diff = (int)((System.currentTimeMillis() - remainingBatTimeUnix) / 1000L / 60L);
        if (remainingBatTimeInMin > 0) {
            return remainingBatTimeInMin - diff;
        }
        return remainingBatTimeInMin + diff;
    }

    /**
     * Like setRemainingRecTimeInSec, stamps the current time so the getter measures elapsed
     * minutes from this call.
     */
    public void setRemainingBatTimeInMin(int remainingBatTimeInMin) {
        this.remainingBatTimeInMin = remainingBatTimeInMin;
        this.remainingBatTimeUnix = System.currentTimeMillis();
    }

    public boolean getIsMultiUser() {
        return isMultiUser;
    }

    public void setIsMultiUser(boolean isMultiUser) {
        this.isMultiUser = isMultiUser;
    }

    /**
     * Public factory, needed because the constructor is private. It sets only the device id, the
     * name and dateAdded (now); versions, serial, Wi-Fi fields and remaining times keep their
     * defaults, and id stays -1.
     */
    public static SrmDevice create(long srmDeviceId, String btName) {
        SrmDevice srmDevice = new SrmDevice();
        srmDevice.setDeviceId(srmDeviceId);
        srmDevice.setName(btName);
        srmDevice.setDateAdded(Calendar.getInstance().getTime());
        return srmDevice;
    }
}
