// Stand-in for the SRM device (see README): not the device's code.
package com.brimelin.srmapp.stubs.srm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleServiceType;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.wifi.WifiConfig;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SRM device. It advertises through Robolectric's Bluetooth LE scanner shadow,
 * answers BleController's GATT requests in the byte layouts of ble/command/*, records Opus
 * sessions, offers its Wi-Fi network through the WifiManager and ConnectivityManager shadows and
 * serves the audio download and firmware upload on 127.0.0.1 ({@link SrmWifiServer}).
 * <p>
 * Switch it on with {@link #install(Context)} (before the app reads wifi/WifiConfig), switch it
 * off with {@link #uninstall()}. The setters change what it reports.
 */
public final class SrmStandIn {

    private static final String TAG = "SrmStandIn";
    private static final int GATT_FAILURE = BluetoothGatt.GATT_FAILURE;
    /** Timestamps the SRM takes before it answers a time sync as complete (status 1). */
    private static final int TIME_SYNC_SAMPLES = 3;
    private static final long STORAGE_BYTES = 2L * 1024 * 1024 * 1024;
    private static final long ADVERTISE_MS = 250;
    private static final long CONNECTION_INTERVAL_MS = 8;

    private static SrmStandIn sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private SrmWifiServer mServer;
    private Gatt mGatt;
    private boolean mInstalled;

    // The SRM's own state
    private String mName = "SRM 4711";
    private String mSerialNumber = "SRM00471100";
    private long mDeviceId = 0x00A1B2C3L;
    private String mSsid = "SRM-4711";
    private String mWifiPassword;
    private String mBuildVersion = "1.4-1320";
    private String mBootloaderVersion = "1.0-17";
    private String mHardwareRevision = "B";
    private int mCompatVersion = Config.FIRMWARE_SPEC_COMPAT_VERSION;
    private int mAudioGain = 1;
    private int mBatteryLevel = 80;
    private boolean mCharging;
    private int mRssi = -40;
    private boolean mMultiUser;
    private BleDeviceState mState = BleDeviceState.IDLE;
    private final List<SrmSession> mSessions = new ArrayList<>();
    private SrmSession mOpenSession;
    private SrmSession mSelectedSession;
    private int mLastHandle;
    private int mTimeSyncCount;
    private long mSyncOffsetMs;
    private int mBuildProperty;
    private int mRecordingIndex = -1;
    private long[] mRange = {0, 0};
    private short[] mSignal;
    private boolean mWifiJoined;
    private long mFirmwareExpected;
    private byte[] mFirmwareImage;
    private String mInstalledImageVersion;
    private final Set<UUID> mNotifying = new HashSet<>();
    private final StringBuilder mTestAnswers = new StringBuilder();

    private SrmStandIn(Context context) {
        mContext = context.getApplicationContext();
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("F0:5C:%02X:%02X:%02X:%02X",
                (mDeviceId >> 24) & 0xFF, (mDeviceId >> 16) & 0xFF, (mDeviceId >> 8) & 0xFF, mDeviceId & 0xFF));
    }

    // ---------------------------------------------------------------------------------------------
    // Switching on and off
    // ---------------------------------------------------------------------------------------------

    /**
     * Switches the stand-in on: Bluetooth LE on, the SRM advertising, its Wi-Fi in range and its
     * TCP server listening. Points wifi/WifiConfig at 127.0.0.1 and a free port unless the system
     * properties srm.host and srm.port are already set.
     */
    public static synchronized SrmStandIn install(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        if (System.getProperty("srm.host") == null) {
            System.setProperty("srm.host", "127.0.0.1");
        }
        if (System.getProperty("srm.port") == null) {
            try (ServerSocket probe = new ServerSocket(0)) {
                System.setProperty("srm.port", String.valueOf(probe.getLocalPort()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A phone has an Android id (BleController sends it to the SRM); Robolectric's is unset
        if (android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }
        sInstance = new SrmStandIn(context);
        sInstance.start();
        return sInstance;
    }

    /** The installed stand-in, or null. */
    public static synchronized SrmStandIn get() {
        return sInstance;
    }

    /** Switches the stand-in off: stops advertising and closes its TCP server. */
    public static synchronized void uninstall() {
        if (sInstance != null) {
            sInstance.mInstalled = false;
            sInstance.mHandler.removeCallbacksAndMessages(null);
            sInstance.mServer.close();
            sInstance = null;
        }
    }

    private void start() {
        try {
            mServer = new SrmWifiServer(this, WifiConfig.SRM_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("SRM stand-in cannot listen on port " + WifiConfig.SRM_PORT, e);
        }
        shadowOf(mDevice).setName(mName);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> mGatt = new Gatt(gatt));
        mInstalled = true;
        mHandler.post(this::tick);
    }

    /** Advertises, sends peak levels while notified, and joins the app to the SRM's Wi-Fi. */
    private void tick() {
        if (!mInstalled) {
            return;
        }
        advertise();
        if (mGatt != null && mGatt.mConnected && mNotifying.contains(BleCharacteristicType.PEAK_LEVEL.mUuid)) {
            mGatt.notify(BleCharacteristicType.PEAK_LEVEL, new byte[] {(byte) peakLevel()});
        }
        checkWifiRequest();
        mHandler.postDelayed(this::tick, ADVERTISE_MS);
    }

    // ---------------------------------------------------------------------------------------------
    // What a test can set and read
    // ---------------------------------------------------------------------------------------------

    public synchronized void setName(String name) {
        mName = name;
        shadowOf(mDevice).setName(name);
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public synchronized String getSerialNumber() {
        return mSerialNumber;
    }

    public synchronized void setSsid(String ssid) {
        mSsid = ssid;
    }

    public synchronized String getSsid() {
        return mSsid;
    }

    /** Build version as the SRM reports it, e.g. "1.4-1320" (build 1320). */
    public synchronized void setBuildVersion(String buildVersion) {
        mBuildVersion = buildVersion;
    }

    public synchronized String getBuildVersion() {
        return mBuildVersion;
    }

    public synchronized void setCompatVersion(int compatVersion) {
        mCompatVersion = compatVersion;
    }

    public synchronized void setBatteryLevel(int percent, boolean charging) {
        mBatteryLevel = percent;
        mCharging = charging;
    }

    public synchronized int getBatteryLevel() {
        return mBatteryLevel;
    }

    public synchronized void setRssi(int rssi) {
        mRssi = rssi;
    }

    public synchronized int getAudioGain() {
        return mAudioGain;
    }

    public synchronized boolean isMultiUser() {
        return mMultiUser;
    }

    public synchronized BleDeviceState getState() {
        return mState;
    }

    /** Puts the SRM in a state, e.g. RECOVERY after a crash. */
    public synchronized void setState(BleDeviceState state) {
        mState = state;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    /**
     * The sound the microphone hears in sessions opened from now on, at 48 kHz from the session
     * start, silence after its end; null (the default) for a generated 1 kHz tone.
     */
    public synchronized void setSignal(short[] pcm48k) {
        mSignal = pcm48k;
    }

    /** Handles of the sessions on the SRM, oldest first. */
    public synchronized int[] getSessionHandles() {
        int[] handles = new int[mSessions.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = mSessions.get(i).mHandle;
        }
        return handles;
    }

    /**
     * A session recorded and closed before this test: opened lengthMs before now on the synced
     * clock, closed now. Returns its handle.
     */
    public synchronized int recordSession(long lengthMs) {
        SrmSession session = new SrmSession(++mLastHandle, now() - lengthMs, usedStorage(), mSyncOffsetMs, mSignal, mAudioGain);
        session.mCloseMs = now();
        session.encodeUntil(now());
        mSessions.add(session);
        return session.mHandle;
    }

    /** Handle of the session open on the SRM, 0 when none is open. */
    public synchronized int getOpenSessionHandle() {
        return openHandle();
    }

    /** Device time (SystemClock.elapsedRealtime) at which a session opened, or -1. */
    public synchronized long getSessionOpenMs(int handle) {
        SrmSession session = find(handle);
        return session == null ? -1 : session.mOpenMs;
    }

    /** The stored audio of a session (the bytes the download sends), or null. */
    public synchronized byte[] getSessionAudio(int handle) {
        SrmSession session = find(handle);
        if (session == null) {
            return null;
        }
        session.encodeUntil(now());
        return session.bytes(0, (int) session.size());
    }

    /**
     * True when the SRM stores bare fixed-size Opus packets (OpusToWav DecoderType.CUSTOM), false
     * when the packets keep OpusEncoder's length header (DecoderType.DEFAULT). The SRM's own
     * encoder (SrmOpus) makes bare 240-byte packets.
     */
    public synchronized boolean storesBarePackets() {
        return mSessions.isEmpty() || mSessions.get(0).mBareFrames;
    }

    /** The firmware image last received over Wi-Fi, or null. */
    public synchronized byte[] getReceivedFirmware() {
        return mFirmwareImage;
    }

    /** Cuts the next audio downloads after this many bytes (a negative value stops cutting). */
    public void cutDownloadsAfter(long bytes) {
        mServer.mCutAfterBytes = bytes;
    }

    /**
     * As the test device of the app's test mode: sends a command line (BleTestCommand, e.g.
     * "sys.version") over the TEST_COMMAND notification.
     */
    public void sendTestCommand(String line) {
        mHandler.post(() -> mGatt.notify(BleCharacteristicType.TEST_COMMAND, (line + "\r\n").getBytes(StandardCharsets.UTF_8)));
    }

    /** The text the app has written to TEST_COMMAND so far (its answers and prompts). */
    public synchronized String getTestAnswers() {
        return mTestAnswers.toString();
    }

    /** Joins the app's phone to the SRM's Wi-Fi network, as if the user chose it. */
    public void joinWifi() {
        mWifiJoined = true;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(mSsid);
        shadowOf(info).setBSSID("f0:5c:00:00:00:01");
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        shadowOf(info).setNetworkId(enabled != null ? enabled.first : 1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        mContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---------------------------------------------------------------------------------------------
    // Bluetooth LE advertising
    // ---------------------------------------------------------------------------------------------

    private void advertise() {
        ScanResult result = scanResult();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the one SRM service UUID, the manufacturer data BleScanner reads and the name. */
    private synchronized ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        adv.write(17);
        adv.write(0x07);
        UUID uuid = BleConfig.BLE_SERVICE_UUID_SRM;
        for (int i = 0; i < 8; i++) {
            adv.write((int) (uuid.getLeastSignificantBits() >> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            adv.write((int) (uuid.getMostSignificantBits() >> (8 * i)));
        }
        // Company id 0x9404 (little endian), device id (4 bytes), peak level, battery | charging
        byte[] id = BleUtils.getUInt32s(mDeviceId);
        adv.write(new byte[] {9, (byte) 0xFF, 0x04, (byte) 0x94, id[0], id[1], id[2], id[3],
                (byte) peakLevel(), (byte) ((mBatteryLevel & 0x7F) | (mCharging ? 0x80 : 0))}, 0, 10);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        return new ScanResult(mDevice, ScanRecord.parseFromBytes(adv.toByteArray()), mRssi,
                SystemClock.elapsedRealtimeNanos());
    }

    private synchronized int peakLevel() {
        return mState == BleDeviceState.RECORDING && mOpenSession != null ? mOpenSession.peakLevel(now()) : 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Wi-Fi
    // ---------------------------------------------------------------------------------------------

    /** Joins when the app has enabled a network or added a suggestion with the SRM's SSID. */
    private void checkWifiRequest() {
        if (mWifiJoined) {
            return;
        }
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        String quoted = "\"" + mSsid + "\"";
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        if (enabled != null) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                if (config.networkId == enabled.first && (quoted.equals(config.SSID) || mSsid.equals(config.SSID))) {
                    joinWifi();
                    return;
                }
            }
        }
        for (WifiNetworkSuggestion suggestion : wifiManager.getNetworkSuggestions()) {
            if (mSsid.equals(suggestion.getSsid()) || quoted.equals(suggestion.getSsid())) {
                joinWifi();
                return;
            }
        }
    }

    synchronized long firmwareBytesExpected() {
        return mFirmwareImage == null ? mFirmwareExpected : 0;
    }

    synchronized void onFirmwareReceived(byte[] image) {
        mFirmwareImage = image;
    }

    synchronized long[] selectedRange() {
        return mRange.clone();
    }

    synchronized byte[] readStorage(long offset, int length) {
        for (SrmSession session : mSessions) {
            session.encodeUntil(now());
            if (offset >= session.mBase && offset < session.mBase + session.size()) {
                return session.bytes(offset - session.mBase, length);
            }
        }
        return new byte[0];
    }

    // ---------------------------------------------------------------------------------------------
    // The commands of ble/command/*
    // ---------------------------------------------------------------------------------------------

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private SrmSession find(int handle) {
        for (SrmSession session : mSessions) {
            if (session.mHandle == handle) {
                return session;
            }
        }
        return null;
    }

    private static String text(byte[] value, int from) {
        return new String(value, from, Math.max(0, value.length - from), StandardCharsets.UTF_8);
    }

    /** Answer to a characteristic read. */
    private synchronized byte[] read(BleCharacteristicType type, List<Object[]> notifications) {
        switch (type) {
            case DEVICE_NAME:
            case DEVICE_NAME_BLE:
                return mName.getBytes(StandardCharsets.UTF_8);
            case SESSION:
                return new byte[] {(byte) mSessions.size(), (byte) (openHandle() >> 8), (byte) openHandle()};
            case DEVICE_STATE:
                return new byte[] {(byte) mState.mState, 0, (byte) mSessions.size()};
            case BUILD_VERSION:
                return (mBuildProperty + "," + buildProperty(mBuildProperty)).getBytes(StandardCharsets.UTF_8);
            case SERIAL_NR:
                return mSerialNumber.getBytes(StandardCharsets.UTF_8);
            case PEAK_LEVEL:
                return new byte[] {(byte) peakLevel()};
            case DEVICE_SSID:
                return (mWifiPassword == null ? mSsid : mSsid + ":" + mWifiPassword).getBytes(StandardCharsets.UTF_8);
            case AUDIO_GAIN:
                return new byte[] {(byte) mAudioGain};
            case FIRMWARE:
                return mBuildVersion.getBytes(StandardCharsets.UTF_8);
            case AUDIO_SEGMENT:
                if (mRecordingIndex >= 0 && mRecordingIndex < mSessions.size()) {
                    // GET_AUDIO_RECORDING: the selected recording arrives as a notification
                    SrmSession s = mSessions.get(mRecordingIndex);
                    s.encodeUntil(now());
                    mRecordingIndex = -1;
                    // The answer takes a connection interval of real time, as over the air: the app
                    // names the file of each listed recording by the wall-clock millisecond it arrives
                    try {
                        Thread.sleep(CONNECTION_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    notifications.add(new Object[] {BleCharacteristicType.AUDIO_SEGMENT, BleUtils.getUInt32s(
                            s.syncedTime(0), s.syncedTime(s.frames()), s.mBase, s.size())});
                }
                // GET_AUDIO_SEGMENTS: total storage used, then the selected session
                SrmSession s = mSelectedSession != null ? mSelectedSession : mOpenSession;
                long used = usedStorage();
                if (s == null) {
                    return BleUtils.getUInt32s(used, 0L, 0L, 0L);
                }
                return BleUtils.getUInt32s(used, s.syncedTime(0), s.syncedTime(s.frames()), s.size());
            default:
                return new byte[] {0};
        }
    }

    private String buildProperty(int id) {
        switch (id) {
            case 0: return mBuildVersion;
            case 1: return String.valueOf(mCompatVersion);
            case 2: return mBootloaderVersion;
            case 3: return mHardwareRevision;
            case 4: return String.format("0x%08X", mDeviceId);
            case 5: return String.valueOf((STORAGE_BYTES - usedStorage()) / 11250);
            case 6: return String.valueOf((long) mBatteryLevel * Config.TIME_PER_BATTERY_POINT_MS / 60000);
            case 7: return mMultiUser ? "1" : "0";
            default: return "";
        }
    }

    private int openHandle() {
        return mOpenSession != null ? mOpenSession.mHandle : 0;
    }

    private long usedStorage() {
        long used = 0;
        for (SrmSession session : mSessions) {
            session.encodeUntil(now());
            used = Math.max(used, session.mBase + session.size());
        }
        return used;
    }

    /** Carries out a characteristic write; returns the GATT status of the write. */
    private synchronized int write(BleCharacteristicType type, byte[] v, List<Object[]> notifications) {
        int command = v.length > 0 ? v[0] & 0xFF : -1;
        switch (type) {
            case SESSION:
                return writeSession(command, v, notifications);
            case DEVICE_STATE:
                if (command == 1) {
                    mState = BleDeviceState.RECORDING;
                } else if (command == 2 || command == 3) {
                    closeOpenSession();
                    mState = BleDeviceState.IDLE;
                    if (command == 3) {
                        mSessions.clear();
                        mSelectedSession = null;
                    }
                } else {
                    return GATT_FAILURE;
                }
                return BluetoothGatt.GATT_SUCCESS;
            case BUILD_VERSION:
                mBuildProperty = command;
                if (command == 7 && v.length >= 2) {
                    mMultiUser = v[1] == 1;
                }
                return command >= 0 && command <= 7 ? BluetoothGatt.GATT_SUCCESS : GATT_FAILURE;
            case DEVICE_SSID:
                mWifiPassword = text(v, 1);
                return BluetoothGatt.GATT_SUCCESS;
            case AUDIO_GAIN:
                if (v.length < 2) {
                    return GATT_FAILURE;
                }
                mAudioGain = v[1] & 0xFF;
                return BluetoothGatt.GATT_SUCCESS;
            case DEVICE_NAME:
                String name = text(v, 1).trim();
                if (name.isEmpty() || name.length() > 20) {
                    return GATT_FAILURE;
                }
                setName(name);
                return BluetoothGatt.GATT_SUCCESS;
            case FIRMWARE:
                return writeFirmware(command, v);
            case AUDIO_SEGMENT:
                return writeSegment(command, v, notifications);
            case TEST_COMMAND:
                mTestAnswers.append(text(v, 0));
                return BluetoothGatt.GATT_SUCCESS;
            default:
                return BluetoothGatt.GATT_SUCCESS;
        }
    }

    private int writeSession(int command, byte[] v, List<Object[]> notifications) {
        int handle = BleUtils.getUInt16(v, 1);
        switch (command) {
            case 1: // OPEN_SESSION; while one is open the SRM hands out that one
                if (mState != BleDeviceState.RECORDING) {
                    return GATT_FAILURE;
                }
                if (mOpenSession == null) {
                    mOpenSession = new SrmSession(++mLastHandle, now(), usedStorage(), mSyncOffsetMs, mSignal, mAudioGain);
                    mSessions.add(mOpenSession);
                }
                mSelectedSession = mOpenSession;
                notifications.add(new Object[] {BleCharacteristicType.SESSION, new byte[] {(byte) mSessions.size(),
                        (byte) (mOpenSession.mHandle >> 8), (byte) mOpenSession.mHandle}});
                return BluetoothGatt.GATT_SUCCESS;
            case 2: // CLOSE_SESSION
                SrmSession closing = find(handle);
                if (closing == null) {
                    return GATT_FAILURE;
                }
                if (closing == mOpenSession) {
                    closeOpenSession();
                }
                return BluetoothGatt.GATT_SUCCESS;
            case 3: // SEND_TIMESTAMP: zero starts a sync, the others set the clock of the session
                long timestamp = BleUtils.getUInt32(v, 1);
                if (timestamp == 0) {
                    mTimeSyncCount = 0;
                    return BluetoothGatt.GATT_SUCCESS;
                }
                mSyncOffsetMs = timestamp - now();
                SrmSession synced = mSelectedSession != null ? mSelectedSession : mOpenSession;
                if (synced != null) {
                    synced.mSyncOffsetMs = mSyncOffsetMs;
                }
                return ++mTimeSyncCount >= TIME_SYNC_SAMPLES ? 1 : BluetoothGatt.GATT_SUCCESS;
            case 4: // SET_SESSION
                mSelectedSession = find(handle);
                return mSelectedSession != null ? BluetoothGatt.GATT_SUCCESS : GATT_FAILURE;
            default:
                return GATT_FAILURE;
        }
    }

    private void closeOpenSession() {
        if (mOpenSession != null) {
            mOpenSession.mCloseMs = now();
            mOpenSession.encodeUntil(now());
            mOpenSession = null;
        }
    }

    private int writeSegment(int command, byte[] v, List<Object[]> notifications) {
        switch (command) {
            case 0: // START_AUDIO_TRANSFER
            case 1: // STOP_AUDIO_TRANSFER
                return BluetoothGatt.GATT_SUCCESS;
            case 2: // SET_SEGMENT_TIME: handle, start, end in synced time
                SrmSession s = find(BleUtils.getUInt16(v, 1));
                if (s == null) {
                    return GATT_FAILURE;
                }
                s.encodeUntil(now());
                int first = s.frameAt(BleUtils.getUInt32(v, 3));
                int last = Math.max(first, Math.min(s.frames(), s.frameAt(BleUtils.getUInt32(v, 7)) + 1));
                long offset = s.mBase + s.frameOffset(first);
                notifications.add(new Object[] {BleCharacteristicType.AUDIO_SEGMENT, BleUtils.getUInt32s(
                        s.syncedTime(first), s.syncedTime(last), offset, s.frameOffset(last) - s.frameOffset(first))});
                return BluetoothGatt.GATT_SUCCESS;
            case 3: // SET_SEGMENT_OFFSET: the range the TCP server sends next
                mRange = new long[] {BleUtils.getUInt32(v, 1), BleUtils.getUInt32(v, 5)};
                return BluetoothGatt.GATT_SUCCESS;
            case 4: // SET_AUDIO_RECORDING: select a recording for the next read
                int index = BleUtils.getUInt8(v, 1);
                if (index >= mSessions.size()) {
                    return GATT_FAILURE;
                }
                mRecordingIndex = index;
                return BluetoothGatt.GATT_SUCCESS;
            default:
                return GATT_FAILURE;
        }
    }

    private int writeFirmware(int command, byte[] v) {
        switch (command) {
            case 1: // SEND_FIRMWARE: the size of the image that will arrive over Wi-Fi
                mFirmwareExpected = BleUtils.getUInt32(v, 1);
                mFirmwareImage = null;
                return BluetoothGatt.GATT_SUCCESS;
            case 5: // SEND_FIRMWARE_COMPLETE
                return mFirmwareImage != null && mFirmwareImage.length == mFirmwareExpected
                        ? BluetoothGatt.GATT_SUCCESS : GATT_FAILURE;
            case 2: // UPDATE_FIRMWARE: install the received image, which names its version
                String version = imageVersion(mFirmwareImage);
                if (version == null) {
                    return GATT_FAILURE;
                }
                mInstalledImageVersion = version;
                mBuildVersion = version;
                return BluetoothGatt.GATT_SUCCESS;
            case 3: // ACCEPT_FIRMWARE
                boolean accepted = mInstalledImageVersion != null && mInstalledImageVersion.equals(mBuildVersion);
                mFirmwareExpected = 0;
                return accepted ? BluetoothGatt.GATT_SUCCESS : GATT_FAILURE;
            case 4: // STOP_FIRMWARE
                mFirmwareExpected = 0;
                mFirmwareImage = null;
                return BluetoothGatt.GATT_SUCCESS;
            default:
                return GATT_FAILURE;
        }
    }

    /** Version in the image header "SRM image file:\n...(version)", within its first 64 bytes. */
    private static String imageVersion(byte[] image) {
        if (image == null || image.length < 64) {
            return null;
        }
        String header = new String(image, 0, 64, StandardCharsets.UTF_8);
        int open = header.lastIndexOf('(');
        int close = header.lastIndexOf(')');
        if (!header.startsWith("SRM image file:\n") || open < 0 || close < open) {
            return null;
        }
        return header.substring(open + 1, close);
    }

    // ---------------------------------------------------------------------------------------------
    // The GATT link: Robolectric's BluetoothGatt shadow calls this callback at once; the SRM's
    // answers reach the app's callback later on the main looper, as they do on a phone.
    // ---------------------------------------------------------------------------------------------

    private final class Gatt extends BluetoothGattCallback {
        private final BluetoothGatt mBluetoothGatt;
        private final BluetoothGattCallback mApp;
        private final List<BluetoothGattService> mServices = new ArrayList<>();
        boolean mConnected;

        Gatt(BluetoothGatt gatt) {
            mBluetoothGatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            mApp = shadow.getGattCallback();
            shadow.setGattCallback(this);
            for (BleServiceType serviceType : BleServiceType.values()) {
                BluetoothGattService service = new BluetoothGattService(serviceType.mUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (BleCharacteristicType type : BleCharacteristicType.values()) {
                    if (type.mServiceType == serviceType) {
                        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.mUuid,
                                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                        c.addDescriptor(new BluetoothGattDescriptor(BleConfig.CHARACTERISTIC_NOTIFICATION_DESCRIPTOR,
                                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                        c.setValue(new byte[] {0});
                        service.addCharacteristic(c);
                    }
                }
                shadow.addDiscoverableService(service);
                mServices.add(service);
            }
            mNotifying.clear();
            // The SRM accepts the connection
            mHandler.post(() -> shadow.notifyConnection(mDevice.getAddress()));
        }

        private BluetoothGattCharacteristic characteristic(BleCharacteristicType type) {
            for (BluetoothGattService service : mServices) {
                if (service.getUuid().equals(type.mServiceType.mUuid)) {
                    return service.getCharacteristic(type.mUuid);
                }
            }
            return null;
        }

        /** Sends a notification, if the app has switched notifications on for it. */
        void notify(BleCharacteristicType type, byte[] value) {
            BluetoothGattCharacteristic c = characteristic(type);
            if (c != null && mNotifying.contains(type.mUuid)) {
                mHandler.post(() -> {
                    c.setValue(value);
                    mApp.onCharacteristicChanged(mBluetoothGatt, c);
                });
            }
        }

        private void notifyAll(List<Object[]> notifications) {
            for (Object[] n : notifications) {
                notify((BleCharacteristicType) n[0], (byte[]) n[1]);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mConnected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!mConnected) {
                mNotifying.clear();
            }
            mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            List<Object[]> notifications = new ArrayList<>();
            byte[] answer = read(BleCharacteristicType.getType(c.getUuid()), notifications);
            notifyAll(notifications);
            mHandler.post(() -> {
                c.setValue(answer);
                mApp.onCharacteristicRead(gatt, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue() != null ? c.getValue().clone() : new byte[0];
            List<Object[]> notifications = new ArrayList<>();
            int result = write(BleCharacteristicType.getType(c.getUuid()), written, notifications);
            notifyAll(notifications);
            // A timestamp answer takes a connection interval, so that the (paused) clock moves
            // between the app's timestamps, as on a phone
            boolean timestamp = BleCharacteristicType.getType(c.getUuid()) == BleCharacteristicType.SESSION
                    && written.length > 0 && written[0] == 3;
            mHandler.postDelayed(() -> {
                c.setValue(written);
                mApp.onCharacteristicWrite(gatt, c, result);
            }, timestamp ? CONNECTION_INTERVAL_MS : 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mNotifying.add(uuid);
            } else {
                mNotifying.remove(uuid);
            }
            mHandler.post(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }
    }
}
