package com.brimelin.srmapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.BuildConfig;

/**
 * ViewPager that ignores the user's swipes unless swiping is allowed, or the build enables step
 * swiping (BuildConfig.ENABLE_STEP_SWIPING). Pages still change through setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean mAllowSwiping = false;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowSwiping(boolean allowSwiping) {
        mAllowSwiping = allowSwiping;
    }

    private boolean canSwipe() {
        return mAllowSwiping || BuildConfig.ENABLE_STEP_SWIPING;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe() && super.onTouchEvent(event);
    }
}
