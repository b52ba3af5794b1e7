/*
 * Holds the session id and its loaded session record for synchronize step fragments, so the choice
 * survives fragment recreation. The id comes from saved state if there is any, otherwise from the
 * launch arguments, both under the key "session_id", and onSaveInstanceState writes it back under
 * that key. The session record is looked up through the inherited mDbManager only when the id is
 * zero or more. Two static helpers reach the hosting activity, but only when it is a
 * SynchronizeAudioActivity.
 */
package com.brimelin.srmapp.synchronize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.datamodel.orm.SrmSession;

public abstract class SynchronizeStepFragment extends BaseFragmentStep
{
	/**
	 * -1 means no session; mSrmSession then stays null, so subclasses must check it before use.
	 */
	protected int mSessionId = -1;
	protected SrmSession mSrmSession;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Saved state is checked first because onSaveInstanceState always writes the id there, so
		// it holds the value current at save time rather than the original argument.
		if (savedInstanceState != null)
		{
			// Restore from saved state
			mSessionId = savedInstanceState.getInt("session_id");
		}
		else if (args != null)
		{
			// Restore from launching arguments
			mSessionId = args.getInt("session_id", -1);
		}

		// Get session from database
		if (mSessionId >= 0) mSrmSession = mDbManager.getSrmSession(mSessionId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is also kept in the inherited mRootView field.
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putInt("session_id", mSessionId);
		}
	}

	/**
	 * Show or hide the skip button, if we are in the synchronize activity
	 */
	public static void showSkip(boolean show, BaseFragmentStep fragment)
	{
		if (fragment == null) return;
		Activity activity = fragment.getActivity();
		// The instanceof test is false when getActivity() returns null for a detached fragment, so
		// nothing is called then.
		if (activity instanceof SynchronizeAudioActivity)
		{
			((SynchronizeAudioActivity) activity).showSkip(show);
		}
	}

	/**
	 * Returns null when the fragment is null, is detached, or is hosted by any other activity, so
	 * callers must check the result.
	 */
	public static SynchronizeAudioActivity getSynchronizeAudioActivity(BaseFragmentStep fragment)
	{
		if (fragment == null) return null;
		Activity activity = fragment.getActivity();
		if (activity instanceof SynchronizeAudioActivity)
		{
			return (SynchronizeAudioActivity) activity;
		}
		return null;
	}
}
