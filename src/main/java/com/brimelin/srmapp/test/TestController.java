/*
 * Runs test commands as a process-wide singleton. While activated it listens to BLE scan results,
 * connects the test device whose name is stored in the preferences, and rebuilds command lines
 * that arrive from it one character at a time. receivedTestCommand marks a command as pending and
 * then takes one of three paths. It may answer at once. It may start work whose answer comes later
 * through requestSendOk, requestSendError or a callback posted to the main thread. Or it may pass
 * the command to the registered listeners. sendValue clears the pending command and sends every
 * answer to TestAutomation, and also to the test device while that device is connected.
 */
package com.brimelin.srmapp.test;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brimelin.srmapp.BuildConfig;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.listener.BleTestCommandListener;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleRequestResult;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the app's test mode. Test commands arrive from TestCommandReceiver, from TestAutomation, or
 * line by line from the test device over BLE (BleTestController). Each command is run here or
 * handed to the registered screens (TestCommandListener); its answer ("ok", "error" or a value)
 * goes back to TestAutomation and to the test device.
 */
public class TestController implements BleTestCommandListener
{
	public static final String TAG = "TestController";
	/**
	 * Main-thread handler; the cross-correlation results are posted through it so they are handled
	 * on the main thread.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	// Singleton
	private static TestController mInstance = null;

	private final Context mContext;
	private final List<TestCommandListener> mListeners = new LinkedList<>();
	/**
	 * Collects characters until a CR or LF ends the line.
	 */
	private final StringBuilder mReceivedLine = new StringBuilder();
	private boolean mIsActive = false;
	private boolean mUseNoResampler = false;
	/**
	 * The command that waits for its answer. Screens report ok or error for a command; only the
	 * waiting one is answered.
	 */
	private BleTestCommand mPendingCommand = BleTestCommand.NONE;

	// Connects the test device, found by the test device name, while test mode is active
	private final BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter()
	{
		// The found and update callbacks both check the device, so a device that was already known
		// when scanning began is still connected on its next update.
		@Override
		public void onBleDeviceFound(BleDevice device)
		{
			checkTestDevice(device);
		}

		@Override
		public void onBleDeviceUpdate(BleDevice device)
		{
			checkTestDevice(device);
		}
	};

	/**
	 * getInstance passes the application context, so the activity starts below run from a
	 * non-activity context.
	 */
	private TestController(Context c)
	{
		mContext = c;
	}

	public boolean isTestModeEnabled()
	{
		return mIsActive;
	}

	/**
	 * Set by "sync.start/noresampler": the next synchronization skips resampling.
	 */
	public boolean useNoResampler()
	{
		return mUseNoResampler;
	}

	public void activate()
	{
		mIsActive = true;
		BleTestController.getInstance(mContext).registerTestCommandListener(this);
		BleScanner.getInstance(mContext).registerListener(mBleScanListenerAdapter);
	}

	/**
	 * Besides unregistering, this also drops the link to the test device.
	 */
	public void deactivate()
	{
		mIsActive = false;
		BleTestController.getInstance(mContext).unregisterTestCommandListener(this);
		BleScanner.getInstance(mContext).unregisterListener(mBleScanListenerAdapter);
		disconnect();
	}

	/**
	 * Disconnects the test device.
	 */
	public void disconnect()
	{
		BleTestController.getInstance(mContext).disconnect();
	}

	public void registerTestCommandListener(TestCommandListener listener)
	{
		// Duplicates are ignored, so each listener is asked once per command.
		if (!mListeners.contains(listener)) mListeners.add(listener);
	}

