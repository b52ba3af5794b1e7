/*
 * Maps each main screen fragment class to its pager index, with NONE (index -1) for anything
 * unmatched.
 */
package com.brimelin.srmapp.main;

import com.brimelin.srmapp.gallery.GalleryFragment;
import com.brimelin.srmapp.home.HomeFragment;
import com.brimelin.srmapp.recording.RecordingFragment;

public enum MainScreenType
{
	NONE(-1, Object.class),
	HOME(0, HomeFragment.class),
	RECORDING(1, RecordingFragment.class),
	GALLERY(2, GalleryFragment.class);

	public int mIndex;
	public Class<?> mClass;

	MainScreenType(int index, Class<?> cla)
	{
		mIndex = index;
		mClass = cla;
	}

	/**
	 * Class equality is exact, so a subclass of a screen fragment returns NONE rather than its
	 * parent's entry.
	 */
	public static MainScreenType getType(final Class<?> cla)
	{
		MainScreenType t = NONE;

		for (MainScreenType type : values())
		{
			if (type.mClass.equals(cla))
			{
				t = type;
				break;
			}
		}

		return t;
	}
}
