package com.brimelin.srmapp.utils;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;

/**
 * Groups view Animations in one AnimationSet with ViewPropertyAnimators, so both kinds start
 * together from one call.
 */
public class AnimationBundle
{
    /**
     * AnimationSet containing all animation to perform simultaneously.
     */
    private AnimationSet mAnimationSet;

    /**
     * ViewPropertyAnimator animators.
     */
    private ArrayList<ViewPropertyAnimator> mAnimators;

    /**
     * Constructor.
     *
     * @param shareInterpolator Flag to indicate if the animators in this bundle should share the same
     *                          interpolator object. If an interpolator is loaded from a resource via this
     *                          AnimationSet(Context, AttributeSet) constructor, then all AnimationSets that load the same
     *                          resource will share the same interpolator object, unless flag passed into this constructor
     *                          is <b>true</b>.
     */
    public AnimationBundle(boolean shareInterpolator)
    {
        mAnimationSet = new AnimationSet(shareInterpolator);
        mAnimators = new ArrayList<>();
    }

    /**
     * Simple getter to retrieve the AnimationSet.
     * @return The AnimationSet for all start/middle/end-position animations.
     */
    public AnimationSet getAnimationSet()
    {
        return mAnimationSet;
    }

    /**
     * Start/run the animation bundle on the given view.
     *
     * @param target Target View to start animation on.
     * @param duration The amount of milliseconds to run the whole animation.
     * @return True when animation successfully started.
     */
    public boolean startAnimation(View target, long duration)
    {
        if(target != null)
        {
            // One duration for the whole set; AnimationSet passes it on to every added Animation.
            mAnimationSet.setDuration(duration);
            // Any running animation on the target is cleared first, so it cannot overlap the set.
            target.clearAnimation();
            target.startAnimation(mAnimationSet);
            // Animators start right after the set, each after its own start delay. They are not
            // removed, so every call starts them all again.
            for(ViewPropertyAnimator animator : mAnimators) animator.start();
            return true;
        }
        return false;
    }

    public boolean add(Animation animation)
    {
        // Starts together with the set.
        return add(animation, 0);
    }

    public boolean add(Animation animation, long startOffset)
    {
        if(animation != null)
        {
            // The offset replaces any start offset the animation already had.
            animation.setStartOffset(startOffset);
            mAnimationSet.addAnimation(animation);
            return true;
        }
        return false;
    }

    public boolean add(ViewPropertyAnimator animator)
    {
        return add(animator, 0);
    }

    public boolean add(ViewPropertyAnimator animator, long startOffset)
    {
        if(animator != null)
        {
            // The offset replaces any start delay the animator already had.
            animator.setStartDelay(startOffset);
            mAnimators.add(animator);
            return true;
        }
        return false;
    }
}
