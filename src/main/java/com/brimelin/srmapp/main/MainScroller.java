/*
 * A Scroller whose programmatic scroll durations are scaled by an adjustable factor.
 */
package com.brimelin.srmapp.main;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class MainScroller extends Scroller
{
	/**
	 * 1 leaves durations unchanged; values above 1 slow scrolling down, values below 1 speed it
	 * up.
	 */
	private double mScrollFactor = 1;

	public MainScroller(Context context)
	{
		super(context);
	}

	public MainScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}

	public MainScroller (Context context, Interpolator interpolator, boolean flywheel)
	{
		super(context, interpolator, flywheel);
	}

	public void setScrollDurationFactor(double factor)
	{
		mScrollFactor = factor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		// With a factor of 2, a 250 ms scroll runs for 500 ms; the cast truncates fractional
		// milliseconds.
		super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
	}
}
