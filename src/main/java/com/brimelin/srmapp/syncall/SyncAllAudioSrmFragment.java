/*
 * Runs the Bluetooth connection step of syncing all audio from an SRM device into a stored
 * session. Once the device is connected, version properties trigger a firmware check and generic
 * properties trigger a session list request. The session result decides whether to clear the
 * device first or to start reading recordings at index 0. Each successful recording read adds the
 * recording to the host activity and requests the next index, and a failed set request is where
 * the loop stops. Listeners are registered in onResume and removed in onPause, and three dialogs
 * share one tracked dialog, so only one of them shows at a time.
 */
package com.brimelin.srmapp.syncall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.adapter.UserInteractionListenerAdapter;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.synchronize.ConnectToSrmFragment;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.DialogUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;

public class SyncAllAudioSrmFragment extends ConnectToSrmFragment implements SrmConnectionStateListener {

	public static final String TAG = "SyncAllAudioSrmFragment";

	/**
	 * Loaded from the database in onCreate only for a positive session id. Otherwise it stays
	 * null, yet the session listing and the download setup both read it.
	 */
	protected SrmSession mSrmSession;

	/**
	 * Stays false until the delayed task posted in setUserVisibleHint runs. onResume may restart
	 * scanning only after that.
	 */
	protected boolean mIsAllowedToReScan = false;
	/**
	 * Set once recording enumeration has finished and the download client is prepared.
	 * setupSearchView clears it whenever BLE is not connected, so the search UI comes back after a
	 * disconnect.
	 */
	private boolean mIsConnectCompleted = false;
	/**
	 * Follows the user-visible hint, and onResume sets it again when the page is visible.
	 */
	protected boolean mIsAllowedToConnect = true;

	/**
	 * -1 means no session. Only ids above 0 cause a lookup.
	 */
	protected int mSessionId = -1;
	/**
	 * Index of the next recording to request. It is reset to 0 on every resume and incremented
	 * after each successful read, so it also counts the recordings gathered so far.
	 */
	private int mSessionIndexCounter = 0;

	/**
	 * The reset, clear-warning and storage dialogs each check this before showing, so they never
	 * stack on top of each other.
	 */
	private AlertDialog mVisibleDialog;

	private final UserInteractionListenerAdapter mUserInteractionListenerAdapter = new UserInteractionListenerAdapter() {
		@Override
		public void onShowResetSrmDialog() {
			// In test mode the problem is reported to the test controller instead of being shown
			// to the user.
			if (mTestController.isTestModeEnabled()) {
				mTestController.requestSendError();
			} else {
				showResetSrmDialog();
			}
		}
	};

	private final BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {

		@Override
		public void onBleGetSessionsSuccess(int numSessions, int handle, int requestCode) {
			BleDeviceState state = mBleManager.getBleDeviceState();

			// From IDLE or RECOVERY, listing recordings starts at index 0. From RECORDING, the
			// device is cleared first. The clear happens without asking only when there are no
			// sessions, or when the last stored session has nothing left to download. A missing
			// last session also leads to the warning.
			if (state == BleDeviceState.IDLE || state == BleDeviceState.RECOVERY) {
				requestSetAudioRecordings(0);
			} else if (state == BleDeviceState.RECORDING) {

				if (numSessions > 0) {
					SrmSession lastSession = mDbManager.getLastSrmSession(mSrmSession.getSrmId(), SessionType.DEFAULT);

					if (lastSession != null && !mSRMManager.hasRecordingsToDownloadInActiveDevice(lastSession)) {
						// All recordings synced
						mBleManager.requestClear(SRMManager.REQUEST_CLEAR_RECORDING_BEFORE_SYNC);
					} else {
						showClearSrmWarning();
					}
				} else {
					mBleManager.requestClear(SRMManager.REQUEST_CLEAR_RECORDING_BEFORE_SYNC);
				}
			}
		}

		@Override
		public void onBleGetSessionsFailed() {
			// Failure is reported both to the user and to the test controller under the
			// connect-sync command.
			showBleCommunicationError();
			mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
		}

		@Override
		public void onBleSetSessionFailed(BleError reason, int handle, int requestCode) {
			// Only a command error marks audio as unavailable and stops the searching indicator.
			// Other reasons leave the status untouched.
			if (reason == BleError.COMMAND_ERROR) {
				mViewSrmSearch.setBleStatus(R.string.audio_unavailable);
				mViewSrmSearch.setBleStatusColor(R.color.srm_red);
				mViewSrmSearch.showSearchingStatus(false);
			}
		}
	};

