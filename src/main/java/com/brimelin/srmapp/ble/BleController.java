package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig.BleCharacteristicType;
import com.brimelin.srmapp.ble.BleConfig.BleCommandType;
import com.brimelin.srmapp.ble.BleConfig.BleServiceType;
import com.brimelin.srmapp.ble.command.BleAudioGainCommand;
import com.brimelin.srmapp.ble.command.BleAudioSegmentCommand;
import com.brimelin.srmapp.ble.command.BleBuildVersionCommand;
import com.brimelin.srmapp.ble.command.BleDeviceNameCommand;
import com.brimelin.srmapp.ble.command.BleDeviceStateCommand;
import com.brimelin.srmapp.ble.command.BleFirmwareCommand;
import com.brimelin.srmapp.ble.command.BlePeakLevelCommand;
import com.brimelin.srmapp.ble.command.BleProcessTestCommand;
import com.brimelin.srmapp.ble.command.BleSSIDCommand;
import com.brimelin.srmapp.ble.command.BleSerialNrCommand;
import com.brimelin.srmapp.ble.command.BleSessionCommand;
import com.brimelin.srmapp.ble.listener.BleConnectionStateListener;
import com.brimelin.srmapp.ble.listener.BleControllerListener;
import com.brimelin.srmapp.ble.listener.BleFirmwareListener;
import com.brimelin.srmapp.ble.listener.BlePropertyListener;
import com.brimelin.srmapp.ble.listener.BleRequestTimeOutListener;
import com.brimelin.srmapp.ble.listener.BleSegmentListener;
import com.brimelin.srmapp.ble.listener.BleSessionListener;
import com.brimelin.srmapp.ble.listener.BleStateListener;
import com.brimelin.srmapp.ble.listener.BleTestCommandListener;
import com.brimelin.srmapp.ble.request.BleNotifyRequest;
import com.brimelin.srmapp.ble.request.BleRequest;
import com.brimelin.srmapp.ble.request.BleRequestAction;
import com.brimelin.srmapp.ble.request.BleSessionRequest;
import com.brimelin.srmapp.ble.request.BleTimeSyncRequest;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleRequestResult;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;
import com.brimelin.srmapp.utils.DateHelper;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.LogUtils;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BleController is used to control the connection with the Bluetooth Low Energy (BLE) device.
 */
public class BleController implements BleControllerListener, BleRequestTimeOutListener {

	public static final String TAG = "BleController";

	/**
	 * Connection and service discovery are posted here, so they run on the main thread.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Indexed by each enum's mIndex, so every mIndex must be below values().length. Slots stay
	 * null until discovery fills them and are cleared by reset().
	 */
	private BluetoothGattService[] mGattServices = new BluetoothGattService[BleConfig.BleServiceType.values().length];
	private BluetoothGattCharacteristic[] mGattChars = new BluetoothGattCharacteristic[BleConfig.BleCharacteristicType.values().length];
	private final Context mContext;
	private BleDevice mActiveDevice = null;
	private BluetoothGatt mBluetoothGatt = null;
	private BleControllerCallback mBleControllerCallback;
	private BleConnectionState mBleConnectionState = BleConnectionState.DISCONNECTED;
	private BleDeviceState mBleDeviceState = null;
	/**
	 * Set by connectGattUI, then cleared by the next connection state callback or by connectGatt
	 * when the device is missing or no GATT client is returned.
	 */
	private boolean mIsConnectionInitiated = false;
    private final Object mSynchronizeConnectionInitiated = new Object();
	private boolean mIsDiscoveringServices = false;
	private boolean mIsDisconnectRequested = false;
	private BleListenerHelper mBleListenerHelper = new BleListenerHelper();
	private Timer mDiscoverServicesTimer = null;
	private final Object mSynchronizeDiscoverServicesTimer = new Object();
	private boolean mArePropertiesRequested = false;
	private List<BleProperty> mRetrievedProperties;
	private BlePropertyListType mPropertyListType;
	private BleTimeSyncType mTimeSyncType = BleTimeSyncType.FIRST_SYNC;
	private long mTimeSyncSubtractTimeMs;
	private boolean mIsTimeSyncing = false;
	private boolean mTimeSyncComplete = false;
	private boolean mContinueTimeSyncing = false;
	private final Object mSynchronizeRequest = new Object();
	private BleRequest mActiveRequest; // not null when characteristic is being read/written
	private BleRequest mNotifyRequest; // the last started request, passed on to characteristic change notifications
	private BleStateCommand mRequestedStateCommand = null;
	private LinkedList<BleRequest> mBleRequestQueue = new LinkedList<>();
	private final Object mSynchronizeCommandQueue = new Object();
	private boolean mIsProcessingQueue = false;
	private BleTimeOutHandler mBleTimeOutHandler;
	/**
	 * One reusable request serves every timestamp write. Its data and sync type are replaced
	 * before each write.
	 */
	private BleTimeSyncRequest mSyncRequest = new BleTimeSyncRequest(BleRequestAction.WriteCharacteristic, BleCommandType.SEND_TIMESTAMP, null, -1, null);
	/**
	 * Holds a command byte followed by four timestamp bytes.
	 */
	private byte[] mTimeStampBytes = new byte[5];

	/**
	 * Constructs a BleController object.
	 * @param context the Context
	 */
	public BleController(Context context) {
		mContext = context;
		// Timeouts come back through onBleRequestTimeOut, which treats them as a disconnect.
		mBleTimeOutHandler = new BleTimeOutHandler();
		mBleTimeOutHandler.setListener(this);
	}

	/**
	 * Gets the BLE device that is currently active.
	 * @return the device
	 */
	public BleDevice getActiveDevice() {
		return mActiveDevice;
	}

	/**
	 * Gets the state of the BLE connection.
	 * @return the state of the connection
	 */
	public BleConnectionState getBleState() {
		return mBleConnectionState;
	}

	/**
	 * Gets the BleDeviceState that was most recently read from the device.
	 * Will return null if device state hasn't been read yet.
	 * @return the BleDeviceState, or null
	 */
	public BleDeviceState getBleDeviceState() {
		return mBleDeviceState;
	}

	/**
	 * Whether a connection with a new device is being initiated,
	 * but has not yet received a response from Android.
	 * @return true if the connection is being initiated, false if not
	 */
	public boolean getIsConnectionInitiated() {
		// Read without the lock, so the value is only a snapshot.
		return mIsConnectionInitiated;
	}

	/**
	 * Whether the time is being synced with the device.
	 * @return true if it is syncing, false if not
	 */
	public boolean getIsTimeSyncing() {
		return mIsTimeSyncing;
	}

	/**
	 * Gets the last requested state change that is being processed.
	 * Will return null if function #resetRequestedStateCommand has been
	 * called after the last state change that was requested.
	 * @return the state command, or null
	 */
	public BleStateCommand getRequestedStateCommand() {
		return mRequestedStateCommand;
	}

	/**
	 * Resets the last requested state change.
	 * Function #getRequestedStateCommand will return null afterwards.
	 */
	public void resetRequestedStateCommand() {
		mRequestedStateCommand = null;
	}

	/**
	 * Tries to connect to the BLE device.
	 * @param bleDevice the BLE device
	 * @return true if connection attempt is started, false if not
	 */
	public boolean connectGattUI(BleDevice bleDevice) {
		return connectGattUI(bleDevice, false);
	}