	public void unregisterTestCommandListener(TestCommandListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * A report for a command that is no longer pending is dropped. For example, a screen that
	 * reports ok for OPEN_RECORD_SCREEN after another command has arrived sends nothing.
	 */
	public void requestSendOk(BleTestCommand command)
	{
		if (command == mPendingCommand) sendResult(BleTestCommand.SEND_OK);
	}

	public void requestSendError(BleTestCommand command)
	{
		if (command == mPendingCommand) sendResult(BleTestCommand.SEND_ERROR);
	}

	/**
	 * Fails whatever command is waiting.
	 */
	public void requestSendError()
	{
		// Does nothing when no command is waiting.
		if (mPendingCommand != BleTestCommand.NONE) sendResult(BleTestCommand.SEND_ERROR);
	}

	/**
	 * Runs a test command. Commands that need a screen go to the registered listeners, and fail
	 * when none of them takes the command.
	 */
	public void receivedTestCommand(BleTestCommand command, String[] parameters)
	{
		// An empty array lets the parameters.length checks below work.
		if (parameters == null) parameters = new String[0];
		LogUtils.i(TAG, "Test command: " + command.mCommand + " " + Arrays.toString(parameters));
		// Set before the switch, so an answer sent inside the switch clears it again through
		// sendValue.
		mPendingCommand = command;
		SRMManager srmManager = SRMManager.getInstance(mContext);
		try
		{
			switch (command)
			{
				case HELP:
					StringBuilder help = new StringBuilder();
					for (BleTestCommand cmd : BleTestCommand.values())
					{
						// Commands with an empty description are left out of the help text; each
						// entry ends with CRLF.
						if (!cmd.mDescription.isEmpty()) help.append(cmd.mCommand).append(" - ").append(cmd.mDescription).append("\r\n");
					}
					sendValue(help.toString());
					break;
				case GET_VERSION:
					sendValue(BuildConfig.VERSION_NAME);
					break;
				case GET_BUILD:
					sendValue(String.valueOf(BuildConfig.VERSION_CODE));
					break;
				case GET_TARGET:
					sendValue("Android " + Build.VERSION.RELEASE);
					break;
				case EXIT:
				// Listeners run first, and the ok answer goes out before the test device is
				// disconnected.
				case DISCONNECT_MDI:
					notifyListeners(command, parameters);
					sendResult(BleTestCommand.SEND_OK);
					disconnect();
					break;
				case SYS_RESET:
					srmManager.finishActiveSession();
					srmManager.setReadyToRecord(false);
					srmManager.bleDisconnect();
					srmManager.bleRestartScanning();
					sendResult(BleTestCommand.SEND_OK);
					break;
				case SYS_RESTART:
					Intent intent = new Intent(mContext, MainActivity.class);
					// CLEAR_TASK starts MainActivity in a fresh task; NEW_TASK is needed because
					// the context is not an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					mContext.startActivity(intent);
					sendResult(BleTestCommand.SEND_OK);
					break;
				case BLE_LIST:
					StringBuilder devices = new StringBuilder();
					for (BleDevice device : BleScanner.getInstance(mContext).getAllDevices())
					{
						devices.append(device.getName()).append("\r\n");
					}
					sendValue(devices.toString());
					break;
				case BLE_SCAN:
					// "0" or "stop" stops scanning; any other value, or none, restarts it.
					if (parameters.length > 0 && (parameters[0].equals("0") || parameters[0].equals("stop")))
					{
						srmManager.bleStopScanning();
					}
					else
					{
						srmManager.bleRestartScanning();
					}
					sendResult(BleTestCommand.SEND_OK);
					break;
				case BLE_CONNECTED:
					sendResult(BleManager.getInstance(mContext).getBleState() == BleConnectionState.CONNECTED ? BleTestCommand.SEND_OK : BleTestCommand.SEND_ERROR);
					break;
				case COMMAND_TO_SRM:
					// The parameters are joined again with "/", undoing the split of the command
					// line: ["a", "b"] becomes "a/b". Any result other than FAILED counts as ok.
					BleRequestResult result = BleManager.getInstance(mContext).requestSendTestCommand(TextUtils.join("/", parameters));
					sendResult(result != BleRequestResult.FAILED ? BleTestCommand.SEND_OK : BleTestCommand.SEND_ERROR);
					break;
				// With no parameter, parameters[0] throws; the catch below answers with an error.
				case SRM_NAME:
				case SRM_CONNECT:
					// SRMManager answers once the SRM of this name is connected and time synced
					srmManager.setTestFrameworkSrmName(parameters[0]);
					srmManager.setConnectToTestSrm(true);
					srmManager.bleDisconnect();
					srmManager.bleRestartScanning();
					break;
				case DISCONNECT_SRM:
					srmManager.bleDisconnect();
					sendResult(BleTestCommand.SEND_OK);
					break;
				case OPEN_RECORD_SCREEN:
					// The screen answers once it is shown
					openScreen(MainScreenType.RECORDING);
					break;
				case OPEN_CONNECTION_SCREEN:
					openScreen(MainScreenType.HOME);
					break;
				case OPEN_GALLERY_SCREEN:
					openScreen(MainScreenType.GALLERY);
					break;
				case RECORD_ID:
					sendValue(String.valueOf(srmManager.getActiveRecording().getId()));
					break;
				case AUDIO_OFFSET:
				case AUDIO_OFFSET_Q:
					sendAudioOffset(command, parameters);
					break;
				case CALIBRATION_OFFSET:
					// With a value this stores the back camera offset; without one it reads the
					// offset back, defaulting to 0. A non-numeric value throws and is answered
					// with an error.
					if (parameters.length > 0)
					{
						PrefUtils.setAudioOffsetInMs(mContext, CameraType.BACK_CAMERA, Integer.parseInt(parameters[0]));
						sendResult(BleTestCommand.SEND_OK);
					}
					else
					{
						sendValue(String.valueOf(PrefUtils.getAudioOffsetInMs(mContext, CameraType.BACK_CAMERA, 0)));
					}
					break;
				case SYNC_AUDIO:
					// Worked out again for each SYNC_AUDIO, so a later sync without "noresampler"
					// clears the flag.
					mUseNoResampler = Arrays.asList(parameters).contains("noresampler");
					notifyListeners(command, parameters);
					break;
				default:
					notifyListeners(command, parameters);
					break;
			}
		}
		catch (RuntimeException e)
		{
			// Missing or malformed parameters, or no active recording
			LogUtils.e(TAG, "Test command failed: " + e);
			sendResult(BleTestCommand.SEND_ERROR);
		}
	}

	private void notifyListeners(BleTestCommand command, String[] parameters)
	{
		boolean handled = false;
		// Iterates a copy, so a listener can unregister itself during the callback without a
		// ConcurrentModificationException.
		for (TestCommandListener listener : new LinkedList<>(mListeners))
		{
			// |= calls every listener even after one has taken the command.
			handled |= listener.onTestCommandReceivedSuccess(command, parameters);
		}
		// The error goes out only while the command is still pending, so a listener that has
		// already answered is not overridden.
		if (!handled) requestSendError(command);
	}

	private void openScreen(MainScreenType screen)
	{
		Intent intent = new Intent(mContext, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP hands the target screen to a running MainActivity instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(MainActivity.ARG_TARGET_SCREEN, screen);
		mContext.startActivity(intent);
	}

	/**
	 * Parameters: recording id, expected offset and search duration in ms. Answers the offset in
	 * ms, with the score after a comma for AUDIO_OFFSET_Q.
	 */
	private void sendAudioOffset(final BleTestCommand command, String[] parameters)
	{
		// Missing or non-numeric parameters throw here, before the correlation starts, and the
		// caller answers with an error.
		SrmRecording recording = DatabaseManager.getInstance(mContext).getSrmRecording(Integer.parseInt(parameters[0]));
		if (recording == null)
		{
			sendResult(BleTestCommand.SEND_ERROR);
			return;
		}
		AudioMixerManager.getInstance(mContext).runCrossCorrelation(recording, Integer.parseInt(parameters[1]), Integer.parseInt(parameters[2]),
				(rec, result) -> HANDLER.post(() -> {
					// The result is dropped if another command became pending while the
					// correlation ran.
					if (command != mPendingCommand) return;
					if (result == null)
					{
						sendResult(BleTestCommand.SEND_ERROR);
						return;
					}
					// Rounded to whole ms: a diffInMs of 12.6 answers "13", or "13,<score>" for
					// AUDIO_OFFSET_Q.
					long offset = Math.round(result.diffInMs);
					sendValue(command == BleTestCommand.AUDIO_OFFSET_Q ? offset + "," + result.score : String.valueOf(offset));
				}));
	}

	private void sendResult(BleTestCommand result)
	{
		sendValue(result.mCommand);
	}

	/**
	 * Answers the waiting command to TestAutomation and, when connected, to the test device.
	 */
	private void sendValue(String value)
	{
		// Cleared first, so any answer ends the pending command.
		mPendingCommand = BleTestCommand.NONE;
		LogUtils.i(TAG, "Test response: " + value);
		TestAutomation.getInstance(mContext).onResponse(value);
		BleTestController bleTestController = BleTestController.getInstance(mContext);
		if (bleTestController.getBleState() == BleConnectionState.CONNECTED)
		{
			// The device gets the answer, then CRLF, then the prompt.
			bleTestController.requestSendTestCommand(value + "\r\n" + BleTestCommand.SEND_PROMPT.mCommand);
		}
	}

	private void checkTestDevice(BleDevice device)
	{
		BleTestController bleTestController = BleTestController.getInstance(mContext);
		String testDeviceName = PrefUtils.getTestDeviceName(mContext);
		// Connects only while no test device link exists and the stored name matches exactly; with
		// no stored name nothing is connected.
		if (bleTestController.getBleState() == BleConnectionState.DISCONNECTED
				&& testDeviceName != null && testDeviceName.equals(device.getName()))
		{
			bleTestController.connectGattUI(device);
		}
	}

	// BleTestCommandListener: a command line from the test device arrives one character at a time

	@Override
	public void onBleTestCommandCharReceivedSuccess(String decValue)
	{
		// A CRLF pair ends the line at CR and then produces an empty line at LF, which the isEmpty
		// check below skips.
		if (!decValue.equals("\r") && !decValue.equals("\n"))
		{
			mReceivedLine.append(decValue);
			return;
		}
		String line = mReceivedLine.toString().trim();
		mReceivedLine.setLength(0);
		if (line.isEmpty()) return;

		// For "name/a/b" the parts are ["name", "a", "b"]; "name" selects the command and ["a",
		// "b"] become its parameters.
		String[] parts = line.split("/");
		BleTestCommand command = BleTestCommand.getType(parts[0]);
		if (command == BleTestCommand.NONE)
		{
			// sendResult also clears any pending command.
			sendResult(BleTestCommand.INVALID_COMMAND);
		}
		else
		{
			receivedTestCommand(command, Arrays.copyOfRange(parts, 1, parts.length));
		}
	}

	@Override
	public void onBleTestCommandCharReceivedFailed()
	{
		// Drops the partial line, so the next line starts clean.
		mReceivedLine.setLength(0);
	}

	@Override
	public void onBleSendTestCommandSuccess()
	{
	}

	@Override
	public void onBleSendTestCommandFailed()
	{
		LogUtils.w(TAG, "Sending test response failed");
	}

	@Override
	public void onBleTestBeatReceived()
	{
	}

	/**
	 * Returns null when c is null and no instance exists yet.
	 */
	synchronized public static TestController getInstance(Context c)
	{
		// A fragment may ask before it is attached; it then gets the instance made so far.
		if (mInstance == null && c != null) mInstance = new TestController(c.getApplicationContext());
		return mInstance;
	}
}
