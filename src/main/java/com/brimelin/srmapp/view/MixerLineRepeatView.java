package com.brimelin.srmapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brimelin.srmapp.R;

/**
 * Background view that draws vertical lines with an even distance on the whole view.
 */

public class MixerLineRepeatView extends View {

    private Paint mPaint;
    /**
     * Line count; the width is shared by the 20 gaps between the lines.
     */
    private int mNumLines = 21;

    public MixerLineRepeatView(Context context) {
        super(context);
        initPaint();
    }

    public MixerLineRepeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MixerLineRepeatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public MixerLineRepeatView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.srm_alpha_gray));
        mPaint.setStrokeWidth(2.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth() - 2; // Subtract line width (first and last are cut off)
        final int h = getHeight();

        float gap = w / (float)(mNumLines - 1);

        for (int i = 0; i < mNumLines; i++) {
            // Lines start at x = 1 so the 2 px stroke of the first and last lines stays inside the
            // view; e.g. width 402 gives w 400, gap 20 and lines at 1, 21, ..., 401.
            float left = 1 + i * gap;
            float right = left;
            float bottom = h + 0.0f;
            canvas.drawLine(left, 0, right, bottom, mPaint);
        }
    }
}
