package com.brimelin.srmapp.settings;

import android.os.Bundle;

import com.brimelin.srmapp.BaseFragment;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.srm.SRMManager;

import java.util.ArrayList;

/**
 * Base for settings screens; updateContent runs on every resume, so subclasses refresh their views
 * by overriding it.
 */
public class BaseFragmentSettings extends BaseFragment {

	protected BleManager mBleManager;
	protected SRMManager mSRMManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBleManager = BleManager.getInstance(getActivity());
		mSRMManager = SRMManager.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		updateContent();
	}

	public void updateContent() {

	}

	/**
	 * Closes all active sessions of the given SRM device. This method additionally calls
	 * {@link SRMManager#setReadyToRecord(boolean)} with false as parameter and clears the
	 * active session.
	 *
	 * @param id the SRM device id; sessions are only closed when it is not negative.
	 */
	protected void closeActiveSessions(int id) {
		if (id >= 0) {
			// Only sessions in the INITIALIZED, TIME_SYNCED or STARTED states are moved to
			// FINISHED; other states are left alone.
			ArrayList<SrmSession> activeSessions = mDbManager.getSrmSessionsByStatesAndSrmId(new SessionState[]{
					SessionState.INITIALIZED, SessionState.TIME_SYNCED, SessionState.STARTED}, id);
			if (activeSessions != null) {
				for (SrmSession session : activeSessions) {
					session.setStateEnum(SessionState.FINISHED);
					mDbManager.saveSrmSession(session);
				}
			}
		}
		// Runs even for a negative id, so recording readiness and the active session are always
		// reset.
		mSRMManager.setReadyToRecord(false);
		mSRMManager.setActiveSession(null);
	}
}
