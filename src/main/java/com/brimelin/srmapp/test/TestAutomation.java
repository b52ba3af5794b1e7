/*
 * Runs a scripted end-to-end test on one background thread. It sends test commands to
 * TestController one at a time and blocks after each until onResponse supplies a reply or a
 * timeout passes. The script resets the app when there is existing state, opens screens, connects,
 * makes two recordings, connects for sync, syncs, then requests audio offsets four times and logs
 * each result. Any failed step, and also the end of the script, calls restart. Two seconds later,
 * restart replaces the executor and runs the script again with five-minute recordings, so the test
 * repeats without end.
 */
package com.brimelin.srmapp.test;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.utils.DateHelper;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrecisionTimer;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TestAutomation
{
	public static final String TAG = "TestAutomation";

	private final Context mContext;
	/**
	 * The reply handshake uses this semaphore. executeCommand drains its permits before each
	 * command, and onResponse releases one, so a wait succeeds only after a reply to the latest
	 * command.
	 */
	private Semaphore mResponseLock = new Semaphore(1);
	/**
	 * Holds the latest reply text. It is reset to null by executeCommand.
	 */
	private String mResponse;
	private TestController mTestController;
	/**
	 * Running the script here keeps its blocking waits and sleeps off the main thread. restart
	 * swaps in a new executor.
	 */
	private ExecutorService mSingleThread = Executors.newSingleThreadExecutor();
	/**
	 * Command dispatch and the delayed restart both run through this main-thread handler.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	// Singleton
	private static TestAutomation mInstance = null;

	private TestAutomation(Context c)
	{
		mContext =  c;
	}

	public void runRecordAndSyncTest(final long recordTimeMs)
	{
		mTestController = TestController.getInstance(mContext);

		// Single thread executor
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
				List<SrmSession> sessions = dbManager.getSrmSessions();
				SRMManager srmManager = SRMManager.getInstance(mContext);
				SrmConnectionState srmState = srmManager.getSrmState();
				boolean recording = srmManager.isReadyToRecord();
				// A forced reset is done only when the app is connected, ready to record, or has
				// stored sessions.
				if (srmState == SrmConnectionState.CONNECTED
						|| recording
						|| sessions.size() > 0)
				{
					// Reset App
					executeCommand(BleTestCommand.SYS_RESET, new String[]{"force"});
					if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 5 * 1000))
					{
						// Resetting failed
						restart();
						return;
					}
				}

				// Open ConnectionScreen
				executeCommand(BleTestCommand.OPEN_CONNECTION_SCREEN, null);
				if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 5 * 1000))
				{
					// Opening screen failed
					restart();
					return;
				}

				// Connect to SRM
				executeCommand(BleTestCommand.SRM_CONNECT, new String[]{"SRM-NK"});
				// Wait for connection or timout
				if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 20 * 1000))
				{
					// Connection failed
					restart();
					return;
				}

				// Open RecordScreen
				executeCommand(BleTestCommand.OPEN_RECORD_SCREEN, null);
				if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 5 * 1000))
				{
					// Opening screen failed
					restart();
					return;
				}

				// Do first recording
				int firstRecordingId = doRecording(recordTimeMs);
				if (firstRecordingId < 0)
				{
					// Recording failed
					restart();
					return;
				}

				// Do second recording
				int secondRecordingId = doRecording(recordTimeMs);
				if (secondRecordingId < 0)
				{
					// Recording failed
					restart();
					return;
				}

				// Connect BLE
				executeCommand(BleTestCommand.CONNECT_SYNC, null);
				if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 30 * 1000))
				{
					// Connect BLE failed
					restart();
					return;
				}

				// Connect Wi-Fi
                executeCommand(BleTestCommand.CONNECT_WIFI, null);
                if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 30 * 1000))
                {
                    // Connect WiFi failed
                    restart();
                    return;
                }

				PrecisionTimer.start();

				// Start syncing
				long timeoutMs = 2 * recordTimeMs;
				// Timeout is reduced to 1/5 for long (> 1 min) recordings
				if (recordTimeMs > 60 * 1000) timeoutMs = (long)(2 * recordTimeMs / 5.0);

                executeCommand(BleTestCommand.SYNC_AUDIO, null);
                if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, timeoutMs))
                {
                    // Syncing failed
                    restart();
                    return;
                }

				PrecisionTimer.stop();

				// Compare audio
				int referenceTime = 1000;
				int margin = 2000;
				if (!doAudioOffset(recordTimeMs, firstRecordingId, referenceTime, margin))
				{
					restart();
					return;
				}
				if (!doAudioOffset(recordTimeMs, firstRecordingId, -referenceTime * 5, referenceTime * 5))
				{
					restart();
					return;
				}
				if (!doAudioOffset(recordTimeMs, secondRecordingId, referenceTime, margin))
				{
					restart();
					return;
				}
				if (!doAudioOffset(recordTimeMs, secondRecordingId, -referenceTime * 5, referenceTime * 5))
				{
					restart();
					return;
				}

				// Restarting after a full pass, as well as after a failure, is what makes the test
				// loop.
				restart();
			}
		};
		mSingleThread.submit(runnable);
	}

	/**
	 * Returns the recording id, or -1 if any command, reply or sleep fails. After the start reply,
	 * the sleeps add up to the recording time. Example: for 300 000 ms it sleeps 2000, then 296
	 * 000 between the two beeps, then 2000 before stopping.
	 */
	private int doRecording(long recordTimeMs)
	{
		executeCommand(BleTestCommand.START_RECORDING, null);
		if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 5 * 1000)) return -1;

		if (!sleep(2 * 1000)) return -1;

		executeCommand(BleTestCommand.RECORD_ID, null);
		// A null expected reply accepts any text. The reply is then parsed as the id, and
		// non-numeric text gives -1.
		if (!waitForResponse(null, 5 * 1000)) return -1;
		int recordingId = getInt(mResponse);
		if (recordingId < 0) return -1;

		AudioUtils.playBeep(mContext);

		if (!sleep(recordTimeMs - 4 * 1000)) return -1;

		AudioUtils.playBeep(mContext);

		if (!sleep(2 * 1000)) return -1;

		executeCommand(BleTestCommand.STOP_RECORDING, null);
		if (!waitForResponse(BleTestCommand.SEND_OK.mCommand, 5 * 1000)) return -1;

		return recordingId;
	}

	/**
	 * Returns false only when no reply arrives in time. A non-numeric reply is logged as -1 and
	 * still returns true. Each call appends one comma-separated line: time, stored back-camera
	 * offset (Integer.MIN_VALUE is the fallback passed in), recording id, record time, offset,
	 * search range and found offset.
	 */
	private boolean doAudioOffset(long recordTimeMs, int recordingId, int offset, int maxSearch)
	{
		executeCommand(BleTestCommand.AUDIO_OFFSET, new String[]{String.valueOf(recordingId), String.valueOf(offset), String.valueOf(maxSearch)});
		if (!waitForResponse(null, 5 * 1000))
		{
			return false;
		}
		String datetime = DateHelper.getDateTimeString(Calendar.getInstance().getTime());
		int offsetFromPrefs = PrefUtils.getAudioOffsetInMs(mContext, CameraType.BACK_CAMERA, Integer.MIN_VALUE);
		int foundOffset = getInt(mResponse);
		LogUtils.i(TAG, "Audio offset: " + foundOffset);
		LogUtils.addToLog("AudioOffsets", datetime + ", "
				+ String.valueOf(offsetFromPrefs) + ", "
				+ recordingId + ", "
				+ String.valueOf(recordTimeMs) + ", "
				+ String.valueOf(offset) + ", "
				+ String.valueOf(maxSearch) + ", "
				+ String.valueOf(foundOffset));
		return true;
	}


	private void runCalibrationTest()
	{
		mTestController = TestController.getInstance(mContext);

		// Single thread executor
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
			}
		};
		mSingleThread.submit(runnable);
	}

	/**
	 * Runs on the main thread after 2 s. shutdownNow interrupts any task still on the old
	 * executor. A fresh executor is needed because a shut-down one rejects new submissions.
	 */
	public void restart()
	{
		HANDLER.postDelayed(new Runnable()
		{
			public void run()
			{
				if (mSingleThread != null) mSingleThread.shutdownNow();
				mSingleThread = Executors.newSingleThreadExecutor();
				runRecordAndSyncTest(5 * 60 * 1000);
			}
		}, 2 * 1000);
	}

	private void executeCommand(final BleTestCommand command, final String[] parameters)
	{
		// Both resets happen on the worker thread before the command is posted. A permit or reply
		// left from an earlier command therefore cannot satisfy the next wait, and a reply to this
		// command cannot arrive before the reset.
		mResponseLock.drainPermits();
		mResponse = null;
		HANDLER.post(new Runnable()
		{
			@Override
			public void run()
			{
				// This runs on the main thread via HANDLER.
				mTestController.receivedTestCommand(command, parameters);
			}
		});
	}

	private boolean sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both give -1. Example: "42" gives 42, "ok" gives -1.
	 */
	private int getInt(String number)
	{
		int i = -1;
		try{
			i = Integer.parseInt(number);
		}
		catch (NumberFormatException e)
		{
			// Ignore
		}
		return i;
	}

	/**
	 * Succeeds when a reply has arrived and either no specific reply is expected or it matches
	 * exactly. Example: expecting "ok" and receiving "error" gives false. Every path releases a
	 * permit; the next executeCommand drains it. If interrupted, it falls through and judges
	 * whatever mResponse holds.
	 */
	private boolean waitForResponse(String response, long timeoutInMs)
	{
		try
		{
			if (!mResponseLock.tryAcquire(1, timeoutInMs, TimeUnit.MILLISECONDS))
			{
				mResponseLock.release();
				return false;
			}
		}
		catch (InterruptedException e)	{ }

		if (mResponse != null)
		{
			if (response != null)
			{
				mResponseLock.release();
				return mResponse.equals(response);
			}

			mResponseLock.release();
			return true;
		}
		mResponseLock.release();
		return false;
	}

	/**
	 * The reply is stored before the permit is released, so the waiting thread sees it once it
	 * acquires the permit.
	 */
	public void onResponse(String response)
	{
		mResponse = response;
		mResponseLock.release();
	}

	/**
	 * Same single-instance, application-context pattern as the BLE test controller.
	 */
	synchronized public static TestAutomation getInstance(Context c)
	{
		if (mInstance == null) mInstance = new TestAutomation(c.getApplicationContext());
		return mInstance;
	}
}
