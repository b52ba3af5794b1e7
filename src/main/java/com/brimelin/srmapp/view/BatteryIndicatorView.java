/*
 * Draws a one-color battery outline with a level bar. While charging below full, the bar is
 * animated in steps instead of showing the real level. A Timer started by setIsCharging posts a
 * redraw every 32 ms, and onDraw advances the animated level at most every 500 ms. The timer stops
 * itself once charging ends or the level reaches 100. Attaching to a window restarts it and
 * detaching cancels it; the view's monitor guards mTimer between the timer thread and the UI
 * thread.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.brimelin.srmapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryIndicatorView extends View {
    private Paint mPaint;
    /**
     * Holds a color resource id, not a color value, because onDraw resolves it with getColor;
     * setBatteryColor must be given an id too.
     */
    private int mBatteryColor = R.color.srm_blue;
    /**
     * -1 means no level has been set yet; only exactly 100 counts as full in isAtMaxLevel.
     */
    private short mBatteryLevel = -1;
    private float mBatteryPercent = 0;
    private boolean mIsCharging = false;
    private long mLastChargingUpdateMs = 0;
    /**
     * Animated fill in percent, stepping through 25, 50, 75 and 100, then back to 0.
     */
    private int mChargingDisplayLevel = 0;
    private Timer mTimer;

    public BatteryIndicatorView(final Context context) {
        super(context);
        initPaint();
    }

    public BatteryIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BatteryIndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public BatteryIndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    public void setBatteryColor(final int color){
        mBatteryColor = color;
        invalidate();
    }

    /**
     * Repeated levels are ignored. The percentage is clamped to 0..1 for drawing, so 150 fills
     * fully and -5 draws empty. It calls invalidate directly, so it must run on the UI thread.
     */
    public void setBatteryLevel(final short level){
        if (mBatteryLevel == level)
            return;

        mBatteryLevel = level;
        mBatteryPercent = Math.max(Math.min(level * 0.01f, 1f), 0f);
        invalidate();

        // Restarts the charging animation timer if it isn't running
        if(mIsCharging && !isAtMaxLevel())
            setIsCharging(mIsCharging);
    }

    /**
     * Uses postInvalidate, so it may be called off the UI thread. A new timer starts only when
     * none is running. The task cancels itself, and clears mTimer, when charging stops, the level
     * hits 100, or a newer timer has replaced it.
     */
    public synchronized void setIsCharging(final boolean charging) {
        if(mIsCharging != charging) {
            mIsCharging = charging;
            postInvalidate();
        }

        if(mIsCharging && !isAtMaxLevel() && mTimer == null){
            mLastChargingUpdateMs = 0;
            mChargingDisplayLevel = 0;
            final Timer timer = new Timer();
            mTimer = timer;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (BatteryIndicatorView.this) {
                        if (mTimer == timer && mIsCharging && !isAtMaxLevel()) {
                            postInvalidate();
                        } else {
                            timer.cancel();
                            if (mTimer == timer)
                                mTimer = null;
                        }
                    }
                }
            }, 32L, 32L);
        }
    }

    public boolean isAtMaxLevel(){
        return mBatteryLevel == 100;
    }

    private void initPaint(){
        mPaint = new Paint();
    }

    /**
     * Restarts the charging animation that onDetachedFromWindow cancels.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setIsCharging(mIsCharging);
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        float level = mBatteryPercent;

        long currentTime = System.currentTimeMillis();

        // On the first frame after the timer starts, mLastChargingUpdateMs is 0, so the display
        // level jumps from 0 to 25 at once.
        if(mIsCharging && !isAtMaxLevel()){
            if(currentTime - mLastChargingUpdateMs > 500){
                mChargingDisplayLevel += 25;
                if(mChargingDisplayLevel > 100){
                    mChargingDisplayLevel = 0;
                }
                mLastChargingUpdateMs = currentTime;
            }

            level = mChargingDisplayLevel * 0.01f;
        }

        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        final float borderSize = 1.0f * metrics.density;

        final int color = getResources().getColor(mBatteryColor);
        mPaint.setColor(color);

        // The connector spans the middle 40% of the width.
        final float toppart = w * 0.3f;

        // Top part (connector)
        canvas.drawRect(toppart,                    0,
                        w - toppart,                borderSize,
                        mPaint);

        // Top border
        canvas.drawRect(0,                          borderSize,
                        w,                          borderSize * 2,
                        mPaint);

        // Bottom border
        canvas.drawRect(0,                             h - borderSize,
                        w,                          h,
                        mPaint);

        // Left border
        canvas.drawRect(0,                          borderSize,
                        borderSize,                 h,
                        mPaint);

        // Right border
        canvas.drawRect(w - borderSize,          borderSize,
                        w,                          h,
                        mPaint);

        // Level indicator
        final float totalBarHeight = (h - 5*borderSize);
        // With b as one dp, the bar's bottom stays at h - 2b and its top moves with the level. At
        // h of 100 px and density 2, totalBarHeight is 90, and level 0.5 gives a top of 6 + 45 =
        // 51 and a bottom of 96.
        final float heightIncrement = totalBarHeight * (1f - level);
        final float top = borderSize * 3 + heightIncrement;

        // The right edge works out to w - 2b, just inside the right border.
        canvas.drawRect(borderSize * 2,                  top,
                        w - 4*borderSize + 2*borderSize, top + totalBarHeight * level,
                        mPaint);
    }
}
