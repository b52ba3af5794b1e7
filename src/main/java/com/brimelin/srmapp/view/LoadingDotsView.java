/*
 * A ProgressBar that shows LoadingDotsDrawable as its indeterminate animation and feeds it the
 * view's drawing time and enabled state on each draw. The drawable does its own color timing from
 * those values.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LoadingDotsView extends ProgressBar {

	private LoadingDotsDrawable mDrawable;


	public LoadingDotsView(Context context) {
		super(context);
		init();
	}

	public LoadingDotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingDotsView(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
		init();
	}

	public LoadingDotsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		mDrawable = new LoadingDotsDrawable(getContext());
		setIndeterminateDrawable(mDrawable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// ProgressBar draws the drawable inside super.onDraw, so the values set below take effect
		// on the next frame.
		super.onDraw(canvas);

		mDrawable.setEnabled(isEnabled());
		mDrawable.setDrawingTime(getDrawingTime());
	}
}
