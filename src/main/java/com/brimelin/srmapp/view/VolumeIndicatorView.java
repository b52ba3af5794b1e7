/*
 * Draws a volume meter as two filled rings around a cleared inner circle, with outer radii that
 * grow with the latest audio level. setAudioVolume records the target and the per-ring step sizes
 * and, while the view is visible, starts a Timer that calls postInvalidate every 32 ms. onDraw
 * then moves each ring toward the target in proportion to the time since the last frame. Drawing
 * goes into an offscreen bitmap, created on the first frame, so the inner circle can be erased
 * with PorterDuff CLEAR before the bitmap is copied to the screen. The timer stops itself once the
 * view is not visible and is cancelled on detach; the next setAudioVolume on a visible view starts
 * a new one.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.brimelin.srmapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeIndicatorView extends View {

    private int mColor;

    private Paint mPaint;

    /**
     * -1 means unset: createBitmapIfRequired then takes the view's size at the first draw, and the
     * bitmap keeps that size afterwards.
     */
    private int mBitmapWidth = -1;
    private int mBitmapHeight = -1;

    private Bitmap mBitmap;
    private Canvas mCanvas;

    private PorterDuffXfermode mClearMode;

    private float mInnerCircleDiameter;
    private float mCircleDiameter1;
    private float mCircleDiameter2;
    private float mAudioVolume = 0.0f;
    /**
     * Distance from each ring's volume to the target, fixed when setAudioVolume is called, so each
     * ring covers it in a fixed time whatever its length.
     */
    private float mAudioDelta1 = 0.0f;
    private float mAudioDelta2 = 0.0f;

    /**
     * Ring buffer of the five latest levels; mLastVolumeIndex points at the next slot to write.
     */
    private float[] mLastAudioVolumes = new float[5];
    private int mLastVolumeIndex = 0;

    private Timer mTimer;
    private long mLastSetVolumeMs = 0;
    private long mLastUpdateMs = 0;

    // Animation duration in seconds
    private final float ANIMATION_DURATION_1 = 0.25f;
    private final float ANIMATION_DURATION_2 = 0.5f;

    private float mVolume1 = 0.0f;
    private float mVolume2 = 0.0f;

    private Handler HANDLER = new Handler(Looper.getMainLooper());

    public VolumeIndicatorView(Context context) {
        super(context);
        initPaint();
    }

    public VolumeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VolumeIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public VolumeIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mColor = getResources().getColor(R.color.srm_main_volume);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setBitmapWidth(int bitmapWidth) {
        mBitmapWidth = bitmapWidth;
    }

    public void setBitmapHeight(int bitmapHeight) {
        mBitmapHeight = bitmapHeight;
    }

    public void setInnerCircleDiameter(float innerCircleDiameter) {
        this.mInnerCircleDiameter = innerCircleDiameter;
    }

    public void setCircleDiameter1(float circleDiameter1) {
        this.mCircleDiameter1 = circleDiameter1;
    }

    public void setCircleDiameter2(float circleDiameter2) {
        this.mCircleDiameter2 = circleDiameter2;
    }

    /**
     * Synchronized so mTimer is checked and set under the same lock as the timer task's own reset
     * and onDetachedFromWindow.
     */
    public synchronized void setAudioVolume(float audioVolume) {
        mAudioDelta1 = audioVolume - mVolume1;
        mAudioDelta2 = audioVolume - mVolume2;
        mAudioVolume = audioVolume;

        mLastAudioVolumes[mLastVolumeIndex++] = audioVolume;
        // Wraps the write index: after writing slot 4 it becomes 5 and then 0.
        mLastVolumeIndex = mLastVolumeIndex % mLastAudioVolumes.length;
        mLastSetVolumeMs = System.currentTimeMillis();

        if (getVisibility() == View.VISIBLE) {
            if (mTimer == null) {
                final Timer timer = new Timer();
                mTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // postInvalidate is used because this runs on the Timer thread. Once the
                        // view is not visible the timer ends itself, and mTimer is cleared only if
                        // it still refers to this timer, so a newer one started in the meantime is
                        // kept.
                        if (getVisibility() == View.VISIBLE) {
                            postInvalidate();
                        } else {
                            timer.cancel();
                            synchronized (VolumeIndicatorView.this) {
                                if (mTimer == timer) {
                                    mTimer = null;
                                }
                            }
                        }
                    }
                }, 32, 32); // Update every 32ms
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long updateTimeMillis = System.currentTimeMillis();
        float updateTimeSec = 0.0f;
        // The first frame has no previous time, so its step is zero and the rings do not move.
        if (mLastUpdateMs > 0) {
            updateTimeSec = (updateTimeMillis - mLastUpdateMs) * 0.001f;
        }

        // Reset volume to 0.0 if there hasn't been received a new volume for some time
        if (updateTimeMillis - mLastSetVolumeMs > 1000) {
            // setAudioVolume also refreshes mLastSetVolumeMs, so without new input this runs no
            // more than once per second while the rings shrink toward zero.
            setAudioVolume(0.0f);
        }

        // Must run before the clear step, because it creates mClearMode as well as the bitmap.
        createBitmapIfRequired();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (mCanvas != null) {
            // Clear canvas
            mPaint.setXfermode(mClearMode);
            mCanvas.drawRect(0, 0, width, height, mPaint);
            mPaint.setXfermode(null);
        }

        float radius0 = mInnerCircleDiameter * 0.5f;

        // Each ring moves by delta × frame time ÷ duration and is clamped at the target. For
        // example, from 0 toward 0.8 with a 32 ms frame, k = 0.128 and ring 1 gains about 0.10 per
        // frame, reaching 0.8 after about 0.25 s; ring 2 needs 0.5 s.
        float k = updateTimeSec / ANIMATION_DURATION_1;
        if (Math.signum(mAudioDelta1) > 0) {
            mVolume1 = Math.min(mVolume1 + k * mAudioDelta1, mAudioVolume);
        } else {
            mVolume1 = Math.max(mVolume1 + k * mAudioDelta1, mAudioVolume);
        }

        k = updateTimeSec / ANIMATION_DURATION_2;
        if (Math.signum(mAudioDelta2) > 0) {
            mVolume2 = Math.min(mVolume2 + k * mAudioDelta2, mAudioVolume);
        } else {
            mVolume2 = Math.max(mVolume2 + k * mAudioDelta2, mAudioVolume);
        }

        // The volume scales the widths set by the owner: with volume 0.5 and mCircleDiameter1 of
        // 80 px, ring 1's radius is the inner radius plus 40 px.
        float radius1 = radius0 + mVolume1 * mCircleDiameter1;
        float radius2 = radius0 + mVolume2 * mCircleDiameter2;

        if (mCanvas != null) {
            mPaint.setColor(mColor);
            mCanvas.drawCircle(width * 0.5f, height * 0.5f, radius1, mPaint);
            mCanvas.drawCircle(width * 0.5f, height * 0.5f, radius2, mPaint);

            //Clear inner circle
            mPaint.setXfermode(mClearMode);
            mCanvas.drawCircle(width * 0.5f, height * 0.5f, radius0, mPaint);
            mPaint.setXfermode(null);
        }

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        mLastUpdateMs = updateTimeMillis;
    }

    private void createBitmapIfRequired() {
        // If creation fails with either caught error, mBitmap stays null, onDraw skips all
        // drawing, and the next frame tries again with the same size.
        if (mBitmap == null) {
            if (mBitmapWidth < 0) mBitmapWidth = getWidth();
            if (mBitmapHeight < 0) mBitmapHeight = getHeight();

            // Avoid app crashes when NullPointerException or OutOfMemoryError occurs
            try {
                mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
            } catch (NullPointerException e) {

            } catch (OutOfMemoryError e) {

            }

            mClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        }
    }
}
