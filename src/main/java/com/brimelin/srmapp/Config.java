package com.brimelin.srmapp;

/**
 * Config class contains application configuration values.
 * This includes extra arguments for intents, database information.
 */
public class Config {
    // ---------->  Application settings configurations  <-------------- //
    /**
     * Name of the application preferences. Used to store preferences specific to the app.
     */
    public static final String PREFERENCES_NAME = "com.brimelin.srmapp.preferences";

    /**
     * Name of the application database file used to store tables in.
     */
    public static final String DATABASE_NAME = "com.brimelin.srmapp.database";
    /**
     * Separate database file, so test data never mixes with the regular database.
     */
    public static final String DATABASE_NAME_TEST = "com.brimelin.srmapp.database.test";

    /**
     * Version of database structure that is currently used for the application.
     */
    public static final int DATABASE_VERSION = 19;

    /**
     * Firmware specification compatibility version.
     */
    public static final int FIRMWARE_SPEC_COMPAT_VERSION = 6;

    /**
     * Defines directory name which is used to store audio, video, tmp files in.
     */
    public static final String ROOT_DIR_NAME = "Memory Mic";
    /**
     * For example "Memory Mic " followed by "Audio" gives "Memory Mic Audio", the folder naming
     * used in FileConfig.
     */
    public static final String DIR_NAME_PREFIX = ROOT_DIR_NAME + " ";

    /**
     * Name of the firmware file that is used to program the SRM with.
     */
    public static final String FIRMWARE_FILE = "firmware/srm.img";

    /**
     * Name of the application log file.
     */
    public static final String APP_LOG_FILE_NAME = "SRMApp.log";

    public static final boolean SHOW_DETAILED_NETWORK_INFO = false;


    // ---------->  Extra intent arguments  <-------------- //

    public static final String ARG_AUDIO_RECORDINGS = "audio_recordings";

    /**
     * Argument used to re-open a certain gallery after the user returned to the MainActivity.
     */
    public static final String ARG_OPEN_SESSION_GALLERY = "open_session_gallery";

    /**
     * Argument used to check if the user wants to go back to the session gallery and show refreshed
     * content.
     */
    public static final String ARG_REFRESH_SESSIONS = "refresh_sessions";
    /**
     * Intent extra keys: the sending and the receiving screen must use the same constant, or the
     * value reads as absent.
     */
    public static final String ARG_RESET_SESSION_GALLERY = "reset_session_gallery";

    /**
     * Argument used to provide the SRM device Id associated with a gallery.
     */
    public static final String ARG_SRM_DEVICE_ID = "srm_device_id";

    public static final String ARG_SESSION_ID = "session_id";

    public static final String ARG_TOOLTIP_SCREEN = "tooltip_screen";

    /**
     * Key for the flag that starts an automated test run.
     */
    public static final String ARG_RUN_AUTOMATED_TEST = "run_automated_test";

    /**
     * Argument used to indicate a recording Id.
     */
    public static final String ARG_RECORDING_ID = "recording_id";


    // ---------->  SRM recording constants  <-------------- //

    /**
     * Sets the time for a quick vibration effect when a SRM gets connected to the Device.
     */
    public static final int VIBRATE_ON_CONNECT_MS = 300;

    /**
     * Defines minimum value for audio recording peak sample value in order to instantly show result
     * of a test audio recording.
     */
    public static final int MIN_PEAK_LEVEL = 1;

    /**
     * Defines maximum possible audio recording peak sample value to calculate range for showing
     * result of test audio recording.
     */
    public static final int MAX_PEAK_LEVEL = 0xFF;

    /**
     * 144000 ms is 2 minutes 24 seconds per battery point; for example 25 points give 60 minutes.
     */
    public static final int TIME_PER_BATTERY_POINT_MS = 144000;

    /**
     * Value of the RSSI threshold offset used to determine if the amount of RSSI supplied from the
     * connected SRM for the connected Device is still in range for acceptable recording quality.
     */
    public static final int RSSI_THRESHOLD_OFFSET = 5;

    public static final int RSSI_THRESHOLD_OFFSET_ADDED = 10;

    /**
     * RSSI threshold offset used on tablets.
     */
    public static final int RSSI_THRESHOLD_OFFSET_TABLET = 10;

    /**
     * The cross correlation threshold, between 0 and 1, used while doing the calibration step.
     */
    public static final float CROSS_CORRELATION_THRESHOLD = 0.7f;

    /**
     * The maximum amount of bytes which are allowed to be stored for a recording to prevent
     * creating audio files which are larger than 4GB, e.g. (4000 * 1024 * 1024) - (4 * 1024 * 1024).
     */
    public static final long MAX_RECORDING_BYTES = 4190109696L;

    /**
     * The amount of remaining storage left on a storage location in bytes before showing warning
     * (e.g. (100 * 1024 * 1024) bytes = 100 MB).
     */
    public static final long REMAINING_STORAGE_SPACE_BYTES = 100 * 1024 * 1024;

}
