/*
 * Draws three dots whose colors shift one place every 300 ms. This gives the loading animation.
 * The drawable has no clock of its own. The owning view must set the drawing time and the enabled
 * flag before each frame, and draw compares that time with the last color change.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brimelin.srmapp.R;

public class LoadingDotsDrawable extends Drawable {

	private Paint mPaint;
	private Resources mRes;
	private int[] mColors;
	/**
	 * -1 marks that no frame has been drawn yet.
	 */
	private long mLastColorChangeTime = -1;
	private int mColorStartIndex = 0;
	private long mDrawingTime = 0;
	private int mTimePerDotInMs = 300;
	private boolean mIsEnabled = true;

    public LoadingDotsDrawable(Context context) {
    	mRes = context.getResources();
		init();
    }

    private void init() {
    	mPaint = new Paint();
		mColors = new int[]{mRes.getColor(R.color.srm_loading_dot_1), mRes.getColor(R.color.srm_loading_dot_2), mRes.getColor(R.color.srm_loading_dot_3)};
	}

	public void setDrawingTime(long drawingTimeInMs) {
    	mDrawingTime = drawingTimeInMs;
	}

	public void setEnabled(boolean enabled) {
    	mIsEnabled = enabled;
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		float dotRadius = mRes.getDimension(R.dimen.main_searching_dot_diameter) * 0.5f;
		long timeInMs = mDrawingTime;

		// When disabled, the reference time follows every frame, so the rotation freezes. It
		// resumes 300 ms after the view is enabled again.
		if (mLastColorChangeTime < 0 || !mIsEnabled) {
			mLastColorChangeTime = timeInMs;
		}
		else if (mLastColorChangeTime + mTimePerDotInMs < timeInMs){
			mLastColorChangeTime = timeInMs;
			// Going down through the array moves each color one dot to the right. For example,
			// with index 2 the dots show colors 2, 0 and 1 from left to right.
			mColorStartIndex--;

			if (mColorStartIndex < 0)
				mColorStartIndex = mColors.length - 1;
		}

		mPaint.setColor(mColors[mColorStartIndex]);
		// The outer dots touch the left and right edges, and all three are centred vertically.
		canvas.drawCircle(0 + dotRadius, canvasHeight * 0.5f, dotRadius, mPaint);

		// The modulo of 3 assumes the three-color array built in init.
		mPaint.setColor(mColors[(mColorStartIndex + 1) % 3]);
		canvas.drawCircle(canvasWidth * 0.5f, canvasHeight * 0.5f, dotRadius, mPaint);

		mPaint.setColor(mColors[(mColorStartIndex + 2) % 3]);
		canvas.drawCircle(canvasWidth - dotRadius, canvasHeight * 0.5f, dotRadius, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}
}