	private final BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {

		@Override
		public void onBleStateWriteSuccess(BleStateCommand bleState, int requestCode) {
		}

		@Override
		public void onBleStateWriteFailed(BleError reason, int requestCode) {
			// The communication error dialog appears only for connection errors, but the test
			// controller is notified for every failure.
			if (reason == BleError.CONNECTION_ERROR) {
				showBleCommunicationError();
			}

			mTestController.requestSendError(BleTestCommand.CONNECT_SYNC);
		}

		@Override
		public void onBleStateReadSuccess(BleDeviceState state, int requestCode) {
			// A state read tagged with the clear-before-sync request code starts listing
			// recordings from index 0. State reads with other codes are ignored here.
			if (requestCode == SRMManager.REQUEST_CLEAR_RECORDING_BEFORE_SYNC) {
				requestSetAudioRecordings(0);
			}
		}

		@Override
		public void onBleStateReadFailed(int requestCode) {
			showBleCommunicationError();
		}
	};

	private final BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
		@Override
		public void onBleGetPropertiesSuccess(BlePropertyListType type) {
			// Version properties lead to the firmware check, and generic properties lead to the
			// session list request. Other property types do nothing.
			if (type == BlePropertyListType.VERSION_PROPERTIES) {
				SrmDevice activeDevice = mSRMManager.getActiveDevice();

				if (activeDevice != null) {
					// When the check returns true, state and properties are requested. Otherwise
					// the listener decides: a cancelled minor update requests them and closes the
					// activity, while a cancelled major or app update disconnects and rescans.
					if (FirmwareUtils.checkFirmwareVersion(getBaseActivity(), activeDevice, true,
							new FirmwareUtils.FirmwareListener() {

								@Override
								@SuppressWarnings("hiding")
								public void onMinorVersionCancelled() {
									mSRMManager.requestStateAndProperties();
									getActivity().finish();
								}

								@Override
								@SuppressWarnings("hiding")
								public void onMajorVersionCancelled() {
									mSRMManager.bleDisconnect();
									mSRMManager.bleRestartScanning();
								}

								@Override
								@SuppressWarnings("hiding")
								public void onAppUpdateCancelled() {
									mSRMManager.bleDisconnect();
									mSRMManager.bleRestartScanning();
								}
							})) {
						mSRMManager.requestStateAndProperties();
					}
				}
			} else if (type == BlePropertyListType.GENERIC_PROPERTIES) {
				// Sessions are requested with the clear-before-sync code, so the result is handled
				// by onBleGetSessionsSuccess above.
				mBleManager.requestGetSessions(SRMManager.REQUEST_CLEAR_RECORDING_BEFORE_SYNC);
			}
		}

