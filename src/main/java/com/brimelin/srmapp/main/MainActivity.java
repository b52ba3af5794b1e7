/*
 * Hosts the main screens in a pager and drives the BLE conversation with an SRM device. Scan
 * events lead to an RSSI check and a connect. Version properties lead to a firmware check and a
 * state and properties request. Generic properties or a recording state lead to a session listing,
 * which decides whether to clear, open, reselect or time-sync a session. The adapters are
 * registered with SRMManager in onResume and unregistered in onPause. Screen changes go through
 * goToFragment, whose screen types are saved and restored with the instance state. SRMManager
 * user-interaction callbacks become dialogs, or direct actions in test mode, and most dialogs
 * share mVisibleDialog so they do not stack.
 */
package com.brimelin.srmapp.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseFragmentBle;
import com.brimelin.srmapp.BaseFragmentMain;
import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.SoundMeter;
import com.brimelin.srmapp.audio.resampler.LsrResampler;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.gallery.GalleryFragment;
import com.brimelin.srmapp.recording.SessionHelper;
import com.brimelin.srmapp.settings.SettingsActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.srm.listener.UserInteractionListener;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestAutomation;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.utils.CameraUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.DialogUtils;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;
import com.brimelin.srmapp.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements SrmConnectionStateListener, UserInteractionListener {

	public static final String TAG = "MainActivity";

	/**
	 * BLE request code given to every requestClear call in this class; onBleStateReadSuccess only
	 * starts recording from IDLE when the request code equals this value.
	 */
	public static final int REQUEST_CLEAR_BEFORE_START_RECORDING = 1;

	/**
	 * Bundle keys: the two screen types are written in onSaveInstanceState and read back in
	 * onCreate, while ARG_TARGET_SCREEN is read from intents arriving in onNewIntent.
	 */
	public static final String ARG_ACTIVE_FRAGMENT = "active_fragment";
	public static final String ARG_LAST_ACTIVE_FRAGMENT = "last_active_fragment";
	public static final String ARG_TARGET_SCREEN = "target_screen";

	/**
	 * Key under which the four split-background heights are saved, so heights set by fragments or
	 * calcSplitHeights survive recreation of the activity.
	 */
	public static final String ARG_LAYOUT_SPLIT_BG_HEIGHT = "layout_split_bg_height";

	private MainAdapter mMainAdapter;
	private MainViewPager mMainPager;
	/**
	 * Screen last moved to by goToFragment or restored from the bundle; it changes only when the
	 * pager really changes page, not when the target screen is already shown.
	 */
	private MainScreenType mActiveFragmentType;
	/**
	 * Screen that was active when goToFragment last ran, even if that call stayed on the same
	 * screen; fragments may also set it directly.
	 */
	private MainScreenType mLastActiveFragmentType;
	/**
	 * Passed to every setCurrentItem call; false makes page changes jump without a scroll
	 * animation.
	 */
	private boolean mPagerSmoothScroll = false;
	/**
	 * Set back to true on each onResume; openSettings clears it so the next onPause keeps scanning
	 * while the settings screen is in front.
	 */
	private boolean mStopScanningOnPause = true;

	/**
	 * Instances fetched through getInstance in onCreate; callbacks use mBleManager for direct BLE
	 * requests and mSRMManager for scanning, connecting and disconnecting.
	 */
	protected DatabaseManager mDbManager;
	protected BleManager mBleManager;
	/**
	 * Split modes that fragments read and change through the getters and setters below; both start
	 * as HALF_WAY_OPAQUE.
	 */
	protected BaseFragmentMain.TopSplitMode mTopSplitMode = BaseFragmentMain.TopSplitMode.HALF_WAY_OPAQUE;
	protected BaseFragmentMain.BottomSplitMode mBottomSplitMode = BaseFragmentMain.BottomSplitMode.HALF_WAY_OPAQUE;
	/**
	 * One height per SplitBgOrientationType, indexed by its mIndex; the length follows the enum,
	 * so each constant has a slot, and all slots read 0 until set.
	 */
	private int[] mLayoutBgSplitHeight = new int[SplitBgOrientationType.values().length];

	// Audio Level Measure functions
	private boolean mIsMeasuringAudioLevel = true;
	/**
	 * Receivers of audio levels, fed by the BLE peak-level callback and by the microphone loop,
	 * which keeps running while mIsMeasuringAudioLevel is true.
	 */
	private ArrayList<AudioLevelListener> mAudioLevelListeners = new ArrayList<>();

	/**
	 * Device ids the user dismissed in the unknown-SRM warning; those devices are not prompted
	 * again, and the list is emptied when a device passes the RSSI check and is connected.
	 */
	private List<Long> mDeviceIdsCancelled = new ArrayList<>();
	/**
	 * Time of the first device event seen while calibration is not completed, or -1 before one
	 * arrives; it opens the 3-second window before the closest device is checked.
	 */
	private long mFirstScanTime = -1;

	// Listener implementation for BLE stuff ===========================

	private BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {

		// Found and update events share one path, so a device rejected on its first event can
		// still be connected on a later update.
		@Override
		public void onBleDeviceFound(BleDevice device) {
			checkForScreenAndRssi(device);
		}

		@Override
		public void onBleDeviceUpdate(BleDevice device) {
			checkForScreenAndRssi(device);
		}

		// Connects or prompts only while mIsAllowedToConnect is set and the home or recording
		// screen is shown; the test-framework check at the end runs in every case. When
		// calibrated, the reporting device is checked directly. When not, nothing is checked for 3
		// seconds after the first event, and after that the closest device is checked instead.
		// Example: events at 0 ms and 2000 ms do nothing, and an event at 3500 ms checks the
		// closest device with the extra argument 1000.
		private void checkForScreenAndRssi(BleDevice device) {

			// Get the current screen type
			BaseFragmentMain activeFragment = mMainAdapter.getActiveFragment();
			// Stays null when no fragment is active, which fails both screen comparisons below.
			MainScreenType activeFragmentType = null;
			if(activeFragment != null) {
				activeFragmentType = MainScreenType.getType(activeFragment.getClass());
			}

			// If the current screen is Home or Recording
			// and we're allowed to connect
			if(mIsAllowedToConnect) {
				if(activeFragmentType == MainScreenType.HOME ||
						activeFragmentType == MainScreenType.RECORDING) {
					// Starts as DO_NOT_CONNECT, so an uncalibrated phone does nothing inside the
					// 3-second window or when no closest device is returned.
					SRMManager.RssiCheckType rssiCheckType = SRMManager.RssiCheckType.DO_NOT_CONNECT;
					BleDevice checkedDevice = device;
					if(isCalibrationCompleted() == true) {
						rssiCheckType = mSRMManager.checkRssiToConnect(device, false);
					} else {
						long currentTime = System.currentTimeMillis();
						if(mFirstScanTime < 0) {
							// Save first time
							mFirstScanTime = currentTime;
						}
						if(currentTime - mFirstScanTime > 3000) {
							// 3 seconds passed since first FOUND event
							// retrieve the nearest device and check the RSSI again
							BleDevice nearestDevice = BleScanner.getInstance(MainActivity.this).getClosestDevice(1);
							if(nearestDevice != null) {
								rssiCheckType = mSRMManager.checkRssiToConnect(nearestDevice, false, 1000);
								checkedDevice = nearestDevice;
							}
						}
					}

					// Any other result, such as DO_NOT_CONNECT, leaves scanning running and waits
					// for the next device event.
					if(rssiCheckType == SRMManager.RssiCheckType.ALLOWED_TO_CONNECT) {
						mDeviceIdsCancelled.clear();
						// The device whose RSSI was checked is connected, which is nearestDevice
						// when that check was made on it.
						mSRMManager.connectToBleDevice(checkedDevice, true);
					} else if(rssiCheckType == SRMManager.RssiCheckType.CONFIRM_CONNECT) {
						// A device the user already cancelled is not prompted again until a
						// successful connect clears the list.
						if(!mDeviceIdsCancelled.contains(checkedDevice.getDeviceId())) {
							// Scanning stops only when no dialog is up; if one is showing,
							// showUnknownSrmWarning also returns early, so neither the scan nor
							// the screen changes.
							if(mVisibleDialog == null || !mVisibleDialog.isShowing()) {
								mSRMManager.bleStopScanning();
							}
							showUnknownSrmWarning(checkedDevice);
						}
					}
				}
			}

			// Check for an SRM that is marked for tests
			mSRMManager.checkForTestFrameworkSrm(device, false);
		}
	};
	/**
	 * Acts on the SRM state after a state read: an idle SRM may start recording, a recording SRM
	 * has its sessions listed, and a failed read shows the communication error.
	 */
	private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {

		@Override
		public void onBleStateReadSuccess(BleDeviceState deviceState, int requestCode) {
			// If retrieving the properties failed earlier, the state is ignored and no further
			// request is sent from here.
			if(!mBleManager.wasRetrievingPropertiesSuccessful()) {
				// Cancel communication
				return;
			}

			switch(deviceState) {
				case IDLE:
					// Start recording when there is no unfinished active session
					SrmSession activeSession = mSRMManager.getActiveSession();
					// Recording starts only when no session is still open (none at all, or the
					// last one FINISHED or DATA_DISCARDED) and the read carries the clear request
					// code. Example: a phone session still in STARTED blocks the start even after
					// a clear.
					if((activeSession == null || activeSession.getStateEnum() == SessionState.FINISHED ||
							activeSession.getStateEnum() == SessionState.DATA_DISCARDED) && requestCode == REQUEST_CLEAR_BEFORE_START_RECORDING) {
						mBleManager.requestStartRecording();
					}
					break;
				case RECORDING:
					// Request the sessions on the SRM
					mBleManager.requestGetSessions();
					break;
			// Other states, RECOVERY among them, send no request from this callback.
			default:
				break;
			}
		}

		@Override
		public void onBleStateReadFailed(int requestCode) {
			showBleCommunicationError();
		}
	};
	/**
	 * Version properties are checked against the firmware rules before anything else is requested;
	 * generic properties lead to the session listing unless checkCalibration returns true.
	 */
	private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {

		@Override
		public void onBleGetPropertiesSuccess(BlePropertyListType blePropertyListType) {
			// A properties list was received from BLE device correctly
			if(blePropertyListType == BlePropertyListType.VERSION_PROPERTIES) {
				SrmDevice srmDevice = mSRMManager.getActiveDevice();
				// A true result means the version is acceptable, and state and properties are
				// requested at once. On false the listener decides: a declined major update or app
				// update drops the connection and rescans, while a declined minor update goes on
				// as if the version were fine.
				if(FirmwareUtils.checkFirmwareVersion(MainActivity.this, srmDevice, new FirmwareUtils.FirmwareListener() {
					@Override
					public void onMajorVersionCancelled() {
						// User cancelled the firmware version
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
					}

					@Override
					public void onMinorVersionCancelled() {
						mSRMManager.requestStateAndProperties();
					}

					@Override
					public void onAppUpdateCancelled() {
						// User cancelled the app update
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
					}
				})) {
					mSRMManager.requestStateAndProperties();
				}
			} else if(blePropertyListType == BlePropertyListType.GENERIC_PROPERTIES) {
				// When checkCalibration returns true, this callback sends no BLE request;
				// connecting resumes through the REQUEST_CALIBRATION result in onActivityResult.
				if(!checkCalibration()) {
					mBleManager.requestGetSessions();
				}
			}
		}

		@Override
		public void onBleGetPropertiesFailed(BlePropertyListType blePropertyListType) {
			showBleCommunicationError();
		}

		@Override
		public void onBlePeakLevelSuccess(short[] audioLevels, float averageLevelPercentage) {
			// averageLevelPercentage is passed on unchanged; unlike the microphone loop, no
			// scaling or clamping is applied here.
			for(AudioLevelListener listener : mAudioLevelListeners) {
				listener.onNewAudioLevel(averageLevelPercentage);
			}
		}
	};
	/**
	 * Handles session-level results: time-sync progress, the session listing that picks the next
	 * step, and the result of reselecting the active session.
	 */
	private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {

		@Override
		public void onBleTimeSyncStarted(BleTimeSyncType timeSyncType) {
			BaseFragmentMain activeFragment = mMainAdapter.getActiveFragment();
			// Only fragments extending BaseFragmentBle are told that a time sync started.
			if(activeFragment != null && activeFragment instanceof BaseFragmentBle) {
				((BaseFragmentBle) activeFragment).onBleTimeSyncStarted();
			}
		}

		@Override
		public void onBleTimeSyncCompleted(BleTimeSyncType bleTimeSyncType) {
			// Only the first sync ends the connection; other sync types leave the SRM connected.
			if(bleTimeSyncType == BleTimeSyncType.FIRST_SYNC) {
				mSRMManager.bleDisconnect();
			}
		}

		@Override
		public void onBleTimeSyncFailed(BleTimeSyncType bleTimeSyncType) {
			// Something went wrong, let the test framework know.
			mTestController.requestSendError(BleTestCommand.SRM_NAME);
			mTestController.requestSendError(BleTestCommand.SRM_CONNECT);
		}

		// Picks the next step from the SRM state and the listing. IDLE with no sessions clears the
		// SRM; IDLE with sessions first lets SRMManager check for recovery, then reselects the
		// phone's active session or shows the idle-with-sessions dialog. RECORDING syncs when a
		// handle above 0 exists, or opens a session when there are neither sessions nor a handle;
		// RECORDING with sessions but no handle does nothing here. RECOVERY acts only when the SRM
		// has no sessions.
		@Override
		public void onBleGetSessionsSuccess(int numSessions, int handle, int requestCode) {
			BleDeviceState bleDeviceState = mBleManager.getBleDeviceState();
			if(bleDeviceState == BleDeviceState.IDLE) {
				// Example: idle with 0 sessions sends a clear tagged
				// REQUEST_CLEAR_BEFORE_START_RECORDING, the code onBleStateReadSuccess requires
				// before it starts recording.
				if(numSessions == 0) {
					mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
				} else {
					mSRMManager.mustShowRecoveryDialog(numSessions, handle);

					SrmSession activeSession = mSRMManager.getActiveSession();
					if(activeSession != null) {
						// Reselects the phone's active session on the SRM by its stored SRM
						// handle; onBleSetSessionSuccess then disconnects if the SRM is recording.
						mBleManager.requestSetSession(activeSession.getSrmHandle());
					} else {
						// Since there doesn't seem to be an active session: open dialog anyway with options
						mSRMManager.callShowIdleWithSessionsDialog(false);
					}

				}
			} else if(bleDeviceState == BleDeviceState.RECORDING) {
				// An active session handle takes priority over opening a session. A session is opened only
				// when there are neither sessions nor a handle.
				if(handle > 0) {
					// There is still an active session handle, sync that session.
					mSRMManager.startTimeSyncIfRequired();
				} else if(numSessions == 0) {
					// If no sessions and no handle do open session.
					// (Recording is already active)
					mBleManager.requestOpenSession();
				}
			} else if (bleDeviceState == BleDeviceState.RECOVERY) {
				// Recovery with sessions still on the SRM is not handled in this callback.
				if(numSessions == 0) {
					// We are in recovery, but there are no sessions: clear the SRM.
					mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
				}
			}
		}

		@Override
		public void onBleGetSessionsFailed() {
			showBleCommunicationError();
		}

		// Disconnects only in RECORDING state; in any other state the connection stays open.
		@Override
		public void onBleSetSessionSuccess(int activeSessionHandle, int requestCode) {
			BleDeviceState bleDeviceState = mBleManager.getBleDeviceState();
			if(bleDeviceState == BleDeviceState.RECORDING) {
				// If in recording state, disconnect from SRM
				mSRMManager.bleDisconnect();
			}
		}

		// A failure to set the session is ignored; no dialog or retry follows from here.
		@Override
		public void onBleSetSessionFailed(BleError error, int srmSessionHandle, int requestCode) {
		}
	};

	static {
		// Runs once when the class is initialized, before any instance is created, so the opus JNI
		// library is loaded before onCreate; a failure caught here is only logged.
		try {
			System.loadLibrary("opus-jni");
		} catch (Exception e) {
			Log.e(TAG, "Could not load system library 'opus' and/or 'opus-jni'");
		}
	}

	// Override Interface functions and Base functions =================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the base class runs first, window flags are set before the layout is
		// inflated, and the pager and managers are ready before a start screen is chosen, because
		// goToFragment uses both the adapter and the pager.
		super.onCreate(savedInstanceState);

		// Make the app full screen
		Window window = getWindow();
		window.setStatusBarColor(Color.TRANSPARENT);
		setNavBarColor(mRes.getColor(R.color.srm_navbar_bottom));
		// Lays the content under the status and navigation bars and hides the status bar;
		// IMMERSIVE_STICKY lets a swipe show the bars for a moment before they hide again.
		setSystemUiVisibility(
				   View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar

		setContentView(R.layout.activity_main);

		// Initialize main adapter
		FragmentManager fm = getFragmentManager();
		mMainAdapter = new MainAdapter(fm);
		mMainPager = (MainViewPager) findViewById(R.id.pager_main);
		// Keeps two pages on each side of the current one alive, so moving between neighbouring
		// screens does not recreate them.
		mMainPager.setOffscreenPageLimit(2);
		mMainPager.setAdapter(mMainAdapter);

		// Get resources
		mRes = getResources();

		// Bind the process to Wi-Fi
		NetworkUtils.bindProcessToWifi(getApplication());

		// Retrieve data handler
		mDbManager = DatabaseManager.getInstance(this);
		mBleManager = BleManager.getInstance(this);

		// Restore state of activity if needed
		if(savedInstanceState != null) {
			// Restores what onSaveInstanceState stored; the saved array replaces the one created
			// by the field initializer.
			mActiveFragmentType = (MainScreenType) savedInstanceState.getSerializable(ARG_ACTIVE_FRAGMENT);
			mLastActiveFragmentType = (MainScreenType) savedInstanceState.getSerializable(ARG_LAST_ACTIVE_FRAGMENT);
			mLayoutBgSplitHeight = savedInstanceState.getIntArray(ARG_LAYOUT_SPLIT_BG_HEIGHT);

			// Pre-select correct screen
			if(mActiveFragmentType != null) {
				// Moves the pager directly instead of calling goToFragment, so
				// mLastActiveFragmentType keeps its restored value.
				mMainPager.setCurrentItem(mActiveFragmentType.mIndex, mPagerSmoothScroll);
			}
		} else {
			// Open the recording screen for a started session, otherwise the home screen
			SrmSession activeSession = mSRMManager.getActiveSession();
			// goToFragment here also sets mActiveFragmentType, which the restore branch takes from
			// the bundle instead.
			if(activeSession != null &&
					activeSession.getStateEnum() == SessionState.STARTED) {
				goToFragment(MainScreenType.RECORDING);
			} else {
				goToFragment(MainScreenType.HOME);
			}
		}

		// Check new firmware
		if(checkAppPreconditions()) {
			// And only if the app has all -required- permissions and locations
			checkFirmwareVersion(true);
		}

		// Determine camera mode
		CameraUtils.determineUseOfLegacyCamera(this);
		CameraUtils.determineDefaultVideoQuality(this);

		// Test runs start when this activity is launched with the boolean extra run_automated_test
		// set to true; a missing extra reads as false.
		Intent intent = getIntent();
		if (intent != null) {
			boolean runAutomaticTest = intent.getBooleanExtra("run_automated_test", false);
			if(runAutomaticTest) {
				runAutomatedTest();
			}
		}
	}

	/**
	 * Resamples ResampleTest.wav in the SRM wav folder from 44100 Hz to 48000 Hz into a sibling
	 * file with .rs.wav appended, such as ResampleTest.wav.rs.wav; init must come before resample,
	 * and destroy ends the resampler.
	 */
	private void resampleTest() {
		File folder = FileUtils.getFolder(FileConfig.SRM_WAV_EXT, true);
		File inFile = new File(folder, "ResampleTest.wav");
		File outFile = new File(inFile.getParent(), inFile.getName() + ".rs.wav");

		LsrResampler resampler = new LsrResampler();
		resampler.init(1, 44100.0, 48000.0);
		resampler.resample(inFile, outFile, null);
		resampler.destroy();
	}

	/**
	 * Correlates srm.wav against mobile.wav from the public Movies folder twice: first with the
	 * arguments 100 and 5000, then with -5100 and 5000.
	 */
	public void crossCorrelationTest() {
		File folderMovies = Environment
				.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES);
		FileUtils.getFolder(FileConfig.SRM_WAV_EXT, true);
		File fileSrm = new File(folderMovies, "srm.wav");
		File fileMobile = new File(folderMovies, "mobile.wav");
		AudioUtils.crossCorrelation(fileSrm, fileMobile, 100, 5000);
		AudioUtils.crossCorrelation(fileSrm, fileMobile, -5100, 5000);
	}

	/**
	 * Restarts the TestAutomation instance obtained for this activity.
	 */
	private void runAutomatedTest() {
		TestAutomation testAutomation = TestAutomation.getInstance(this);
		testAutomation.restart();
	}

	/**
	 * An intent carrying ARG_TARGET_SCREEN jumps to that screen and passes all its extras on as
	 * fragment arguments; intents without it change nothing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Go to specified screen
		if(intent != null) {
			MainScreenType targetScreenType = (MainScreenType) intent.getSerializableExtra(ARG_TARGET_SCREEN);
			if(targetScreenType != null) {
				goToFragment(targetScreenType, intent.getExtras());
			}
		}
	}

	/**
	 * Listeners are registered only when BLUETOOTH_SCAN is granted or the device runs API level Q
	 * or lower; otherwise nothing below runs, while onPause still unregisters the adapters.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Android 12+ (Api 31) or higher runtime permission required
		// Check BLUETOOTH_SCAN
		int apiVersion = Build.VERSION.SDK_INT;
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ||
				apiVersion <= Build.VERSION_CODES.Q) {
			// Reset on each resume, so a return from settings, which cleared the flag, stops
			// scanning again on the next pause.
			mStopScanningOnPause = true;
			mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
			mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
			mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
			mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
			mSRMManager.registerSrmStateListener(this);
			mSRMManager.registerUserInteractionListener(this);

			// Restart scanning if needed
			SrmSession activeSession = mSRMManager.getActiveSession();
			// A started session is first checked for a phone reboot; otherwise scanning restarts
			// under the state rules in bleRestartScanning.
			if(activeSession != null && activeSession.isStarted()) {
				checkPhoneRebootForSession(activeSession);
			} else {
				bleRestartScanning();
			}
			showStatusBarFragment();
		}
	}

	/**
	 * Resolves a started session after resume. In the same phone boot, the app marks itself ready
	 * to record, disconnects, and rescans if the screen allows it. After a reboot, the session is
	 * synchronized when the database holds SRM recordings for it; with none, it is marked
	 * FINISHED, saved, and scanning restarts. Example: 0 recordings after a reboot finishes the
	 * session without a sync.
	 */
	private void checkPhoneRebootForSession(SrmSession activeSession) {
		if(activeSession == null) {
			return;
		}

		if(SessionHelper.isSessionInSamePhoneBoot(activeSession)) {
			mSRMManager.setReadyToRecord(true);
			mSRMManager.bleDisconnect();
			BaseFragmentMain activeFragment = mMainAdapter.getActiveFragment();
			// No active fragment counts as allowing scans.
			if(activeFragment == null || activeFragment.allowBleScanning()) {
				mSRMManager.bleRestartScanning();
			}
		} else {
			// The phone was rebooted.
			// Synchronize the active session if it has recordings.
			long numRecordings = mDbManager.getNumSrmRecordings(activeSession.getId());
			if(numRecordings > 0) {
				SessionHelper.synchronizeSession(this, this, activeSession);
			} else {
				activeSession.setStateEnum(SessionState.FINISHED);
				mDbManager.saveSrmSession(activeSession);
				mSRMManager.bleRestartScanning();
			}
		}
	}

	/**
	 * Restarts scanning based on the connection state: idle, searching or connecting restart
	 * directly, a connected SRM is disconnected first, and any other state leaves scanning as it
	 * is.
	 */
	private void bleRestartScanning() {
		SrmConnectionState srmState = mSRMManager.getSrmState();
		if(srmState == SrmConnectionState.IDLE || srmState == SrmConnectionState.SEARCHING ||
				srmState == SrmConnectionState.CONNECTING) {
			mSRMManager.bleRestartScanning();
		} else if(srmState == SrmConnectionState.CONNECTED) {
			mSRMManager.bleDisconnect();
			mSRMManager.bleRestartScanning();
		}
	}

	/**
	 * Undoes onResume: time sync is stopped, scanning stops unless openSettings asked to keep it,
	 * all six listeners are unregistered and the microphone loop is told to end.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Stop time sync if it is in progress for an SRM.
		mBleManager.requestTimeSyncStop();

		if(mStopScanningOnPause) {
			mSRMManager.bleStopScanning();
		}
		mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
		mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
		mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
		mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
		mSRMManager.unregisterSrmStateListener(this);
		mSRMManager.unregisterUserInteractionListener(this);

		// Stop measuring the audio level
		stopMeasuringAudioLevel();
	}

	/**
	 * Stores the screen types and split heights that onCreate reads back, plus the GPS request
	 * flag under the literal key is_gps_requested.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save all changes
		if(outState != null) {
			// Active fragment
			outState.putSerializable(ARG_ACTIVE_FRAGMENT, mActiveFragmentType);
			outState.putSerializable(ARG_LAST_ACTIVE_FRAGMENT, mLastActiveFragmentType);
			// Whether GPS was requested
			outState.putBoolean("is_gps_requested", mIsGpsRequested);
			outState.putIntArray(ARG_LAYOUT_SPLIT_BG_HEIGHT, mLayoutBgSplitHeight);
		}
	}

	// Public functions ===========================

	public MainScreenType getActiveFragmentType() {
		return mActiveFragmentType;
	}

	public MainScreenType getLastActiveFragmentType() {
		return mLastActiveFragmentType;
	}

	public void setLastActiveFragmentType(MainScreenType lastActiveFragmentType) {
		mLastActiveFragmentType = lastActiveFragmentType;
	}

	/**
	 * Affects only the next onPause, because onResume sets the flag back to true.
	 */
	public void setStopScanningOnPause(boolean stop) {
		mStopScanningOnPause = stop;
	}

	/**
	 * Lets the current fragment delay the switch for its exit animations. If waitForAnimations
	 * returns true, continueSlow becomes false and the switch is left to the listener's
	 * onContinue; if it returns false, the switch happens at once. With no active fragment the
	 * switch is immediate. A request for the screen already shown returns without touching the
	 * last-screen type.
	 */
	public void goToFragmentUsingAnimations(MainScreenType fragmentType) {
		MainScreenType currentType = MainScreenType.NONE;
		BaseFragmentMain fragmentCurrent = mMainAdapter.getActiveFragment();
		if(fragmentCurrent != null) {
			currentType = MainScreenType.getType(fragmentCurrent.getClass());
		}
		if(fragmentCurrent != null && currentType == fragmentType) {
			// No need to change anything
			return;
		}

		// If fragment changes have to be slow, ask the active fragment.
		// If they don't have to wait, go to the fragment directly.
		boolean continueSlow = true;
		if(fragmentCurrent != null) {
			continueSlow = !fragmentCurrent.waitForAnimations(fragmentType, new OnWaitForAnimationListener() {
				@Override
				public void onContinue(MainScreenType fragmentType) {
					// Continue with changing the fragment
					goToFragment(fragmentType);
				}
			});
		}
		if(continueSlow) {
			goToFragment(fragmentType);
		}
	}

	public void goToFragment(MainScreenType fragmentType) {
		goToFragment(fragmentType, null);
	}

	/**
	 * Records the current screen as the last one. Then either hands args to the current fragment
	 * when it is already the target, or moves the pager and hands args to the fragment the adapter
	 * reports afterwards. mActiveFragmentType changes only on a real move, and args may be null,
	 * as from the one-argument overload.
	 */
	public void goToFragment(MainScreenType fragmentType, Bundle args) {
		// Save last type and get the active class
		Class<? extends BaseFragmentMain> activeClass = null;
		BaseFragmentMain activeFragment = mMainAdapter.getActiveFragment();
		if(activeFragment != null) {
			activeClass = activeFragment.getClass();
			mLastActiveFragmentType = MainScreenType.getType(activeClass);
		}

		// If we redirect to the fragment we are already
		// in, we don't need to change at all
		if(activeClass != null && activeClass.equals(fragmentType.mClass)) {
			// Update arguments based on where we are already
			activeFragment.setExtraArgs(args);
		} else {
			// Change the fragment to `fragmentType` and signal the update
			mMainPager.setCurrentItem(fragmentType.mIndex, mPagerSmoothScroll);
			// Read again after the move, because the fragment read earlier belongs to the old
			// page.
			activeFragment = mMainAdapter.getActiveFragment();
			mActiveFragmentType = fragmentType;

			if(activeFragment != null) {
				// Set arguments to fragment
				activeFragment.setExtraArgs(args);
			}
		}
	}

	// Interface functions ===========================

	@Override
	public void onShowSyncActiveSession() {
		SrmSession activeSession = mSRMManager.getActiveSession();
		if(activeSession != null && activeSession.getStateEnum() == SessionState.FINISHED) {
			// The active session is finished: synchronize it
			SessionHelper.synchronizeActiveSession(this, this);
		}
	}

	@Override
	public void onShowSingleUserDialog() {
		showSingleUserDialog();
	}

	/**
	 * Joining is offered while the SRM holds fewer than MAX_NUMBER_OF_SESSIONS; at or above the
	 * limit only clearing is offered. Test mode makes the same choice without a dialog, and counts
	 * of 0 or less do nothing.
	 */
	@Override
	public void onShowJoinSessionsDialog(int numSessions) {
		if(numSessions > 0) {
			if(numSessions < SRMManager.MAX_NUMBER_OF_SESSIONS) {
				if(mTestController.isTestModeEnabled()) {
					mBleManager.requestOpenSession();
				} else {
					showJoinSessionWarning();
				}
			} else {
				if(mTestController.isTestModeEnabled()) {
					mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
				} else {
					showMaxSessionsReachedWarning();
				}
			}
		}
	}

	/**
	 * After a phone reboot, an SRM with recordings still to download gets the sync-or-clear
	 * dialog, or sync without asking in test mode; with none left it gets the discard dialog even
	 * in test mode. Without a reboot, test mode clears the SRM directly and users see the discard
	 * dialog.
	 */
	@Override
	public void onShowRecoveryDialog(boolean forPhoneReboot) {
		if(forPhoneReboot) {
			if(mSRMManager.hasRecordingsToDownloadInActiveDevice()) {
				// The SRM still has recordings to synchronize.
				if(mTestController.isTestModeEnabled()) {
					SessionHelper.synchronizeActiveSession(this, this);
				} else {
					showRecoverSession();
				}
			} else {
				// There are no recordings on the SRM.
				showDiscardSession();
			}
		} else {
			if(mTestController.isTestModeEnabled()) {
				mBleManager.requestClear(MainActivity.REQUEST_CLEAR_BEFORE_START_RECORDING);
			} else {
				showDiscardSession();
			}
		}
	}

	/**
	 * Idle with sessions follows the same decision path as recovery.
	 */
	@Override
	public void onShowIdleWithSessionsDialog(boolean forPhoneReboot) {
		onShowRecoveryDialog(forPhoneReboot);
	}

	/**
	 * Test mode reports an error to the test framework instead of showing the dialog.
	 */
	@Override
	public void onShowResetSrmDialog() {
		if(mTestController.isTestModeEnabled()) {
			mTestController.requestSendError();
		} else {
			showResetSrmDialog();
		}
	}

	/**
	 * Only fragments extending BaseFragmentBle receive connection changes; other screens are not
	 * told.
	 */
	@Override
	public void setConnectionState(SrmConnectionState oldBleState, SrmConnectionState newBleState, boolean isReadyToRecord, BleDevice bleDevice) {
		// Forward connection state
		BaseFragmentMain activeFragment = mMainAdapter.getActiveFragment();
		if(activeFragment != null && activeFragment instanceof BaseFragmentBle) {
			((BaseFragmentBle) activeFragment).setConnectionState(oldBleState, newBleState, isReadyToRecord, bleDevice);
		}
	}

	// Other public functions ===========================

	public BaseFragmentMain.TopSplitMode getTopSplitMode() {
		return mTopSplitMode;
	}

	public void setTopSplitMode(BaseFragmentMain.TopSplitMode mode) {
		mTopSplitMode = mode;
	}

	public BaseFragmentMain.BottomSplitMode getBottomSplitMode() {
		return mBottomSplitMode;
	}

	public void setBottomSplitMode(BaseFragmentMain.BottomSplitMode mode) {
		mBottomSplitMode = mode;
	}

	/**
	 * Any orientation other than PORTRAIT reads the landscape slots. Example: portrait with BOTTOM
	 * reads index 1, landscape with TOP reads index 2.
	 */
	public int getSplitBgHeight(SplitBgType splitBgType) {
		if(DeviceUtils.getCurrentOrientation(mRes) == DeviceUtils.DeviceOrientation.PORTRAIT) {
			if(splitBgType == SplitBgType.TOP) {
				return mLayoutBgSplitHeight[SplitBgOrientationType.TOP_HALF_PORTRAIT.mIndex];
			} else {
				return mLayoutBgSplitHeight[SplitBgOrientationType.BOTTOM_HALF_PORTRAIT.mIndex];
			}
		} else {
			if(splitBgType == SplitBgType.TOP) {
				return mLayoutBgSplitHeight[SplitBgOrientationType.TOP_HALF_LANDSCAPE.mIndex];
			} else {
				return mLayoutBgSplitHeight[SplitBgOrientationType.BOTTOM_HALF_LANDSCAPE.mIndex];
			}
		}
	}

	/**
	 * Writes only the slot for the current orientation, so the other orientation's heights keep
	 * their earlier values.
	 */
	public void setSplitBgHeight(SplitBgType splitBgType, int height) {
		if(DeviceUtils.getCurrentOrientation(mRes) == DeviceUtils.DeviceOrientation.PORTRAIT) {
			if(splitBgType == SplitBgType.TOP) {
				mLayoutBgSplitHeight[SplitBgOrientationType.TOP_HALF_PORTRAIT.mIndex] = height;
			} else {
				mLayoutBgSplitHeight[SplitBgOrientationType.BOTTOM_HALF_PORTRAIT.mIndex] = height;
			}
		} else {
			if(splitBgType == SplitBgType.TOP) {
				mLayoutBgSplitHeight[SplitBgOrientationType.TOP_HALF_LANDSCAPE.mIndex] = height;
			} else {
				mLayoutBgSplitHeight[SplitBgOrientationType.BOTTOM_HALF_LANDSCAPE.mIndex] = height;
			}
		}
	}

	/**
	 * Fills all four slots from the display size. Dimensions are first put in portrait order;
	 * portrait halves get half the height plus half the soft navigation bar, and landscape halves
	 * get half the portrait width. Example: 1080×2340 with a 126 px bar gives 1170 + 63 = 1233 for
	 * both portrait slots and 540 for both landscape slots, and a 2340×1080 report is swapped to
	 * the same result.
	 */
	public void calcSplitHeights() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;

		// NOTE: In some cases the dimensions that Android gives us are swapped
		if(widthPixels > heightPixels) {
			widthPixels = metrics.heightPixels;
			heightPixels = metrics.widthPixels;
		}
		float softNavBarHeight = DeviceUtils.getSoftNavBarHeight(this);
		mLayoutBgSplitHeight[SplitBgOrientationType.TOP_HALF_PORTRAIT.mIndex] = (int)((heightPixels * 0.5f) + (softNavBarHeight * 0.5f));
		mLayoutBgSplitHeight[SplitBgOrientationType.BOTTOM_HALF_PORTRAIT.mIndex] = (int)((heightPixels * 0.5f) + (softNavBarHeight * 0.5f));
		mLayoutBgSplitHeight[SplitBgOrientationType.TOP_HALF_LANDSCAPE.mIndex] = (int)(widthPixels * 0.5f);
		mLayoutBgSplitHeight[SplitBgOrientationType.BOTTOM_HALF_LANDSCAPE.mIndex] = (int)(widthPixels * 0.5f);
	}

	// Private functions ===========================
	private void showStatusBarFragment() {
		// The active fragment decides whether the status bar shows; with no fragment the bar is
		// left unchanged. Dialog buttons call this after their actions.
		BaseFragmentMain fragment = mMainAdapter.getActiveFragment();
		if(fragment != null) {
			showStatusBar(fragment.mustShowStatusBar());
		}
	}

	/**
	 * The active fragment can block back navigation by returning false from canGoBack; with no
	 * fragment, back always proceeds.
	 */
	@Override
	public void onBackPressed() {
		// Ask the fragment if we may go back
		BaseFragmentMain currentFragment = mMainAdapter.getActiveFragment();
		boolean canGoBack = true;
		if(currentFragment != null) {
			canGoBack = currentFragment.canGoBack();
		}

		// If it may, go back
		if(canGoBack) {
			super.onBackPressed();
		}
	}

	/**
	 * Forwards every result to the active fragment first, then handles gallery, firmware,
	 * calibration and settings results. The REQUEST_SESSION_UPDATE check stands on its own and is
	 * not part of the else-if chain that begins with REQUEST_SESSION_UPDATE_AND_OPEN.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Signal active fragment
		BaseFragmentMain fragment = mMainAdapter.getActiveFragment();

		if(fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}

		// Handle incoming updates for the session list
		if(requestCode == GalleryFragment.REQUEST_SESSION_UPDATE) {
			// Trigger an arguments update
			Bundle args = new Bundle();
			args.putBoolean("refresh_sessions", true);
			goToFragment(MainScreenType.GALLERY, args);
		}
		if(requestCode == GalleryFragment.REQUEST_SESSION_UPDATE_AND_OPEN) {
			// Trigger an arguments update
			// Get the session id we want to return to
			int sessionId = -1;
			// Without data or a session_id extra the id stays -1, so the gallery is refreshed and
			// reset but no session opens; an id of 7 also adds open_session_gallery and session_id
			// 7.
			if(data != null) {
				sessionId = data.getIntExtra("session_id", -1);
			}
			Bundle args = new Bundle();
			args.putBoolean("refresh_sessions", true);
			args.putBoolean("reset_session_gallery", true);
			if(sessionId >= 0) {
				args.putBoolean("open_session_gallery", true);
				args.putInt("session_id", sessionId);
			}
			// Go back to the gallery
			goToFragment(MainScreenType.GALLERY, args);
		} else if(requestCode == REQUEST_FIRMWARE_UPDATE) {
			// Let the SRMManager know that we're allowed to connect
			SrmDevice lastConnectedDevice = mSRMManager.getLastConnectedDevice();
			// Connecting is allowed again only if the last device's firmware now passes the check,
			// made with no listener, and checkCalibration returns false; otherwise
			// mIsAllowedToConnect is left as it was.
			if(lastConnectedDevice != null && FirmwareUtils.checkFirmwareVersion(this, lastConnectedDevice, null)) {
				if(checkCalibration() == false) {
					mIsAllowedToConnect = true;
				}
			}
		} else if(requestCode == REQUEST_CALIBRATION) {
			// Whatever the result is, allow the SRM connect
			mIsAllowedToConnect = true;
		} else if(requestCode == 2) {
			if(resultCode == RESULT_OK) {
				// On settings saved, refresh gallery
				Bundle args = new Bundle();
				args.putBoolean("refresh_sessions", true);
				goToFragment(MainScreenType.GALLERY, args);
			}
		}

	}

	/**
	 * Only the base behaviour runs on configuration changes; split heights are not recalculated
	 * here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Audio Level Measure functions ===========================

	public void addAudioLevelListener(AudioLevelListener listener) {
		// Duplicates are not filtered, so a listener added twice is called twice per level.
		mAudioLevelListeners.add(listener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry.
	 */
	public void removeAudioLevelListener(AudioLevelListener listener) {
		mAudioLevelListeners.remove(listener);
	}

	/**
	 * Samples the microphone on a background thread until the flag turns false, the meter returns
	 * a negative amplitude or the thread is interrupted, and then stops the meter on that thread.
	 * If the meter fails to start, no thread is created.
	 */
	private void startMeasuringAudioLevel() {
		final SoundMeter soundMeter = new SoundMeter();
		if (!soundMeter.start()) {
			return;
		}

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while(mIsMeasuringAudioLevel) {
					final int amplitude = soundMeter.getAmplitude();
					if(amplitude < 0) {
						break;
					}
					// Each amplitude is scaled by 10 / 32767 and capped at 1.0, so a tenth of full
					// scale already reads as full: 1638 gives about 0.5, and 3277 or more gives
					// 1.0. Listeners are called on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Calculate the linear scale
							final float level = Math.min((float) amplitude / 32767f * 10f, 1.0f);
							for(AudioLevelListener listener : mAudioLevelListeners) {
								listener.onNewAudioLevel(level);
							}
						}
					});

					// Wait for a next loop
					try {
						// A 33 ms pause gives about 30 readings per second.
						Thread.sleep(33);
					} catch (InterruptedException e) {
						// Interruption ends the loop and also clears the shared flag.
						mIsMeasuringAudioLevel = false;
						break;
					}
				}

				soundMeter.stop();
			}
		});
		t.start();
	}

	/**
	 * Only clears the flag; the loop notices it on its next pass, up to one sleep later, and then
	 * stops the meter.
	 */
	private void stopMeasuringAudioLevel() {
		mIsMeasuringAudioLevel = false;
	}

	// Showing popups ===========================

	/**
	 * Shows a popup telling the user that only one
	 * user may connect its SRM to a single app/phone at a time
	 */
	private void showSingleUserDialog() {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		// Not cancelable, so OK is the only way out: it drops the connection, rescans and
		// reapplies the fragment's status-bar choice.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.multi_user_dialog_title)
				.setMessage(R.string.multi_user_dialog_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
						showStatusBarFragment();
					}
				}).create();
		mVisibleDialog.show();
	}

	/**
	 * Join opens a session on the SRM, and cancel drops the connection and rescans. Kept in
	 * mVisibleDialog, so the other guarded dialogs are skipped while it shows.
	 */
	private void showJoinSessionWarning() {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.join_session_title)
				.setMessage(R.string.join_session_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mBleManager.requestOpenSession();
						showStatusBarFragment();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
						showStatusBarFragment();
					}
				}).create();
		mVisibleDialog.show();
	}

	/**
	 * Shown at the session limit. Clearing uses the request code that onBleStateReadSuccess checks
	 * before starting recording, and cancel disconnects and rescans.
	 */
	private void showMaxSessionsReachedWarning() {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.max_sessions_title)
				.setMessage(R.string.max_sessions_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.clear_srm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
						showStatusBarFragment();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
						showStatusBarFragment();
					}
				}).create();
		mVisibleDialog.show();
	}

	/**
	 * The listener captures the device so cancel can remember its id and rescan. Settings opens
	 * the settings screen with scanning kept on through the pause; neither button disconnects.
	 */
	private void showUnknownSrmWarning(BleDevice device) {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.other_srm_found_title)
				.setMessage(R.string.other_srm_found_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						openSettings();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDeviceIdsCancelled.add(device.getDeviceId());
						mSRMManager.bleRestartScanning();
					}
				}).create();
		mVisibleDialog.show();
	}

	/**
	 * The result arrives in onActivityResult under request code 2. The flag is cleared before the
	 * activity starts, so the onPause that follows keeps scanning.
	 */
	public void openSettings() {
		setStopScanningOnPause(false);
		startActivityForResult(new Intent(this, SettingsActivity.class), 2);

		setSlideInTransition(SlideTransition.SLIDE_BOTTOM);
	}

	/**
	 * Three ways out: synchronize the active session, clear after a second confirmation, or cancel
	 * to disconnect and rescan.
	 */
	private void showRecoverSession() {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.session_recovery_title)
				.setMessage(R.string.session_recovery_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.synchronize_srm_audio, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SessionHelper.synchronizeActiveSession(MainActivity.this, MainActivity.this);
					}
				}).setNegativeButton(R.string.clear_srm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showClearMicDialog();
					}
				}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
						showStatusBarFragment();
					}
				}).create();
		mVisibleDialog.show();
	}

	/**
	 * Confirmation shown on top of the calling dialog: it neither checks nor sets mVisibleDialog
	 * and uses the stacked dialog theme. Continue discards the phone's active session before
	 * clearing the SRM, and cancel only closes the dialog.
	 */
	private void showClearMicDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, DialogUtils.getStackedDialogTheme());
		builder.setMessage(R.string.clear_mic_message)
				.setTitle(R.string.clear_srm)
				.setCancelable(false)
				.setPositiveButton(R.string.do_continue, (dialog, which) -> {
					SessionHelper.discardActiveSession(MainActivity.this);
					mBleManager.requestClear(REQUEST_CLEAR_BEFORE_START_RECORDING);
					showStatusBarFragment();
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> {});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Clearing always goes through showClearMicDialog, so a single click never clears the SRM.
	 */
	private void showDiscardSession() {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.clear_srm_title)
				.setMessage(R.string.clear_srm_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.clear_srm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Ask for confirmation before clearing the SRM.
						showClearMicDialog();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
						showStatusBarFragment();
					}
				}).create();
		mVisibleDialog.show();
	}

	/**
	 * OK only closes the dialog; the connection is left as it is.
	 */
	private void showResetSrmDialog() {
		// Don't show multiple dialogs at once
		if(mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mVisibleDialog = builder.setTitle(R.string.unexpected_srm_issue_title)
				.setMessage(R.string.unexpected_srm_issue_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create();
		mVisibleDialog.show();
	}

	// Listeners ===========================

	public interface OnWaitForAnimationListener {
		/**
		 * Passed to waitForAnimations; the implementation in goToFragmentUsingAnimations goes to
		 * the screen it is given.
		 */
		void onContinue(MainScreenType targetScreenType);
	}

	public interface AudioLevelListener {
		/**
		 * Levels from the microphone loop lie between 0 and 1; BLE peak levels are passed on as
		 * received.
		 */
		void onNewAudioLevel(float audioLevel);
	}

	// Types ===========================

	// Type to determine if the top or bottom needs to be changed

	public enum SplitBgType {
		/**
		 * Picks which half of the split background a height belongs to; the accessors add the
		 * orientation.
		 */
		TOP,
		BOTTOM
	}

	// Type to determine which index we're going to update

	public enum SplitBgOrientationType {
		/**
		 * mIndex values 0 to 3 are positions in mLayoutBgSplitHeight, whose length equals the
		 * number of constants, so each index must stay below that count and be unique.
		 */
		TOP_HALF_PORTRAIT(0),
		BOTTOM_HALF_PORTRAIT(1),
		TOP_HALF_LANDSCAPE(2),
		BOTTOM_HALF_LANDSCAPE(3);

		public int mIndex;
		SplitBgOrientationType(int index) { mIndex = index; }
	}
}
