/*
 * Turns fling gestures on a view into four swipe callbacks that subclasses override. Each touch
 * event goes to a GestureDetector; its inner listener decides whether a fling is a swipe and which
 * way it goes. The listener then calls onSwipeLeft, onSwipeRight, onSwipeTop or onSwipeBottom on
 * the enclosing instance.
 */
package com.brimelin.srmapp.recording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{
	private final GestureDetector mGestureDetector;

	public OnSwipeTouchListener(final Context ctx)
	{
		mGestureDetector = new GestureDetector(ctx, new GestureListener());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		// The return value tells the view whether the event was consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight()
	{
		// empty on purpose
	}

	public void onSwipeLeft()
	{
		// empty on purpose
	}

	public void onSwipeTop()
	{
		// empty on purpose
	}

	public void onSwipeBottom()
	{
		// empty on purpose
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(final MotionEvent e)
		{
			// Returning true claims the down event, so the view keeps receiving the move and up
			// events that let the detector report a fling.
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			// The fling counts as a swipe only if the larger axis moved more than 100 px at over
			// 100 px/s. For example, diffX -150, diffY 40 and velocityX -800 give onSwipeLeft.
			// Ties go to the vertical branch.
			boolean result = false;
			try
			{
				final float diffY = e2.getY() - e1.getY();
				final float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD))
					{
						// Screen coordinates grow rightwards and downwards, so a positive
						// difference means right here and bottom below.
						if (diffX > 0)
						{
							onSwipeRight();
						}
						else
						{
							onSwipeLeft();
						}
						result = true;
					}
				}
				else
				{
					if ((Math.abs(diffY) > SWIPE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD))
					{
						if (diffY > 0)
						{
							onSwipeBottom();
						}
						else
						{
							onSwipeTop();
						}
						result = true;
					}
				}
			}
			catch (final Exception exception)
			{
				// Any exception is printed and the fling is reported as not handled.
				exception.printStackTrace();
			}
			return result;
		}
	}
}
