/*
 * Runs the Wi-Fi step of syncing all audio. When the page becomes visible, it takes the active
 * device's SSID and password, disables the next button and shows skip. After 200 ms it asks the
 * device to start the audio transfer. The segment listener, attached only between onResume and
 * onPause, handles the answer: on success it opens and checks the Wi-Fi connection, and on failure
 * it disconnects BLE and offers a retry or a skip.
 */
package com.brimelin.srmapp.syncall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.synchronize.ConnectToWifiFragment;
import com.brimelin.srmapp.synchronize.SynchronizeStepFragment;

public class SyncAllAudioWifiFragment extends ConnectToWifiFragment {

	private final BleSegmentListenerAdapter mBleSegmentListenerAdapter = new BleSegmentListenerAdapter() {
		@Override
		public void onBleStartTransferSuccess() {
			initWifiConnection();
			checkWifiConnection();
		}

		@Override
		public void onBleStartTransferFailed() {
			mSRMManager.bleDisconnect();
			showStartTransferFailed();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mSRMManager.registerSegmentListener(mBleSegmentListenerAdapter);
		setAutoContinue(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSRMManager.unregisterSegmentListener(mBleSegmentListenerAdapter);
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			setupView();
		}
	}

	private void setupView() {
		final SrmDevice activeDevice = mSRMManager.getActiveDevice();
		if (activeDevice != null) {
			// With no active device, the previous network name and password stay in place.
			mNetworkSSID = activeDevice.getSSID();
			mWifiPassword = activeDevice.getWifiPassword();
		}
		mDefaultButtonState = NextButtonState.DISABLED;
		setNextButtonState(mDefaultButtonState);
		// The request is delayed 200 ms after the view setup, and its outcome arrives in
		// mBleSegmentListenerAdapter.
		HANDLER.postDelayed(() -> mBleManager.requestStartAudioTransfer(), 200);
		SynchronizeStepFragment.showSkip(true, this);
	}

	private void showStartTransferFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.start_audio_transfer_failed_title)
				.setMessage(R.string.start_audio_transfer_failed_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Try again returns to the previous page, the Bluetooth step, when a
						// listener is attached.
						if (mListener != null) {
							mListener.onToPrevPage();
						}
					}
				})
				.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SyncAllAudioActivity activity = (SyncAllAudioActivity) getActivity();
						if (activity != null) {

							// Skip closes the whole activity with the close already confirmed.
							activity.setCloseConfirmed(true);
							activity.onBackPressed();
						}
					}
				});
		builder.create().show();
	}

	public static SyncAllAudioWifiFragment newInstance() {
		return new SyncAllAudioWifiFragment();
	}
}
