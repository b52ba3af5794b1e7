package com.brimelin.srmapp.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

@SuppressWarnings("WeakerAccess")
public abstract class AnimUtils
{
    /* ---------------------------------------------------------------------------------------------
     * Public Static Members
     * ---------------------------------------------------------------------------------------------
     */

    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /* ---------------------------------------------------------------------------------------------
     * Public Static Methods
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * Fade in or out of a given view. When the view is visible, or is gone and should be hidden, the visibility
     * is set directly and no animation is created.
     * @param view Target View.
     * @param in <b>true</b> when the animation should fade in the view, <b>false</b> if the view should be faded out.
     * @return The Animation for appearing or disappearing. Returns null when the visibility was set directly.
     */
    public static Animation getAnimUsingAlphaWithCheck(View view, boolean in)
    {
        int viewVisibility = view.getVisibility();
        // No animation when the view is already VISIBLE, or when it is GONE and being hidden; a
        // hidden GONE view ends up INVISIBLE. An INVISIBLE view is always animated, in either
        // direction.
        if((viewVisibility == View.VISIBLE || !in) && viewVisibility != View.INVISIBLE)
        {
            view.setVisibility(in ? View.VISIBLE : View.INVISIBLE);
            return null;
        }
        return getAnimUsingAlpha(view, in);
    }

    /**
     * Fade in or out of a given view.
     * @param view Target View.
     * @param in <b>true</b> when the animation should fade in the view, <b>false</b> if the view should be faded out.
     */
    public static Animation getAnimUsingAlpha(final View view, final boolean in)
    {
        float alphaFrom;
        final float alphaTo;
        if(in)
        {
            alphaTo = 1f;
            alphaFrom = 0f;
            // The view must be VISIBLE before fading in, or the alpha changes would not be seen.
            view.setVisibility(View.VISIBLE);
        }
        else
        {
            alphaFrom = 1f;
            alphaTo = 0f;
        }
        // A view fading out is disabled at once, so it stops taking input while it disappears;
        // fading in enables it.
        view.setEnabled(in);
        final float finalAlphaFrom = alphaFrom;
        final float finalAlphaTo = alphaTo;
        Animation animation = new Animation()
        {
            protected void applyTransformation(float interpolatedTime, Transformation trans)
            {
                // Linear blend: fading in with interpolatedTime 0.25 gives alpha 0 + (1 - 0) *
                // 0.25 = 0.25.
                view.setAlpha(finalAlphaFrom + (finalAlphaTo - finalAlphaFrom) * interpolatedTime);
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(final Animation animation)
            {
                // Make sure the view gets its end state after the animation, by posting it on the handler.
                HANDLER.postDelayed(() ->
                {
                    // This runs once the duration read at start has passed, whether or not the
                    // animation ended normally. The duration must therefore be set before the
                    // animation starts.
                    view.clearAnimation();
                    if(in)
                    {
                        view.setVisibility(View.VISIBLE);
                        view.setAlpha(1f);
                    }
                    else
                    {
                        // Alpha is left at the faded-out value; a later fade-in starts from 0 and
                        // sets 1 at its end.
                        view.setVisibility(View.INVISIBLE);
                    }
                }, animation.getDuration());
            }

            public void onAnimationEnd(Animation animation){ /* Do nothing */ }
            public void onAnimationRepeat(Animation animation){ /* Do nothing */ }
        });
        return animation;
    }

    /**
     * Start the given animation on a view.
     *
     * @param view       Target View.
     * @param animation  Animation to start.
     * @param duration   Duration in milliseconds of the Animation
     */
    public static boolean startAnimation(View view, Animation animation, long duration)
    {
        if(view != null && animation != null)
        {
            // The duration must be set before starting, since the listener from getAnimUsingAlpha
            // reads it in onAnimationStart.
            animation.setDuration(duration);
            view.startAnimation(animation);
            return true;
        }
        return false;
    }
}