	/**
	 * Tries to connect to the BLE device.
	 * @param bleDevice the BLE device
	 * @param autoConnect Whether to directly connect to the remote device (false) or to
	 * automatically connect as soon as the remote device becomes available (true).
	 * @return true if connection attempt is started, false if not
	 */
	public boolean connectGattUI(BleDevice bleDevice, boolean autoConnect) {
        // The checks and the flag update share one lock, so two callers cannot both start a
        // connection. The flag stays set until a connection state callback arrives or connectGatt
        // rejects the device.
        synchronized (mSynchronizeConnectionInitiated) {
            if (mIsConnectionInitiated) {
                return false;
            }
            if (mBleConnectionState != BleConnectionState.DISCONNECTED) {
                return false;
            }
            mIsConnectionInitiated = true;
            // The connect itself runs later on the main looper, so true only means the attempt was
            // scheduled.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    connectGatt(bleDevice, autoConnect);
                }
            });
            return true;
        }
	}

	/**
	 * Connect to the GATT server on the remote device.
	 * @param bleDevice the device to connect to
	 * @param autoConnect Whether to directly connect to the remote device (false) or to
	 * automatically connect as soon as the remote device becomes available (true).
	 * @return true if the connection is started, false if not
	 */
	private boolean connectGatt(BleDevice bleDevice, boolean autoConnect) {
		if (bleDevice == null || bleDevice.getBluetoothDevice() == null) {
			mIsConnectionInitiated = false;
			return false;
		}
		// Drops the queue, properties and service tables of any previous device before the new
		// GATT client is created.
		reset();

		mBleControllerCallback = new BleControllerCallback();
		mBleControllerCallback.setListener(this);

		LogUtils.d(TAG, "Connecting to BLE device: " + bleDevice.getName());
		mActiveDevice = bleDevice;
		BluetoothDevice device = bleDevice.getBluetoothDevice();

		mBluetoothGatt = device.connectGatt(mContext, autoConnect, mBleControllerCallback);
		if (mBluetoothGatt != null) {
			// Clears the platform's cached service table for this device, so discovery does not
			// reuse entries from an earlier connection.
			refreshGattDeviceCache(mBluetoothGatt);
			mBleConnectionState = BleConnectionState.CONNECTING;
			mBleListenerHelper.onBleConnectionStateChanged(mBleConnectionState, -1);
			return true;
		}
		mIsConnectionInitiated = false;
		return false;
	}

	private boolean refreshGattDeviceCache(BluetoothGatt gatt) {
		try {
			// refresh is a hidden BluetoothGatt method, reached through reflection. Any failure,
			// including its absence, is logged and returned as false without stopping the connect.
			Method refresher = gatt.getClass().getMethod("refresh");
			if (refresher != null) {
				return (Boolean) refresher.invoke(gatt);
			}
		} catch (Exception e) {
			Log.e(TAG, "An exception occurred while refreshing GATT device");
		}
		return false;
	}

	/**
	 * Change the connection priority of the BluetoothGatt.
	 * @param priority Connection priority from {@link BluetoothGatt} package
	 * @return true if priority change is requested successfully, false if not
	 */
	public boolean requestConnectionPriority(int priority) {
		// Without a GATT client nothing is requested and false is returned.
		if(mBluetoothGatt != null) {
			LogUtils.d(TAG, "Requesting connection priority.");
			boolean success = mBluetoothGatt.requestConnectionPriority(priority);
			LogUtils.d(TAG, "Request connection priority request result: " + success);
			return success;
		}
		return false;
	}

	/**
	 * Called when a change in BLE connection state occurred.
	 */
	@Override
	public void bleOnConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Every state change, a reconnect included, abandons a running time sync and service
		// discovery.
		mIsTimeSyncing = false;
		mTimeSyncComplete = false;
		mIsDiscoveringServices = false;

		String deviceName = mActiveDevice != null ? mActiveDevice.getName() : "";

		switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
				LogUtils.d(TAG, "Connected to BLE device: " + deviceName);
                // The state stays CONNECTING after the link is up. processNextCommand only starts
                // requests while CONNECTED, and that is set once services are discovered.
                mBleConnectionState = BleConnectionState.CONNECTING;
				// Attempts to discover services after successful connection
				discoverServices(gatt);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
				LogUtils.d(TAG, "Disconnected from BLE device: " + deviceName);
                mBleConnectionState = BleConnectionState.DISCONNECTED;
				stopDiscoverServicesTimer();
				// Pending requests are reported as failed before close(). close() calls reset(),
				// which empties the queue and clears the active request, so reversing the order
				// would report nothing.
				callFailedListeners();
				close();
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
				LogUtils.d(TAG, "Disconnecting from BLE device: " + deviceName);
                // DISCONNECTING is already treated as DISCONNECTED, so requests started from this
                // point fail.
                mBleConnectionState = BleConnectionState.DISCONNECTED;
                break;
			case BluetoothProfile.STATE_CONNECTING:
				LogUtils.d(TAG, "Connecting to BLE device: " + deviceName);
				mBleConnectionState = BleConnectionState.CONNECTING;
				break;
            default:
				break;
        }
        // Any state change clears the flag, which lets connectGattUI start a new attempt.
        mIsConnectionInitiated = false;
		mBleListenerHelper.onBleConnectionStateChanged(mBleConnectionState, status);
	}

	/**
	 * Discover services of the current BLE device.
	 */
	private boolean discoverServices(final BluetoothGatt gatt) {
		if (gatt == null) {
			return false;
		}
		// Discovery starts 2000 ms later on the main looper. The method returns true before it is
		// known whether discoverServices is accepted, and a rejection is reported through
		// onBleServicesFailed instead.
		LogUtils.d(TAG, mContext.getString(R.string.status_discovering_services));
		// Add little delay before discovering services
		HANDLER.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (gatt.discoverServices()) {
					mIsDiscoveringServices = true;
					startDiscoverServicesTimer();
				} else {
					LogUtils.e(TAG, "Could not discover services for device: " + mActiveDevice);
					mBleListenerHelper.onBleServicesFailed(true);
				}
			}
		}, 2000);
		return true;
	}

	/**
	 * Start the timer that reports a failed service discovery after 30 seconds.
	 * Should only be executed when a device is trying to connect.
	 */
	private void startDiscoverServicesTimer() {
		// Only the first call arms a timer. Later calls while it is pending do nothing.
		if (mDiscoverServicesTimer == null) {
			synchronized (mSynchronizeDiscoverServicesTimer) {
				mDiscoverServicesTimer = new Timer();
				// The task runs on the Timer's own thread, not on HANDLER, so the failure callback
				// comes from that thread. The timer is armed only after discoverServices was
				// accepted.
				mDiscoverServicesTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancelling from inside its own task is allowed. It clears the field so a
						// later discovery can arm a new timer.
						stopDiscoverServicesTimer();
						LogUtils.e(TAG, "Discover services time-out: " + mActiveDevice);
						mBleListenerHelper.onBleServicesFailed(true);
					}
				}, 30000);
			}
		}
	}

	/**
	 * Stops the timer that reports a failed service discovery after 30 seconds.
	 */
	private void stopDiscoverServicesTimer() {
		mIsDiscoveringServices = false;
		synchronized (mSynchronizeDiscoverServicesTimer) {
			if (mDiscoverServicesTimer != null) {
				mDiscoverServicesTimer.cancel();
				mDiscoverServicesTimer = null;
			}
		}
	}

	/**
	 * Called when BLE services of the current device are discovered.
	 */
	@Override
	public void bleOnServicesDiscovered(BluetoothGatt gatt, int status) {
		LogUtils.d(TAG, mContext.getString(R.string.status_discovered_services));
		// Stopping the timer first keeps a late timeout from reporting failure after the services
		// were found.
		stopDiscoverServicesTimer();
		// The state becomes CONNECTED before the deferred disconnect is checked. disconnect() only
		// postpones itself while the state is CONNECTING, so this order lets it go through.
		mBleConnectionState = BleConnectionState.CONNECTED;

		// A disconnect requested while connecting is carried out here. The connection is reported
		// as failed without configuring any services.
		if (mIsDisconnectRequested) {
			disconnect();
			mBleListenerHelper.onBleServicesFailed(false);
			return;
		}

		// Set every service used in application, used for notifications and for read/write characteristic
		List<BluetoothGattService> gattServices = gatt.getServices();
		BleConfig.BleServiceType[] bleServiceTypes = BleConfig.BleServiceType.values();
		for (BluetoothGattService gattService : gattServices) {
			LogUtils.d(TAG, "Service discovered: " + gattService.getUuid());
			for (BleServiceType bleServiceType : bleServiceTypes) {
				// Services whose UUID matches no BleServiceType are ignored. If two services share
				// a UUID, the later one fills the slot.
				if (gattService.getUuid().equals(bleServiceType.mUuid)) {
					mGattServices[bleServiceType.mIndex] = gattService;
					break;
				}
			}
		}

		// The base configureServices always returns false, so without a subclass override every
		// discovery ends in onBleServicesFailed.
		if (configureServices(gatt)) {
			mBleListenerHelper.onBleServicesDiscovered();
		} else {
			mBleListenerHelper.onBleServicesFailed(true);
		}
	}

	/**
	 * Configure the discovered services after a successful connection.
	 * @param gatt the BluetoothGatt handler
	 * @return true if configuration is successful, false if not
	 */
	protected boolean configureServices(BluetoothGatt gatt) {
		// Subclasses decide which services are required, typically through configureService.
		// Returning false reports the discovery as failed.
		return false; // implement in subclass
	}

	/**
	 * Configure a service to enable easy access to characteristics.
	 * @param bleServiceType the type of service to configure
	 * @return true if configured successfully, false if not
	 */
	protected boolean configureService(BleServiceType bleServiceType) {
		BluetoothGattService gattService = mGattServices[bleServiceType.mIndex];
		if (gattService != null) {
			HashMap<UUID, BleCharacteristicType> serviceChars = getCharacteristicsForService(bleServiceType);
			List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				// Characteristics not defined for this service are skipped. The method still
				// returns true when none of them match.
				BleCharacteristicType bleCharacteristicType = serviceChars.get(characteristic.getUuid());
				if (bleCharacteristicType != null) {
					mGattChars[bleCharacteristicType.mIndex] = characteristic;
				}
			}
			return true;
		}
		LogUtils.e(TAG, "Failed to configure service: " + bleServiceType.mName);
		return false;
	}

	/**
	 * Get all characteristic types that are associated with a service type,
	 * using the BLE characteristic UUID as primary key.
	 * @param bleServiceType the service type
	 * @return a map linking BLE characteristic UUIDs with BleCharacteristicTypes
	 */
	private HashMap<UUID, BleCharacteristicType> getCharacteristicsForService(BleServiceType bleServiceType) {
		HashMap<UUID, BleCharacteristicType> serviceChars = new HashMap<>();
		for (BleCharacteristicType bleCharacteristicType : BleCharacteristicType.values()) {
			if (bleCharacteristicType.mServiceType == bleServiceType) {
				serviceChars.put(bleCharacteristicType.mUuid, bleCharacteristicType);
			}
		}
		return serviceChars;
	}

	/**
	 * Get all command types that use a characteristic associated with a service type,
	 * using the BLE characteristic UUID as primary key.
	 * @param bleServiceType the service type
	 * @return a map linking BLE characteristic UUIDs with BleCommandTypes
	 */
	private HashMap<UUID, BleCommandType> getBleCommandsForService(BleServiceType bleServiceType) {
		HashMap<UUID, BleCommandType> bleCommands = new HashMap<>();
		for (BleCommandType bleCommand : BleCommandType.values()) {
			if (bleCommand.mBleCharType.mServiceType == bleServiceType) {
				// Commands sharing a characteristic overwrite each other, so per UUID the map
				// keeps the last command in enum order.
				bleCommands.put(bleCommand.mBleCharType.mUuid, bleCommand);
			}
		}
		return bleCommands;
	}

	/**
	 * Enable notification of a specific command.
	 * @param bleCommandType the type of command
	 * @return true if the enabling of notification for the command succeeds, false if not
	 */
	public boolean enableNotification(BleCommandType bleCommandType) {
		return enableNotification(bleCommandType, true);
	}

	/**
	 * Disable notification of a specific command.
	 * @param bleCommandType the type of command
	 * @return true if the disabling of notification for the command succeeds, false if not
	 */
	public boolean disableNotification(BleCommandType bleCommandType) {
		return enableNotification(bleCommandType, false);
	}

	/**
	 * Enable or disable notification of a specific command.
	 * @param bleCommandType the type of command
	 * @param enable boolean to enable or disable notifications
	 * @return true if the enabling/disabling of notification for the command succeeds, false if not
	 */
	private boolean enableNotification(BleCommandType bleCommandType, boolean enable) {
		// Both the service and its characteristic must have been stored after discovery, otherwise
		// nothing is queued.
		BluetoothGattService gattService = mGattServices[bleCommandType.mBleCharType.mServiceType.mIndex];
		if (gattService != null) {
			BluetoothGattCharacteristic gattCharacteristic = mGattChars[bleCommandType.mBleCharType.mIndex];
			if (gattCharacteristic != null) {
				queueEnableCharacteristicNotification(gattCharacteristic, bleCommandType, enable, false);
				return true;
			}
		}
		LogUtils.e(TAG, "Failed to enable/disable notification: " + bleCommandType.mName);
		return false;
	}

	/**
	 * Enable notifications for commands that use the characteristics associated with the BLE service,
	 * but only for the commands to which notifications are linked by default.
	 * @param bleServiceType the BLE service
	 * @return true if notifications have been enabled successfully, false if not
	 */
	public boolean enableNotifications(BleServiceType bleServiceType) {
		return enableNotifications(bleServiceType, true);
	}

	/**
	 * Disable notifications for commands that use the characteristics associated with the BLE service,
	 * but only for the commands to which notifications are linked by default.
	 * @param bleServiceType the BLE service
	 * @return true if notifications have been disabled successfully, false if not
	 */
	public boolean disableNotifications(BleServiceType bleServiceType) {
		return enableNotifications(bleServiceType, false);
	}

	/**
	 * Enable or disable notifications for commands that use the characteristics associated with the BLE service,
	 * but only for the commands to which notifications are linked by default.
	 * @param bleServiceType the BLE service
	 * @param enable the boolean to enable or disable notifications
	 * @return true if notifications have been enabled/disabled successfully, false if not
	 */
	private boolean enableNotifications(BleServiceType bleServiceType, boolean enable) {
		BluetoothGattService gattService = mGattServices[bleServiceType.mIndex];
		if (gattService != null) {
			HashMap<UUID, BleCommandType> commandList = getBleCommandsForService(bleServiceType);
			List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				BleCommandType command = commandList.get(characteristic.getUuid());
				if (command != null) {
					mGattChars[command.mBleCharType.mIndex] = characteristic;
					// Only that one command per characteristic is checked for default
					// notification. mGattChars is filled even when no notification is queued.
					if (command.mBleCharType.mNotifyByDefault) {
						queueEnableCharacteristicNotification(characteristic, command, enable, false);
					}
				}
			}
			return true;
		}
		LogUtils.e(TAG, "Failed to enable/disable notifications: " + bleServiceType.mName);
		return false;
	}

	/**
	 * Called when characteristic is read.
	 * @return true if reading of characteristic is successful, false if not
	 */
	@Override
	public boolean bleOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType bleCharacteristicType) {
		boolean isSuccess = false;
		// The active request is captured before it is cleared, so the handlers below still know
		// which request this answer belongs to.
		final BleRequest bleRequest = mActiveRequest;
		mBleTimeOutHandler.commandCompleted(bleRequest);

		synchronized (mSynchronizeRequest) {
			mActiveRequest = null;
		}
		// Without an active request the reply is not decoded, but the property check and the queue
		// still advance.
		if (bleRequest != null) {
			if (bleCharacteristicType == BleCharacteristicType.SESSION) {
				isSuccess = BleSessionCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.DEVICE_STATE) {
				// A null result counts as failure and also replaces the state stored earlier for
				// getBleDeviceState.
				mBleDeviceState = BleDeviceStateCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType, bleRequest);
				if (mBleDeviceState != null) {
					isSuccess = true;
				}
			} else if (bleCharacteristicType == BleCharacteristicType.BUILD_VERSION) {
				isSuccess = BleBuildVersionCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.SERIAL_NR) {
				isSuccess = BleSerialNrCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			} else if (bleCharacteristicType == BleCharacteristicType.DEVICE_SSID) {
				isSuccess = BleSSIDCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			} else if (bleCharacteristicType == BleCharacteristicType.AUDIO_GAIN) {
				isSuccess = BleAudioGainCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			} else if (bleCharacteristicType == BleCharacteristicType.PEAK_LEVEL) {
				isSuccess = BlePeakLevelCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			} else if (bleCharacteristicType == BleCharacteristicType.FIRMWARE) {
				isSuccess = BleFirmwareCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			} else if (bleCharacteristicType == BleCharacteristicType.AUDIO_SEGMENT) {
				isSuccess = BleAudioSegmentCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.DEVICE_NAME) {
				isSuccess = BleDeviceNameCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			} else if (bleCharacteristicType == BleCharacteristicType.TEST_COMMAND) {
				isSuccess = BleProcessTestCommand.readCharacteristic(mBleListenerHelper, characteristic, status, bleCharacteristicType);
			}
		}
		// Property tracking runs before the next command starts, so a resolved list is reported
		// before any further request begins.
		checkForRetrievedProperty(bleRequest, isSuccess);
		processNextCommand();
		return isSuccess;
	}

	/**
	 * Called when characteristic is written.
	 */
	@Override
	public void bleOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleCharacteristicType bleCharacteristicType) {
		boolean isSuccess;
		final BleRequest bleRequest = mActiveRequest;

		synchronized (mSynchronizeRequest) {
			mActiveRequest = null;
		}

		// A write callback with no active request is ignored and does not start the next queued
		// request.
		if (bleRequest != null) {
			// Timestamp writes never pass through processNextCommand and are never armed for a
			// timeout. They return before commandCompleted, and only the write that ends the sync
			// starts the next queued request.
			if (bleRequest.mType == BleCommandType.SEND_TIMESTAMP) {
				bleOnCharacteristicWriteTimeStamp(gatt, characteristic, status, bleRequest);
				if (!mIsTimeSyncing) {
					processNextCommand();
				}
				return;
			}
			mBleTimeOutHandler.commandCompleted(bleRequest);
			if (bleCharacteristicType == BleCharacteristicType.SESSION) {
				BleSessionCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.DEVICE_NAME) {
				BleDeviceNameCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.DEVICE_STATE) {
				BleDeviceStateCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.BUILD_VERSION) {
				BleBuildVersionCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.DEVICE_SSID) {
				BleSSIDCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.AUDIO_GAIN) {
				BleAudioGainCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.FIRMWARE) {
				BleFirmwareCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.AUDIO_SEGMENT) {
				BleAudioSegmentCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			} else if (bleCharacteristicType == BleCharacteristicType.TEST_COMMAND) {
				BleProcessTestCommand.writeCharacteristic(mBleListenerHelper, characteristic, status, bleRequest);
			}
			// Success depends only on the GATT status, whatever the handler above did.
			isSuccess = status == BluetoothGatt.GATT_SUCCESS;
			checkForRetrievedProperty(bleRequest, isSuccess);
			processNextCommand();
		}
	}

	/**
	 * Called when characteristic secured with notifications has been changed.
	 */
	@Override
	public void bleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BleCharacteristicType bleCharacteristicType) {
		synchronized (mSynchronizeRequest) {
			// Changes are paired with the last started request, which may belong to another
			// characteristic. The lock keeps it from changing while the handlers run.
			final BleRequest bleCommand = mNotifyRequest;
			if (bleCharacteristicType == BleCharacteristicType.PEAK_LEVEL) {
				BlePeakLevelCommand.notifyCharacteristic(mBleListenerHelper, characteristic, bleCharacteristicType, bleCommand);
			} else if (bleCharacteristicType == BleCharacteristicType.SESSION) {
				BleSessionCommand.notifyCharacteristic(mBleListenerHelper, characteristic, bleCommand);
			} else if (bleCharacteristicType == BleCharacteristicType.AUDIO_SEGMENT) {
				BleAudioSegmentCommand.notifyCharacteristic(mBleListenerHelper, characteristic, bleCommand);
			} else if (bleCharacteristicType == BleCharacteristicType.TEST_COMMAND) {
				BleProcessTestCommand.notifyCharacteristic(mBleListenerHelper, characteristic, bleCharacteristicType, bleCommand);
			} else if (bleCharacteristicType == BleCharacteristicType.TEST_BEAT) {
				bleOnCharacteristicNotifyTestBeat(gatt, characteristic, bleCharacteristicType, bleCommand);
			}
		}
	}

	/**
	 * Called when a descriptor has been written.
	 */
	@Override
	public void bleOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		BleRequest bleRequest = mActiveRequest;
		mBleTimeOutHandler.commandCompleted(bleRequest);
		synchronized (mSynchronizeRequest) {
			mActiveRequest = null;
		}
		// Only notification requests reach the notification listeners. The cast holds because
		// NotifyCharacteristic requests are created only as BleNotifyRequest in this class.
		if (bleRequest != null && bleRequest.mAction == BleRequestAction.NotifyCharacteristic) {
			BleNotifyRequest notifyRequest = (BleNotifyRequest) bleRequest;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mBleListenerHelper.onBleEnableNotificationSuccess(notifyRequest.mCharType);
			} else {
				mBleListenerHelper.onBleEnableNotificationFailed(notifyRequest.mCharType);
			}
		}
		// The descriptor write status also decides success for a pending property list.
		checkForRetrievedProperty(bleRequest, status == BluetoothGatt.GATT_SUCCESS);
		processNextCommand();
	}

	/**
	 * Called when writing of the timestamp is completed.
	 * A status of 1 means the time sync is complete.
	 */
	private void bleOnCharacteristicWriteTimeStamp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BleRequest bleRequest) {
		// Status 1 is accepted along with GATT_SUCCESS. Every other status ends the sync as
		// failed, without another write.
		if (status == BluetoothGatt.GATT_SUCCESS || status == BleUtils.TIME_SYNC_COMPLETED) {
			byte[] data = characteristic.getValue();
			mTimeSyncComplete = status == BleUtils.TIME_SYNC_COMPLETED;
            if (mTimeSyncComplete) {
                mIsTimeSyncing = false;
                mBleListenerHelper.onBleTimeSyncCompleted(mTimeSyncType);
            } else {
                // The written value is read back here. Bytes 1 to 4 hold the timestamp, and zero
                // marks the opening write made by requestTimeSyncStart, so the started callback
                // fires once per sync.
                boolean isSyncStarted = BleUtils.getUInt32(data, 1) == 0;
                if (isSyncStarted) {
                    mBleListenerHelper.onBleTimeSyncStarted(mTimeSyncType);
                }
                // Each acknowledged timestamp triggers the next one. The sync keeps looping until
                // the device answers with status 1 or requestTimeSyncStop clears
                // mContinueTimeSyncing.
                sendTimestampIfNeeded(mTimeSyncType);
            }
		} else {
			mIsTimeSyncing = false;
			mBleListenerHelper.onBleTimeSyncFailed(mTimeSyncType);
		}
	}

	/**
	 * Called when test beat notification is received.
	 */
	private boolean bleOnCharacteristicNotifyTestBeat(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BleCharacteristicType bleCharacteristicType, BleRequest bleCommand) {
		final byte[] data = characteristic.getValue();
		LogUtils.d(TAG, "Got new " + bleCharacteristicType.mName + ": " + Arrays.toString(data));
		mBleListenerHelper.onBleTestBeatReceived();
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Request to set the name of a BLE device.
	 * Writes the name bytes without a command byte.
	 * @param name the new name
	 * @return the BleRequestResult
	 */
	private BleRequestResult requestSetNameBle(String name) {
		if (!TextUtils.isEmpty(name)) {
			// Unlike requestSetName, this writes the raw name without a leading command byte, and
			// the request jumps the queue.
			byte[] bytes = name.getBytes();
			BleRequestResult result = queueWriteCharacteristic(BleCommandType.SET_DEVICE_NAME, bytes, true);
			if (result == BleRequestResult.FAILED) {
				mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_DEVICE_NAME);
			}
			return result;
		}
		mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_DEVICE_NAME);
		return BleRequestResult.FAILED;
	}

	/**
     * Set a new device name.
     * @param name the new name
     * @return the BleRequestResult
     */
	public BleRequestResult requestSetName(String name) {
		if (!TextUtils.isEmpty(name)) {
			byte[] bytes = name.getBytes();
			// Example: the name "SRM" gives 4 bytes, the command id followed by 'S', 'R', 'M'.
			// getBytes uses the default charset, UTF-8 on Android, so a non-ASCII character takes
			// several bytes.
			byte[] dataBytes = new byte[bytes.length + 1];
			dataBytes[0] = BleCommandType.SET_DEVICE_NAME.mCommandId;
			System.arraycopy(bytes, 0, dataBytes, 1, bytes.length);
			BleRequestResult result = queueWriteCharacteristic(BleCommandType.SET_DEVICE_NAME, dataBytes, false);
			if (result == BleRequestResult.FAILED) {
				mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_DEVICE_NAME);
			}
			return result;
		}
		mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_DEVICE_NAME);
		return BleRequestResult.FAILED;
	}

	/**
	 * Request to get the status of the BS device.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestState() {
        return requestState(-1);
    }

	public BleRequestResult requestState(int requestCode) {
		BleRequestResult result = queueReadCharacteristic(BleCommandType.GET_STATE, false, requestCode);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleStateReadFailed(requestCode);
		}
		return result;
	}

	/**
	 * Request to start recording on the BLE device.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestStartRecording() {
		return requestChangeState(BleCommandType.START_RECORDING, -1);
	}

	/**
	 * Request to stop recording on the BLE device.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestStopRecording() {
		return requestStopRecording(-1);
	}

	public BleRequestResult requestStopRecording(int requestCode) {
		return requestChangeState(BleCommandType.STOP_RECORDING, requestCode);
	}

	/**
	 * Request to clear recordings on the BLE device.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestClear() {
		return requestClear(-1);
	}

	public BleRequestResult requestClear(int requestCode) {
		return requestChangeState(BleCommandType.CLEAR, requestCode);
	}

	/**
	 * Request to change the status of the BLE device.
	 * @param bleCommandType the state command to write
	 * @return the BleRequestResult
	 */
	private BleRequestResult requestChangeState(BleCommandType bleCommandType, int requestCode) {
		// The requested state is recorded before the write is queued, so it stays set even when
		// queueing fails. resetRequestedStateCommand clears it.
		switch (bleCommandType) {
			case START_RECORDING:
				mRequestedStateCommand = BleStateCommand.START_RECORDING;
				break;
			case CLEAR:
				mRequestedStateCommand = BleStateCommand.CLEAR;
				break;
			case STOP_RECORDING:
				mRequestedStateCommand = BleStateCommand.STOP_RECORDING;
				break;
			default:
				mRequestedStateCommand = null;
		}
		// State changes are forced to the front of the queue, so they run next.
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, BleUtils.getUInt8(bleCommandType.mCommandId), true, requestCode);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleStateWriteFailed(BleError.CONNECTION_ERROR, requestCode);
		}
		return result;
	}

	/**
	 * Start the retrieval of build properties.
	 */
    public void requestBuildVersionProperties() {
		LogUtils.d(TAG, "BleController#requestBuildVersionProperties()");
		// Create list of BLE properties
		mRetrievedProperties = new ArrayList<>();
		addPropertyForCommand(BleCommandType.SET_BUILD_COMPAT, BleCommandType.GET_BUILD_COMPAT);
		addPropertyForCommand(BleCommandType.SET_BUILD_VERSION, BleCommandType.GET_BUILD_VERSION);

		String ssid = DeviceUtils.getAndroidId(mContext, 19);
		byte[] dataBytes = getAndroidIdBytes(ssid);
		// The SET_SSID entry writes the command byte followed by the Android ID, and the GET_SSID
		// entry reads the value back.
		mRetrievedProperties.add(new BleProperty(BleCommandType.SET_SSID, dataBytes));
		mRetrievedProperties.add(new BleProperty(BleCommandType.GET_SSID));

		requestProperties(BlePropertyListType.VERSION_PROPERTIES);
	}

	/**
	 * Start the retrieval of generic properties.
	 * @param buildVersion the current build version of the BLE device
	 */
	public void requestStateAndProperties(int buildVersion) {
		LogUtils.d(TAG, "BleController#requestStateAndProperties(" + buildVersion + ")");
		// Create list of BLE properties
		mRetrievedProperties = new ArrayList<>();
		addPropertyForCommand(BleCommandType.SET_BUILD_BOOTLOADER, BleCommandType.GET_BUILD_BOOTLOADER);
		addPropertyForCommand(BleCommandType.SET_HARDWARE_REVISION, BleCommandType.GET_HARDWARE_REVISION);
		addPropertyForCommand(BleCommandType.SET_DEVICE_ID, BleCommandType.GET_DEVICE_ID);
		addPropertyForCommand(BleCommandType.SET_REMAINING_REC_TIME, BleCommandType.GET_REMAINING_REC_TIME);
		addPropertyForCommand(BleCommandType.SET_REMAINING_BAT_TIME, BleCommandType.GET_REMAINING_BAT_TIME);
		// Below build version 1310 the multi-user pair is left out of the list, so it cannot
		// affect the result.
		if (buildVersion >= BleConfig.FIRMWARE_VERSION_MULTI_USER_SUPPORT) {
			addPropertyForCommand(BleCommandType.SET_MULTI_USER_MODE, BleCommandType.GET_MULTI_USER_MODE);
		}

		mRetrievedProperties.add(new BleProperty(BleCommandType.GET_DEVICE_NAME));
		mRetrievedProperties.add(new BleProperty(BleCommandType.GET_SERIAL_NUMBER));
		mRetrievedProperties.add(new BleProperty(BleCommandType.GET_AUDIO_GAIN));
		mRetrievedProperties.add(new BleProperty(BleCommandType.GET_FIRMWARE_VERSION));
		mRetrievedProperties.add(new BleProperty(BleCommandType.GET_STATE));

		// Only default notifications are added, and only for services found during discovery. A
		// service that was not discovered adds nothing.
		addNotificationsToProperties(BleServiceType.SERVICE_ACCESS);
		addNotificationsToProperties(BleServiceType.SERVICE_COMMANDS);

		requestProperties(BlePropertyListType.GENERIC_PROPERTIES);
	}

	/**
	 * Add a property to a set of paired write and read property commands to the retrieved properties list.
	 * @param setProperty the BleCommandType for the command to write a property
	 * @param getProperty the BleCommandType for the command to read a property
	 */
	private void addPropertyForCommand(BleCommandType setProperty, BleCommandType getProperty) {
		// Each SET entry writes only its command byte, and the GET entry that follows reads the
		// same property. Both must succeed for the list to succeed.
		mRetrievedProperties.add(new BleProperty(setProperty, new byte[] {setProperty.mCommandId}));
		mRetrievedProperties.add(new BleProperty(getProperty));
	}

	/**
	 * Add a list of notifications to the list of properties that were retrieved.
	 * @param bleServiceType the service type that has characteristics with notifications
	 * @return true if adding notifications is successful, false if not
	 */
	private boolean addNotificationsToProperties(BleServiceType bleServiceType) {
		BluetoothGattService gattService = mGattServices[bleServiceType.mIndex];
		if (gattService != null) {
			HashMap<UUID, BleCommandType> commandList = getBleCommandsForService(bleServiceType);
			List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				BleCommandType command = commandList.get(characteristic.getUuid());
				if (command != null && command.mAction == BleRequestAction.NotifyCharacteristic && command.mBleCharType.mNotifyByDefault) {
					mRetrievedProperties.add(new BleProperty(command, characteristic));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Start the retrieval of BLE properties.
	 */
	private void requestProperties(BlePropertyListType listType) {
		// The flag lets completion callbacks update the list. It is cleared once the list
		// resolves, after which late callbacks leave it alone.
		mArePropertiesRequested = true;
		mPropertyListType = listType;
		BleRequestResult result = BleRequestResult.FAILED;
		for (BleProperty property : mRetrievedProperties) {
			if (property.mIsSuccess != null) { // Already read the property
				continue;
			}
			if (property.mAction == BleRequestAction.ReadCharacteristic) {
				// Properties are queued without forcing. The first starts at once and the rest
				// follow one by one as callbacks arrive.
				result = queueReadCharacteristic(property.mCommandType, false);
			} else if (property.mAction == BleRequestAction.WriteCharacteristic) {
				result = queueWriteCharacteristic(property.mCommandType, property.mBytesToWrite, false);
			} else if (property.mAction == BleRequestAction.NotifyCharacteristic) {
				result = queueEnableCharacteristicNotification(property.mCharacteristic, property.mCommandType, true, false);
			}
			// Queueing stops at the first property that could not be queued, while properties
			// already queued still run.
			if (result == BleRequestResult.FAILED) {
				break;
			}
		}
		// A queue request failed, or no property was queued at all, so call failed listener
		if (result == BleRequestResult.FAILED) {
			requestPropertiesFailed();
		}
	}

	/**
	 * Check if a request for one of the retrieved properties has been received.
	 * @param bleRequest the BleRequest to check for a property
	 * @param isSuccess - true if read/write was success, false otherwise
	 * @return true if all properties have been retrieved for given BleRequest, false if not
	 */
	private boolean checkForRetrievedProperty(final BleRequest bleRequest, boolean isSuccess) {
		if (!mArePropertiesRequested || mRetrievedProperties == null || bleRequest == null) {
			return false;
		}
		// Loop through properties, and set the isSuccess variable of the corresponding request
		for (BleProperty property : mRetrievedProperties) {
			// Only the first entry with the same command type is marked. A command type listed
			// twice would leave its second entry unresolved.
			if (property.mCommandType == bleRequest.mType) {
				property.mIsSuccess = isSuccess;
				break;
			}
		}
		return checkIfAllPropertiesAreRetrieved();
	}

	/**
	 * Check if all properties have been retrieved.
	 * @return true if all properties are retrieved, false if not
	 */
	private boolean checkIfAllPropertiesAreRetrieved() {
		// Loop through properties, and if isSuccess was not called before, we have not retrieved all properties yet
		boolean allPropertiesRetrieved = true;
		for (BleProperty property : mRetrievedProperties) {
			if (property.mIsSuccess == null) {
				allPropertiesRetrieved = false;
				break;
			}
		}

		// Only return SUCCESS if all properties were a success
		if (allPropertiesRetrieved) {
			if (wasRetrievingPropertiesSuccessful()) {
				requestPropertiesSuccess();
			} else {
				requestPropertiesFailed();
			}
		} else if (mBleConnectionState == BleConnectionState.DISCONNECTED) {
			// Disconnected, so call failed listener
			requestPropertiesFailed();
		}
		return allPropertiesRetrieved;
	}

	/**
	 * Return if properties were retrieved.
	 * @return true if properties were retrieved, false if not
	 */
	public boolean wasRetrievingPropertiesSuccessful() {
		boolean wasSuccessful = false;
		if (mRetrievedProperties != null) {
			wasSuccessful = true;
			// Loop through properties, and if any were not successful, return false
			for (BleProperty property : mRetrievedProperties) {
				// One failed or unanswered entry fails the whole list. An empty list counts as
				// successful, and a missing list counts as not successful.
				if (property.mIsSuccess == null || !property.mIsSuccess) {
					wasSuccessful = false;
					break;
				}
			}
		}
		return wasSuccessful;
	}

	/**
	 * Called when retrieving properties succeeded.
	 */
	private void requestPropertiesSuccess() {
		// The flag is cleared before notifying, so no later callback can report the same list
		// again.
		mArePropertiesRequested = false;
		mBleListenerHelper.onBleGetPropertiesSuccess(mPropertyListType);
	}

	/**
	 * Called when retrieving properties fails.
	 */
	private void requestPropertiesFailed() {
		mArePropertiesRequested = false;
		mBleListenerHelper.onBleGetPropertiesFailed(mPropertyListType);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Performs read of characteristic with specified command.
	 * @param bleRequest the BleRequest for the characteristic
	 * @return true if read of characteristic was started successfully, false if not
	 */
	private boolean readCharacteristic(BleRequest bleRequest) {
		if (bleRequest != null) {
			BluetoothGattCharacteristic charGatt = mGattChars[bleRequest.mType.mBleCharType.mIndex];
			if (charGatt != null) {
				boolean isSuccess;
				if (mActiveRequest != null) {
					LogUtils.w(TAG, "Characteristic command not null: " + mActiveRequest.mType.mName + " | new: " + bleRequest.mType.mName);
				}
				LogUtils.d(TAG, "Reading characteristic: " + bleRequest.mType.mBleCharType.mName + " | command: " + bleRequest.mType.mName);
				isSuccess = mBluetoothGatt.readCharacteristic(charGatt);
				mActiveRequest = isSuccess ? bleRequest : null;
				mNotifyRequest = isSuccess ? bleRequest : null;
				return isSuccess;
			}
		}
		return false;
	}

	/**
	 * Queue read request for property, and call failed listener if it failed.
	 * @param bleCommandType the command for the property
	 * @return the BleRequestResult
	 */
	private BleRequestResult readCharacteristicProperty(BleCommandType bleCommandType) {
		// Note: readProperty means read characteristic
		BleRequestResult result = queueReadCharacteristic(bleCommandType, false);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleGetPropertyFailed(bleCommandType);
		}
		return result;
	}

	/**
	 * Queue write request to write to a characteristic, and call failed listener if it failed.
	 * @param bleCommandType the BleCommand for the property
	 * @param values the value to write into the property
	 * @return the BleRequestResult
	 */
	private BleRequestResult writeCharacteristicProperty(BleCommandType bleCommandType, byte[] values) {
		// Note: writeProperty means write characteristic
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, values, false);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSetPropertyFailed(bleCommandType);
		}
		return result;
	}

	/**
	 * Performs write of specified bytes to characteristic with specified command.
	 * @param bleRequest the BleRequest for writing to a characteristic
	 * @return true if write of characteristic was started successfully, false if not
	 */
	private boolean writeCharacteristic(BleRequest bleRequest) {
		if (bleRequest != null && bleRequest.mDataToWrite != null) {
			final BleCommandType bleCommandType = bleRequest.mType;
			BluetoothGattCharacteristic charGatt = mGattChars[bleCommandType.mBleCharType.mIndex];
			if (charGatt != null) {
				boolean isSuccess;
				if (mActiveRequest != null) {
					LogUtils.w(TAG, "Characteristic command not null: " + mActiveRequest.mType.mName + " | new: " + bleCommandType.mName);
				}
				LogUtils.d(TAG, "Writing characteristic: " + bleCommandType.mBleCharType.mName + " | " + bleCommandType.mName + ": " + Arrays.toString(bleRequest.mDataToWrite));
				charGatt.setValue(bleRequest.mDataToWrite);
				isSuccess = mBluetoothGatt.writeCharacteristic(charGatt);
				mActiveRequest = isSuccess ? bleRequest : null;
				mNotifyRequest = isSuccess ? bleRequest : null;
				return isSuccess;
			}
		}
		return false;
	}

	/**
	 * Writes the time stamp to the BLE device.
	 * @param bleRequest the BleRequest that contains the timestamp
	 * @return true if writing the timestamp is successful, false if not
	 */
	private boolean writeTimeStamp(BleRequest bleRequest) {
		if (bleRequest != null && bleRequest.mDataToWrite != null) {
			final BleCommandType bleCommandType = bleRequest.mType;
			BluetoothGattCharacteristic charGatt = mGattChars[bleCommandType.mBleCharType.mIndex];
			if (charGatt != null) {
				boolean isSuccess;
				charGatt.setValue(bleRequest.mDataToWrite);
				isSuccess = mBluetoothGatt.writeCharacteristic(charGatt);
				synchronized (mSynchronizeRequest) {
					// The lock is taken here, unlike in the other write paths, because this method
					// runs outside processNextCommand. processNextCommand otherwise holds
					// mSynchronizeRequest around these assignments.
					if (isSuccess) {
						mActiveRequest = bleRequest;
						mNotifyRequest = bleRequest;
					}
				}
				return isSuccess;
			}
		}
		return false;
	}

	/**
	 * Write a BluetoothGattDescriptor
	 * @param gattDescriptor the descriptor to write
	 * @param bleRequest the request the descriptor write belongs to
	 * @return true if writing of the descriptor is started successfully, false if not
	 */
	private boolean writeDescriptor(BluetoothGattDescriptor gattDescriptor, BleRequest bleRequest) {
		if (gattDescriptor != null) {
			boolean isSuccess;
			if (mActiveRequest != null) {
				LogUtils.w(TAG, "Characteristic command not null: " + mActiveRequest.mType.mName + " | new: " + bleRequest.mType.mName);
			}
			LogUtils.d(TAG, "Writing descriptor: " + gattDescriptor.getUuid() + " | command: " + bleRequest.mType.mName);
			isSuccess = mBluetoothGatt.writeDescriptor(gattDescriptor);
			mActiveRequest = isSuccess ? bleRequest : null;
			mNotifyRequest = isSuccess ? bleRequest : null;
			return isSuccess;
		}
		return false;
	}

	/**
	 * Request to get device name if available.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestDeviceName() {
		return readCharacteristicProperty(BleCommandType.GET_DEVICE_NAME);
	}

	/**
	 * Request which app version is compatible with current device.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestBuildCompat() {
		BleCommandType bleCommandType = BleCommandType.GET_BUILD_COMPAT;
		return writeCharacteristicProperty(bleCommandType, new byte[] {bleCommandType.mCommandId});
	}

	/**
	 * Request the SRM build version.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestBuildVersion() {
		BleCommandType bleCommandType = BleCommandType.GET_BUILD_VERSION;
		return writeCharacteristicProperty(bleCommandType, new byte[] {bleCommandType.mCommandId});
	}

	/**
	 * Request the SRM bootloader version.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestBuildBootLoader() {
		BleCommandType bleCommandType = BleCommandType.GET_BUILD_BOOTLOADER;
		return writeCharacteristicProperty(bleCommandType, new byte[] {bleCommandType.mCommandId});
	}

	/**
	 * Request multi user mode of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestMultiUserMode() {
		BleCommandType bleCommandType = BleCommandType.GET_MULTI_USER_MODE;
		return readCharacteristicProperty(bleCommandType);
	}

	/**
	 * Request to set multi user mode of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetMultiUserMode() {
		BleCommandType bleCommandType = BleCommandType.SET_MULTI_USER_MODE;
		return writeCharacteristicProperty(bleCommandType, new byte[] {bleCommandType.mCommandId});
	}

	/**
	 * Request to turn on/off multi user mode of SRM.
	 * @param enable true to enable, false to disable multi user mode
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetMultiUserMode(boolean enable) {
		BleCommandType bleCommandType = BleCommandType.SET_MULTI_USER_MODE;
		return writeCharacteristicProperty(bleCommandType, BleUtils.getBooleanWithCommand(bleCommandType.mCommandId, enable));
	}

	/**
	 * Request serial number of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSerialNumber() {
		return readCharacteristicProperty(BleCommandType.GET_SERIAL_NUMBER);
	}

	/**
	 * Request SSID of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSSID() {
		return readCharacteristicProperty(BleCommandType.GET_SSID);
	}

	/**
	 * Request to set SSID of SRM.
	 * Length of SSID is limited, if SSID is longer than limit, this function will fail.
	 * @param androidId the new device SSID
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetSSID(String androidId) {
		// The limit counts characters, not bytes. The payload is one command byte plus the encoded
		// ID, so non-ASCII IDs produce more bytes than characters.
		if (!TextUtils.isEmpty(androidId) && androidId.length() <= 19) {
			byte[] dataBytes = getAndroidIdBytes(androidId);
			BleRequestResult result = queueWriteCharacteristic(BleCommandType.SET_SSID, dataBytes, true);
			if (result == BleRequestResult.FAILED) {
				mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_SSID);
			}
			return result;
		}
		mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_SSID);
		return BleRequestResult.FAILED;
	}

	/**
	 * Helper function for transmitting Android ID to BLE device.
	 * @param androidId the Android ID to transmit
	 * @return a byte array with the SET_SSID command byte followed by the Android ID bytes
	 */
	private byte[] getAndroidIdBytes(String androidId) {
		// Example: "abc" gives four bytes, the SET_SSID id followed by 'a', 'b', 'c'.
		byte[] bytes = androidId.getBytes();
		byte[] dataBytes = new byte[bytes.length + 1];
		dataBytes[0] = BleCommandType.SET_SSID.mCommandId;
		System.arraycopy(bytes, 0, dataBytes, 1, bytes.length);
		return dataBytes;
	}

	/**
	 * Request to get audio gain setting of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestAudioGain() {
		return readCharacteristicProperty(BleCommandType.GET_AUDIO_GAIN);
	}

	/**
	 * Request to set audio gain setting of SRM.
	 * @param audioGain the audio gain
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetAudioGain(int audioGain) {
		BleCommandType bleCommandType = BleCommandType.SET_AUDIO_GAIN;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, BleUtils.getUInt8WithCommand(bleCommandType.mCommandId, audioGain), true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSetPropertyFailed(BleCommandType.SET_AUDIO_GAIN);
		}
		return result;
	}

	/**
	 * Request firmware version.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestFirmwareVersion() {
		return readCharacteristicProperty(BleCommandType.GET_FIRMWARE_VERSION);
	}

	/**
	 * Request to send firmware to SRM.
	 * @param firmwareSize - the size of the firmware to send
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSendFirmware(long firmwareSize) {
		BleCommandType bleCommandType = BleCommandType.SEND_FIRMWARE;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, BleUtils.getUInt32sWithCommand(bleCommandType.mCommandId, firmwareSize), true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSendFirmwareFailed();
		}
		return result;
	}

	/**
	 * Request to update firmware of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestUpdateFirmware() {
		BleCommandType bleCommandType = BleCommandType.UPDATE_FIRMWARE;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleUpdateFirmwareFailed();
		}
		return result;
	}

	/**
	 * Request to accept firmware of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestAcceptFirmware() {
		BleCommandType bleCommandType = BleCommandType.ACCEPT_FIRMWARE;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleAcceptFirmwareFailed();
		}
		return result;
	}

	/**
	 * Request to stop firmware of SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestStopFirmware() {
		BleCommandType bleCommandType = BleCommandType.STOP_FIRMWARE;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleStopFirmwareFailed();
		}
		return result;
	}

	/**
	 * Request that tells SRM the firmware package was sent completely.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestFirmwareComplete() {
		BleCommandType bleCommandType = BleCommandType.SEND_FIRMWARE_COMPLETE;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSendFirmwareCompleteFailed(BleError.CONNECTION_ERROR);
		}
		return result;
	}

	/**
	 * Request handles of the recording sessions.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestGetSessions() {
        return requestGetSessions(-1);
    }

	public BleRequestResult requestGetSessions(int requestCode) {
		BleRequestResult result = queueReadCharacteristic(BleCommandType.GET_SESSIONS, true, requestCode);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleGetSessionsFailed();
		}
		return result;
	}

	/**
	 * Request to open new session and retrieve handle.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestOpenSession() {
        return requestOpenSession(-1);
    }

	public BleRequestResult requestOpenSession(int requestCode) {
		BleCommandType bleCommandType = BleCommandType.OPEN_SESSION;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true, requestCode);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleOpenSessionFailed();
		}
		return result;
	}

	/**
	 * Close an audio recording session on the SRM.
	 * @param handle the session handle of the recording to close
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestCloseSession(int handle, int requestCode) {
		BleCommandType bleCommandType = BleCommandType.CLOSE_SESSION;
		BleRequestResult result = queueWriteCharacteristicSession(bleCommandType, BleUtils.getUInt16sWithCommand(bleCommandType.mCommandId, handle), true, handle, requestCode);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleCloseSessionFailed(BleError.CONNECTION_ERROR, handle, requestCode);
		}
		return result;
	}

	/**
	 * Set the audio recording handle for future audio segment writing.
	 * @param handle the session handle to set before sending audio segments
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetSession(int handle) {
        return requestSetSession(handle, -1);
    }

	public BleRequestResult requestSetSession(int handle, int requestCode) {
		BleCommandType bleCommandType = BleCommandType.SET_SESSION;
		BleRequestResult result = queueWriteCharacteristicSession(bleCommandType, BleUtils.getUInt16sWithCommand(bleCommandType.mCommandId, handle), true, handle, requestCode);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSetSessionFailed(BleError.CONNECTION_ERROR, handle, requestCode);
		}
		return result;
	}

	/**
	 * Sends the time stamp to the BLE device if time sync was not completed and
	 * if request was not previously asked to stop.
	 * @param timeSyncType the BLE time syncing type
	 * @return true if writing time stamp started successfully, false if not
	 */
	private boolean sendTimestampIfNeeded(BleTimeSyncType timeSyncType) {
		// When the time sync is complete, the SRM replies to the timestamp write with status 1
		if (mTimeSyncComplete) {
			mIsTimeSyncing = false;
			return true;
		}
		// Cleared first so that a stopped or rejected send leaves the flag false and reports the
		// sync as failed.
		mIsTimeSyncing = false;
		if (mContinueTimeSyncing) {
			mIsTimeSyncing = sendTimestamp(timeSyncType);
		}
		if (!mIsTimeSyncing) {
			mBleListenerHelper.onBleTimeSyncFailed(timeSyncType);
		}
		return mIsTimeSyncing;
	}

	/**
	 * Send the current timestamp to the SRM.
	 * @param timeSyncType - the BLE time syncing type
	 * @return true if writing the current timestamp started successfully, false if not
	 */
	private boolean sendTimestamp(BleTimeSyncType timeSyncType) {
		BleCommandType bleCommandType = BleCommandType.SEND_TIMESTAMP;
		// Time is counted from boot minus the offset given to requestTimeSyncStart. With 90000 ms
		// since boot and an offset of 60000, the device receives 30000.
		long phoneTimestamp = DateHelper.getElapsedTimeSinceBootInMs() - mTimeSyncSubtractTimeMs;
		// mTimeStampBytes is one shared 5-byte buffer, a command byte plus four timestamp bytes.
		// Every send overwrites it in place while it is still attached to mSyncRequest.
		mTimeStampBytes[0] = bleCommandType.mCommandId;
		// Only the low 32 bits of the timestamp are sent, most significant byte first. For example
		// 305419896 ms (0x12345678) gives the bytes 0x12, 0x34, 0x56, 0x78 after the command byte.
		// Any bits above bit 31 are dropped.
		mTimeStampBytes[1] = (byte) ((phoneTimestamp >> 24) & 0x000000ff);
		mTimeStampBytes[2] = (byte) ((phoneTimestamp >> 16) & 0x000000ff);
		mTimeStampBytes[3] = (byte) ((phoneTimestamp >> 8) & 0x000000ff);
		mTimeStampBytes[4] = (byte) (phoneTimestamp & 0x000000ff);
		mSyncRequest.mSyncType = timeSyncType;
		mSyncRequest.mDataToWrite = mTimeStampBytes;
		return writeTimeStamp(mSyncRequest);
	}

	/**
	 * Request to synchronize time/timestamp between Android device and BLE device.
	 * Starts by writing a zero timestamp.
	 * @param subtractTimeMs number of ms to subtract from current time to get a specific point in time
	 * @return true if sending the time stamp started successfully, false if not
	 */
	public boolean requestTimeSyncStart(BleTimeSyncType timeSyncType, long subtractTimeMs) {
		LogUtils.d(TAG, "Time sync start | sync type: " + timeSyncType.name() + " | subtract time (ms): " + subtractTimeMs);
		// mTimeSyncComplete must be cleared before the first write, since sendTimestampIfNeeded
		// stops as soon as it is true.
		mTimeSyncComplete = false;
		mContinueTimeSyncing = true;
		mTimeSyncType = timeSyncType;
		mSyncRequest.mSyncType = timeSyncType;
		mTimeSyncSubtractTimeMs = subtractTimeMs;
		BleCommandType bleCommandType = BleCommandType.SEND_TIMESTAMP;
		// The first write carries a zero timestamp. bleOnCharacteristicWriteTimeStamp recognizes
		// that zero to report the sync as started.
		mSyncRequest.mDataToWrite = BleUtils.getUInt32sWithCommand(bleCommandType.mCommandId, 0L);
		boolean success = writeTimeStamp(mSyncRequest);
		if (!success) {
			mBleListenerHelper.onBleTimeSyncFailed(mTimeSyncType);
		}
		return success;
	}

	public void requestTimeSyncStop() {
		mContinueTimeSyncing = false;
	}

	/**
	 * Request to read the audio segments that are defined on the SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestAudioSegments() {
		BleRequestResult result = queueReadCharacteristic(BleCommandType.GET_AUDIO_SEGMENTS, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleGetSegmentsFailed();
		}
		return result;
	}

	/**
	 * Request to set (overwrite) the start and end time of an audio segment in a SRM session.
	 * @param handle the handle/identification number of the session
	 * @param startTimeMs the start time in milliseconds
	 * @param endTimeMs the end time in milliseconds
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetSegmentTime(int handle, long startTimeMs, long endTimeMs) {
		// Widen the segment by 500 ms on both sides and clamp the times
		startTimeMs = Math.min(startTimeMs - 500L, 4294967296L);
		startTimeMs = Math.max(startTimeMs, 0);
		endTimeMs = Math.min(endTimeMs + 500L, 4294967296L);
		endTimeMs = Math.max(endTimeMs, 0);
		// Example: start 1000 and end 3000 become 500 and 3500, a duration of 3000. A start of 200
		// becomes -300 and is raised to 0.
		long segmentDuration = endTimeMs - startTimeMs;
		LogUtils.d(TAG, "Add audio segment | handle: " + handle + " | from: " + startTimeMs + " | to: " + endTimeMs + " | duration: " + segmentDuration);
		BleCommandType bleCommandType = BleCommandType.SET_SEGMENT_TIME;
		byte[] handleBytes = BleUtils.getUInt16s(handle);
		byte[] valueTimeBytes = BleUtils.getUInt32s(startTimeMs, endTimeMs);
		// 11 bytes hold 1 command byte, 2 handle bytes and 4 bytes for each time. Longer pieces
		// would make ByteBuffer.put throw BufferOverflowException, and shorter ones leave zero
		// bytes at the end.
		ByteBuffer data = ByteBuffer.allocate(11);
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(bleCommandType.mCommandId);
		data.put(handleBytes);
		data.put(valueTimeBytes);
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, data.array(), true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSetSegmentTimeFailed(BleError.CONNECTION_ERROR);
		}
		return result;
	}

	/**
	 * Request to set the recording state of the SRM.
	 * @param state the new state
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetAudioRecording(int state) {
		BleCommandType bleCommandType = BleCommandType.SET_AUDIO_RECORDING;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, BleUtils.getUInt8WithCommand(bleCommandType.mCommandId, state), true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSetRecordingFailed(BleError.COMMAND_ERROR);
		}
		return result;
	}

	/**
	 * Request to get the current recording state of the SRM.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestGetAudioRecording() {
		BleRequestResult result = queueReadCharacteristic(BleCommandType.GET_AUDIO_RECORDING, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleGetRecordingFailed(BleError.COMMAND_ERROR);
		}
		return result;
	}

	/**
	 * Request to set the offset and length of the audio data in a segment.
	 * @param offsetBytes - the offset in bytes
	 * @param lengthBytes - the length in bytes
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSetSegmentOffset(long offsetBytes, long lengthBytes) {
		LogUtils.d(TAG, "Add audio data | offset: " + offsetBytes + " | length: " + lengthBytes);
		BleCommandType bleCommandType = BleCommandType.SET_SEGMENT_OFFSET;
		byte[] offsetAndLengthBytes = BleUtils.getUInt32s(offsetBytes, lengthBytes);
		// 9 bytes hold 1 command byte plus 4 bytes each for offset and length.
		ByteBuffer data = ByteBuffer.allocate(9);
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(bleCommandType.mCommandId);
		data.put(offsetAndLengthBytes);
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, data.array(), true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleSetSegmentOffsetFailed(BleError.CONNECTION_ERROR);
		}
		return result;
	}

	/**
	 * Request to start transferring audio data that was provided through audio segments.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestStartAudioTransfer() {
		BleCommandType bleCommandType = BleCommandType.START_AUDIO_TRANSFER;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleStartTransferFailed();
		}
		return result;
	}

	/**
	 * Request to stop transferring audio data that was provided through audio segments.
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestStopAudioTransfer() {
		BleCommandType bleCommandType = BleCommandType.STOP_AUDIO_TRANSFER;
		BleRequestResult result = queueWriteCharacteristic(bleCommandType, new byte[] {bleCommandType.mCommandId}, true);
		if (result == BleRequestResult.FAILED) {
			mBleListenerHelper.onBleStopTransferFailed();
		}
		return result;
	}

	/**
	 * Request to send a test command to the BS.
	 * @param command the command to send
	 * @return the BleRequestResult
	 */
	public BleRequestResult requestSendTestCommand(String command) {
		if (!TextUtils.isEmpty(command)) {
			byte[] dataBytes = command.getBytes();
			// Test commands are written as raw text with no command byte, and they wait their turn
			// in the queue.
			BleRequestResult result = queueWriteCharacteristic(BleCommandType.TEST_COMMAND, dataBytes, false);
			if (result == BleRequestResult.FAILED) {
				mBleListenerHelper.onBleSendTestCommandFailed();
			}
			return result;
		}
		return BleRequestResult.FAILED;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Enable/disable the notification property of a specified request.
	 * Enables the property on BLE controller level and characteristic level.
	 * @param gatt the Bluetooth GATT profile
	 * @param request the BleNotifyRequest that contains the data to enable the notification
	 * @param enable - true to enable, false to disable notifications
	 * @return true if the notifications setting will be changed successfully
	 */
	public boolean setCharacteristicNotification(BluetoothGatt gatt, BleNotifyRequest request, boolean enable) {
		// Characteristics without PROPERTY_NOTIFY are refused below without any write, including
		// characteristics that only support indications.
		if (gatt == null || request == null) {
			return false;
		}
		// Return if not notifiable
		if ((request.mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
			return false;
		}
		// Enable notification in characteristic profile
		List<BluetoothGattDescriptor> descriptors = request.mCharacteristic.getDescriptors();
		for (BluetoothGattDescriptor gattDescriptor : descriptors) {
			// Notifications need two steps. The local flag makes Android deliver changes to the
			// callback, and the descriptor write tells the device to send them.
			if (gattDescriptor.getUuid().equals(BleConfig.CHARACTERISTIC_NOTIFICATION_DESCRIPTOR)) {
				// Enables the notification on the Android device
				gatt.setCharacteristicNotification(request.mCharacteristic, enable);
				if (enable) {
					gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}

				// Enables the notification on the BLE device
				return writeDescriptor(gattDescriptor, request);
			}
		}
		// The request completes in bleOnDescriptorWrite. Without the client configuration
		// descriptor nothing is changed, either locally or on the device.
		return false;
	}

	/**
	 * Connects to the currently selected BLE device.
	 * @return true if can connect to the device, false if not
	 */
	public boolean connect() {
		LogUtils.d(TAG, "Connecting to: " + mActiveDevice + "...");
		if (mBluetoothGatt != null) {
			// Reconnects through the existing GATT client. When there is none, nothing is
			// attempted and false is returned.
			if (mBluetoothGatt.connect()) {
				LogUtils.d(TAG, "Connection attempt succeeded: " + mActiveDevice);
				return true;
			} else {
				LogUtils.d(TAG, "Could not connect to device: " + mActiveDevice);
			}
		} else {
			LogUtils.d(TAG, "No BluetoothGatt set");
		}
		return false;
	}

	/**
	 * Disconnects the currently selected BLE device.
	 * While connecting, the disconnect is postponed until the services are discovered.
	 */
	public void disconnect() {
		// While CONNECTING, the disconnect is only recorded, and bleOnServicesDiscovered carries
		// it out.
		if (mBleConnectionState == BleConnectionState.CONNECTING) {
			mIsDisconnectRequested = true;
			return;
		}
		// reset() empties the queue first, so the later DISCONNECTED callback has no queued
		// requests to report as failed.
		reset();
		LogUtils.d(TAG, "Disconnecting from: " + mActiveDevice);
		mBleConnectionState = BleConnectionState.DISCONNECTED;

		if (mBluetoothGatt == null) {
			LogUtils.d(TAG, "No BluetoothGatt set");
			return;
		}
		// Only the link is dropped here. The GATT client is closed when the STATE_DISCONNECTED
		// callback calls close().
		mBluetoothGatt.disconnect();
		LogUtils.d(TAG, "Disconnected from: " + mActiveDevice);
	}

	private void listConnectedSrms() {
		// Only logs GATT-connected devices whose UUIDs pass BleScanner.hasSrmServiceUUID and
		// changes no state.
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			List<BluetoothDevice> gattDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice gattDevice : gattDevices) {
				if (BleScanner.hasSrmServiceUUID(gattDevice.getUuids())) {
					LogUtils.d(TAG, "Connected SRM: " + gattDevice.getName() + " " + gattDevice.getAddress());
				}
			}
		}
	}

	/**
	 * Clean up BLE connection.
	 */
	public void close() {
		reset();
		LogUtils.d(TAG, "Closing BluetoothGatt: " + mActiveDevice + "...");
		if (mBluetoothGatt == null) {
			LogUtils.w(TAG, "No BluetoothGatt set");
			return;
		}
		// mActiveDevice is cleared only when a GATT client existed.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mActiveDevice = null;
		LogUtils.d(TAG, "Closed BluetoothGatt");
	}

	/**
	 * Register BLE Connection State (connecting & disconnecting) events.
	 * @param listener the listener that should be registered to listen to events
	 */
	public void registerBleConnStateListener(BleConnectionStateListener listener) {
		mBleListenerHelper.registerBleConnStateListener(listener);
	}

	/**
	 * Unregister BLE Connection State (connecting & disconnecting) events.
	 * @param listener the listener that should be unregistered
	 */
	public void unregisterBleConnStateListener(BleConnectionStateListener listener) {
		mBleListenerHelper.unregisterBleConnStateListener(listener);
	}

	/**
	 * Register BLE State (recording status) events.
	 * @param listener the listener that should be registered to listen to BLE state events
	 */
	public void registerStateListener(BleStateListener listener) {
		mBleListenerHelper.registerStateListener(listener);
	}

	/**
	 * Unregister BLE State (recording status) events.
	 * @param listener the listener that should be unregistered from listening to BLE state events
	 */
	public void unregisterStateListener(BleStateListener listener) {
		mBleListenerHelper.unregisterStateListener(listener);
	}

	/**
	 * Register BLE Property events.
	 * @param listener the listener that should be registered to listen to BLE property events
	 */
	public void registerPropertyListener(BlePropertyListener listener) {
		mBleListenerHelper.registerPropertyListener(listener);
	}

	/**
	 * Unregister BLE Property events.
	 * @param listener the listener that should be unregistered from listening to BLE property events
	 */
	public void unregisterPropertyListener(BlePropertyListener listener) {
		mBleListenerHelper.unregisterPropertyListener(listener);
	}

	/**
	 * Register BLE Firmware events.
	 * @param listener the listener that should be registered to listen to events
	 */
	public void registerFirmwareListener(BleFirmwareListener listener) {
		mBleListenerHelper.registerFirmwareListener(listener);
	}

	/**
	 * Unregister BLE Firmware events.
	 * @param listener the listener that should be unregistered from listening to events
	 */
	public void unregisterFirmwareListener(BleFirmwareListener listener) {
		mBleListenerHelper.unregisterFirmwareListener(listener);
	}

	/**
	 * Register BLE Session listener.
	 * @param listener the listener to register
	 */
	public void registerSessionListener(BleSessionListener listener) {
		mBleListenerHelper.registerSessionListener(listener);
	}

	/**
	 *  Unregister BLE Session listener.
	 * @param listener the listener to unregister
	 */
	public void unregisterSessionListener(BleSessionListener listener) {
		mBleListenerHelper.unregisterSessionListener(listener);
	}

	/**
	 * Register BLE Segment listener.
	 * @param listener the listener to register
	 */
	public void registerSegmentListener(BleSegmentListener listener) {
		mBleListenerHelper.registerSegmentListener(listener);
	}

	/**
	 * Unregister BLE Segment listener.
	 * @param listener the listener to unregister
	 */
	public void unregisterSegmentListener(BleSegmentListener listener) {
		mBleListenerHelper.unregisterSegmentListener(listener);
	}

	/**
	 * Register BLE Test Command listener.
	 * @param listener the listener to register.
	 */
	public void registerTestCommandListener(BleTestCommandListener listener) {
		mBleListenerHelper.registerTestCommandListener(listener);
	}

	/**
	 * Unregister BLE Test Command listener.
	 * @param listener the listener to unregister
	 */
	public void unregisterTestCommandListener(BleTestCommandListener listener) {
		mBleListenerHelper.unregisterTestCommandListener(listener);
	}

	/**
	 * Add an enable characteristic notification request to the queue.
	 * The process next command function will be called to execute the first command.
	 * @return the BleRequestResult, for adding the notification request to the queue
	 */
	private BleRequestResult queueEnableCharacteristicNotification(BluetoothGattCharacteristic characteristic, BleCommandType bleCommandType, boolean enable, boolean isForceTop) {
		return queueEnableCharacteristicNotification(characteristic, bleCommandType, enable, isForceTop, -1);
	}

	private BleRequestResult queueEnableCharacteristicNotification(BluetoothGattCharacteristic characteristic, BleCommandType bleCommandType, boolean enable, boolean isForceTop, int requestCode) {
		BleNotifyRequest request = new BleNotifyRequest(BleRequestAction.NotifyCharacteristic, bleCommandType, characteristic, enable, requestCode);
		return addToQueue(request, isForceTop);
	}

	/**
	 * Add a read characteristic request to the queue.
	 * The process next command function will be called to execute the first command.
	 * @return the BleRequestResult, for adding the read request to the queue
	 */
	private BleRequestResult queueReadCharacteristic(BleCommandType bleCommandType, boolean isForceTop) {
		return queueReadCharacteristic(bleCommandType, isForceTop, -1);
	}

	private BleRequestResult queueReadCharacteristic(BleCommandType bleCommandType, boolean isForceTop, int requestCode) {
		BleRequest request = new BleRequest(BleRequestAction.ReadCharacteristic, bleCommandType, null, requestCode);
		return addToQueue(request, isForceTop);
	}

	/**
	 * Add a write characteristic request to the queue.
	 * The process next command function will be called to execute the first command.
	 * @return the BleRequestResult, for adding the write request to the queue
	 */
	private BleRequestResult queueWriteCharacteristic(BleCommandType bleCommandType, byte[] dataToWrite, boolean isForceTop) {
		return queueWriteCharacteristic(bleCommandType, dataToWrite, isForceTop, -1);
	}

	private BleRequestResult queueWriteCharacteristic(BleCommandType bleCommandType, byte[] dataToWrite, boolean isForceTop, int requestCode) {
		BleRequest request = new BleRequest(BleRequestAction.WriteCharacteristic, bleCommandType, dataToWrite, requestCode);
		return addToQueue(request, isForceTop);
	}

	/**
	 * Add a write characteristic request to the queue.
	 * The process next command function will be called to execute the first command.
	 * @return the BleRequestResult, for adding the write request to the queue
	 */
	private BleRequestResult queueWriteCharacteristicSession(BleCommandType bleCommandType, byte[] dataToWrite, boolean isForceTop, int sessionHandle, int requestCode) {
		BleRequest request = new BleSessionRequest(BleRequestAction.WriteCharacteristic, bleCommandType, dataToWrite, sessionHandle, requestCode);
		return addToQueue(request, isForceTop);
	}

	/**
	 * Add a request to the queue.
	 * @return BleRequestResult of the processed request if it is processed immediately, WAIT_IN_QUEUE if request will be processed later
	 */
	private BleRequestResult addToQueue(BleRequest request, boolean isForceTop) {
		// A forced request goes to the head of the queue, so it runs as soon as the active request
		// completes: BluetoothGatt refuses a second request while one is outstanding.
		synchronized (mSynchronizeCommandQueue) {
			if (isForceTop) {
				mBleRequestQueue.addFirst(request);
			} else {
				mBleRequestQueue.add(request);
			}
		}
		// A request starts directly only when nothing is running. Otherwise it waits for a
		// completion callback to call processNextCommand.
		if (!mIsProcessingQueue && mActiveRequest == null) { // Direct execution of this command
			return processNextCommand(isForceTop);
		}
		return BleRequestResult.WAIT_IN_QUEUE;
	}

	/**
	 * Let the BLE device process the next queue item.
	 * @return the BleRequestResult, to track whether the request is complete
	 */
	private BleRequestResult processNextCommand() {
		return processNextCommand(false);
	}

	/**
	 * Let the BLE device process the next queue item.
	 * @param isForceTop true to process the most recently added request first, without calling failed listeners
	 * @return the BleRequestResult, to track whether the request is complete
	 */
	private BleRequestResult processNextCommand(boolean isForceTop) {
		BleRequest request;
		// The request is chosen under the queue lock and started under the request lock. That way
		// mActiveRequest is set under the same lock the callbacks use to clear it.
		synchronized (mSynchronizeCommandQueue) {
			if (mBleRequestQueue.size() > 0) {
				if (isForceTop) {
					// The head is the request that addToQueue has just put first.
					request = mBleRequestQueue.removeFirst();
					// Anything still queued means the forced request overtook waiting ones, and
					// the log lists them.
					if (mBleRequestQueue.size() >= 1) {
						LogUtils.w(TAG, "Watch out, the new command (" + request.mType.mName + ") jumps in front of the queue!");
						if (mActiveRequest != null) {
							LogUtils.w(TAG, "Active command: " + mActiveRequest.mType.mName);
						}
						String commandList = "";
						for (BleRequest bleRequest : mBleRequestQueue) {
							commandList += "(" + bleRequest.mType.mName + ") ";
						}
						LogUtils.w(TAG, "Command queue: " + commandList);
					}
				} else {
					request = mBleRequestQueue.remove();
				}
			} else {
				// An empty queue ends processing, so the next non-forced request starts directly.
				mIsProcessingQueue = false;
				return BleRequestResult.EMPTY_QUEUE;
			}
		}

		synchronized (mSynchronizeRequest) {
			mIsProcessingQueue = true;
			boolean isSuccess = false;
			// Only start the BluetoothGatt request if the connection state is connected
			if (mBleConnectionState == BleConnectionState.CONNECTED) {
				// Process command based on defined action
				switch (request.mAction) {
					case ReadCharacteristic:
						isSuccess = readCharacteristic(request);
						break;
					case WriteCharacteristic:
						isSuccess = writeCharacteristic(request);
						break;
					case NotifyCharacteristic:
						BleNotifyRequest notifyRequest = (BleNotifyRequest) request;
						isSuccess = setCharacteristicNotification(mBluetoothGatt, notifyRequest, notifyRequest.mEnable);
						break;
				}
			}

			if (isSuccess) {
				// The timeout is armed only for requests that BluetoothGatt accepted. When it
				// fires, onBleRequestTimeOut treats it as a disconnect.
				mBleTimeOutHandler.waitForTimeOut(request);
			} else {
				LogUtils.e(TAG, "Failed to request (BLE " + request.mAction.mName + "): " + request.mType.mName);
				if (mBleRequestQueue.size() <= 0) {
					mIsProcessingQueue = false;
				}
				// Forced requests do not call the shared failure listener here. The public methods
				// that force requests report a FAILED result to their own listener.
				if (!isForceTop) {
					callFailedListener(request);
					processNextCommand();
				}
			}
			return isSuccess ? BleRequestResult.SUCCESS : BleRequestResult.FAILED;
		}
	}

	/**
	 * Return fail to all listeners. Used for when the BLE device is disconnected.
	 */
	private void callFailedListeners() {
		// Read once, so the check and the call use the same request.
		BleRequest activeRequest = mActiveRequest;
		if (activeRequest != null) {
			callFailedListener(activeRequest);
		}
		// The queue is only read here. The caller empties it afterwards through close() and
		// reset().
		List<BleRequest> queuedRequests;
		synchronized (mSynchronizeCommandQueue) {
			queuedRequests = new ArrayList<>(mBleRequestQueue);
		}
		for (BleRequest request : queuedRequests) {
			callFailedListener(request);
		}
	}

	/**
	 * Return fail to the listener that is associated with a failed request.
	 */
	private void callFailedListener(BleRequest request) {
		switch (request.mType) {
			case GET_DEVICE_NAME:
			case GET_BUILD_COMPAT:
			case GET_BUILD_VERSION:
			case GET_BUILD_BOOTLOADER:
			case GET_HARDWARE_REVISION:
			case GET_DEVICE_ID:
			case GET_REMAINING_REC_TIME:
			case GET_REMAINING_BAT_TIME:
			case GET_SERIAL_NUMBER:
			case GET_PEAK_LEVEL:
			case GET_SSID:
			case GET_AUDIO_GAIN:
			case GET_FIRMWARE_VERSION:
			case GET_MULTI_USER_MODE:
				mBleListenerHelper.onBleGetPropertyFailed(request.mType);
				// Property commands also mark their entry in the property list as failed, so a
				// pending list resolves instead of waiting.
				checkForRetrievedProperty(request, false);
				break;
			case SET_DEVICE_NAME:
			case SET_BUILD_COMPAT:
			case SET_BUILD_VERSION:
			case SET_BUILD_BOOTLOADER:
			case SET_HARDWARE_REVISION:
			case SET_DEVICE_ID:
			case SET_REMAINING_REC_TIME:
			case SET_REMAINING_BAT_TIME:
			case SET_SSID:
			case SET_AUDIO_GAIN:
			case SET_MULTI_USER_MODE:
				mBleListenerHelper.onBleSetPropertyFailed(request.mType);
				checkForRetrievedProperty(request, false);
				break;
			case GET_STATE:
				mBleListenerHelper.onBleStateReadFailed(request.mRequestCode);
				break;
			case START_RECORDING:
			case STOP_RECORDING:
			case CLEAR:
				mBleListenerHelper.onBleStateWriteFailed(BleError.CONNECTION_ERROR, request.mRequestCode);
				break;
			case SEND_FIRMWARE:
				mBleListenerHelper.onBleSendFirmwareFailed();
				break;
			case UPDATE_FIRMWARE:
				mBleListenerHelper.onBleUpdateFirmwareFailed();
				break;
			case ACCEPT_FIRMWARE:
				mBleListenerHelper.onBleAcceptFirmwareFailed();
				break;
			case STOP_FIRMWARE:
				mBleListenerHelper.onBleStopFirmwareFailed();
				break;
			case SEND_FIRMWARE_COMPLETE:
				mBleListenerHelper.onBleSendFirmwareCompleteFailed(BleError.CONNECTION_ERROR);
				break;
			case GET_SESSIONS:
				mBleListenerHelper.onBleGetSessionsFailed();
				break;
			case OPEN_SESSION:
				mBleListenerHelper.onBleOpenSessionFailed();
				break;
			case CLOSE_SESSION:
				// CLOSE_SESSION and SET_SESSION are queued only through
				// queueWriteCharacteristicSession, which creates a BleSessionRequest.
				BleSessionRequest sessionRequest = (BleSessionRequest) request;
				mBleListenerHelper.onBleCloseSessionFailed(BleError.CONNECTION_ERROR, sessionRequest.mHandle, sessionRequest.mRequestCode);
				break;
			case SEND_TIMESTAMP:
				// In this class SEND_TIMESTAMP is only ever carried by mSyncRequest, a
				// BleTimeSyncRequest.
				BleTimeSyncRequest timeSyncRequest = (BleTimeSyncRequest) request;
				mBleListenerHelper.onBleTimeSyncFailed(timeSyncRequest.mSyncType);
				break;
			case NOTIFY_SESSION:
			case NOTIFY_PEAK_LEVEL:
			case NOTIFY_AUDIO_SEGMENT:
			case NOTIFY_TEST_COMMAND:
			case NOTIFY_TEST_BEAT:
				// Notification commands are queued in this class only through
				// queueEnableCharacteristicNotification, which creates a BleNotifyRequest.
				BleNotifyRequest notifyRequest = (BleNotifyRequest) request;
				mBleListenerHelper.onBleEnableNotificationFailed(notifyRequest.mCharType);
				break;
			case SET_SESSION:
				BleSessionRequest sessionRequest1 = (BleSessionRequest) request;
				mBleListenerHelper.onBleSetSessionFailed(BleError.CONNECTION_ERROR, sessionRequest1.mHandle, sessionRequest1.mRequestCode);
				break;
			case SET_SEGMENT_TIME:
				mBleListenerHelper.onBleSetSegmentTimeFailed(BleError.CONNECTION_ERROR);
				break;
			case SET_SEGMENT_OFFSET:
				mBleListenerHelper.onBleSetSegmentOffsetFailed(BleError.CONNECTION_ERROR);
				break;
			case START_AUDIO_TRANSFER:
				mBleListenerHelper.onBleStartTransferFailed();
				break;
			case STOP_AUDIO_TRANSFER:
				mBleListenerHelper.onBleStopTransferFailed();
				break;
			case TEST_COMMAND:
				mBleListenerHelper.onBleSendTestCommandFailed();
				break;
		}
	}

	/**
	 * Called when connection BLE device is reset.
	 * Useful when device is disconnected, or when disconnect is requested.
	 */
	private void reset() {
		// Requests are dropped here without notifying listeners. Callers that need failure
		// callbacks call callFailedListeners first.
		mActiveRequest = null;
		mNotifyRequest = null;
		mRequestedStateCommand = null;
		mIsProcessingQueue = false;
		synchronized (mSynchronizeCommandQueue) {
			mBleRequestQueue.clear();
		}
		mIsDiscoveringServices = false;
		mIsDisconnectRequested = false;
		mIsTimeSyncing = false;
		mTimeSyncComplete = false;
		// Both lookup tables are cleared, so characteristics of a previous device are never used
		// for a new one.
		for (int i = 0; i < mGattServices.length; i++) {
			mGattServices[i] = null;
		}
		for (int i = 0; i < mGattChars.length; i++) {
			mGattChars[i] = null;
		}
        // mContinueTimeSyncing, mTimeSyncType and mBleDeviceState are left as they are by a reset.
        mArePropertiesRequested = false;
        mRetrievedProperties = null;
	}

	/**
	 * Called when a request has timed out.
	 * @param timedOutRequest the BleRequest that timed out
	 */
	@Override
	public void onBleRequestTimeOut(BleRequest timedOutRequest) {
		// A timed-out request is handled as a full disconnect: all pending requests are reported
		// as failed and the GATT client is closed. No disconnect is sent to the device first.
		bleOnConnectionStateChange(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}
}
