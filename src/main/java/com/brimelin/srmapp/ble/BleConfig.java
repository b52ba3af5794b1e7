/*
 * Holds the fixed identifiers used to talk to the device over Bluetooth Low Energy: service UUIDs,
 * characteristic UUIDs, and the commands sent on each characteristic. The three enums form a
 * chain. Each BleCommandType names the BleCharacteristicType it travels on, and each
 * characteristic names the BleServiceType that contains it. A command therefore carries its
 * service, characteristic, request action and one-byte id. BleCharacteristicType.getType turns a
 * UUID reported by the Bluetooth stack back into its constant.
 */
package com.brimelin.srmapp.ble;

import com.brimelin.srmapp.ble.request.BleRequestAction;

import java.util.UUID;

public class BleConfig {

    // -----------------------------------------------------
    // Constants
    // -----------------------------------------------------

    public static final int SENNHEISER_COMPANY_ID = 0x0494;
    /**
     * Same value as the company ID above with its two bytes swapped: 0x0494 becomes 0x9404.
     */
    public static final int SENNHEISER_COMPANY_ID_LITTLE_ENDIAN = 0x9404;
    public static final int FIRMWARE_VERSION_MULTI_USER_SUPPORT = 1310;

    /**
     * This is the standard Bluetooth client characteristic configuration descriptor, through which
     * a client turns notifications on for a characteristic.
     */
    public static final UUID CHARACTERISTIC_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These must stay equal to SERVICE_COMMANDS.mUuid and SERVICE_TEST.mUuid below, because each
     * UUID is written out twice.
     */
    public static final UUID BLE_SERVICE_UUID_SRM = UUID.fromString("7BF50100-FA21-4281-9B4B-699D6885DDEA"); // BLE Service
    public static final UUID BLE_SERVICE_UUID_TEST = UUID.fromString("7BF5FF00-FA21-4281-9B4B-699D6885DDEA"); // BLE Service

    /**
     * 10 * 60 * 1000 ms is 600000 ms, or ten minutes, and the test value below is the same.
     */
    public static final int BLE_SCAN_RESTART_MS = 10 * 60 * 1000;

    public static final int BLE_SCAN_RESTART_MS_TEST = 10 * 60 * 1000;

    /**
     * The first two UUIDs follow the standard Bluetooth base form
     * 0000xxxx-0000-1000-8000-00805f9b34fb with a 16-bit short ID, while the other two are custom
     * 128-bit UUIDs. mIndex matches the declaration order, 0 to 3.
     */
    public enum BleServiceType {
        SERVICE_ATTRIBUTE(0, UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"), "Attribute"),
        SERVICE_ACCESS(1, UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), "Access"),
        SERVICE_TEST(2, UUID.fromString("7BF5FF00-FA21-4281-9B4B-699D6885DDEA"), "Test"),
        SERVICE_COMMANDS(3, UUID.fromString("7BF50100-FA21-4281-9B4B-699D6885DDEA"), "Commands");

        public int mIndex;
        public UUID mUuid;
        public String mName;

        BleServiceType(int index, UUID uuid, String name) {
            mIndex = index;
            mUuid = uuid;
            mName = name;
        }
    }

