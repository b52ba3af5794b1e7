/*
 * A step that asks the SRM to start its audio transfer over BLE and then joins the SRM's Wi-Fi
 * network. Each time the page is shown, setupView loads the SSID and password of the session's
 * device, disables Next, shows Skip and requests the transfer after 200 ms. The BLE segment
 * listener, registered only between onResume and onPause, starts the Wi-Fi connection on success,
 * or disconnects and offers retry or skip on failure. While visible it also handles CONNECT_WIFI
 * and SYNC_AUDIO test commands.
 */
package com.brimelin.srmapp.synchronize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestCommandListener;
import com.brimelin.srmapp.utils.SRMWifiUtils;

public class SynchronizeConnectToWifiFragment extends ConnectToWifiFragment implements TestCommandListener {

	/**
	 * Stays -1 when no id is supplied, and then mSrmSession stays null.
	 */
	protected int mSessionId = -1;
	protected SrmSession mSrmSession;

	/**
	 * On success the Wi-Fi connection is initialised before it is checked; on failure BLE is
	 * closed before the dialog is shown.
	 */
	private BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {
		@Override
		public void onBleStartTransferSuccess() {
			initWifiConnection();
			checkWifiConnection();
		}

		@Override
		public void onBleStartTransferFailed() {
			// Close the BLE connection
			mSRMManager.bleDisconnect();
			showStartTransferFailed();
		}
	};

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup session ID
		Bundle args = getArguments();

		// Saved state takes precedence over the fragment arguments, as in the activity.
		if (savedInstanceState != null) {
			mSessionId = savedInstanceState.getInt("session_id");
		} else if (args != null) {
			mSessionId = args.getInt("session_id", -1);
		}

		if (mSessionId >= 0) {
			mSrmSession = mDbManager.getSrmSession(mSessionId);
		}
	}

	@Override public void onResume() {
		super.onResume();

		mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
		mTestController.registerTestCommandListener(this);
	}

	@Override public void onPause() {
		super.onPause();

		mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
		mTestController.unregisterTestCommandListener(this);
	}

	/**
	 * setupView runs on every call with true, so each time the page is shown a new start-transfer
	 * request goes out.
	 */
	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			setupView();
		}
	}

	private void setupView() {
		// Use the SRM's SSID and WiFi password
		if (mSrmSession != null) {
			SrmDevice srm = mDbManager.getSrmDevice(mSrmSession.getSrmId());
			if (srm != null)
			{
				mNetworkSSID = srm.getSSID();
				mWifiPassword = srm.getWifiPassword();
			}
		}

		mDefaultButtonState = NextButtonState.DISABLED;
		setNextButtonState(mDefaultButtonState);

		// Request the BLE start transfer after a short delay
		HANDLER.postDelayed(() -> {
			mBleManager.requestStartAudioTransfer();
		}, 200);

		showSkip(true);
	}


	/**
	 * "Try again" returns to the previous step. "Skip" marks the close as confirmed first, so the
	 * activity's onBackPressed exits without showing its own dialog.
	 */
	private void showStartTransferFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.start_audio_transfer_failed_title)
				.setMessage(R.string.start_audio_transfer_failed_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Go back to the previous step
						if (mListener != null) {
							mListener.onToPrevPage();
						}
					}
				})
				.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SynchronizeAudioActivity activity = getSynchronizeAudioActivity();
						if (activity != null) {
							activity.setCloseConfirmed(true);
						}
						getActivity().onBackPressed();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			savedInstanceState.putInt("session_id", mSessionId);
		}
	}

	/**
	 * Sets the skip button visibility.
	 *
	 * @param show boolean value.
	 */
	protected void showSkip(boolean show) {
		// Does nothing when the fragment is hosted by any other activity.
		Activity activity = getActivity();
		if (activity instanceof SynchronizeAudioActivity) {
			SynchronizeAudioActivity synchronizeActivity = (SynchronizeAudioActivity) activity;
			synchronizeActivity.showSkip(show);
		}
	}

	/**
	 * Returns null when the host is not a SynchronizeAudioActivity, so callers must check.
	 */
	protected SynchronizeAudioActivity getSynchronizeAudioActivity() {
		Activity activity = getActivity();
		if (activity instanceof SynchronizeAudioActivity) {
			return (SynchronizeAudioActivity) activity;
		} else {
			return null;
		}
	}

	public static SynchronizeConnectToWifiFragment newInstance(int sessionId) {
		Bundle args = new Bundle();
		args.putInt("session_id", sessionId);
		SynchronizeConnectToWifiFragment f = new SynchronizeConnectToWifiFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Commands are acted on only while the page is visible, and the return value is that
	 * visibility whether or not the command matched. SYNC_AUDIO clicks the next-step view as if
	 * the user tapped it.
	 */
	@Override public boolean onTestCommandReceivedSuccess(BleTestCommand cmd, String[] values) {
		boolean isVisible = getUserVisibleHint();
		if (isVisible) {
			if (cmd == BleTestCommand.CONNECT_WIFI) {
				SRMWifiUtils.isConnectedToWifi(getActivity(), mNetworkSSID);
			} else if (cmd == BleTestCommand.SYNC_AUDIO && mViewNextStepAction != null) {
				mViewNextStepAction.performClick();
			}
		}
		return isVisible;
	}
}
