/*
 * A non-swipeable pager that swaps its internal scroller for a MainScroller so page change
 * animations can be slowed or sped up. Both constructors install the scroller, and
 * setScrollDurationFactor forwards to it.
 */
package com.brimelin.srmapp.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.view.NonSwipeableViewPager;

import java.lang.reflect.Field;

public class MainViewPager extends NonSwipeableViewPager
{
	private MainScroller mScroller = null;

	public MainViewPager(Context context)
	{
		super(context);

		postInitViewPager();
	}

	public MainViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		postInitViewPager();
	}

	/**
	 * Reflection replaces ViewPager's private mScroller with a MainScroller built on ViewPager's
	 * own static sInterpolator, so the easing curve stays the same and only the duration changes.
	 */
	private void postInitViewPager()
	{
		try
		{
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			mScroller = new MainScroller(getContext(), (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		}
		catch (Exception ignore)
		{
			// If either field cannot be found or set, the pager keeps its default scroller and
			// setScrollDurationFactor does nothing.
			mScroller = null;
		}
	}

	public void setScrollDurationFactor(double scrollFactor)
	{
		if (mScroller != null)
		{
			mScroller.setScrollDurationFactor(scrollFactor);
		}
	}
}