    /**
     * Each constant pairs a characteristic UUID with the service that holds it, and mIndex runs 0
     * to 12 in declaration order. Characteristics of the commands service use 7BF504xx and those
     * of the test service 7BF5FFxx, with the same last four groups as their service.
     * mNotifyByDefault is true only for SESSION, AUDIO_SEGMENT, TEST_COMMAND and TEST_BEAT.
     */
    public enum BleCharacteristicType {
        SESSION(0, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50407-FA21-4281-9B4B-699D6885DDEA"), true, "Session"),
        /**
         * This is the standard device name characteristic of the access service, kept separate
         * from the DEVICE_NAME characteristic of the commands service below.
         */
        DEVICE_NAME_BLE(1, BleServiceType.SERVICE_ACCESS, UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb"), false, "Device Name BLE"),
        DEVICE_STATE(2, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50400-FA21-4281-9B4B-699D6885DDEA"), false, "State"),
        BUILD_VERSION(3, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50401-FA21-4281-9B4B-699D6885DDEA"), false, "Build Version"),
        SERIAL_NR(4, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50402-FA21-4281-9B4B-699D6885DDEA"), false, "Serial Number"),
        PEAK_LEVEL(5, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50403-FA21-4281-9B4B-699D6885DDEA"), false, "Peak Level"),
        DEVICE_SSID(6, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50404-FA21-4281-9B4B-699D6885DDEA"), false, "SSID"),
        AUDIO_GAIN(7, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50405-FA21-4281-9B4B-699D6885DDEA"), false, "Audio Gain"),
        FIRMWARE(8, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50406-FA21-4281-9B4B-699D6885DDEA"), false, "Firmware"),
        AUDIO_SEGMENT(9, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50408-FA21-4281-9B4B-699D6885DDEA"), true, "Audio Segment"),
        DEVICE_NAME(10, BleServiceType.SERVICE_COMMANDS, UUID.fromString("7BF50409-FA21-4281-9B4B-699D6885DDEA"), false, "Device Name"),
        TEST_COMMAND(11, BleServiceType.SERVICE_TEST, UUID.fromString("7BF5FFFF-FA21-4281-9B4B-699D6885DDEA"), true, "Test Command"),
        TEST_BEAT(12, BleServiceType.SERVICE_TEST, UUID.fromString("7BF5FFFE-FA21-4281-9B4B-699D6885DDEA"), true, "Test Beat");

        public int mIndex;
        public BleServiceType mServiceType;
        public UUID mUuid;
        public boolean mNotifyByDefault;
        public String mName;

        BleCharacteristicType(int index, BleServiceType serviceType, UUID uuid, boolean notifyByDefault, String name) {
            mIndex = index;
            mServiceType = serviceType;
            mUuid = uuid;
            mNotifyByDefault = notifyByDefault;
            mName = name;
        }

        /**
         * Scans all 13 constants in order and returns null for a UUID that is not listed.
         * UUID.equals compares the 128-bit value, so the upper-case strings above still match
         * lower-case UUIDs from the stack. All listed UUIDs differ, so at most one constant can
         * match.
         */
        public static BleCharacteristicType getType(UUID uuid) {
            for (BleCharacteristicType type : values()) {
                if (type.mUuid.equals(uuid)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Every command is a characteristic, an action and an id, and the id only means something
     * together with the other two. GET_BUILD_VERSION and SET_BUILD_VERSION, for example, both use
     * id 0 on BUILD_VERSION and differ only in their action.
     */
    public enum BleCommandType {

        // SESSION COMMANDS
        SEND_TIMESTAMP(BleCharacteristicType.SESSION, BleRequestAction.WriteCharacteristic, 3, "Send Timestamp"),
        /**
         * On SESSION the read uses id 0 and the writes use 1 to 4.
         */
        GET_SESSIONS(BleCharacteristicType.SESSION, BleRequestAction.ReadCharacteristic, 0, "Get Sessions"),
        OPEN_SESSION(BleCharacteristicType.SESSION, BleRequestAction.WriteCharacteristic, 1, "Open Session"),
        CLOSE_SESSION(BleCharacteristicType.SESSION, BleRequestAction.WriteCharacteristic, 2, "Close Session"),
        SET_SESSION(BleCharacteristicType.SESSION, BleRequestAction.WriteCharacteristic, 4, "Set Session"),

        GET_DEVICE_NAME(BleCharacteristicType.DEVICE_NAME, BleRequestAction.ReadCharacteristic, 0, "Get Device Name"),
        SET_DEVICE_NAME(BleCharacteristicType.DEVICE_NAME, BleRequestAction.WriteCharacteristic, 1, "Set Device Name"),

        // APP STATE COMMANDS
        GET_STATE(BleCharacteristicType.DEVICE_STATE, BleRequestAction.ReadCharacteristic, 0, "Get State"),
        /**
         * On DEVICE_STATE the read uses id 0 and the writes use 1 to 3.
         */
        START_RECORDING(BleCharacteristicType.DEVICE_STATE, BleRequestAction.WriteCharacteristic, 1, "Start Recording"),
        STOP_RECORDING(BleCharacteristicType.DEVICE_STATE, BleRequestAction.WriteCharacteristic, 2, "Stop Recording"),
        CLEAR(BleCharacteristicType.DEVICE_STATE, BleRequestAction.WriteCharacteristic, 3, "Clear Session"),

        // APP VERSION COMMANDS
        GET_BUILD_VERSION(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 0, "Get Build Version"),
        /**
         * Each BUILD_VERSION id from 0 to 7 has exactly one read constant and one write constant.
         */
        SET_BUILD_VERSION(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 0, "Set Build Version"),
        GET_BUILD_COMPAT(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 1, "Get Build Compat"),
        SET_BUILD_COMPAT(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 1, "Set Build Compat"),
        GET_BUILD_BOOTLOADER(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 2, "Get Build Bootloader"),
        SET_BUILD_BOOTLOADER(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 2, "Set Build Bootloader"),
        GET_HARDWARE_REVISION(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 3, "Get Hardware Revision"),
        SET_HARDWARE_REVISION(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 3, "Set Hardware Revision"),
        GET_DEVICE_ID(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 4, "Get Device ID"),
        SET_DEVICE_ID(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 4, "Set Device ID"),

        GET_REMAINING_REC_TIME(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 5, "Get Remaining Recording Time"),
        SET_REMAINING_REC_TIME(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 5, "Set Remaining Recording Time"),
        GET_REMAINING_BAT_TIME(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 6, "Get Remaining Battery Time"),
        SET_REMAINING_BAT_TIME(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 6, "Set Remaining Battery Time"),
        GET_MULTI_USER_MODE(BleCharacteristicType.BUILD_VERSION, BleRequestAction.ReadCharacteristic, 7, "Get Multi-user mode"),
        SET_MULTI_USER_MODE(BleCharacteristicType.BUILD_VERSION, BleRequestAction.WriteCharacteristic, 7, "Set Multi-user mode"),

        // DEVICE INFO COMMANDS
        GET_SERIAL_NUMBER(BleCharacteristicType.SERIAL_NR, BleRequestAction.ReadCharacteristic, 0, "Get Serial Number"),

        // PEAK COMMANDS
        GET_PEAK_LEVEL(BleCharacteristicType.PEAK_LEVEL, BleRequestAction.ReadCharacteristic, 0, "Get Peak Level"),

        // SSID COMMANDS
        GET_SSID(BleCharacteristicType.DEVICE_SSID, BleRequestAction.ReadCharacteristic, 0, "Get SSID"),
        /**
         * The SSID and audio gain commands share one shape: a read with id 0 and a write with id
         * 1.
         */
        SET_SSID(BleCharacteristicType.DEVICE_SSID, BleRequestAction.WriteCharacteristic, 1, "Set SSID"),

        // AUDIO GAIN COMMANDS
        GET_AUDIO_GAIN(BleCharacteristicType.AUDIO_GAIN, BleRequestAction.ReadCharacteristic, 0, "Get Audio Gain"),
        SET_AUDIO_GAIN(BleCharacteristicType.AUDIO_GAIN, BleRequestAction.WriteCharacteristic, 1, "Set Audio Gain"),

        // FIRMWARE COMMANDS
        GET_FIRMWARE_VERSION(BleCharacteristicType.FIRMWARE, BleRequestAction.ReadCharacteristic, 0, "Get Firmware Version"),
        /**
         * On FIRMWARE the version read uses id 0 and the writes use 1 to 5.
         */
        SEND_FIRMWARE(BleCharacteristicType.FIRMWARE, BleRequestAction.WriteCharacteristic, 1, "Send Firmware"),
        UPDATE_FIRMWARE(BleCharacteristicType.FIRMWARE, BleRequestAction.WriteCharacteristic, 2, "Update Firmware"),
        ACCEPT_FIRMWARE(BleCharacteristicType.FIRMWARE, BleRequestAction.WriteCharacteristic, 3, "Accept Firmware"),
        STOP_FIRMWARE(BleCharacteristicType.FIRMWARE, BleRequestAction.WriteCharacteristic, 4, "Stop Firmware"),
        SEND_FIRMWARE_COMPLETE(BleCharacteristicType.FIRMWARE, BleRequestAction.WriteCharacteristic, 5, "Send Firmware Complete"),

        // AUDIO SEGMENT COMMANDS
        GET_AUDIO_SEGMENTS(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.ReadCharacteristic, 0, "Get Audio Segments"),
        /**
         * On AUDIO_SEGMENT the reads use id 0 and the writes use 0 to 4.
         */
        START_AUDIO_TRANSFER(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.WriteCharacteristic, 0, "Start Audio Transfer"),
        STOP_AUDIO_TRANSFER(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.WriteCharacteristic, 1, "Stop Audio Transfer"),
        SET_SEGMENT_TIME(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.WriteCharacteristic, 2, "Set Segment Time"),
        SET_SEGMENT_OFFSET(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.WriteCharacteristic, 3, "Set Segment Offset"),
        GET_AUDIO_RECORDING(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.ReadCharacteristic, 0, "Get Audio Recordings"),
        SET_AUDIO_RECORDING(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.WriteCharacteristic, 4, "Set Audio Recordings"),

        // NOTIFICATION COMMANDS
        NOTIFY_SESSION(BleCharacteristicType.SESSION, BleRequestAction.NotifyCharacteristic, 0, "Notification Session"),
        /**
         * All notification entries use NotifyCharacteristic with id 0, and PEAK_LEVEL is the only
         * one whose characteristic has mNotifyByDefault set to false.
         */
        NOTIFY_PEAK_LEVEL(BleCharacteristicType.PEAK_LEVEL, BleRequestAction.NotifyCharacteristic, 0, "Notification Peak Level"),
        NOTIFY_AUDIO_SEGMENT(BleCharacteristicType.AUDIO_SEGMENT, BleRequestAction.NotifyCharacteristic, 0, "Notification Audio Segment"),
        NOTIFY_TEST_COMMAND(BleCharacteristicType.TEST_COMMAND, BleRequestAction.NotifyCharacteristic, 0, "Notification Test Command"),
        NOTIFY_TEST_BEAT(BleCharacteristicType.TEST_BEAT, BleRequestAction.NotifyCharacteristic, 0, "Notification Test Beat"),

        // INSTRUMENTATION
        TEST_COMMAND(BleCharacteristicType.TEST_COMMAND, BleRequestAction.WriteCharacteristic, 0, "Test Command");


        public BleCharacteristicType mBleCharType;
        public BleRequestAction mAction;
        public byte mCommandId;
        public String mName;

        BleCommandType(BleCharacteristicType bleCharType, BleRequestAction action, int commandId, String name) {
            mBleCharType = bleCharType;
            mAction = action;
            // The id is stored as a byte. Ids up to 127 keep their value and larger ones wrap, so
            // 200 would become -56. Every id listed here lies between 0 and 7.
            mCommandId = (byte) commandId;
            mName = name;
        }
    }

}