		@Override
		public void onBleGetPropertiesFailed(BlePropertyListType type) {
			showBleCommunicationError();
		}
	};

	private final BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {
		@Override
		public void onBleSetRecordingSuccess() {
			// Selecting a recording index succeeded, so its details are read next. That read lands
			// in onBleGetRecordingSuccess.
			mSRMManager.requestGetAudioRecordings();
		}

		@Override
		public void onBleSetRecordingFailed(BleError error) {
			SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();

			// A failed set request ends enumeration. For example, if indices 0, 1 and 2 read fine
			// and index 3 fails, the counter is 3 and the download is set up with three
			// recordings. With no recordings at all, audio is marked unavailable instead.
			if (mSessionIndexCounter > 0 || activity.hasRecordings()) {
				{
					mDlManager.initDownloadAudioClient(mSrmSession, activity.getAudioTransferRecordings());
					mViewSrmSearch.setBleStatus(R.string.ble_state_connected);
					mViewSrmSearch.setBleStatusColor(R.color.srm_blue);
					mIsConnectCompleted = true;
					mViewSrmSearch.showContinueConnecting(false);
					mSRMManager.setConnectionState();
					// Storage is checked against the total bytes of the gathered recordings. The
					// next step is enabled only when there is enough space.
					if (AudioMixerManager.getInstance(getActivity()).hasSufficientStorageForSync(mSrmSession,
							activity.getRecordingsTotalBytes())) {
						enableNextStep(true);
						checkAutoContinue();
					} else {
						showInsufficientStorage();
					}
				}
			} else {
				mViewSrmSearch.setBleStatus(R.string.audio_unavailable);
				mViewSrmSearch.setBleStatusColor(R.color.srm_red);
			}
		}

		@Override
		public void onBleGetRecordingSuccess(long startTime, long endTime, long offset, long sizeInBytes) {
			AudioTransferRecording atr = new AudioTransferRecording(startTime, endTime, offset, sizeInBytes, -1);
			((SyncAllAudioActivity) getActivity()).addAudioTransferRecording(atr);
			// The counter is advanced before the next request, so each success asks for the
			// following index until a set request fails.
			mSessionIndexCounter++;
			requestSetAudioRecordings(mSessionIndexCounter);
		}

		@Override
		public void onBleGetRecordingFailed(BleError error) {
			// A failed read is treated as a device problem, and the user is told to reset the SRM.
			showResetSrmDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();
		// A saved state takes precedence over the arguments. If the key is missing, the arguments
		// are used instead.
		if (savedInstanceState != null && savedInstanceState.containsKey("session_id")) {
			mSessionId = savedInstanceState.getInt("session_id");
		} else if (arguments != null) {
			mSessionId = arguments.getInt("session_id", -1);
		}

		// Ids of 0 or below leave mSrmSession null.
		if (mSessionId > 0) {
			mSrmSession = mDbManager.getSrmSession(mSessionId);
		}

		mSRMManager.setReadyToRecord(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = super.onCreateView(inflater, container, savedInstanceState);

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Enumeration restarts from index 0 after each resume, because the listeners were detached
		// while paused and earlier progress may be stale.
		mSessionIndexCounter = 0;
		mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
		mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
		mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
		mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
		mSRMManager.registerUserInteractionListener(mUserInteractionListenerAdapter);

		// Only the page the user sees prepares the search view and may rescan.
		if (getUserVisibleHint()) {
			mIsAllowedToConnect = true;
			setupSearchView();

			// Rescanning requires the delayed permission from setUserVisibleHint, and it happens
			// only while idle or searching, so an active connection is left alone.
			if (mIsAllowedToReScan) {
				final SrmConnectionState state = mSRMManager.getSrmState();
				if (state == SrmConnectionState.IDLE || state == SrmConnectionState.SEARCHING) {
					mSRMManager.bleRestartScanning();
				}
			}

			setAutoContinue(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
		mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
		mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
		mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
		mSRMManager.unregisterUserInteractionListener(mUserInteractionListenerAdapter);
	}

	@Override
	public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState,
                                   boolean isReadyToRecord, BleDevice bleDevice) {
		super.setConnectionState(oldState, newState, isReadyToRecord, bleDevice);
		// Any state other than CONNECTED disables the next step. Enabling happens only after
		// recordings are gathered and storage is confirmed.
		if (newState != SrmConnectionState.CONNECTED) {
			enableNextStep(false);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		mIsAllowedToConnect = isVisibleToUser;

		// Becoming visible resets the manager to IDLE. After 200 ms, if the state is still idle or
		// searching, BLE is disconnected and scanning restarts, which gives the pager time to
		// settle.
		if (isVisibleToUser) {
			mSRMManager.setConnectionState(SrmConnectionState.IDLE);
			setupSearchView();
			HANDLER.postDelayed(new Runnable() {
				@Override
				public void run() {
					mIsAllowedToReScan = true;
					final SrmConnectionState state = mSRMManager.getSrmState();
					if (state == SrmConnectionState.IDLE || state == SrmConnectionState.SEARCHING) {
						mSRMManager.bleDisconnect();
						mSRMManager.bleRestartScanning();
					}
				}
			}, 200);
		}
	}

	private void setupSearchView() {
		// Losing the connection clears the completion flag, so the check below shows the search UI
		// again.
		if (mBleManager.getBleState() != BleConnectionState.CONNECTED) {
			mIsConnectCompleted = false;
		}
		if (mViewSrmSearch != null && !mIsConnectCompleted) {
			mViewSrmSearch.showStartingSearchAtIdle(true);
			mViewSrmSearch.showContinueConnecting(true);
		}
	}

	@Override
	protected int getRssiThresholdOffset() {
		// The offset is 20 on tablets (10 + 10) and 15 on phones (5 + 10).
		return (DeviceUtils.isTablet(getActivity()) ? 10 : 5) + 10;
	}

	private void showResetSrmDialog() {
		// Dialogs are skipped when the fragment is not visible or when another tracked dialog is
		// already showing.
		if (!isVisible()) {
			return;
		}

		if (mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unexpected_srm_issue_title)
				.setMessage(R.string.unexpected_srm_issue_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mSRMManager.bleRestartScanning(true);
					}
				});
		mVisibleDialog = builder.create();
		mVisibleDialog.show();
	}

	private void showClearSrmWarning() {
		if (!isVisible()) {
			return;
		}

		if (mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.download_all_clear_srm_title).setMessage(R.string.download_all_clear_srm_msg)
		.setCancelable(false).setPositiveButton(R.string.clear_srm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Clearing needs a second confirmation, given in showClearMicDialog.
				showClearMicDialog();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The activity may be null if the fragment has detached by the time the button is
				// tapped.
				SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();
				if (activity != null) {
					activity.setCloseConfirmed(true);
					getActivity().onBackPressed();
				}
			}
		});
		mVisibleDialog = builder.create();
		mVisibleDialog.show();
	}

	private void showClearMicDialog() {
		// This dialog is not stored in mVisibleDialog, so the single-dialog guard does not apply
		// to it. Continue sends the same clear-before-sync request as the automatic clear path.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogUtils.getStackedDialogTheme());
		builder.setMessage(R.string.clear_mic_message).setTitle(R.string.clear_srm).setCancelable(false)
				.setPositiveButton(R.string.do_continue, (dialoginterface, i) -> mBleManager.requestClear(SRMManager.REQUEST_CLEAR_RECORDING_BEFORE_SYNC))
				.setNegativeButton(R.string.cancel, (dialoginterface, i) -> {
					SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();
					if (activity != null) {
						activity.setCloseConfirmed(true);
						getActivity().onBackPressed();
					}
				});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showInsufficientStorage() {
		if (!isVisible()) {
			return;
		}

		if (mVisibleDialog != null && mVisibleDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sync_storage_issue_title).setMessage(R.string.sync_storage_issue_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// With no room for the download, the only choice is to close the activity
						// with the close already confirmed.
						final SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();
						if (activity != null) {
							activity.setCloseConfirmed(true);
							activity.onBackPressed();
						}
					}
				});
		mVisibleDialog = builder.create();
		mVisibleDialog.show();
	}

	private void requestSetAudioRecordings(final int index) {
		mSRMManager.requestSetAudioRecordings(index);
	}

	/**
	 * Factory method.
	 *
	 * @return The created object.
	 */
	public static SyncAllAudioSrmFragment newInstance(final int sessionId) {
		// Stored under the same "session_id" key that onCreate reads.
		Bundle bundle = new Bundle();
		bundle.putInt("session_id", sessionId);

		SyncAllAudioSrmFragment fragment = new SyncAllAudioSrmFragment();
		fragment.setArguments(bundle);

		return fragment;
	}
}
