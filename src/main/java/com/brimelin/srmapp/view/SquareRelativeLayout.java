/*
 * Layout that measures itself with its width spec in both directions, so its height always follows
 * its width.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout that forces the height to be the same as the width.
 */

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as height resolves the height by the same rules as the width,
        // e.g. an exact 300 px width gives a 300 px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forwards the width as the new height, so size-change handling sees a square.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
