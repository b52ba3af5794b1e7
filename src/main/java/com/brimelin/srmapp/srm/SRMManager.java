/*
 * Connects one SRM recording device over BLE with the rest of the app, through a single shared
 * instance. That instance registers itself with the scanner and the BLE manager for scan,
 * connection, state, property, session and segment callbacks. It saves device, session and
 * recording changes to the database, then passes the callbacks on to its own lists of registered
 * listeners. A connection goes from scan to connect to service discovery to a build version
 * request. When the session is only initialized, a first time sync follows, and that makes the
 * device ready to record. The connection state and the ready flag are shared fields that go out to
 * state listeners on every change. Device updates drive a 500 ms watchdog timer; when it expires,
 * a battery prediction timer starts, and both timers post their listener calls back through the
 * main-looper handler.
 */
package com.brimelin.srmapp.srm;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.BleUtils;
import com.brimelin.srmapp.ble.command.BlePeakLevelCommand;
import com.brimelin.srmapp.ble.listener.BleConnectionStateListener;
import com.brimelin.srmapp.ble.listener.BlePropertyListener;
import com.brimelin.srmapp.ble.listener.BleScanListener;
import com.brimelin.srmapp.ble.listener.BleSegmentListener;
import com.brimelin.srmapp.ble.listener.BleSessionListener;
import com.brimelin.srmapp.ble.listener.BleStateListener;
import com.brimelin.srmapp.ble.types.BleBuildType;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleRequestResult;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.download.AudioSegmentState;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.srm.listener.ReadyToRecordListener;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.srm.listener.UserInteractionListener;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestController;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.DateHelper;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.GpsUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.utils.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class SRMManager implements
		BleScanListener,
		BleConnectionStateListener,
		BleStateListener,
		BlePropertyListener,
		BleSessionListener,
		BleSegmentListener {

	public static final String TAG = "SRMManager";
	
	/**
	 * Values 1 to 5 go out as request codes with BLE requests and come back in the callbacks.
	 * They tell which flow issued a request, so they must stay distinct.
	 */
	public static final int MAX_NUMBER_OF_SESSIONS = 4;
	public static final int REQUEST_CLOSE_ACTIVE_SESSION = 1;
	public static final int REQUEST_CLOSE_LAST_SESSION = 2;
	public static final int REQUEST_OPEN_CALIBRATION_SESSION = 3;
	public static final int REQUEST_RESET_HANDLE_AFTER_CLOSE = 4;
	public static final int REQUEST_CLEAR_RECORDING_BEFORE_SYNC = 5;
	
	/**
	 * Gap in milliseconds without a matching scan update before the watchdog in
	 * onBleDeviceUpdateTimer reports a timeout. The check runs every 500 ms, so the timeout fires
	 * between 3 and 3.5 seconds after the last update.
	 */
	public static final int BLE_UPDATE_TIMEOUT = 3000;
	/**
	 * Handler on the main looper that moves work from Timer threads back to the main thread before
	 * any listener is called.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static SRMManager mInstance = null;
	private final Context mContext;
	
	private DatabaseManager mDbManager;
	private BleManager mBleManager;
	private BleScanner mBleScanner;
	private DownloadAudioManager mDlManager;
	private TestController mTestController;
	
	private Address mLocationAddress;
	/**
	 * Time of the last matching device update. The caller's thread writes it and the watchdog
	 * thread reads it, both while holding the SRMManager monitor.
	 */
	private long mDeviceUpdateMs;
	/**
	 * Non-null only while the watchdog runs. It is set back to null when cancelled, so the next
	 * device update schedules a fresh watchdog.
	 */
	private Timer mDeviceUpdateTimer;
	/**
	 * Non-null only while battery prediction runs; the null check in
	 * startBatteryLevelPredictionTimer keeps at most one prediction timer alive.
	 */
	private Timer mBatteryPredictionTimer;

	/**
	 * Device of the current connection, set in onBleServicesDiscovered. Most property callbacks
	 * write into it and save it, and sessions are matched to it through its database id.
	 */
	private SrmDevice mActiveDevice = null;
	/**
	 * Device that scan updates are matched against by device id. It is loaded from preferences at
	 * start and replaced after each successful service discovery.
	 */
	private SrmDevice mLastConnectedDevice = null;
	/**
	 * Session the recording flow works on. It is restored from the database at start and replaced
	 * by createDbSession, handle lookups and recovery.
	 */
	private SrmSession mActiveSession = null;
	private SrmRecording mActiveRecording = null;
	/**
	 * Session handed in from outside for recovery. mustShowRecoveryDialog uses it once and then
	 * clears it.
	 */
	private SrmSession mSyncSession = null;
	private SrmConnectionState mConnectionState = SrmConnectionState.IDLE;
	
	/**
	 * Sent to state listeners with every state broadcast and to ready listeners when it changes
	 * through setReadyToRecord.
	 */
	private boolean mIsReadyToRecord = false;
	/**
	 * Works with mTestFrameworkSrmName in isTestFrameworkSrm to pick the scanned device that test
	 * mode connects to. It is cleared after service discovery or service failure, so it applies to
	 * one connection attempt.
	 */
	private boolean mConnectToTestSrm = false;
	private String mTestFrameworkSrmName = null;
	
	/**
	 * Copy-on-write lists let a listener register or unregister from inside a callback without
	 * disturbing the loop that is calling it.
	 */
	private final List<BleScanListener> mBleScanListeners = new CopyOnWriteArrayList<>();
	private final List<BleConnectionStateListener> mBleConnStateListeners = new CopyOnWriteArrayList<>();
	private final List<BleStateListener> mBleStateListeners = new CopyOnWriteArrayList<>();
	private final List<BlePropertyListener> mBlePropertyListeners = new CopyOnWriteArrayList<>();
	private final List<BleSessionListener> mBleSessionListeners = new CopyOnWriteArrayList<>();
	private final List<BleSegmentListener> mBleSegmentListeners = new CopyOnWriteArrayList<>();
	private final List<SrmConnectionStateListener> mSrmStateListeners = new CopyOnWriteArrayList<>();
	private final List<ReadyToRecordListener> mReadyToRecordListeners = new CopyOnWriteArrayList<>();
	private final List<UserInteractionListener> mUserInteractionListeners = new CopyOnWriteArrayList<>();
	
	/**
	 * Collects the other singletons and registers this object with the scanner and BLE manager so
	 * their callbacks arrive here. It then restores the last device and the last session.
	 * mActiveDevice is still null at this point, so refreshLastConnectedDevice reads the device
	 * from preferences.
	 */
	private SRMManager(Context context) {
		this.mContext = context;
		mDbManager = DatabaseManager.getInstance(context);
		mBleManager = BleManager.getInstance(context);
		mBleScanner = BleScanner.getInstance(context);
		mDlManager = DownloadAudioManager.getInstance(context);
		mTestController = TestController.getInstance(context);
		
		mBleScanner.registerListener(this);
		mBleManager.registerBleConnStateListener(this);
		mBleManager.registerStateListener(this);
		mBleManager.registerPropertyListener(this);
		mBleManager.registerSessionListener(this);
		mBleManager.registerSegmentListener(this);
		
		refreshLastConnectedDevice();
		loadLastActiveSession();
	}
	
	/**
	 * Load last active session from database.
	 */
	private void loadLastActiveSession() {
		// Sessions that are initialized, time synced or started are still active.
		// Set all video recordings still in 'recording' state to 'to be downloaded'.
		SessionState[] sessionStates = new SessionState[] {
				SessionState.INITIALIZED,
				SessionState.TIME_SYNCED,
				SessionState.STARTED
		};
		// Only the first session the query returns becomes active. The loop still visits every
		// returned session, so video recordings of any unfinished session left in the recording
		// state are switched to be downloaded.
		ArrayList<SrmSession> sessions = mDbManager.getSrmSessionsByStates(sessionStates, false);
		if (sessions != null && sessions.size() > 0) {
			SrmSession lastActiveSession = sessions.get(0);
			setActiveSession(lastActiveSession);
			for (SrmSession session : sessions) {
				// Set recording video recordings to 'to be downloaded'
				ArrayList<SrmRecording> recordings = mDbManager.getSrmRecordingsByStates(session.getId(),
						RecordingType.VIDEO, new RecordingState[] {RecordingState.RECORDING});
				// A null result from the recording query is skipped, so a session without matching
				// recordings changes nothing.
				if (recordings != null) {
					for (SrmRecording recording : recordings) {
						recording.setStateEnum(RecordingState.TO_BE_DOWNLOADED);
						mDbManager.saveSrmRecording(recording);
					}
				}
			}
		}
	}

	public boolean getIsTimeSyncing() {
		// Returns false when there is no BLE manager; otherwise it reports whether the manager is
		// running a time sync.
		return mBleManager != null && mBleManager.getIsTimeSyncing();
	}
	
    /*
     * BleScanListener 
     */
    
	@Override
	public void onBleScanPreparing() {
		Log.d(TAG, "Prepare scanning...");
		// Only an idle manager moves to SEARCHING, so a scan that starts while connecting or
		// connected does not overwrite that state.
		if (mConnectionState == SrmConnectionState.IDLE) {
			setConnectionState(SrmConnectionState.SEARCHING);
		}
		for (BleScanListener listener : mBleScanListeners) {
			listener.onBleScanPreparing();
		}
	}

    @Override
    public void onBleScanStarted() {
        Log.d(TAG, "Scanning started...");
        if (mConnectionState == SrmConnectionState.IDLE) {
        	setConnectionState(SrmConnectionState.SEARCHING);
        }
        for (BleScanListener listener : mBleScanListeners) {
            listener.onBleScanStarted();
        }
    }

	@Override
	public void onBleScanStopped(boolean isStopScan) {
		// Only an explicit stop (isStopScan true) returns SEARCHING to IDLE. Internal stops, such
		// as the one before connecting, keep the state so the connect flow can move it on.
		if (isStopScan && mConnectionState == SrmConnectionState.SEARCHING) {
			setConnectionState(SrmConnectionState.IDLE);
		}
		for (BleScanListener listener : mBleScanListeners) {
			listener.onBleScanStopped(isStopScan);
		}
	}

	@Override
	public void onBleDeviceFound(BleDevice device) {
		for (BleScanListener listener : mBleScanListeners) {
			listener.onBleDeviceFound(device);
		}
	}

	@Override
	public void onBleDeviceUpdate(final BleDevice device) {
		// Only updates from the last connected device feed the watchdog and the peak, recording
		// and battery handling. Every update, matching or not, is still passed to the scan
		// listeners at the end.
		if (mLastConnectedDevice != null
				&& mLastConnectedDevice.getDeviceId() == device.getDeviceId()) {
			//Start device update timer
			onBleDeviceUpdateTimer(device);
			
			// Update peak level
			short peakLevel = device.getPeakLevel();
			// A level of 0 is ignored. A valid level is wrapped in a one-element array so it goes
			// down the same path as a peak level command reply.
			if (peakLevel >= 1 && peakLevel <= 255) {
				short[] peakLevels = {peakLevel};
				float volume = BlePeakLevelCommand.getVolumeFromPeakLevels(peakLevels);
				onBlePeakLevelSuccess(peakLevels, volume);
			}
			
			//Update recording state
			boolean isRecording = device.getIsRecording();
			// The new flag is saved and broadcast only when it differs, so repeated updates with
			// the same flag cause no database write.
			if (isRecording != mLastConnectedDevice.getIsRecording()) {
				mLastConnectedDevice.setIsRecording(isRecording);
				mDbManager.saveSrmDevice(mLastConnectedDevice);
				onBleRecordingStateChanged(isRecording);
			}
			
			// Update battery level
			short batteryLevel = device.getBatteryLevel();
			boolean isCharging = device.getIsCharging();
			// A negative level means the level is unknown, and it is skipped. A valid level is
			// kept on the in-memory device and sent to property listeners; this handler does not
			// save it to the database.
			if (batteryLevel >= 0) {
				mLastConnectedDevice.setBatteryLevel(batteryLevel);
				mLastConnectedDevice.setIsCharging(isCharging);
				onBleBatteryLevelSuccess(batteryLevel, isCharging);
			}
		}
		
		for (BleScanListener listener : mBleScanListeners) {
            listener.onBleDeviceUpdate(device);
        }
	}

	/**
	 * Timer runs every 500ms to check if last device update time since now is greater than 
	 * BLE_UPDATE_TIMEOUT ms. If yes, turn off timer and call 'onBleDeviceUpdateTimeOut'.
	 * That event starts a timer that reduces battery by 1% every 144 seconds.
	 * @param device BleDevice object
	 */
	private synchronized void onBleDeviceUpdateTimer(final BleDevice device) {
		// Each update pushes the deadline forward and stops battery prediction, since a live
		// reading replaces the estimate.
		mDeviceUpdateMs = System.currentTimeMillis();
		stopBatteryLevelPredictionTimer();
		
		// Only one watchdog runs at a time; later updates just refresh mDeviceUpdateMs, and the
		// task keeps the device object it was first created with.
		if (mDeviceUpdateTimer == null) {
			mDeviceUpdateTimer = new Timer();
			mDeviceUpdateTimer.schedule(new TimerTask() {

			    @Override
			    public void run() {
			    	// Takes the same monitor as onBleDeviceUpdateTimer, so reading the timestamp
			    	// and cancelling cannot interleave with a new update. Example: the last update
			    	// is at t=0. The checks at 500 to 3000 ms see at most 3000 and pass; the check
			    	// at 3500 sees 3500 > 3000, stops the timer and posts the timeout.
			    	synchronized (SRMManager.this) {
			    	long diffMs = (System.currentTimeMillis() - mDeviceUpdateMs);
			    	if (diffMs > BLE_UPDATE_TIMEOUT) {
					    stopBleDeviceUpdateTimer();
			    		// The timeout is posted to the main looper, so listeners get it there
			    		// rather than on the Timer thread.
			    		HANDLER.post(new Runnable() {
							@Override
							public void run() {
								SRMManager.this.onBleDeviceUpdateTimeOut(device);
							}
						});
			    	}
			    	}
			    }

			}, 500, 500); // every 500ms.
		}

	}
	
	/**
	 * Turn off device update timer.
	 */
	private synchronized void stopBleDeviceUpdateTimer() {
		if (mDeviceUpdateTimer != null) {
	    	mDeviceUpdateTimer.cancel();
	    	mDeviceUpdateTimer = null;
		}
	}

	/**
	 * Peak level and battery level timers fire if during 3s no BLE event were received.
	 */
    private void onBleDeviceUpdateTimeOut(BleDevice device) {
    	// The battery handling runs first; it starts the prediction timer before the peak level
    	// listeners hear about the timeout.
    	onBleBatteryLevelTimeOut(device);
    	onBlePeakLevelTimeOut(device);
    }
    
	/**
	 * Timer task to reduce battery with 1% every 144 seconds.
	 * @param bleDevice BleDevice object
	 */
	private void startBatteryLevelPredictionTimer(final BleDevice bleDevice) {
		if (bleDevice == null) {
			return;
		}
		
		// Skips when a prediction timer is already running, so repeated timeouts do not stack
		// timers.
		if (mBatteryPredictionTimer == null) {
			short batterLevel = bleDevice.getBatteryLevel();
			
			// No known battery level to predict from
			if (batterLevel == -1) {
				return;
            } else {
            	// Listeners get the last known level right away, reported as not charging, before
            	// the first timed step lowers it.
            	for (BlePropertyListener listener : mBlePropertyListeners) {
    				listener.onBleBatteryLevelSuccess(batterLevel, false);
    			}
            }
            
            mBatteryPredictionTimer = new Timer();
            mBatteryPredictionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Lowers the level stored on the BleDevice itself and never goes below 0: a
                    // level of 1 becomes 0 and stays 0 on later ticks. The next real update stops
                    // this timer through onBleDeviceUpdateTimer.
                    short newBatteryLevel = (short) Math.max((bleDevice.getBatteryLevel() - 1), 0);
                    bleDevice.setBatteryLevel(newBatteryLevel);
                    
            		final short finalBatteryLevel = newBatteryLevel;
                    // Only the listener calls move to the main thread; the decrement itself runs
                    // on the Timer thread.
                    HANDLER.post(new Runnable() {
						@Override
						public void run() {
							for (BlePropertyListener listener : mBlePropertyListeners) {
			    				listener.onBleBatteryLevelSuccess(finalBatteryLevel, false);
			    			}
						}
					});
                }

            }, Config.TIME_PER_BATTERY_POINT_MS, Config.TIME_PER_BATTERY_POINT_MS); // every 144 seconds.
        }		
	}
	
	/**
	 * Turn off battery prediction timer.
	 */
	protected void stopBatteryLevelPredictionTimer() {
		if (mBatteryPredictionTimer != null) {
			mBatteryPredictionTimer.cancel();
			mBatteryPredictionTimer = null;
		}
	}

	/**
	 * Result of the RSSI check. CONFIRM_CONNECT is returned for a qualifying device whose id
	 * differs from the last connected one; ALLOWED_TO_CONNECT covers the same device or no
	 * previous device.
	 */
	public enum RssiCheckType {
		ALLOWED_TO_CONNECT,
		CONFIRM_CONNECT,
		DO_NOT_CONNECT
	}
	
	/**
	 * Default check that determines whether to connect to a SRM device depending on the
	 * BLE state, SRM state, device RSSI and last active SRM device.
	 * @param bleDevice BleDevice object
	 * @param findActiveBleDevice boolean to check for active BLE device
	 * @return Rssi type
	 */
	public RssiCheckType checkRssiToConnect(BleDevice bleDevice, boolean findActiveBleDevice) {
		// Tablets use an offset of 10 and other devices an offset of 5. The offset is added to the
		// threshold taken from preferences.
		int offset = (DeviceUtils.isTablet(mContext)) ? 10 : 5;
		return checkRssiToConnect(bleDevice, findActiveBleDevice, offset);
	}
	
	/**
	 * Check whether to connect to a SRM device depending on the BLE state, SRM state, device RSSI 
	 * and last active SRM device.
	 * @param bleDevice BleDevice object
	 * @param findActiveBledevice boolean to check for active BLE device
	 * @param rssiOffset offset added to the calibration RSSI value
	 * @return Rssi type
	 */
	public RssiCheckType checkRssiToConnect(BleDevice bleDevice, boolean findActiveBledevice, int rssiOffset) {
		// Test devices are not connected through the RSSI check
		if (mTestController.isTestModeEnabled()) {
            return RssiCheckType.DO_NOT_CONNECT;
        }
		
		// Only connect to a device once
		if (mBleManager.getBleState() == BleConnectionState.CONNECTED) {
            return RssiCheckType.DO_NOT_CONNECT;
        }
		
		// Check if calibration RSSI value is met
		int rssiVal = getCalibrationRssiValue(bleDevice, rssiOffset);
		// Example: a preference threshold of -70 on a phone gives -65, which is passed to
		// wasBelowValueXTimes with a count of 1.
		boolean wasRssiValueMet = bleDevice.wasBelowValueXTimes(rssiVal, 1);
		
		// Check if device id is set
		boolean hasDeviceId = (bleDevice.getDeviceId() >= 0);
		
		// Check if session timestamp is synced
		boolean isSessionTimeSynced = isActiveSessionTimeSynced();
		
		// Check if a connection is allowed
		if (!wasRssiValueMet || !hasDeviceId 
				|| (isSessionTimeSynced && !findActiveBledevice)) {
			// Blocks when the RSSI test failed, when the id is unknown, or when a session has
			// started and the caller is not looking for the active device. Once a session has
			// started, only a search for the active device may connect.
			return RssiCheckType.DO_NOT_CONNECT;
		}
		
		// Connect to a different/new SRM than the last active device
		if (mLastConnectedDevice != null
				&& mLastConnectedDevice.getDeviceId() != bleDevice.getDeviceId()) {
			// Reached only after every check above passed. A different device needs confirmation,
			// while the same device, or the first device ever, connects directly.
			return RssiCheckType.CONFIRM_CONNECT;
		}
		
		return RssiCheckType.ALLOWED_TO_CONNECT;
	}
	
	/**
	 * Check if active session time stamp is synced.
	 * @return boolean
	 */
	public boolean isActiveSessionTimeSynced() {
		// True only when an active session exists and reports isStarted; with no session the
		// result is false.
		if (mActiveSession != null) {
			return mActiveSession.isStarted();
		}
		return false;
	}
	
	/**
	 * Check for test framework SRM and connect to it.
	 * @param bleDevice BleDevice object
	 * @param findActiveBledevice boolean to check for active BLE device
	 */
	public void checkForTestFrameworkSrm(BleDevice bleDevice, boolean findActiveBledevice) {
		// Works only in test mode and does nothing while a device is already connected.
		if (!mTestController.isTestModeEnabled() 
				|| mBleManager.getBleState() == BleConnectionState.CONNECTED) {
			return;
		}
		
		// Connect to the test SRM when no session is time synced, or when looking for the active device
		boolean isSessionTimeSynced = isActiveSessionTimeSynced();
		// The name must match the configured test name exactly and mConnectToTestSrm must be set.
		// The connect passes true, so a successful connect also vibrates.
		if (isTestFrameworkSrm(bleDevice.getName()) && (!isSessionTimeSynced || findActiveBledevice)) {
			connectToBleDevice(bleDevice, true);
		}
	}

	/**
	 * Check if the given device is the last connected SRM device.
	 * @param bleDevice BleDevice object
	 * @return boolean
	 */
	public boolean isLastConnectedDevice(BleDevice bleDevice) {
		// Compares device ids only; a null on either side gives false.
		return (mLastConnectedDevice != null 
				&& bleDevice != null 
				&& mLastConnectedDevice.getDeviceId() == bleDevice.getDeviceId());
	}
	
	/**
	 * Get RSSI value configured in settings menu.
	 * @param bleDevice BleDevice object
	 * @param rssiOffset SRM offset value
	 * @return SRM RSSI value
	 */
	public int getCalibrationRssiValue(BleDevice bleDevice, int rssiOffset) {
		// Threshold from preferences plus the given offset. For example, -70 with an offset of 10
		// gives -60.
		int rssiValue = PrefUtils.getRssiThreshold(mContext);
		return (rssiValue + rssiOffset);
	}
	
	/**
	 * Connect to SRM device if BLE manager is not null and BLE device is not null.
	 * Scan is stopped (if started) if the test mode is not enabled.
	 * @param bleDevice BleDevice object
	 * @param isCalibrationMode vibrate on successful connect
	 * @return boolean
	 */
	public boolean connectToBleDevice(BleDevice bleDevice, boolean isCalibrationMode) {
		if (bleDevice != null) {
			// Outside test mode a running scan is stopped without resetting SEARCHING (isStopScan
			// false). In test mode scanning keeps running during the connect.
			if (!mTestController.isTestModeEnabled() 
					&& mBleScanner != null 
					&& mBleScanner.isScanning()) {
				bleStopScanning(false);
			}
			// The result is whatever connectGattUI returns; the vibration only follows an accepted
			// connect in calibration mode.
			boolean result = bleConnect(bleDevice);
			if (isCalibrationMode && result) {
				DeviceUtils.vibrate(mContext, 3000L);
			}
			return result;
		}
		return false;
	}
	
	/**
	 * Flag to determine whether to connect to the test SRM.
	 * @param connectToTestSrm boolean
	 */
	public void setConnectToTestSrm(boolean connectToTestSrm) {
		mConnectToTestSrm = connectToTestSrm;
	}

	/**
	 * Set the test framework SRM name.
	 * @param testFrameworkSrmName String
	 */
	public void setTestFrameworkSrmName(String testFrameworkSrmName) {
		mTestFrameworkSrmName = testFrameworkSrmName;
	}
	
	/**
	 * Check if the given name equals the test framework SRM name,
	 * when flag is set to connect to the test SRM.
	 * @param deviceName String
	 * @return boolean
	 */
	private boolean isTestFrameworkSrm(String deviceName) {
		// Any missing piece (flag off, no configured name, no device name) makes the device a
		// non-test device.
		if (mConnectToTestSrm && mTestFrameworkSrmName != null && deviceName != null) {
			return deviceName.equals(mTestFrameworkSrmName);
		}
		return false;
	}

	/**
	 * Set GPS location address.
	 * @param address Address object
	 */
	public void setLocationAddress(Address address) {
		mLocationAddress = address;
	}

	/**
	 * Get GPS location address.
	 * @return Address object
	 */
	public Address getLocationAddress() {
		return mLocationAddress;
	}
	
    /*
     * BleConnectionStateListener 
     */
    
	@Override
	public void onBleConnectionStateChanged(BleConnectionState state, int status) {
		switch (state) {
			case DISCONNECTED:
				// A disconnect while a session has started leaves the connection state unchanged
				// in this first check.
				if (mActiveSession == null || !mActiveSession.isStarted()) {
					setConnectionState(SrmConnectionState.IDLE);
				}
				// For status 8 or a GATT error, scanning is restarted, which keeps or sets
				// SEARCHING. Any other status sets the state to IDLE.
				if (status == 8 || status == BleUtils.GATT_ERROR) {
					bleRestartScanning();
				} else {
					setConnectionState(SrmConnectionState.IDLE);
				}
				// Test mode always restarts scanning after a disconnect, whatever the status.
				if (mTestController.isTestModeEnabled()) {
					bleRestartScanning();
				}
				break;
			case CONNECTING:
				setConnectionState(SrmConnectionState.CONNECTING);
				break;
			default:
				break;
		}
		// Listeners are called after the internal state handling, so they already see the updated
		// SRM state.
		for (BleConnectionStateListener listener : mBleConnStateListeners) {
			listener.onBleConnectionStateChanged(state, status);
		}
	}

	@Override
	public void onBleServicesDiscovered() {
		// The device comes from the BLE manager. Without one, discovery is handled as a service
		// failure, which disconnects and rescans.
		BleDevice bleDevice = mBleManager.getActiveDevice();
		if (bleDevice != null) {
		    //Add or update SRM, set to active and notify
            long deviceId = bleDevice.getDeviceId();
            SrmDevice connectedDevice = null;
            // When the ids match, the in-memory last connected device is reused so its current
            // fields carry over. Otherwise the database row is loaded, and a new row is created
            // for a device id seen for the first time.
            if (mLastConnectedDevice != null && mLastConnectedDevice.getDeviceId() == deviceId) {
                connectedDevice = mLastConnectedDevice;
            } else {
                connectedDevice = mDbManager.getSrmDeviceByDeviceId(deviceId);
            }
            if (connectedDevice == null) {
                connectedDevice = SrmDevice.create(deviceId, bleDevice.getName());
            }
            // Refreshes the connection date and the recording, battery and charging values from
            // the advertised device before saving.
            connectedDevice.setDateLastConnected(Calendar.getInstance().getTime());
            connectedDevice.setIsRecording(bleDevice.getIsRecording());
            connectedDevice.setBatteryLevel(bleDevice.getBatteryLevel());
            connectedDevice.setIsCharging(bleDevice.getIsCharging());
            mDbManager.saveSrmDevice(connectedDevice);
            setActiveDevice(connectedDevice);
            // The database id is stored in preferences so the constructor can restore the device
            // on the next start.
            PrefUtils.setLastConnectedSrm(mContext, connectedDevice.getId());
            setLastConnectedDevice(connectedDevice);
            // Connection listeners hear about the discovery before the state switches to CONNECTED
            // with the device attached.
            for (BleConnectionStateListener listener : mBleConnStateListeners) {
				listener.onBleServicesDiscovered();
			}
			setConnectToTestSrm(false);
			// Build version replies arrive in onGetBuildVersionSuccess and are stored on
			// mActiveDevice. requestStateAndProperties reads that stored version, so it depends on
			// this request having completed.
			setConnectionState(SrmConnectionState.CONNECTED, bleDevice);
			
			//Start BLE communication with SRM device
			mBleManager.requestBuildVersionProperties();
		} else {
            onBleServicesFailed(false);
		}
	}
	
	@Override
	public void onBleServicesFailed(boolean isRecovery) {
		// Clears test targeting, drops the link and restarts scanning before notifying listeners.
		// Only a failure during recovery also asks the UI to show the reset dialog.
		setConnectToTestSrm(false);
		bleDisconnect();
		bleRestartScanning();
		for (BleConnectionStateListener listener : mBleConnStateListeners) {
            listener.onBleServicesFailed(isRecovery);
		}
		
        if (isRecovery) {
        	for (UserInteractionListener listener : mUserInteractionListeners) {
				listener.onShowResetSrmDialog();
        	}
        }
	}

	@Override
	public void onBleEnableNotificationSuccess(BleConfig.BleCharacteristicType type) {
		for (BleConnectionStateListener listener : mBleConnStateListeners) {
			listener.onBleEnableNotificationSuccess(type);
		}
	}

	@Override
	public void onBleEnableNotificationFailed(BleConfig.BleCharacteristicType type) {
		// A notification that cannot be enabled ends the connection; scanning restarts so the
		// device can be found again.
		bleDisconnect();
		bleRestartScanning();
        for (BleConnectionStateListener listener : mBleConnStateListeners) {
            listener.onBleEnableNotificationFailed(type);
        }
	}

    /*
     * Scanning and connection 
     */
    
	public void bleStartScanning() {
		// Unless the state is already SEARCHING, it is reset to IDLE; the scanner's start
		// callbacks then move IDLE to SEARCHING.
		if (mConnectionState != SrmConnectionState.SEARCHING) {
        	setConnectionState(SrmConnectionState.IDLE);
        }
		// Nothing starts when GPS is off or there is no scanner, so the state stays IDLE.
		if (mBleScanner != null && GpsUtils.isGpsEnabled(mContext)) {
			mTestController.isTestModeEnabled();
			mBleScanner.startScanUI(true, 600000);
		}
	}

	public void bleStopScanning() {
		bleStopScanning(true);
	}

    public void bleStopScanning(boolean isStopScan) {
    	// Calls into the scanner only when a scan is running or pending. Passing isStopScan false
    	// keeps the SEARCHING state for internal stops.
    	if (mBleScanner != null && (mBleScanner.isScanning() || mBleScanner.isWaitingToScan())) {
            mBleScanner.stopScanUI(isStopScan);
        }
        if (isStopScan && mConnectionState == SrmConnectionState.SEARCHING) {
        	setConnectionState(SrmConnectionState.IDLE);
        }
	}

	public boolean isWaitingToScan() {
		if (mBleScanner != null) {
			return mBleScanner.isWaitingToScan();
		}
		return false;
	}

	public void bleRestartScanning() {
		bleRestartScanning(false);
    }

    public void bleRestartScanning(boolean force) {
    	// Without force, a running scan is kept and only the state is set to SEARCHING. Otherwise
    	// the scan is stopped without the IDLE reset and started again.
    	if (mBleScanner.isScanning() && !force) {
    		setConnectionState(SrmConnectionState.SEARCHING);
    	} else {
    		bleStopScanning(false);
            bleStartScanning();
    	}
    }

	public boolean bleConnect(BleDevice device) {
        // Returns false without a manager or device, and the state does not change.
        if (mBleManager == null || device == null) {
            return false;
        }
        boolean result = mBleManager.connectGattUI(device);
		if (result) {
			// The state becomes CONNECTING only when the manager accepted the connect request.
			setConnectionState(SrmConnectionState.CONNECTING, device);
		}
		return result;
	}
	
	public void bleDisconnect() {
		if (mBleManager != null) {
			LogUtils.d(TAG, "BleManager#bleDisconnect()");
			mBleManager.disconnect();
		}
	}

	/**
	 * Request device state and device properties by getting the build version.
	 */
	public void requestStateAndProperties() {
        // Needs a connected device. The build version string saved by onGetBuildVersionSuccess is
        // converted to a number for the BLE manager.
        if (mActiveDevice == null) {
            return;
        }
		int buildVersion = BuildUtils.getBuildVersion(mActiveDevice.getBuildVersion());
		mBleManager.requestStateAndProperties(buildVersion);
	}
	
	/**
	 * Start time sync if device id on session is equal to active device.
	 * First sync is started if the session state is initialized.
	 * Requests lower connection interval for more reliable transportation.
	 * @return true if successful
	 */
	public boolean startTimeSyncIfRequired() {
        if (mActiveDevice != null && mActiveSession != null) {
            boolean requestTimeSync = false;
            SessionState sessionState = mActiveSession.getStateEnum();
            // Only a session owned by the active device counts, meaning its SRM id equals the
            // device's database id. An INITIALIZED session needs the first sync; an already
            // TIME_SYNCED session is marked ready without a sync, and the method then returns
            // false.
            if (mActiveDevice.getId() == mActiveSession.getSrmId()) {
                if (sessionState == SessionState.INITIALIZED) {
                    requestTimeSync = true;
                } else if (sessionState == SessionState.TIME_SYNCED) {
            		setReadyToRecord(true);
                }
            }
            if (requestTimeSync) {
            	// Scanning pauses and connection priority is raised for the sync.
            	// onBleTimeSyncCompleted sets priority back to balanced and restarts scanning. The
            	// session's subtract time is passed as the local correction.
            	bleStopScanning(false);
            	mBleManager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            	long localCorrectionTimeMs = mActiveSession.getSubtractTimeMs();
            	return mBleManager.requestTimeSyncStart(BleTimeSyncType.FIRST_SYNC, 
            			localCorrectionTimeMs);
            }
        }
		return false;
	}

	/**
	 * Set the connection state ready to record if active session is time synced.
	 * @return true if successful
	 */
	public boolean setConnectionStateAsReadyToRecord() {
        // Only a TIME_SYNCED session makes the device ready; any other state, or no session,
        // returns false and changes nothing.
        if (mActiveSession != null && mActiveSession.getStateEnum() == SessionState.TIME_SYNCED) {
            setReadyToRecord(true);
            return true;
        }
        return false;
    }

	/**
	 * Check if ready to record.
	 * @return boolean
	 */
	public boolean isReadyToRecord() {
		return mIsReadyToRecord;
	}

	/**
	 * Update SRM state when becoming ready to record.
	 * @param isReady boolean
	 */
    public void setReadyToRecord(boolean isReady) {
		// The flag is set before the state broadcast, so setConnectionState sends the new value to
		// state listeners; ready listeners are told afterwards.
		mIsReadyToRecord = isReady;
        setConnectionState();
        for (ReadyToRecordListener listener : mReadyToRecordListeners) {
            listener.onReadyToRecordChanged(mIsReadyToRecord);
		}        
    }
	

	public void setConnectionState() {
		// Re-sends the current state so listeners receive the changed ready flag.
		setConnectionState(mConnectionState);
	}
    
    public void setConnectionState(SrmConnectionState connectionState) {
       setConnectionState(connectionState, null);
    }

	public void setConnectionState(SrmConnectionState connectionState, BleDevice bleDevice) {
		// Listeners get the previous and new state plus the ready flag. They are called even when
		// the state does not change, which is how setConnectionState() publishes a new ready flag.
		SrmConnectionState lastState = mConnectionState;
		mConnectionState = connectionState;
		for (SrmConnectionStateListener listener : mSrmStateListeners) {
			listener.setConnectionState(lastState, mConnectionState, mIsReadyToRecord, bleDevice);
        }
	}

	/**
	 * Get SrmConnectionState.
	 * @return SrmConnectionState enum
	 */
	public SrmConnectionState getSrmState() {
		return mConnectionState;
	}

	/**
	 * Get SrmDevice object.
	 * @return SrmDevice object
	 */
	public SrmDevice getActiveDevice() {
		return mActiveDevice;
	}

	/**
	 * Set active SrmDevice.
	 * @param device SrmDevice object
	 */
	public void setActiveDevice(SrmDevice device) {
		mActiveDevice = device;
	}

	/**
	 * Get last connected SrmDevice object.
	 * @return SrmDevice object
	 */
	public SrmDevice getLastConnectedDevice() {
		return mLastConnectedDevice;
	}

	/**
	 * Update last connected SrmDevice object.
	 * @param device SrmDevice object
	 */
	public void setLastConnectedDevice(SrmDevice device) {
		mLastConnectedDevice = device;
	}
	
	public void refreshLastConnectedDevice() {
		// With a connected device, its row is reloaded from the database and becomes both the
		// active and the last connected device. Without one, the last connected device is read
		// from preferences.
		if (mActiveDevice != null) {
			mActiveDevice = mDbManager.getSrmDevice(mActiveDevice.getId());
			setLastConnectedDevice(mActiveDevice);
		} else {
			setLastConnectedDevice(PrefUtils.getLastConnectedSrm(mContext));
		}
	}

	public SrmSession getActiveSession() {
		return mActiveSession;
	}
	
	public void setActiveSession(SrmSession session) {
		mActiveSession = session;
	}
	
	/**
	 * Refresh the last active session with the current session.
	 */
	public void refreshActiveSession() {
		if (mActiveSession != null) {
			// Replaces the in-memory session with a fresh database read of the same id, so changes
			// that were never saved are not kept.
			mActiveSession = mDbManager.getSrmSession(mActiveSession.getId());
		}
	}
	
	/**
	 * Close last active session if session state is not finished.
	 * Skip if session is already finished.
	 */
	public void finishActiveSession() {
		// Already finished sessions are left alone, so calling this twice writes once.
		if (mActiveSession != null && mActiveSession.isNotFinished()) {
			mActiveSession.setStateEnum(SessionState.FINISHED);
			mDbManager.saveSrmSession(mActiveSession);
		}
	}

	/**
	 * Get the session used for syncing.
	 * @return the session connected to the device to synchronise.
	 */
	public SrmSession getSyncSession() {
		return mSyncSession;
	}

	/**
	 * Set the session used for syncing.
	 */
	public void setSyncSession(SrmSession syncSession) {
		mSyncSession = syncSession;
	}

	/**
	 * Create a session in the database for the active device with a given handleId
	 * and set it as the active session.
	 */
	public SrmSession createDbSession(int handleId, SessionType type, boolean isMaster) {
		// Requires mActiveDevice. The new session links to the device's database id and the given
		// server handle, and it replaces any existing active session.
		mActiveSession = SrmSession.create(mActiveDevice.getId(), handleId, type);
		mActiveSession.setIsMaster(isMaster);
		mDbManager.saveSrmSession(mActiveSession);
		return mActiveSession;
	}

	/**
	 * Get current active recording
	 */
	public SrmRecording getActiveRecording() {
		return mActiveRecording;
	}

	/**
	 * @param sessionId
	 * recording is linked to session
     */
	public SrmRecording createDbRecording(int sessionId, RecordingType recordingType) {
		// The new recording becomes the active recording and is saved at once, so it has an id
		// right away.
		mActiveRecording = SrmRecording.create(sessionId, recordingType);
		mDbManager.saveSrmRecording(mActiveRecording);
		return mActiveRecording;
	}

	/**
	 * Get number of recordings from active session.
	 * @return number of recordings
	 */
	public int getNumRecordingsInActiveSession() {
		// Only a started session is counted; any other state, or no session, gives 0.
		if (mActiveSession != null && mActiveSession.isStarted()) {
			return (int) mDbManager.getNumSrmRecordings(mActiveSession.getId());
		} else {
			return 0;
		}
	}

    /*
     * BleStateListener 
     */

	@Override
	public void onBleStateReadSuccess(BleDeviceState state, int requestCode) {
        // The command the BLE manager recorded for the last write is compared with the state just
        // read. toDeviceState expects RECORDING for START_RECORDING and IDLE for any other
        // command.
        BleStateCommand command = mBleManager.getRequestedStateCommand();
        if (command != null && state != toDeviceState(command)) {
            // On a mismatch the requested command is reset and the event is handled as a write
            // failure, which disconnects and restarts scanning; state listeners do not get the
            // read success.
            LogUtils.e(TAG, "Requested state: " + toDeviceState(command) + ", does not match the current state: " + state.mName);
            mBleManager.resetRequestedStateCommand();
            onBleStateWriteFailed(BleError.INTERNAL_ERROR, requestCode);
        } else {
			for (BleStateListener listener : mBleStateListeners) {
				listener.onBleStateReadSuccess(state, requestCode);
			}
        }

        // Device state switch
        switch (state) {
            case IDLE: {
                // IDLE after a START_RECORDING request means recording did not start. The UI gets
                // the recovery dialog with a flag saying whether the recovery session has
                // downloads pending. With no requested command, toDeviceState yields IDLE and no
                // dialog is shown.
                if (toDeviceState(command) == BleDeviceState.RECORDING) {
                    boolean hasRecs = hasRecordingsToDownloadInActiveDevice();
                    for (UserInteractionListener listener : mUserInteractionListeners) {
                        listener.onShowRecoveryDialog(hasRecs);
                    }
                }
                break;
            }
            case RECOVERY: {
                // RECOVERY after a CLEAR request asks the UI for the reset dialog.
                if (command == BleStateCommand.CLEAR) {
                    for (UserInteractionListener listener : mUserInteractionListeners) {
                        listener.onShowResetSrmDialog();
                    }
                }
                break;
            }
            default:
                break;
        }
        
		// Close/Finish session if device is not in recording state
		if (state == BleDeviceState.IDLE || state == BleDeviceState.RECOVERY) {
			if (mActiveSession != null && mActiveDevice != null 
					&& mActiveSession.getSrmId() == mActiveDevice.getId()) {
				if (mActiveSession.getStateEnum() == SessionState.INITIALIZED) {
					mActiveSession.setStateEnum(SessionState.FINISHED);
					mDbManager.saveSrmSession(mActiveSession);
				} else if (mActiveSession.isStarted()) {
					mActiveSession.setStateEnum(SessionState.FINISHED);
					setReadyToRecord(false);
					mDbManager.saveSrmSession(mActiveSession);
				}
			}
		}
    }

    public boolean hasRecordingsToDownloadInActiveDevice() {
        if (mActiveDevice != null) {
            // Besides answering, this makes the recovery session the active session whenever one
            // is found.
            SrmSession activeSession = getLastSessionForRecovery();
            if (activeSession != null) {
                boolean hasRecs = hasRecordingsToDownloadInActiveDevice(activeSession);
                setActiveSession(activeSession);
                return hasRecs;
            }
        }
        return false;
    }

    public boolean hasRecordingsToDownloadInActiveDevice(SrmSession activeSession) {
        if (mActiveDevice != null && activeSession != null
                && activeSession.getSrmId() == mActiveDevice.getId()) {
            SessionState state = activeSession.getStateEnum();
            // Check for specific session states
            if (state == SessionState.TIME_SYNCED || state == SessionState.STARTED || state == SessionState.FINISHED) {
                long numRecs = mDbManager.getNumSrmRecordingsByStates(activeSession.getId(), new RecordingState[] {
                        RecordingState.TO_BE_DOWNLOADED, RecordingState.DOWNLOAD_IN_PROGRESS});
                // Return true if not zero recordings
                return numRecs > 0;
            }
        }
        return false;
    }

    public BleDeviceState toDeviceState(BleStateCommand command) {
        // Only START_RECORDING maps to RECORDING; every other command, including null, maps to
        // IDLE.
        BleDeviceState state = BleDeviceState.IDLE;
        if (command == BleStateCommand.START_RECORDING) {
            state = BleDeviceState.RECORDING;
        }
        return state;
    }
    
	@Override
	public void onBleStateReadFailed(int requestCode) {
		for (BleStateListener listener : mBleStateListeners) {
			listener.onBleStateReadFailed(requestCode);
		}
	}

	@Override
	public void onBleStateWriteSuccess(BleStateCommand command, int requestCode) {
		// A start-recording write expects an active device. The state is then read back with the
		// same request code, and onBleStateReadSuccess checks it against the requested command.
		if (command == BleStateCommand.START_RECORDING) {
			// Set the remaining recording time to 4 hours
			mActiveDevice.setRemainingRecTimeInSec(14400L);
			// The recording flag is saved with the remaining time, so the stored device shows
			// recording before the state read confirms it.
			mActiveDevice.setIsRecording(true);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		
		for (BleStateListener listener : mBleStateListeners) {
			listener.onBleStateWriteSuccess(command, requestCode);
		}
		
		// Read state after a write was successfully completed
		mBleManager.requestState(requestCode);
	}

	@Override
	public void onBleStateWriteFailed(BleError error, int requestCode) {
		for (BleStateListener listener : mBleStateListeners) {
			listener.onBleStateWriteFailed(error, requestCode);
		}
		// A failed state write ends the connection and starts scanning again after listeners are
		// told.
		bleDisconnect();
		bleRestartScanning();
	}
	
    /*
     * BleSegmentListener 
     */

	@Override
	public void onBleGetSegmentsSuccess(long totalSizeInBytes, long startTime, long endTime, long sizeInBytes) {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleGetSegmentsSuccess(totalSizeInBytes, startTime, endTime, sizeInBytes);
		}
	}

	@Override
	public void onBleGetSegmentsFailed() {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleGetSegmentsFailed();
		}
	}

	/**
	 * Start sending audio segment time parameters to BleManager.
	 * @param context Context object
	 * @param activeSession Active SrmSession object
	 * @return AudioSegmentState enum
	 */
	public AudioSegmentState requestSetAudioSegments(Context context, SrmSession activeSession) {
		// ERROR from the download manager goes through onBleSetSegmentTimeFailed with
		// COMMAND_ERROR, which moves on to the next segment. The state is returned to the caller
		// in every case.
		AudioSegmentState state = mDlManager.setAudioSegmentsTime(context, activeSession);
		if (state == AudioSegmentState.ERROR) {
			onBleSetSegmentTimeFailed(BleError.COMMAND_ERROR);
		}
		return state;
	}
	
	public BleRequestResult requestGetAudioRecordings() {
		// On FAILED, segment listeners are told at once through onBleGetRecordingFailed; the
		// result is still returned.
		BleRequestResult result = mBleManager.requestGetAudioRecording();
		if (result == BleRequestResult.FAILED) {
			onBleGetRecordingFailed(BleError.COMMAND_ERROR);
		}
		return result;
	}
	
	public BleRequestResult requestSetAudioRecordings(int recordingId) {
		BleRequestResult result = mBleManager.requestSetAudioRecording(recordingId);
		if (result == BleRequestResult.FAILED) {
			onBleSetRecordingFailed(BleError.COMMAND_ERROR);
		}
		return result;
	}
	
	@Override
	public void onBleSetSegmentTimeSuccess(long startTime, long endTime, long offset, long sizeInBytes) {
		// A size of zero counts as a command error, so the segment is skipped and the next one is
		// tried. Otherwise the download manager records the segment before listeners hear of it,
		// and the next segment is requested with the running byte total.
		if (sizeInBytes > 0) {
			//Update audio segment listeners and add next
			mDlManager.onBleSetSegmentTimeSuccess(startTime, endTime, offset, sizeInBytes);
			for (BleSegmentListener listener : mBleSegmentListeners) {
				listener.onBleSetSegmentTimeSuccess(startTime, endTime, offset, sizeInBytes);
			}
			addNextAudioSegment(mDlManager.getTotalBytesToDownload());
		} else {
			onBleSetSegmentTimeFailed(BleError.COMMAND_ERROR);
		}
	}
	
	/**
	 * Creates the next audio segment from time parameters.
	 * On error, set segment time failed is called.
	 * On completion, all segments added is called.
	 * @param bytes total bytes to download
	 * @return AudioSegmentState enum
	 */
	private AudioSegmentState addNextAudioSegment(long bytes) {
		// COMPLETED reports that all segments were added, with the total bytes. ERROR goes back
		// through onBleSetSegmentTimeFailed, which asks for the next segment again, so a run of
		// failing segments is walked one after another.
		AudioSegmentState state = mDlManager.setNextAudioSegmentTime();
		if (state == AudioSegmentState.ERROR) {
			onBleSetSegmentTimeFailed(BleError.COMMAND_ERROR);
		} else if (state == AudioSegmentState.COMPLETED) {
			onBleAllSegmentsAdded(bytes);
		}
		return state;
	}
	
	@Override
	public void onBleSetSegmentTimeFailed(BleError error) {
		// On command error, continue with the next segment
		if (error == BleError.COMMAND_ERROR) {
			mDlManager.onBleSetSegmentTimeFailed(error);
			addNextAudioSegment(mDlManager.getTotalBytesToDownload());
		} else if (error == BleError.CONNECTION_ERROR) {
			bleDisconnect();
			bleRestartScanning();			
		}
		
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleSetSegmentTimeFailed(error);
		}
		
	}

	@Override
	public void onBleSetSegmentOffsetSuccess() {
		// The download manager hears of the offset before listeners, matching the order used for
		// segment times.
		mDlManager.onBleSetSegmentOffsetSuccess();
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleSetSegmentOffsetSuccess();
		}
	}

	@Override
	public void onBleSetSegmentOffsetFailed(BleError error) {
		// On command error, continue with the next segment
		if (error == BleError.COMMAND_ERROR) {
			mDlManager.onBleSetSegmentOffsetFailed(error);
			addNextAudioSegment(mDlManager.getTotalBytesToDownload());
		} else if (error == BleError.CONNECTION_ERROR) {
			// As with segment times, a connection error disconnects and rescans, and other errors
			// are only passed on.
			bleDisconnect();
			bleRestartScanning();
		}

		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleSetSegmentOffsetFailed(error);
		}
	}

	@Override
	public void onBleAllSegmentsAdded(long bytes) {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleAllSegmentsAdded(bytes);
		}
	}

	@Override
	public void onBleStartTransferSuccess() {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleStartTransferSuccess();
		}
	}

	@Override
	public void onBleStartTransferFailed() {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleStartTransferFailed();
		}
	}

	@Override
	public void onBleStopTransferSuccess() {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleStopTransferSuccess();
		}
		
		// After a transfer stops, the active session's handle is closed on the device with
		// REQUEST_CLOSE_ACTIVE_SESSION. The success callback then marks it closed, disconnects and
		// returns to IDLE.
		requestCloseActiveSession();
	}

	private BleRequestResult requestCloseActiveSession() {
		if (mActiveSession != null) {
			// Returns FAILED when there is no active session, and no request is sent.
			return mBleManager.requestCloseSession(mActiveSession.getSrmHandle(), REQUEST_CLOSE_ACTIVE_SESSION);
		}
		return BleRequestResult.FAILED;
	}
	
	/**
	 * Mark the active session handleClosed and save.
	 * @return boolean indicating success of the database save.
	 */
	private boolean closeActiveSessionHandle() {
		if (mActiveSession != null) {
			// Only the handle flag changes; the session state stays as it is.
			mActiveSession.setIsHandleClosed(true);
			return mDbManager.saveSrmSession(mActiveSession);
		}
		return false;
	}

	@Override
	public void onBleStopTransferFailed() {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleStopTransferFailed();
		}
	}

	@Override
	public void onBleGetRecordingSuccess(long startTime, long endTime, long offset, long sizeInBytes) {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleGetRecordingSuccess(startTime, endTime, offset, sizeInBytes);
		}
	}

	@Override
	public void onBleSetRecordingSuccess() {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleSetRecordingSuccess();
		}
	}

	@Override
	public void onBleSetRecordingFailed(BleError error) {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleSetRecordingFailed(error);
		}		
	}

	@Override
	public void onBleGetRecordingFailed(BleError error) {
		for (BleSegmentListener listener : mBleSegmentListeners) {
			listener.onBleGetRecordingFailed(error);
		}
	}

	/*
     * BlePropertyListener 
     */

	@Override
	public void onBleGetDeviceNameSuccess(String deviceName) {
		// The name is saved only when a device is connected; listeners are told either way.
		if (mActiveDevice != null) {
			mActiveDevice.setName(deviceName);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetDeviceNameSuccess(deviceName);
		}		
	}

	@Override
	public void onBleSetDeviceNameSuccess(String deviceName) {
		if (mActiveDevice != null) {
			mActiveDevice.setName(deviceName);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleSetDeviceNameSuccess(deviceName);
		}
	}

	@Override
	public void onBleRecordingStateChanged(boolean isRecording) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleRecordingStateChanged(isRecording);
		}
	}

	@Override
	public void onBleBatteryLevelSuccess(short batteryLevel, boolean isCharging) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleBatteryLevelSuccess(batteryLevel, isCharging);
		}
	}

	@Override
	public void onBleBatteryLevelTimeOut(BleDevice bleDevice) {
		startBatteryLevelPredictionTimer(bleDevice);
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleBatteryLevelTimeOut(bleDevice);
		}
	}

	@Override
	public void onSetBuildVersionSuccess(BleBuildType type) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onSetBuildVersionSuccess(type);
		}
	}

	@Override
	public void onGetBuildVersionSuccess(BleBuildType type, String buildVersion) {
		if (mActiveDevice != null) {
			// The type picks the field to update. Any other type saves the device unchanged.
			switch (type) {
				case BUILD_VERSION:
					mActiveDevice.setBuildVersion(buildVersion);
					break;
				case COMPAT_VERSION:
					mActiveDevice.setCompatVersion(buildVersion);
					break;
				case BOOTLOADER_VERSION:
					mActiveDevice.setBootLoaderVersion(buildVersion);
					break;
				default:
					break;
			}
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onGetBuildVersionSuccess(type, buildVersion);
		}		
	}

	@Override
	public void onSetHardwareRevisionSuccess() {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onSetHardwareRevisionSuccess();
		}
	}

	@Override
	public void onGetHardwareRevisionSuccess(String hwRev) {
		if (mActiveDevice != null) {
			// Kept on the in-memory device only; this handler does not save it.
			mActiveDevice.setHardwareRevision(hwRev);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onGetHardwareRevisionSuccess(hwRev);
		}
	}

	@Override
	public void onSetDeviceId() {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onSetDeviceId();
		}
	}

	@Override
	public void onGetDeviceId(long deviceId) {		
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onGetDeviceId(deviceId);
		}
	}

	@Override
	public void onSetRemainingRecTime() {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onSetRemainingRecTime();
		}
	}

	@Override
	public void onGetRemainingRecTime(long remSec) {
		if (mActiveDevice != null) {
			// Stored on the in-memory device without a database save.
			mActiveDevice.setRemainingRecTimeInSec(remSec);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onGetRemainingRecTime(remSec);
		}		
	}

	@Override
	public void onSetRemainingBatTime() {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onSetRemainingBatTime();
		}
	}

	@Override
	public void onGetRemainingBatTime(int remMin) {
		if (mActiveDevice != null) {
			// Like the remaining recording time, this is not saved here.
			mActiveDevice.setRemainingBatTimeInMin(remMin);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onGetRemainingBatTime(remMin);
		}		
	}

	@Override
	public void onGetMultiUserMode(boolean isMultiUserMode) {
		if (mActiveDevice != null) {
			mActiveDevice.setIsMultiUser(isMultiUserMode);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onGetMultiUserMode(isMultiUserMode);
		}
	}
	
	@Override
	public void onSetMultiUserModeSuccess(Boolean isMultiUserMode) {
		// A null Boolean leaves the device untouched but is still passed to listeners.
		if (mActiveDevice != null && isMultiUserMode != null) {
			mActiveDevice.setIsMultiUser(isMultiUserMode);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onSetMultiUserModeSuccess(isMultiUserMode);
		}
	}
	
	@Override
	public void onBleGetSerialNumberSuccess(String serialNumber) {
		if (mActiveDevice != null) {
			mActiveDevice.setSerialNumber(serialNumber);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetSerialNumberSuccess(serialNumber);
		}
	}

	@Override
	public void onBlePeakLevelSuccess(short[] peakLevels, float volume) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBlePeakLevelSuccess(peakLevels, volume);
		}
	}
	
	@Override
	public void onBlePeakLevelTimeOut(BleDevice bleDevice) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBlePeakLevelTimeOut(bleDevice);
		}		
	}

	@Override
	public void onBleGetSSIDSuccess(String ssidAndPassword) {
		if (mActiveDevice != null) {
			String ssid = null;
			String password = null;
			// The text is split at the first ':' into network name and password, so "net:secret" gives "net"
			// and "secret". Without a colon the password is stored as null.
			if (ssidAndPassword.contains(":")) {
				String[] tokens = ssidAndPassword.split(":", 2);
				ssid = tokens[0];
				password = tokens[1];
			} else {
				ssid = ssidAndPassword;
			}
			mActiveDevice.setSSID(ssid);
			mActiveDevice.setWifiPassword(password);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetSSIDSuccess(ssidAndPassword);
		}	
	}

	@Override
	public void onBleSetSSIDSuccess() {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleSetSSIDSuccess();
		}	
	}

	@Override
	public void onBleGetAudioGainSuccess(int audioGain) {
		if (mActiveDevice != null) {
			mActiveDevice.setAudioGain(audioGain);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetAudioGainSuccess(audioGain);
		}
	}

	@Override
	public void onBleSetAudioGainSuccess(int audioGain) {
		if (mActiveDevice != null) {
			mActiveDevice.setAudioGain(audioGain);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleSetAudioGainSuccess(audioGain);
		}
	}

	@Override
	public void onBleGetFirmwareVersionSuccess(String firmwareVersion) {
		if (mActiveDevice != null) {
			mActiveDevice.setFirmwareVersion(firmwareVersion);
			mDbManager.saveSrmDevice(mActiveDevice);
		}
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetFirmwareVersionSuccess(firmwareVersion);
		}
	}

	@Override
	public void onBleGetPropertyFailed(BleConfig.BleCommandType type) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetPropertyFailed(type);
		}
	}
	
	@Override
	public void onBleSetPropertyFailed(BleConfig.BleCommandType type) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleSetPropertyFailed(type);
		}
	}

	@Override
	public void onBleGetPropertiesSuccess(BlePropertyListType type) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetPropertiesSuccess(type);
		}
	}

	@Override
	public void onBleGetPropertiesFailed(BlePropertyListType type) {
		for (BlePropertyListener listener : mBlePropertyListeners) {
			listener.onBleGetPropertiesFailed(type);
		}		
	}
	
	/*
     * BleSessionListener 
     */

    @Override
    public void onBleGetSessionsSuccess(int numSessions, int serverHandle, int requestCode) {
    	// Handle is reset after a close request
    	if (requestCode == REQUEST_RESET_HANDLE_AFTER_CLOSE) {
    		serverHandle = 0;
    	}
        // Only RECORDING and RECOVERY device states are handled here; in IDLE the result is only
        // forwarded. A request code of REQUEST_RESET_HANDLE_AFTER_CLOSE has already forced the
        // handle to 0, which skips the handle lookup.
        BleDeviceState currentState = mBleManager.getBleDeviceState();
        if (currentState != BleDeviceState.IDLE) {
            // In RECORDING with a positive handle, the database session for that handle and the
            // active device becomes active; mActiveDevice must be set for the lookup.
            if (currentState == BleDeviceState.RECORDING) {
                // Check if a session was requested before
                // Otherwise create a DB session
                if (serverHandle > 0) {
                    // Try using server handle to get session and update state
                    mActiveSession = mDbManager.getSrmSessionByHandleId(serverHandle, mActiveDevice.getId());
                    // A handle the database does not know yet gets a new session row: CALIBRATION
                    // when sessions were fetched after opening a calibration session, DEFAULT
                    // otherwise. For example, numSessions 1 makes it master, while 2 or more does
                    // not.
                    if (mActiveSession == null) {
                        SessionType sessionType = SessionType.DEFAULT;
                        if (requestCode == REQUEST_OPEN_CALIBRATION_SESSION) {
                            sessionType = SessionType.CALIBRATION;
                        }
                        boolean isMaster = (numSessions <= 1) ? true : false;
                        createDbSession(serverHandle, sessionType, isMaster);
                    } else {
                        // Continue active session
                        SessionState sessionState = mActiveSession.getStateEnum();
                        long numRecs = mDbManager.getNumSrmRecordings(mActiveSession.getId());
                        // A known session that is FINISHED but has recordings asks the UI to offer
                        // syncing it. A DATA_DISCARDED session has its handle closed on the
                        // device. Other states continue unchanged.
                        if (sessionState == SessionState.FINISHED && numRecs > 0) {
                        	for (UserInteractionListener listener : mUserInteractionListeners) {
								listener.onShowSyncActiveSession();
                        	}
                        } else if (sessionState == SessionState.DATA_DISCARDED) {
                            mBleManager.requestCloseSession(serverHandle, REQUEST_CLOSE_ACTIVE_SESSION);
                        }
                    }
                } else if (numSessions > 0) {
                	//When state is recording; join a session
                    boolean hasRecordings = hasRecordingsToDownloadInActiveDevice();
					// With no handle but sessions on the device, pending downloads lead to the
					// recovery dialog; the check has already made the recovery session active.
					if (hasRecordings) {
						for (UserInteractionListener listener : mUserInteractionListeners) {
							listener.onShowRecoveryDialog(hasRecordings);
						}
					} else if (requestCode != REQUEST_CLEAR_RECORDING_BEFORE_SYNC) {
                        // Unless sessions were fetched to clear before a sync, the last DEFAULT
                        // session of this device is checked. If checkCloseSession sends a close,
                        // the dialogs wait for the close result; otherwise the UI gets the join
                        // dialog in multi-user mode or the single user dialog.
                        SrmSession lastSession = mDbManager.getLastSrmSession(mActiveDevice.getId(), SessionType.DEFAULT);
                        boolean isCloseSession = (lastSession != null) ? checkCloseSession(lastSession) : false;
                        if (!isCloseSession) {
                            if (mActiveDevice.getIsMultiUser()) {
                                // Multiuser - Join session dialog
                            	for (UserInteractionListener listener : mUserInteractionListeners) {
									listener.onShowJoinSessionsDialog(numSessions);
	                        	}
                            } else {
                                // Single user dialog
                                for (UserInteractionListener listener : mUserInteractionListeners) {
									listener.onShowSingleUserDialog();
	                        	}
                            }
                        }
					}
                }
            } else if (currentState == BleDeviceState.RECOVERY) {
            	// In RECOVERY, mustShowRecoveryDialog loads and finishes the recovery session. If
            	// a dialog is due and a session was loaded, its handle is selected on the device
            	// and onBleSetSessionSuccess shows the dialog; otherwise the idle-with-sessions
            	// dialog is shown directly with false.
            	if (numSessions > 0 && requestCode != REQUEST_CLEAR_RECORDING_BEFORE_SYNC) {
            		boolean isMappedOrSessions = mustShowRecoveryDialog(numSessions, serverHandle);
                	if (isMappedOrSessions) {
                    	int handle;
                    	if (mActiveSession != null) {
                    		handle = mActiveSession.getSrmHandle();
                    		mBleManager.requestSetSession(handle);
                    	} else {
                    		callShowIdleWithSessionsDialog(false);
                    	}
                	} else {
                		callShowIdleWithSessionsDialog(false);
                	}
                }
            }
        }
        // Session listeners are called last, after every internal decision and dialog request.
        for (BleSessionListener listener : mBleSessionListeners) {
            listener.onBleGetSessionsSuccess(numSessions, serverHandle, requestCode);
        }
    }
    
    /**
     * Close the session handle if its handle is not closed yet and
     * its data is discarded or it has no recordings.
     * @param mappedSession SrmSession object
     * @return true if request success
     */
    private boolean checkCloseSession(SrmSession mappedSession) {
        if (mappedSession == null) {
            return false;
        }
    	if (!mappedSession.getIsHandleClosed()) {
            SessionState state = mappedSession.getStateEnum();
            long numRecs = mDbManager.getNumSrmRecordings(mappedSession.getId());
	    	// Example: a session with 0 recordings and an open handle is closed with
	    	// REQUEST_CLOSE_LAST_SESSION, and the method returns true. A closed handle, or a
	    	// session with recordings that is not DATA_DISCARDED, returns false without a request.
	    	if (state == SessionState.DATA_DISCARDED || numRecs == 0) {
	            mBleManager.requestCloseSession(mappedSession.getSrmHandle(), REQUEST_CLOSE_LAST_SESSION);
	            return true;
	        }
    	}
    	return false;
    }
    
    /**
     * Mark the session with the given handle as handle closed and finished.
     * @param serverHandle handle id
     * @return true if session handle closed
     */
    private boolean closeSession(int serverHandle) {
        if (mActiveDevice == null) {
        	return false;
        }
    	// False without a device or a matching row. The handle is always marked closed, but only
    	// an unfinished session changes state.
    	SrmSession mappedSession = mDbManager.getSrmSessionByHandleId(serverHandle, mActiveDevice.getId());
    	if (mappedSession != null) {
    		mappedSession.setIsHandleClosed(true);
    		if (mappedSession.isNotFinished()) {
    			mappedSession.setStateEnum(SessionState.FINISHED);
    		}
            mDbManager.saveSrmSession(mappedSession);
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Get the last time synced, started or finished session of the active device
	 * whose handle is not closed.
	 * @return SrmSession object or null
	 */
	private SrmSession getLastSessionForRecovery() {
		if (mActiveDevice == null) {
			return null;
		}
    	
		SessionState[] sessionStates = new SessionState[] {
				SessionState.TIME_SYNCED,
				SessionState.STARTED,
				SessionState.FINISHED
		};

        // A session whose handle is already closed is not offered for recovery, so null comes
        // back.
        SrmSession session = mDbManager.getSrmSessionByStates(sessionStates, mActiveDevice.getId());
        // Active session handle is not closed; continue with recovery
		return (session != null && !session.getIsHandleClosed()) ? session : null;
	}
	
    /**
     * Load the session for recovery as active session and mark it finished.
     * @param numSessions
     * @param serverHandle
     * @return true if the recovery dialog must be shown.
     */
	public boolean mustShowRecoveryDialog(int numSessions, int serverHandle) {
        // Reset current session state
        setActiveSession(null);

        // Get last active session for later use in dialogs
        if (mSyncSession == null) {
            // A sync session set through setSyncSession wins over the database lookup. It is used
            // once, since it is cleared right after.
            mSyncSession = getLastSessionForRecovery();
        }
        setActiveSession(mSyncSession);
        mSyncSession = null;
        
        // If not null, mark last session state as finished
        if (mActiveSession != null) {
            // The loaded session is finished before the decision, whatever its previous state.
            mActiveSession.setStateEnum(SessionState.FINISHED);
            mDbManager.saveSrmSession(mActiveSession);
        }

        // Example: 0 sessions gives false and 3 gives true. With exactly 1, the answer is whether
        // the loaded session has recordings to download, or true when no session was loaded.
        if (numSessions == 0) {
        	return false;
        } else if (numSessions > 1) {
        	return true;
        } else {
        	// When no active session is loaded from database, show the dialog
            // When number of recordings > 0, show the dialog
        	if (mActiveSession != null) {
        		return hasRecordingsToDownloadInActiveDevice(mActiveSession);
        	}
        }
        return true;
	}

	public void callShowIdleWithSessionsDialog(boolean hasSessions) {
		for (UserInteractionListener listener : mUserInteractionListeners) {
			listener.onShowIdleWithSessionsDialog(hasSessions);
    	}
	}

	@Override
	public void onBleGetSessionsFailed() {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleGetSessionsFailed();
		}
	}

	@Override
	public void onBleOpenSessionSuccess(int numSessions, int serverHandle, int requestCode) {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleOpenSessionSuccess(numSessions, serverHandle, requestCode);
		}
		// Sessions are fetched again with the same request code, so onBleGetSessionsSuccess can
		// tell a calibration open from others.
		mBleManager.requestGetSessions(requestCode);
	}

	@Override
	public void onBleOpenSessionFailed() {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleOpenSessionFailed();
		}
		// A failed open ends the connection after listeners are told.
		bleDisconnect();
		bleRestartScanning();			
	}

	@Override
	public void onBleCloseSessionSuccess(int serverHandle, int requestCode) {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleCloseSessionSuccess(serverHandle, requestCode);
		}
		
		// REQUEST_CLOSE_ACTIVE_SESSION ends the connection: the handle is marked closed, the link
		// drops and the state becomes IDLE. REQUEST_CLOSE_LAST_SESSION marks that handle's session
		// closed and finished, then fetches sessions again so the session dialogs can follow.
		if (requestCode == REQUEST_CLOSE_ACTIVE_SESSION) {
			closeActiveSessionHandle();
			bleDisconnect();
			setConnectionState(SrmConnectionState.IDLE);
		} else if (requestCode == REQUEST_CLOSE_LAST_SESSION) {
			closeSession(serverHandle);
			mBleManager.requestGetSessions();
		}
	}

	@Override
	public void onBleCloseSessionFailed(BleError error, int serverHandle, int requestCode) {
		// Priority goes back to balanced on any close failure, before listeners are told.
		mBleManager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleCloseSessionFailed(error, serverHandle, requestCode);
		}
		
		// After a command error on a last-session close, the session is still marked closed
		// locally and sessions are fetched with REQUEST_RESET_HANDLE_AFTER_CLOSE, so the handle is
		// treated as 0. Other errors on that request disconnect and rescan; failures for other
		// request codes are only forwarded.
		if (error == BleError.COMMAND_ERROR) {
			if (requestCode == REQUEST_CLOSE_LAST_SESSION) {
				closeSession(serverHandle);
				mBleManager.requestGetSessions(REQUEST_RESET_HANDLE_AFTER_CLOSE);
			}
		} else {
			if (requestCode == REQUEST_CLOSE_LAST_SESSION) {
				bleDisconnect();
				bleRestartScanning();
			}
		}
	}

	@Override
	public void onBleTimeSyncStarted(BleTimeSyncType type) {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleTimeSyncStarted(type);
		}
	}
	
	@Override
	public void onBleTimeSyncCompleted(BleTimeSyncType type) {
		mBleManager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        // Only the first sync changes the session to TIME_SYNCED and makes it ready; later syncs
        // only restore priority and notify.
        if (type == BleTimeSyncType.FIRST_SYNC) {
            Log.d(TAG, "Ready to record!");
            if (mActiveSession != null) {
                mActiveSession.setStateEnum(SessionState.TIME_SYNCED);
                mDbManager.saveSrmSession(mActiveSession);
                setConnectionStateAsReadyToRecord();
            }
            // Reports success for the name and connect steps to the test controller.
            mTestController.requestSendOk(BleTestCommand.SRM_NAME);
            mTestController.requestSendOk(BleTestCommand.SRM_CONNECT);
        }

        for (BleSessionListener listener : mBleSessionListeners) {
            listener.onBleTimeSyncCompleted(type);
        }
		
		// Scanning resumes after the first sync, since startTimeSyncIfRequired paused it. After
		// other sync types it resumes only in test mode.
		if (type == BleTimeSyncType.FIRST_SYNC) {
			bleStartScanning();
		} else if (mTestController.isTestModeEnabled())  {
			bleStartScanning();
		}
	}

	@Override
	public void onBleTimeSyncFailed(BleTimeSyncType type) {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleTimeSyncFailed(type);
		}
		// A failed sync drops the link and rescans; the session keeps its current state.
		bleDisconnect();
		bleRestartScanning();		
	}

	@Override
	public void onBleSetSessionSuccess(int serverHandle, int requestCode) {
		for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleSetSessionSuccess(serverHandle, requestCode);
		}
        
		// Show the correct dialog that includes number of sessions
		boolean hasSessions = true;
        showSetSessionDialog(hasSessions);
	}

    @Override
    public void onBleSetSessionFailed(BleError error, int serverHandle, int requestCode) {
    	for (BleSessionListener listener : mBleSessionListeners) {
			listener.onBleSetSessionFailed(error, serverHandle, requestCode);
		}
    	
        if (error == BleError.COMMAND_ERROR) {
        	// Show normal dialog despite 0 sessions
        	showSetSessionDialog(false);
        } else if (error == BleError.CONNECTION_ERROR) {
            bleDisconnect();
            bleRestartScanning();           
        }
    }
    
    private void showSetSessionDialog(boolean hasSessions) {
    	// IDLE shows the idle-with-sessions dialog and RECOVERY the recovery dialog; any other
    	// device state shows nothing.
    	BleDeviceState state = mBleManager.getBleDeviceState();
    	if (state == BleDeviceState.IDLE) {
	    	for (UserInteractionListener listener : mUserInteractionListeners) {
				listener.onShowIdleWithSessionsDialog(hasSessions);
	    	}
    	} else if (state == BleDeviceState.RECOVERY) {
	    	for (UserInteractionListener listener : mUserInteractionListeners) {
				listener.onShowRecoveryDialog(hasSessions);
	    	}
    	}
    }

	/*
     * Listeners 
     */
	
	public void registerBleScanListener(BleScanListener listener) {
        // Duplicates are ignored, so each registered listener is called once per event.
        if (!mBleScanListeners.contains(listener)) {
        	mBleScanListeners.add(listener);
        }
	}
	
	public void unregisterBleScanListener(BleScanListener listener) {
		// Loops until no copy is left, since List.remove drops only the first match.
		while (mBleScanListeners.contains(listener)) {
			mBleScanListeners.remove(listener);
		}
	}
	
	public void registerSrmStateListener(SrmConnectionStateListener listener) {
		if (!mSrmStateListeners.contains(listener)) {
			mSrmStateListeners.add(listener);
		}
	}
	
	public void unregisterSrmStateListener(SrmConnectionStateListener listener) {
        while (mSrmStateListeners.contains(listener)) {
            mSrmStateListeners.remove(listener);
        }
	}

	public void registerBleConnStateListener(BleConnectionStateListener listener) {
        if (!mBleConnStateListeners.contains(listener)) {
        	mBleConnStateListeners.add(listener);
        }
	}
	
	public void unregisterBleConnStateListener(BleConnectionStateListener listener) {
		while (mBleConnStateListeners.contains(listener)) {
			mBleConnStateListeners.remove(listener);
		}
	}
	
	public void registerBleStateListener(BleStateListener listener) {
        if (!mBleStateListeners.contains(listener)) {
        	mBleStateListeners.add(listener);
        }
	}
	
	public void unregisterBleStateListener(BleStateListener listener) {
		while (mBleStateListeners.contains(listener)) {
			mBleStateListeners.remove(listener);
		}
	}
	
	public void registerBlePropertyListener(BlePropertyListener listener) {
        if (!mBlePropertyListeners.contains(listener)) {
        	mBlePropertyListeners.add(listener);
        }
	}
	
	public void unregisterBlePropertyListener(BlePropertyListener listener) {
		while (mBlePropertyListeners.contains(listener)) {
			mBlePropertyListeners.remove(listener);
		}
	}
	
	public void registerBleSessionListener(BleSessionListener listener) {
        if (!mBleSessionListeners.contains(listener)) {
        	mBleSessionListeners.add(listener);
        }
	}
	
	public void unregisterBleSessionListener(BleSessionListener listener) {
		while (mBleSessionListeners.contains(listener)) {
			mBleSessionListeners.remove(listener);
		}
	}
	
	public void registerSegmentListener(BleSegmentListener listener) {
        if (!mBleSegmentListeners.contains(listener)) {
        	mBleSegmentListeners.add(listener);
        }
	}
	
	public void unregisterSegmentListener(BleSegmentListener listener) {
		while (mBleSegmentListeners.contains(listener)) {
			mBleSegmentListeners.remove(listener);
		}
	}
	
	public void registerReadyToRecordListener(ReadyToRecordListener listener) {
		if (!mReadyToRecordListeners.contains(listener)) {
			mReadyToRecordListeners.add(listener);
		}
	}
	
	public void unregisterReadyToRecordListener(ReadyToRecordListener listener) {
		while (mReadyToRecordListeners.contains(listener)) {
			mReadyToRecordListeners.remove(listener);
		}
	}

	public void registerUserInteractionListener(UserInteractionListener listener) {   
		if (!mUserInteractionListeners.contains(listener)) {
			mUserInteractionListeners.add(listener);
		}                
	}

	public void unregisterUserInteractionListener(UserInteractionListener listener) {
		while (mUserInteractionListeners.contains(listener)) {
			mUserInteractionListeners.remove(listener);
		}                
	}
	
	public static synchronized SRMManager getInstance(Context context) {
		if (mInstance == null) {
			// Stores the application context, so the shared instance is not tied to the caller's
			// context.
			mInstance = new SRMManager(context.getApplicationContext());
		}
		return mInstance;
	}
	
	public boolean addExistingSession(String videoName) {
		// The video must already exist in the MP4 folder under the given name plus the MP4
		// extension. Otherwise the method returns false and nothing is written.
		File videoDir = FileUtils.getFolder(FileConfig.VIDEO_MP4, true);
        File videoFile = new File(videoDir, videoName + FileConfig.VIDEO_MP4.mExt);
        if (!videoFile.exists()) {
        	return false;
        }
		
        // -1 for the SRM id and the handle links the session to no device. The session is saved as
        // FINISHED first, so the recording below can refer to its id.
        SrmSession session = SrmSession.create(-1, -1, SessionType.DEFAULT);
        session.setStateEnum(SessionState.FINISHED);
        mDbManager.saveSrmSession(session);
        
        // Thumbnail and audio paths come from FileUtils, built from the video file with the
        // thumbnail and Opus extensions.
        File videoThumb = FileUtils.getFileWithExtension(videoFile, FileConfig.VIDEO_THUMB_EXT);
        File audioFile = FileUtils.getFileWithExtension(videoFile, FileConfig.OPUS_EXT);
        
        int videoDur = VideoUtils.getVideoDurationInMs(mContext, videoFile);
        // The recording date is parsed from the video name by DateHelper, and the duration is read
        // from the file.
        Date date = DateHelper.getDateTime(videoName);
        
        SrmRecording recording = SrmRecording.create(session.getId(), RecordingType.VIDEO);
        // The recording is stored directly as SYNCED, with the video, thumbnail and Opus paths
        // attached.
        recording.setStateEnum(RecordingState.SYNCED);
        recording.setVideoPath(videoFile.getPath());
        recording.setVideoPathThumb(videoThumb.getPath());
        recording.setFilePathOpus(audioFile.getPath());
        recording.setRecordingLengthMs(videoDur);
        recording.setDateAdded(date);
        mDbManager.saveSrmRecording(recording);
        
        return true;
	}
}
