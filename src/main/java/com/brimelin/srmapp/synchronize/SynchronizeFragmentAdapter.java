/*
 * Supplies the sync steps for one session. When no download is needed there is one page, a
 * DownloadAudioFragment in conversion-only mode; otherwise there are three pages: connect to SRM,
 * Wi-Fi, then download with the flag false. Each fragment built in getItem is registered with
 * addFragment before it is returned.
 */
package com.brimelin.srmapp.synchronize;

import android.app.Fragment;
import android.app.FragmentManager;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;

public class SynchronizeFragmentAdapter extends StepFragmentAdapter {

	private int mSessionId;
	private boolean mIsNoDownloadRequired = false;

	public SynchronizeFragmentAdapter(FragmentManager fm, int sessionId, boolean isNoDownloadRequired, ChangePageListener listener) {
		super(fm, true, listener);
		this.mSessionId = sessionId;
		this.mIsNoDownloadRequired = isNoDownloadRequired;
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragmentStep f = null;
		if (mIsNoDownloadRequired) {
			switch(position) {
				case 0:
					f = DownloadAudioFragment.newInstance(mSessionId, true);
					break;
			}
		} else {
			switch (position) {
				case 0:
					f = SynchronizeConnectToSrmFragment.newInstance(mSessionId);
					break;
				case 1:
					f = SynchronizeConnectToWifiFragment.newInstance(mSessionId);
					break;
				case 2:
					f = DownloadAudioFragment.newInstance(mSessionId, false);
					break;
			}
		}
		addFragment(f);
		return f;
	}

	@Override
	public int getCount() {
		// Must match the positions handled in getItem: one page in conversion-only mode, three
		// otherwise.
		return mIsNoDownloadRequired ? 1 : 3;
	}
}
