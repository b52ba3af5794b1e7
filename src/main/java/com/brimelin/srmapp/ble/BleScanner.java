/*
 * Singleton that runs Bluetooth LE scans, keeps a list of devices whose advertisement carries
 * exactly one known service UUID and a six-byte manufacturer payload, and reports start, stop,
 * found and update events to listeners on the main thread. On API 24 and up, startScan may defer
 * itself: it throttles starts using a ring of the last ten start times plus an optional 20-second
 * block, then posts a retry that re-enters startScan. A positive period schedules a stop and, if
 * requested, a restart, which gives repeated scan cycles. stopScan cancels any pending retry or
 * period callback. The scan callback decodes each result into a BleDevice that is created once per
 * address and updated afterwards.
 */
package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.brimelin.srmapp.ble.listener.BleScanListener;
import com.brimelin.srmapp.ble.types.BleScanPower;
import com.brimelin.srmapp.utils.BluetoothUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleScanner
{
	public final static String TAG = BleScanner.class.getSimpleName();
	/**
	 * Main-thread handler used for listener notifications, delayed retries and period callbacks.
	 */
	public final static Handler HANDLER = new Handler(Looper.getMainLooper());
	private final List<BleScanListener>	mListeners = new LinkedList<>();
	private final List<BleDevice>		mDevices = new LinkedList<>();
	private final Context mContext;

	private boolean mIsInitialized = false;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner mBleScanner = null;
	private ScanSettings mScanSettings;
	private List<ScanFilter> mScanFilters = new ArrayList<>();
	private boolean mUseScanFilters = true;
	private Timer mTimer;
	private long mLastScanStartTime = 0;
	private long mLastScanEndTime = 0;
	private long mLastScanResultTime = 0;
	/**
	 * Ring of scan start times in which mScanStartTimeIndex names the newest entry; an entry of
	 * zero lies far in the past, so it never causes a wait.
	 */
	private long[] mScanStartTimes = new long[10];
	private int mScanStartTimeIndex = 0;
	/**
	 * Zero means no block; otherwise it holds the time doPreventScanningFor20Sec was called.
	 */
	private long mPreventScanTime = 0;
	private boolean mIsScanning = false;
	private boolean mIsScanningIndefinitely = false;
	private boolean mIsWaitingToScan = false;
	private Runnable mScanRetryRunnable = null;
	private Runnable mScanPeriodRunnable = null;
	/**
	 * Cleared by stopScan so that results arriving after a stop are ignored.
	 */
	private boolean mIsScanResultAllowed = false;
	/**
	 * The last clearDevices and period arguments, reused by onScanFailed to restart with the same
	 * settings.
	 */
	private boolean mClearDevices = false;
	private int mScanPeriod = 0;

	private static BleScanner mInstance = null;

	private BleScanner(Context context)
	{
		mContext = context;
		initialize();
	}

	private boolean hasSrmServiceUUID(ScanRecord scanRecord)
	{
		if (scanRecord == null)
			return false;

		return hasSrmServiceUUID(scanRecord.getServiceUuids());
	}

	public static boolean hasSrmServiceUUID(ParcelUuid[] serviceUuids)
	{
		if (serviceUuids == null)
			return false;

		List<ParcelUuid> uuids = new ArrayList<>();

		for (ParcelUuid uuid : serviceUuids)
			uuids.add(uuid);

		return hasSrmServiceUUID(uuids);
	}

	public static boolean hasSrmServiceUUID(List<ParcelUuid> serviceUuids)
	{
		// Only an advertisement listing exactly one service UUID, and that UUID one of
		// BleUtils.getServiceUUIDs, is accepted; zero or several UUIDs fail.
		if (serviceUuids != null && serviceUuids.size() == 1)
		{
			ParcelUuid advertisedUuid = serviceUuids.get(0);
			for (UUID serviceUuid : BleUtils.getServiceUUIDs())
			{
				if (serviceUuid.equals(advertisedUuid.getUuid()))
					return true;
			}
		}
		return false;
	}

	/* Method initiate BLE objects. */
	public void initialize()
	{
		// The flag is set only at the end, so the unsupported-BLE branch returns without it and a
		// later call checks again.
		if (mIsInitialized)
		{
			Log.d(TAG, "Already initialized.");
			return;
		}

		// Use this check to determine whether BLE is supported on the device.
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(mContext, "BLE Not Supported", Toast.LENGTH_SHORT).show();
			return;
		}

		// Get the BluetoothAdapter through BluetoothManager.
		BluetoothManager bleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bleManager.getAdapter();

		BleScanPower scanPower;
		if (PrefUtils.getTestModeEnabled(mContext))
		{
			// Test mode: Real app scanPower setting
			scanPower = PrefUtils.getBleScanPower(mContext, BleScanPower.LOW.mType);
		}
		else
		{
			// No test mode: Always use high scanPower power setting for BLE scanning
			scanPower = BleScanPower.HIGH;
		}
		initScanSettings(scanPower);

		// Builds one filter per known service UUID plus one manufacturer-data filter; Android
		// reports a result that matches any filter in the list.
		UUID[] serviceUuids = BleUtils.getServiceUUIDs();
		mScanFilters.clear();
		for (UUID serviceUuid : serviceUuids) {
			ScanFilter.Builder builder = new ScanFilter.Builder();
			ParcelUuid uuid = new ParcelUuid(serviceUuid);
			builder.setServiceUuid(uuid);
			ScanFilter scanFilter = builder.build();
			mScanFilters.add(scanFilter);
		}

		byte[] manufacturerData = new byte[0];
		byte[] manufacturerDataMask = new byte[0];
		ScanFilter.Builder builder = new ScanFilter.Builder();
		builder.setManufacturerData(0x9404, manufacturerData, manufacturerDataMask);
		ScanFilter scanFilter = builder.build();
		mScanFilters.add(scanFilter);

		initLeScanner();
		mIsInitialized = true;
	}

	public void initLeScanner()
	{
		if (mBluetoothAdapter != null) {
			mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
	}

	public void initScanSettings(BleScanPower scanPower)
	{
		LogUtils.d(TAG, "Scan mode: " + scanPower.mName);
		// mType is passed straight to setScanMode, so it must be a ScanSettings scan-mode value.
		mScanSettings = new ScanSettings.Builder().setScanMode(scanPower.mType).build();
	}

	public boolean isScanning() {
		return mIsScanning;
	}

	public boolean isIsScanningIndefinitely() {
		return mIsScanningIndefinitely;
	}

	public boolean isWaitingToScan() {
		return mIsWaitingToScan;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	public void doPreventScanningFor20Sec()
	{
		// Only the timestamp is recorded here; startScan turns it into a wait of 20000 ms minus
		// the elapsed time, and only on API 24 and up.
		mPreventScanTime = System.currentTimeMillis();
	}

	public void registerListener(BleScanListener listener)
	{
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void unregisterListener(BleScanListener listener)
	{
		// Removes every occurrence of the listener, not just the first.
		while (mListeners.contains(listener))
		{
			mListeners.remove(listener);
		}
	}

	public void unregisterAllListeners()
	{
		mListeners.clear();
	}

	public List<BleDevice> getAllDevices()
	{
		// Returns a copy, so callers can iterate while scan results add devices.
		return new LinkedList<>(mDevices);
	}

	public void clearDevices()
	{
		if (mDevices != null)
		{
			mDevices.clear();
		}
	}

	public long getLastScanResultTime() {
		return mLastScanResultTime;
	}

	public void setUseScanFilters(boolean useScanFilters) {
		mUseScanFilters = useScanFilters;
	}

	public void startScanUI(final boolean clearDevices, final int period)
	{
		HANDLER.post(new Runnable()
		{
			@Override
			public void run()
			{
				startScan(clearDevices, period, true, false);
			}
		});
	}

	public void startScan(final boolean clearDevices, final int period, final boolean doRestartAfterPeriod, final boolean afterWait)
	{
		if (mIsScanning)
			return;

		// While waiting, a call only re-announces preparing to listeners, and stays silent if it
		// is the retry itself (afterWait); it never schedules a second retry.
		if (mIsWaitingToScan)
		{
			if (!afterWait)
			{
				HANDLER.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again on the main thread because a stop may have ended the wait
						// before this runs.
						if (mIsWaitingToScan)
						{
							for (BleScanListener listener : mListeners)
							{
								listener.onBleScanPreparing();
							}
						}
					}
				});
			}

			return;
		}

		mClearDevices = clearDevices;
		mScanPeriod = period;

		if (clearDevices)
		{
			clearDevices();
		}

		// Re-fetched on every start; it stays null when there is no adapter.
		initLeScanner();

		if (mBleScanner != null && BluetoothUtils.isBluetoothEnabled())
		{
			List<ScanFilter> scanFilters = mScanFilters;
			// A null filter list makes the scan unfiltered.
			if (!mUseScanFilters)
				scanFilters = null;

			boolean doScan = true;

			if (Build.VERSION.SDK_INT >= 24)
			{
				// Limit how often scans are started, based on the last five scan start times
				// (at most 5 starts within 30 seconds).
				long now = System.currentTimeMillis();
				long mLastScanStartTime = mScanStartTimes[mScanStartTimeIndex];
				long mLastScanStartTimeMinus1 = mScanStartTimes[(mScanStartTimeIndex + 9) % 10];
				long mLastScanStartTimeMinus2 = mScanStartTimes[(mScanStartTimeIndex + 8) % 10];
				long mLastScanStartTimeMinus3 = mScanStartTimes[(mScanStartTimeIndex + 7) % 10];
				long mLastScanStartTimeMinus4 = mScanStartTimes[(mScanStartTimeIndex + 6) % 10];
				long waitTime = 0;
				// Each window that is still open overwrites waitTime, so the last matching check
				// decides. Example: now 12000, newest start 11000 gives 1000; the previous start
				// at 9000 is within 5000, so the wait becomes 2000.
				if (now - mLastScanStartTime < 2000)
				{
					waitTime = 2000 - (now - mLastScanStartTime);
				}
				if (now - mLastScanStartTimeMinus1 < 5000)
				{
					waitTime = 5000 - (now - mLastScanStartTimeMinus1);
				}
				if (now - mLastScanStartTimeMinus2 < 10000)
				{
					waitTime = 10000 - (now - mLastScanStartTimeMinus2);
				}
				if (now - mLastScanStartTimeMinus3 < 16000)
				{
					waitTime = 16000 - (now - mLastScanStartTimeMinus3);
				}
				if (now - mLastScanStartTimeMinus4 < 30000)
				{
					waitTime = 30000 - (now - mLastScanStartTimeMinus4);
				}

				// Prevent scanning for 20 seconds
				if (mPreventScanTime > 0)
				{
					// Example: block set at 5000, now 12000: 20000 - 7000 = 13000, which is used
					// when it exceeds the throttle wait; after 20 s the value goes negative and is
					// ignored.
					long preventWaitTime = 20000 - (now - mPreventScanTime);
					if (preventWaitTime > 0 && preventWaitTime > waitTime)
					{
						waitTime = preventWaitTime;
					}
				}

				if (waitTime > 0)
				{
					stopScanTimer();

					doScan = false;
					mIsWaitingToScan = true;

					LogUtils.w(TAG, "Waiting to start BLE scanning: " + waitTime + "ms");

					// Post scan prepare message
					HANDLER.post(new Runnable()
					{
						@Override
						public void run()
						{
							for (BleScanListener listener : mListeners)
							{
								listener.onBleScanPreparing();
							}
						}
					});

					// Retry starting the scan after waiting
					mScanRetryRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							// Cleared before re-entering, otherwise startScan would see the wait
							// flag and return without scanning.
							mIsWaitingToScan = false;
							startScan(clearDevices, period, doRestartAfterPeriod, true);
						}
					};
					HANDLER.postDelayed(mScanRetryRunnable, waitTime);
				}
			}

			if (doScan)
			{
				mIsScanResultAllowed = true;
				mLastScanStartTime = System.currentTimeMillis();
				// The index advances before the store, so it always names the newest start.
				mScanStartTimeIndex = ++mScanStartTimeIndex % 10;
				mScanStartTimes[mScanStartTimeIndex] = mLastScanStartTime;
				LogUtils.d(TAG, "Starting BLE scanning");
				mBleScanner.startScan(scanFilters, mScanSettings, mScanCallback);
				mIsScanning = true;

				HANDLER.post(new Runnable()
				{
					@Override
					public void run()
					{
						for (BleScanListener listener : mListeners)
						{
							listener.onBleScanStarted();
						}
					}
				});

				// A period of zero or less scans until stopped, and no stop is scheduled.
				mIsScanningIndefinitely = (period <= 0);

				if (period > 0)
				{
					// Stops scanning after a set interval
					mScanPeriodRunnable = new Runnable()
					{

						@Override
						public void run()
						{
							// The stop has to come first because startScan returns at once while
							// mIsScanning is true; the restart passes afterWait true and may
							// itself be throttled.
							stopScan();

							if (doRestartAfterPeriod)
							{
								startScan(clearDevices, period, doRestartAfterPeriod, true);
							}
						}
					};
					HANDLER.postDelayed(mScanPeriodRunnable, period);
				}
			}
		}
	}

	private void startScanTimer(final boolean clearDevices, final int period)
	{
		if (mTimer == null)
		{
			mTimer = new Timer();
			mTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer thread every 10 s and restarts only when no device is
					// known, posting the stop and the start to the main handler.
					if (mDevices.size() == 0)
					{
						LogUtils.w(TAG, "Restart BLE scanning");
						stopScanUI(false);
						startScanUI(clearDevices, period);
					}
				}
			}, 10000, 10000);
		}
	}

	private void stopScanTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void stopScanUI()
	{
		stopScanUI(true);
	}

	public void stopScanUI(final boolean allowToIdle)
	{
		HANDLER.post(new Runnable()
		{
			@Override
			public void run()
			{
				stopScan(allowToIdle);
			}
		});
	}

	private void stopScan()
	{
		stopScan(true);
	}

	private void stopScan(boolean allowToIdle)
	{
		stopScan(true, allowToIdle);
	}

	private void stopScanUI(final boolean cancelScanTimer, final boolean allowToIdle)
	{
		HANDLER.post(new Runnable()
		{
			@Override
			public void run()
			{
				stopScan(cancelScanTimer, allowToIdle);
			}
		});
	}

	private void stopScan(final boolean cancelScanTimer, final boolean allowToIdle)
	{
		// Pending retry and period callbacks are cancelled even when no scan is running, which
		// also ends a waiting state.
		if (mScanRetryRunnable != null)
		{
			HANDLER.removeCallbacks(mScanRetryRunnable);
			mScanRetryRunnable = null;
		}
		mIsWaitingToScan = false;
		if (mScanPeriodRunnable != null)
		{
			HANDLER.removeCallbacks(mScanPeriodRunnable);
			mScanPeriodRunnable = null;
		}

		mIsScanResultAllowed = false;
		mIsScanningIndefinitely = false;

		if (mIsScanning)
		{
			mIsScanning = false;

			if (cancelScanTimer)
				stopScanTimer();

			// The platform scan is stopped only while Bluetooth is enabled, but the state is reset
			// either way.
			if (mBleScanner != null && BluetoothUtils.isBluetoothEnabled())
			{
				LogUtils.d(TAG, "Stopping BLE scanning");
				mBleScanner.stopScan(mScanCallback);
			}

			mLastScanEndTime = System.currentTimeMillis();

			// Listeners hear about the stop only when a scan was actually running.
			HANDLER.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (BleScanListener listener : mListeners)
					{
						listener.onBleScanStopped(allowToIdle);
					}
				}
			});
		}
	}

	private ScanCallback mScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult scanResult)
		{
			Log.i(TAG, "Result: " + scanResult.toString());

			// Stamped before the allowed check, so it also counts results that arrive after a
			// stop.
			mLastScanResultTime = System.currentTimeMillis();

			if (!mIsScanResultAllowed)
			{
				return;
			}

			ScanRecord scanRecord = scanResult.getScanRecord();
			if (!hasSrmServiceUUID(scanRecord))
			{
				return;
			}

			long deviceId = -1;
			short peakLevel = -1;
			short batteryLevel = -1;
			boolean isCharging = false;

			// Advertise manufacturer data
			byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x9404);

			// Any other payload length leaves deviceId at -1, so the device is skipped below.
			if (manufacturerData != null && manufacturerData.length == 6)
			{
				deviceId = BleUtils.getUInt32(manufacturerData, 0);				// 4 bytes device id
				peakLevel = (short) (manufacturerData[4] & 0xFF);				// 1 byte peak level
				// Example: a last byte of 0xD5 gives a battery of 0x55 = 85 and, with its top bit
				// set, charging true.
				batteryLevel = (short) (manufacturerData[5] & 0xFF & 0x7F);		// 7 bits charge level
				isCharging = (short) ((manufacturerData[5] & 0xFF) >> 7) == 1;	// 1 bit isCharging flag
			}

			if (deviceId > 0)
			{
				BluetoothDevice bluetoothDevice = scanResult.getDevice();
				int rssi = scanResult.getRssi();
				// peakLevel comes from one unsigned byte here, so any nonzero peak counts as
				// recording.
				boolean isRecording = (peakLevel >= 1 && peakLevel <= 255);
				btDeviceFound(bluetoothDevice, rssi, deviceId, peakLevel, isRecording, batteryLevel, isCharging);
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			for (ScanResult result : results)
			{
				Log.i(TAG, "ScanResult: " + result.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			LogUtils.e(TAG, "Scan Failed | Error Code: " + errorCode);

			// Restart scanning with the last used settings
			stopScanUI(false);
			// The stop is posted before the start, so the main handler runs them in that order.
			startScanUI(mClearDevices, mScanPeriod);
		}
	};

	private void btDeviceFound(BluetoothDevice device,
							   final int rssi,
							   final long deviceId,
							   final short peakLevel,
							   final boolean isRecording,
							   final short batteryLevel,
							   final boolean isCharging)
	{
		if (device != null)
		{
			// This temporary instance serves only the address-based indexOf and is kept only when
			// the address is new.
			final BleDevice bleDevice = new BleDevice(device);
			int indexOfDevice = mDevices.indexOf(bleDevice);

			if (indexOfDevice >= 0)
			{
				final BleDevice existingDevice = mDevices.get(indexOfDevice);

				// Update the existing device instance
				existingDevice.setDeviceId(deviceId);
				existingDevice.setPeakLevel(peakLevel);
				existingDevice.setIsRecording(isRecording);
				existingDevice.setBatteryLevel(batteryLevel);
				existingDevice.setIsCharging(isCharging);
				existingDevice.addRssi(rssi);

				HANDLER.post(new Runnable()
				{
					@Override
					public void run()
					{
						for (BleScanListener listener : mListeners)
						{
							listener.onBleDeviceUpdate(existingDevice);
						}
					}
				});
			}
			else
			{
				// Update properties of the new instance
				bleDevice.addRssi(rssi);
				bleDevice.setDeviceId(deviceId);
				bleDevice.setPeakLevel(peakLevel);
				bleDevice.setIsRecording(isRecording);
				bleDevice.setBatteryLevel(batteryLevel);
				bleDevice.setIsCharging(isCharging);

				mDevices.add(bleDevice);
				HANDLER.post(new Runnable()
				{
					@Override
					public void run()
					{
						for (BleScanListener listener : mListeners)
						{
							listener.onBleDeviceFound(bleDevice);
						}
					}
				});
			}
		}
	}

	public BleDevice getClosestDevice(int highestRssiValueCount)
	{
		BleDevice closestDevice = null;

		if (mDevices != null && mDevices.size() > 0)
		{
			double currentValue = Double.MAX_VALUE;
			double value;

			for (BleDevice device : mDevices)
			{
				if (device.getDeviceId() < 0)
					continue;

				LinkedList<Integer> rssiList = device.getRssiList();
				LinkedList<Integer> rssiListCopy = new LinkedList<>(rssiList);
				// An ascending sort puts the strongest (smallest-magnitude) samples first; the
				// first highestRssiValueCount of them are summed and divided by the whole list
				// length, and the lowest result wins. Example: [60, 90, 70, 80] with a count of 2
				// sorts to [60, 70, 80, 90], giving 130 / 4 = 32.5.
				Collections.sort(rssiListCopy);

				// Devices with fewer samples than highestRssiValueCount are skipped, and null is
				// returned when none qualify.
				if (rssiListCopy.size() >= highestRssiValueCount)
				{
					int sum = 0;

					for (int i=0; i < highestRssiValueCount; i++)
					{
						sum += rssiListCopy.get(i);
					}

					value = (double) sum / (double) rssiListCopy.size();

					if (value < currentValue)
					{
						currentValue = value;
						closestDevice = device;
					}
				}
			}
		}

		return closestDevice;
	}

	/* Accessor for singleton instance */
	public static synchronized BleScanner getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new BleScanner(context.getApplicationContext());
		}
		return mInstance;
	}
}
