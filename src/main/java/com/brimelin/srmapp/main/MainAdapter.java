/*
 * Supplies the three main screens to a pager and records which fragment is currently shown. The
 * pager reports the shown page through setPrimaryItem, and getActiveFragment exposes it.
 */
package com.brimelin.srmapp.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.legacy.app.FragmentPagerAdapter;

import com.brimelin.srmapp.BaseFragmentMain;
import com.brimelin.srmapp.gallery.GalleryFragment;
import com.brimelin.srmapp.home.HomeFragment;
import com.brimelin.srmapp.recording.RecordingFragment;

public class MainAdapter extends FragmentPagerAdapter
{
	private BaseFragmentMain mActiveFragment;

	public BaseFragmentMain getActiveFragment()
	{
		return mActiveFragment;
	}

	@Override
	public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object)
	{
		// The cast requires every page fragment to be a BaseFragmentMain; the field holds the
		// latest primary page until the pager reports another.
		mActiveFragment = (BaseFragmentMain) object;

		super.setPrimaryItem(container, position, object);
	}

	public MainAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position)
	{
		// Positions 0 to 2 match the mIndex values in MainScreenType; any other position yields
		// null.
		switch (position)
		{
			case 0:
				return HomeFragment.newInstance();

			case 1:
				return RecordingFragment.newInstance();

			case 2:
				return GalleryFragment.newInstance();
		}

		return null;
	}

	@Override
	public int getCount()
	{
		return 3;
	}
}
