/*
 * Hosts the sync steps for one session, whose id comes from saved state or the "session_id" intent
 * extra. The counts of downloadable and convertible recordings pick the adapter: a single
 * conversion step, or the three-step connect, Wi-Fi and download flow. Skip and back both go
 * through onBackPressed, which shows a confirmation dialog until setCompleted or setCloseConfirmed
 * sets a flag. Only then does it leave, cancel mixer tasks, drop BLE, reset the connection state
 * and reconnect the earlier network. The step fragments call setCloseConfirmed and showSkip.
 */
package com.brimelin.srmapp.synchronize;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivitySteps;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.utils.DeviceUtils;

public class SynchronizeAudioActivity extends BaseActivitySteps {

	/**
	 * Key for the completion flag in the saved state; the session id is saved under "session_id".
	 */
	public static final String ARG_IS_COMPLETED = "is_completed";

	private int mSessionId;
	private boolean mIsCompleted = false;
	private boolean mIsCloseConfirmed = false;
	private MenuItem mMenuItemSkip;


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(DeviceUtils.getDesiredOrientation(SynchronizeAudioActivity.this));
		showBackButton(false);
		// The 8dp right padding is converted to pixels with the display density, e.g. density 2.0
		// gives 16 px.
		if (mToolbar != null) {
			float scale = mRes.getDisplayMetrics().density;
			mToolbar.setPadding(0, 0, (int) (8.0f * scale), 0);
		}

		boolean isNoDownloadRequired = false;
		Intent intent = getIntent();
		// Saved state takes precedence over the intent. A missing intent extra yields -1, and with
		// neither source the id stays at the field default 0.
		if (savedInstanceState != null) {
			mSessionId = savedInstanceState.getInt("session_id");
			mIsCompleted = savedInstanceState.getBoolean(ARG_IS_COMPLETED, false);
		} else if (intent != null) {
			mSessionId = intent.getIntExtra("session_id", -1);
		}

		// The result is set to OK up front with the launching intent, so every exit path returns
		// RESULT_OK.
		setResult(RESULT_OK, intent);

		// Set the session to synchronize
		if (mSessionId >= 0) {
			SrmSession srmSession = DatabaseManager.getInstance(this).getSrmSession(mSessionId);
			mSRMManager.setSyncSession(srmSession);
		}

		// Set fragments
		DatabaseManager dbManager = DatabaseManager.getInstance(this);
		long totalNumDownloadableRecordings = dbManager.getNumSrmRecordingsByStates(mSessionId, RecordingState.TO_BE_DOWNLOADED, RecordingState.DOWNLOAD_IN_PROGRESS);
		long totalNumConvertibleRecordings = dbManager.getNumSrmRecordingsByStates(mSessionId, RecordingState.TO_BE_SYNCED);
		// The short flow applies only when nothing needs downloading but something needs
		// converting; when both counts are zero the full three-step flow is still used.
		if (totalNumDownloadableRecordings == 0 && totalNumConvertibleRecordings > 0) {
			isNoDownloadRequired = true;
		}
		mAdapter = new SynchronizeFragmentAdapter(getFragmentManager(), mSessionId, isNoDownloadRequired, mListener);
		mViewPagerFragments.setAdapter(mAdapter);
		this.setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
		this.setActivityTitle(getString(R.string.synchronize_audio));
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			savedInstanceState.putInt("session_id", mSessionId);
			savedInstanceState.putBoolean(ARG_IS_COMPLETED, mIsCompleted);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		keepScreenOn(true);
	}

	@Override protected void onPause() {
		super.onPause();
		// BLE scanning stops whenever the activity leaves the foreground; in test mode the screen
		// is kept on even while paused.
		mSRMManager.bleStopScanning();
		if (!mTestController.isTestModeEnabled()) {
			keepScreenOn(false);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_synchronize, menu);
		mMenuItemSkip = menu.findItem(R.id.skip);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.skip:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public void onBackPressed() {
		// Either flag lets the exit through; otherwise the dialog is shown and the activity stays.
		if (!mIsCompleted && !mIsCloseConfirmed)
			this.showSynchronizationNotCompletedDialog();
		else {
			// The activity finishes first, then running mixer tasks, the BLE link and the
			// connection state are torn down.
			super.onBackPressed();
			// Cancel running audio tasks
			AudioMixerManager.getInstance(this).cancelTasks();
			mSRMManager.bleDisconnect();
			mSRMManager.setConnectionState(SrmConnectionState.IDLE);
			mDlManager.connectToLastNetworkIfRequired(); // on cancel, reconnect earlier wifi
		}
	}

	public void setCompleted(boolean completed) {
		mIsCompleted = completed;
	}

	public void setCloseConfirmed(boolean closeConfirmed) {
		mIsCloseConfirmed = closeConfirmed;
	}

	/**
	 * "Continue" clears the close flag and stays. "Close" sets it and calls onBackPressed again,
	 * which then takes the exit branch.
	 */
	private void showSynchronizationNotCompletedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sync_not_completed_title)
				.setMessage(R.string.sync_not_completed_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.sync_not_completed_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						SynchronizeAudioActivity.this.mIsCloseConfirmed = false;
					}
				})
				.setNegativeButton(R.string.sync_not_completed_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SynchronizeAudioActivity.this.mIsCloseConfirmed = true;
						onBackPressed();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Does nothing until onCreateOptionsMenu has created the skip item.
	 */
	protected void showSkip(boolean show) {
		if (mMenuItemSkip != null) {
			mMenuItemSkip.setVisible(show);
		}
	}
}
