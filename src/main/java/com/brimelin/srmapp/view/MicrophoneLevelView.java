/*
 * Draws an 18-column microphone level meter with a peak marker, masked into a wedge shape. Callers
 * push levels through setAudioVolume, which also starts a 32 ms timer that keeps invalidating the
 * view while it stays visible. Each onDraw derives the elapsed time from the previous frame,
 * zeroes a stale level, clamps it, updates the peak hold and decay, and colors columns from
 * per-column color tables built once at construction. mTimer is shared with the timer thread, so
 * it changes only under the view's monitor.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brimelin.srmapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class MicrophoneLevelView extends View {

    /**
     * Column count; the ColumnColor counts (5+8+3+2) fill exactly this many slots.
     */
    private static final int NUM_COLUMNS = 18;

    private Handler HANDLER = new Handler(Looper.getMainLooper());
    private Paint mPaint;
    private Path mTriangleTop;
    private Path mTriangleBottom;
    /**
     * Dark color per column, used for filled columns and the peak marker; the light table is used
     * for unfilled columns.
     */
    private int[] mColumnColors = new int[NUM_COLUMNS];
    private int[] mColumnLightColors = new int[NUM_COLUMNS];

    private float mAudioVolume = 0.0f;
    private float mDisplayedVolume = 0.0f;
    private float mHighestLevel = 0.0f;
    /**
     * Fall speed of the peak after its hold ends: from 1.0 it reaches 0 in about 1.43 s.
     */
    private float mHighestLevelVelocity = 0.7f; // normalized level per second
    /**
     * Seconds the peak stays put; reset to 1 s each time a new peak is reached.
     */
    private float mHoldHighestLevelTimeInSec = 0.0f;
    /**
     * Time of the last level set, which onDraw uses to zero the level after 500 ms without input.
     */
    private long mLastSetVolumeMs = 0;
    /**
     * Stays 0 until the first draw, so the first frame counts no elapsed time.
     */
    private long mLastUpdateMs = 0;

    // For the low frequency volume, we only display a new volume every so often.
    private long mLastSetColumnMs = 0;
    /**
     * Level that decides how many columns are filled; it changes only in steps larger than one
     * column.
     */
    private float mDisplayedVolumeLowFreq = 0.0f;

    private Timer mTimer;

    public MicrophoneLevelView(Context context) {
        super(context);
        initPaint();
        initColorArrays(context);
    }

    public MicrophoneLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        initColorArrays(context);
    }

    public MicrophoneLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
        initColorArrays(context);
    }

    public MicrophoneLevelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
        initColorArrays(context);
    }

    /**
     * Stores the raw level, which is clamped only when drawn, and starts a timer that redraws
     * about every 32 ms if none is running.
     */
    public synchronized void setAudioVolume(float vol) {
        mAudioVolume = vol;
        mLastSetVolumeMs = System.currentTimeMillis();

        if (mTimer == null) {
            final Timer timer = new Timer();
            mTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(getVisibility() == VISIBLE) {
                        // postInvalidate is needed because run executes on the timer thread, not
                        // the UI thread.
                        postInvalidate();
                    }
                    else {
                        // The timer stops itself once the view is hidden; the identity check keeps
                        // it from clearing a newer timer created by a later setAudioVolume call.
                        timer.cancel();
                        synchronized (MicrophoneLevelView.this) {
                            if (mTimer == timer) {
                                mTimer = null;
                            }
                        }
                    }
                }
            }, 32, 32);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Taking the same lock as setAudioVolume keeps a detach and a new level from racing on
        // mTimer.
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the paths makes onDraw rebuild them for the new size.
        mTriangleTop = null;
        mTriangleBottom = null;
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    /**
     * Fills both tables in enum order, so blue takes columns 0-4, green 5-12, yellow 13-15 and red
     * 16-17; counts summing past NUM_COLUMNS would overflow the arrays.
     */
    private void initColorArrays(Context context) {
        int startIndex = 0;
        for (ColumnColor columnColor : ColumnColor.values()) {
            int color = ContextCompat.getColor(context, columnColor.mColor);
            int lightColor = ContextCompat.getColor(context, columnColor.mLightColor);

            for (int i = 0; i < columnColor.mNumColumns; i++) {
                mColumnColors[startIndex + i] = color;
                mColumnLightColors[startIndex + i] = lightColor;
            }

            startIndex += columnColor.mNumColumns;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        long updateMs = System.currentTimeMillis();
        float updateFactor = 0.0f;
        if (mLastUpdateMs > 0) {
            // Elapsed seconds since the previous frame, e.g. 32 ms gives 0.032.
            updateFactor = (updateMs - mLastUpdateMs) * 0.001f;
        }

        // When no new sound is coming in, set volume to 0
        if (updateMs - mLastSetVolumeMs > 500) {
            // This also refreshes mLastSetVolumeMs, so the next zeroing waits another 500 ms, and
            // it restarts the timer if that had stopped.
            setAudioVolume(0.0f);
        }

        // When the displayed volume should update
        if (Math.signum(mAudioVolume - mDisplayedVolume) != Float.NaN) {
            // Clamp volume to make it stay between 0 and 1, then display it
            float volume = Math.max(Math.min(mAudioVolume, 1.0f), 0.0f);
            mDisplayedVolume = volume;
            // Pressure level value that should be maintained as highest level
            if (mHighestLevel < mDisplayedVolume) {
                mHighestLevel = mDisplayedVolume;
                mHoldHighestLevelTimeInSec = 1.0f;
            }
        }
        // The hold counts down by frame time and never drops below zero.
        mHoldHighestLevelTimeInSec = Math.max(mHoldHighestLevelTimeInSec - updateFactor, 0.0f);
        // When the hold time has run out, let the highest level fall
        if (mHoldHighestLevelTimeInSec <= 0.0f) {
            // Example: a 0.032 s frame lowers the peak by 0.0224.
            mHighestLevel = Math.max(mHighestLevel - mHighestLevelVelocity * updateFactor, 0.0f);
        }

        // Columns are one unit wide and start every two units from the second unit, so w = 380
        // gives colGap 10, column 0 at 20-30 and column 17 at 360-370.
        final float colGap = w / (2.0f * NUM_COLUMNS + 2);

        if (updateMs - mLastSetColumnMs > 50) {
            // Throttles the filled columns: a new level is taken only when more than 50 ms have
            // passed since the last change and it differs by more than 1/18, one column's worth,
            // which keeps small jitters from redrawing the bars.
            if (Math.abs(mDisplayedVolume - mDisplayedVolumeLowFreq) > 0.0555555555555f) {
                mDisplayedVolumeLowFreq = mDisplayedVolume;
                mLastSetColumnMs = updateMs;
            }
        }
        // Example: a level of 0.5 fills columns 0-8.
        int disabledCols = (int)(mDisplayedVolumeLowFreq * NUM_COLUMNS);
        int highestCol = (int)(mHighestLevel * NUM_COLUMNS);
        for (int i = 0; i < NUM_COLUMNS; i++) {
            float left = (i + 1) * 2 * colGap;
            float right = left + colGap;
            float bottom = h + 0.0f;
            // The peak marker is the single column just below highestCol, e.g. a peak of 0.75
            // gives highestCol 13 and darkens column 12; a peak under 1/18 marks no column.
            if (i < disabledCols || i == (highestCol - 1)) {
                mPaint.setColor(mColumnColors[i]);
            }
            else {
                mPaint.setColor(mColumnLightColors[i]);
            }

            canvas.drawRect(left, 0, right, bottom, mPaint);
        }

        // White triangles over the top and bottom leave visible only the wedge between (0, h/2),
        // (w, 0) and (w, h), so the columns look taller toward the right.
        int whiteColor = ContextCompat.getColor(getContext(), R.color.srm_white);
        mPaint.setColor(whiteColor);

        float halfH = 0.5f * h;
        // Both paths are built on the first draw after a size change with the width and height at
        // that time, and reused afterwards.
        if (mTriangleTop == null) {
            mTriangleTop = new Path();
            mTriangleTop.setFillType(Path.FillType.EVEN_ODD);
            mTriangleTop.lineTo(0, 0);
            mTriangleTop.lineTo(w, 0);
            mTriangleTop.lineTo(0, halfH);
            mTriangleTop.close();
        }

        canvas.drawPath(mTriangleTop, mPaint);

        if (mTriangleBottom == null) {
            mTriangleBottom = new Path();
            mTriangleBottom.setFillType(Path.FillType.EVEN_ODD);
            mTriangleBottom.lineTo(0, halfH);
            mTriangleBottom.lineTo(w, h);
            mTriangleBottom.lineTo(0, h);
            mTriangleBottom.close();
        }

        canvas.drawPath(mTriangleBottom, mPaint);

        // Stored last so the next frame's updateFactor measures from this draw.
        mLastUpdateMs = updateMs;
    }

    /**
     * Color bands in left-to-right order, each with its column count and its dark and light color
     * resources.
     */
    private enum ColumnColor {
        BLUE(5, R.color.srm_blue, R.color.srm_light_blue),
        GREEN(8, R.color.srm_green, R.color.srm_light_green),
        YELLOW(3, R.color.srm_yellow, R.color.srm_light_yellow),
        RED(2, R.color.srm_red, R.color.srm_light_red);

        public int mNumColumns;
        public int mColor;
        public int mLightColor;

        ColumnColor(int numColumns, int color, int lightColor) {
            mNumColumns = numColumns;
            mColor = color;
            mLightColor = lightColor;
        }
    }
}
