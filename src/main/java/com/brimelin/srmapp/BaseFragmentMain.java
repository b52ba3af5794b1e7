package com.brimelin.srmapp;

import android.animation.ArgbEvaluator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.listener.ReadyToRecordListener;
import com.brimelin.srmapp.utils.AnimationBundle;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.view.BottomNavigationView;

    /**
     * Base class for fragments with a split background. Defines behavior when becoming (in)visible.
     */
    public class BaseFragmentMain extends BaseFragment implements ReadyToRecordListener {

        public static final String TAG = "BaseFragmentMain";

        protected SRMManager mSRMManager;

        protected ConstraintLayout mLayoutBg;
        protected Guideline mGuideBgTop;
        protected LinearLayout mLayoutBgTop;
        protected View mViewBgTopGradient;
        protected Guideline mGuideBgBottom;
        protected LinearLayout mLayoutBgBottom;
        protected View mViewSoftNavBar;
        protected BottomNavigationView mBottomNavigation; // All fragments containing the BottomNavigationView must init via initBottomNavigation(View rootView)!


        /**
         * Height of the top background block, as a guide fraction from the top, plus its
         * background color.
         */
        public enum TopSplitMode {
            FULL_SCREEN_OPAQUE(1F, R.color.srm_light_gray),
            HALF_WAY_OPAQUE(0.5F, R.color.srm_light_gray),
            TOP_OPAQUE(R.dimen.gallery_top_height, android.R.color.white),
            TOP_TRANSPARENT(R.dimen.recording_top_height, R.color.srm_alpha),
            TOP_GONE(0F, android.R.color.transparent);

            /**
             * mHeightValue is meaningful only for IN_PERCENT, and mHeightRes only for IN_DPI. The
             * other one stays 0.
             */
            public SplitValueMode mValueMode;
            public float mHeightValue;
            @DimenRes public int mHeightRes;
            @ColorRes public int mBgColor;

            /**
             * Chosen by a float first argument. TOP_GONE needs the F suffix: a plain 0 would
             * select the dimen-resource constructor.
             */
            TopSplitMode(float heightValue, @ColorRes int bgColor) {
                mValueMode = SplitValueMode.IN_PERCENT;
                mHeightValue = heightValue;
                mBgColor = bgColor;
            }

            /**
             * Chosen by an int argument, so R.dimen values land here and are resolved to pixels
             * only when converted.
             */
            TopSplitMode(@DimenRes int heightRes, @ColorRes int bgColor) {
                mValueMode = SplitValueMode.IN_DPI;
                mHeightRes = heightRes;
                mBgColor = bgColor;
            }
        }

        /**
         * Height of the bottom background block, measured up from the bottom, with its background
         * color and the soft nav bar color. Fraction modes do not add the soft nav bar height, but
         * dimen modes do.
         */
        public enum BottomSplitMode {
            HALF_WAY_OPAQUE(0.5F, R.color.srm_dark_gray, android.R.color.black),
            HALF_WAY_TRANSPARENT(0.5F, R.color.srm_alpha, android.R.color.transparent),
            SOFT_NAV_BAR_OPAQUE_HALF_WAY_TRANSPARENT(0.5F, R.color.srm_alpha, android.R.color.black),
            MAIN_NAV_BAR_OPAQUE(R.dimen.main_navbar_height, R.color.srm_dark_gray, android.R.color.black),
            SOFT_NAV_BAR_OPAQUE_MAIN_NAV_BAR_TRANSPARENT(R.dimen.main_navbar_height, R.color.srm_alpha, android.R.color.black),
            // With bigger BottomNavigation
            SOFT_NAV_BAR_OPAQUE_MAIN_NAV_BAR_TRANSPARENT_BIG(R.dimen.main_navbar_height_big, R.color.srm_alpha, android.R.color.black),
            MAIN_NAV_BAR_TRANSPARENT(R.dimen.main_navbar_height, R.color.srm_alpha, android.R.color.transparent),
            // With bigger BottomNavigation
            MAIN_NAV_BAR_TRANSPARENT_BIG(R.dimen.main_navbar_height_big, R.color.srm_alpha, android.R.color.transparent),
            // Only the soft nav bar area
            SOFT_NAV_BAR_ONLY_OPAQUE(0F, android.R.color.black, android.R.color.transparent),
            /**
             * A fraction of 0 places the bottom guide at 1, so only the separate soft nav bar view
             * remains visible.
             */
            SOFT_NAV_BAR_ONLY_TRANSPARENT(0F, R.color.srm_alpha, android.R.color.transparent);

            /**
             * As in TopSplitMode, only the height field matching mValueMode is set.
             */
            public SplitValueMode mValueMode;
            public float mHeightValue;
            @DimenRes public int mHeightRes;
            @ColorRes public int mBgColor;
            @ColorRes public int mSoftNavBarColor;

            BottomSplitMode(float heightValue, @ColorRes int bgColor, @ColorRes int softNavBarColor) {
                mValueMode = SplitValueMode.IN_PERCENT;
                mHeightValue = heightValue;
                mBgColor = bgColor;
                mSoftNavBarColor = softNavBarColor;
            }

            BottomSplitMode(@DimenRes int heightRes, @ColorRes int bgColor, @ColorRes int softNavBarColor) {
                mValueMode = SplitValueMode.IN_DPI;
                mHeightRes = heightRes;
                mBgColor = bgColor;
                mSoftNavBarColor = softNavBarColor;
            }
        }

        public enum SplitValueMode {
            IN_PERCENT,
            IN_DPI
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Initialize objects
            mSRMManager = SRMManager.getInstance(getActivity());
        }

        /**
         * The manager is fetched before the mIsCreated check because this hint can arrive before
         * onCreate. Becoming hidden runs onPause, which unregisters the listener.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            // Make sure we are initialized with a valid activity
            mSRMManager = SRMManager.getInstance(getActivity());

            // Only update if the fragment has been created
            if (!mIsCreated) return;

            // Start updating UI if visible
            if (isVisibleToUser) onVisible();
            else                 onPause();
        }

        /**
         * Call mandatory super when overriding onResume() to get UI behaviour.
         */
        @Override
        public void onResume() {
            // onVisible runs here only when the fragment is also user-visible, so hidden fragments
            // that resume stay unregistered.
            super.onResume();

            // Show UI if visible
            if (mIsVisible) onVisible();
        }

        /**
         * Call mandatory super when overriding onPause() to get UI behaviour.
         */
        @Override
        public void onPause() {
            // Pairs with the registration in onVisible, because onVisible can run several times.
            super.onPause();

            // Release resources
            mSRMManager.unregisterReadyToRecordListener(this);
        }


        /**
         * This fragment is visible, init & display all necessary fields!
         */
        protected void onVisible() {
            // Register as listener to be able to show the record button when video is saved, remember to unregister!
            mSRMManager.registerReadyToRecordListener(this);

            // Show/hide bottom navigation record button accordingly
            if (mBottomNavigation != null)
                mBottomNavigation.showRecordButton(mSRMManager.isReadyToRecord());

            // Apply the orientation this fragment wants
            setRequestedOrientation(getDesiredOrientation(getActivity()));

            // Show or hide the status bar, once posted and once right away
            HANDLER.post(() -> showStatusBar(mustShowStatusBar()));

            showStatusBar(mustShowStatusBar());

            // Fix soft navbar size
            updateSoftNavBarHeight();
        }


        ///////////////////////////////////
        /// Handle background animation ///
        ///////////////////////////////////

        /**
         * Init functionality of the visual top- and bottom background splitting.
         * - @param rootView    mandatory view from onCreateView()
         */
        protected void initViews(View rootView) {
            if (rootView != null) {
                // Init background bars
                mLayoutBg = mRootView.findViewById(R.id.layout_bg);
                mGuideBgTop = mRootView.findViewById(R.id.guide_bg_top);
                mLayoutBgTop = mRootView.findViewById(R.id.view_bg_top);
                mViewBgTopGradient = mRootView.findViewById(R.id.view_bg_top_gradient);
                mGuideBgBottom = mRootView.findViewById(R.id.guide_bg_bottom);
                mLayoutBgBottom = mRootView.findViewById(R.id.view_bg_bottom);
                mViewSoftNavBar = rootView.findViewById(R.id.view_navbar_bottom);
                // This does nothing until both background views are found.
                calcSplitHeights();
                updateSoftNavBarHeight();
            }
        }

        /**
         * Lets the MainActivity recalculate the split heights once both background views exist.
         */
        protected void calcSplitHeights() {
            // Both background views must exist, otherwise the MainActivity is not asked to
            // recalculate.
            if (mLayoutBgTop != null && mLayoutBgBottom != null) {
                MainActivity activity = getMainActivity();
                if (activity != null) activity.calcSplitHeights();
            }
        }

        /**
         * Updates the soft nav bar view height.
         */
        protected void updateSoftNavBarHeight() {
            // Layouts without a soft nav bar view are left alone.
            if (mViewSoftNavBar == null) return;
            ViewGroup.LayoutParams layoutParams = mViewSoftNavBar.getLayoutParams();
            // The float height is truncated to whole pixels.
            int softNavHeight = (int)DeviceUtils.getSoftNavBarHeight(getActivity());
            layoutParams.height = softNavHeight;
            mViewSoftNavBar.setLayoutParams(layoutParams);
        }


        ////////////////////////////////////////////
        /// BottomNavigation & onReadyToRecord() ///
        ////////////////////////////////////////////

        protected void initBottomNavigation(View rootView) {
            if (rootView != null) {
                // The layout must contain bottom_navigation, because the result is used without a
                // null check.
                mBottomNavigation = rootView.findViewById(R.id.bottom_navigation);
                mBottomNavigation.setOnItemClickListener(new BottomNavigationView.OnClickListener() {
                    @Override
                    public void onClick(MainScreenType mainScreenType) {
                        MainActivity activity = getMainActivity();
                        if (activity != null) activity.goToFragmentUsingAnimations(mainScreenType);
                    }
                });
                // This sets the initial state, so the button is correct before any
                // onReadyToRecordChanged callback arrives.
                mBottomNavigation.showRecordButton(mSRMManager.isReadyToRecord());
            }
        }

        @Override
        public void onReadyToRecordChanged(boolean ready) {
            if (mBottomNavigation != null)
                mBottomNavigation.showRecordButton(ready);
        }


        /////////////////////////////////
        /// Background animation code ///
        /////////////////////////////////

        protected Animation getAnimBgSplitTop(TopSplitMode splitMode) {

            //
            // 1. Determine the To- & From block heights, also switch between dp & percentage in some way.
            //

            final MainActivity activity = getMainActivity();
            // Without a MainActivity this is HALF_WAY_OPAQUE, and splitBgHeight is 0, so IN_DPI
            // heights collapse to 0.
            TopSplitMode currentMode = getTopSplitMode();
            int splitBgHeight = activity != null ? activity.getSplitBgHeight(MainActivity.SplitBgType.TOP) : 0;

            // Height From
            final float heightPercentFromFinal;

            if (currentMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentFromFinal = currentMode.mHeightValue;

            } else if (currentMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the From dimension to a guide percentage of the split background height.
                float heightDimenFrom = mRes.getDimension(currentMode.mHeightRes);

                // getDimension returns the dimension in pixels, which is scaled to a guide
                // fraction where a height equal to splitBgHeight maps to 0.5. For example, 120 px
                // with a split height of 480 px gives 120 * 0.5 / 480 = 0.125. A split height of 0
                // (no MainActivity, or none measured yet) yields 0 rather than dividing by zero.
                heightPercentFromFinal = splitBgHeight > 0 ? heightDimenFrom * (0.5F / (float)splitBgHeight) : 0;

            } else {
                // The else branches are only needed so the final variable is assigned on every
                // path, since SplitValueMode has just two values.
                heightPercentFromFinal = 0;
            }


            // Height To
            final float heightPercentToFinal;

            if (splitMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentToFinal = splitMode.mHeightValue;

            } else if (splitMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the To dimension to a guide percentage of the split background height.
                float heightDimenTo = mRes.getDimension(splitMode.mHeightRes);

                // Same pixel-to-fraction rule as the From height, so both ends of the animation
                // use one scale.
                heightPercentToFinal = splitBgHeight > 0 ? 0.5F / (float)splitBgHeight * heightDimenTo : 0;

            } else {
                heightPercentToFinal = 0;
            }


            // Colors: From & To
            final int bgColorFrom = mRes.getColor(currentMode.mBgColor);
            final int bgColorTo = mRes.getColor(splitMode.mBgColor);

            // Only animate when the mode changes
            Animation animation =
                    currentMode != splitMode ? new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {

                            interpolateBgSplitTopApply(splitMode, heightPercentFromFinal, heightPercentToFinal, bgColorFrom, bgColorTo, interpolatedTime);
                        }
                    } : null;

            if (animation != null) {
                // Both split animations last 200 ms.
                animation.setDuration(200);

                // Store the new split mode when the animation starts
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The target mode is stored at animation start, so getTopSplitMode already
                        // returns it during the animation. A second call made mid-animation takes
                        // its From values from the target, not from the half-drawn state.
                        if (activity != null) activity.setTopSplitMode(splitMode);
                    }
                    @Override public void onAnimationEnd(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                });
            }

            return animation;
        }

        /**
         * Interpolate the top background from start split mode to end split mode at the given animation value.
         * <p>
         * When value == 1F the MainActivity's TopSplitMode is set to the end split mode.
         *
         * @param toSplitMode The top split mode at animation end
         * @param value Between 0.0F for fromMode and 1.0F for toMode of the animation
         */
        protected void interpolateBgSplitTop(TopSplitMode fromSplitMode, TopSplitMode toSplitMode, float value) {
            final MainActivity activity = getMainActivity();
            int splitBgHeight = activity != null ? activity.getSplitBgHeight(MainActivity.SplitBgType.TOP) : 0;

            // Height From
            final float heightPercentFromFinal;

            if (fromSplitMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentFromFinal = fromSplitMode.mHeightValue;

            } else if (fromSplitMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the From dimension to a guide percentage of the split background height.
                float heightDimenFrom = mRes.getDimension(fromSplitMode.mHeightRes);

                heightPercentFromFinal = splitBgHeight > 0 ? heightDimenFrom * (0.5F / (float)splitBgHeight) : 0;

            } else {
                heightPercentFromFinal = 0;
            }


            // Height To
            final float heightPercentToFinal;

            if (toSplitMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentToFinal = toSplitMode.mHeightValue;

            } else if (toSplitMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the To dimension to a guide percentage of the split background height.
                float heightDimenTo = mRes.getDimension(toSplitMode.mHeightRes);

                heightPercentToFinal = splitBgHeight > 0 ? 0.5F / (float)splitBgHeight * heightDimenTo : 0;

            } else {
                heightPercentToFinal = 0;
            }


            // Colors: From & To
            final int bgColorFrom = mRes.getColor(fromSplitMode.mBgColor);
            final int bgColorTo = mRes.getColor(toSplitMode.mBgColor);

            // Apply actual animation values
            interpolateBgSplitTopApply(toSplitMode, heightPercentFromFinal, heightPercentToFinal, bgColorFrom, bgColorTo, value);
        }

        /**
         * Perform the animation by applying interpolated animation values on provided values.
         */
        protected void interpolateBgSplitTopApply(TopSplitMode toSplitMode, float heightPercentFromFinal, float heightPercentToFinal, int bgColorFrom, int bgColorTo, float value) {
            // Height
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mGuideBgTop.getLayoutParams();
            params.guidePercent = heightPercentFromFinal + (heightPercentToFinal - heightPercentFromFinal) * value;
            mGuideBgTop.setLayoutParams(params);

            // Color
            int interpolatedBgColor = (int) new ArgbEvaluator().evaluate(value, bgColorFrom, bgColorTo);
            mLayoutBgTop.setBackgroundColor(interpolatedBgColor);

            // Gradient; fades in towards HALF_WAY_OPAQUE, fades out otherwise
            float gradientAlpha;
            // The alpha depends only on the target and the progress, not on the From mode. Any
            // target other than HALF_WAY_OPAQUE starts the gradient at alpha 1 and ends at 0.
            if(toSplitMode == TopSplitMode.HALF_WAY_OPAQUE) {
                gradientAlpha = value;
            } else {
                gradientAlpha = 1 - value;
            }
            mViewBgTopGradient.setAlpha(gradientAlpha);

            // Animation is complete; store the final mode
            if (value == 1F) {
                // The mode is stored only on an exact 1F. interpolateBgSplitTop(mode, mode, 1F)
                // therefore both draws and stores the mode. The bottom counterpart never stores
                // it.
                MainActivity activity = getMainActivity();
                if (activity != null) activity.setTopSplitMode(toSplitMode);
            }
        }


        protected Animation getAnimBgSplitBottom(BottomSplitMode splitMode) {

            //
            // 1. Determine the To- & From block heights, also switch between dp & percentage in some way.
            //

            final MainActivity activity = getMainActivity();
            BottomSplitMode currentMode = getBottomSplitMode();
            // Without a MainActivity the bottom mode defaults to HALF_WAY_OPAQUE, and IN_DPI
            // heights become 0.
            int splitBgHeight = activity != null ? activity.getSplitBgHeight(MainActivity.SplitBgType.BOTTOM) : 0;
            float softNavBarHeightFloat = DeviceUtils.getSoftNavBarHeight(getActivity());

            // Height From
            final float heightPercentFromFinal;

            if (currentMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentFromFinal = currentMode.mHeightValue;

            } else if (currentMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the From dimension plus soft nav bar to a guide percentage of the split background height.
                float heightDimenFrom = mRes.getDimension(currentMode.mHeightRes);

                // Bottom IN_DPI heights include the soft nav bar, so the opaque block covers the
                // bar plus the dimension. For example, a 56 px dimen, a 48 px soft nav bar and a
                // split height of 520 px give 0.5 / 520 * 104 = 0.1.
                heightPercentFromFinal = splitBgHeight > 0 ? 0.5F / (float)splitBgHeight * (heightDimenFrom + softNavBarHeightFloat) : 0;

            } else {
                heightPercentFromFinal = 0;
            }


            // Height To
            final float heightPercentToFinal;

            if (splitMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentToFinal = splitMode.mHeightValue;

            } else if (splitMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the To dimension plus soft nav bar to a guide percentage of the split background height.
                float heightDimenTo = mRes.getDimension(splitMode.mHeightRes);

                // Same soft-nav-bar-inclusive scaling as the From height. The bar height is read
                // once per call, so a bar that resizes during the animation is not followed.
                heightPercentToFinal = splitBgHeight > 0 ? 0.5F / (float)splitBgHeight * (softNavBarHeightFloat + heightDimenTo) : 0;

            } else {
                heightPercentToFinal = 0;
            }


            // Colors: Bg From & To
            final int bgColorFrom = mRes.getColor(currentMode.mBgColor);
            final int bgColorTo = mRes.getColor(splitMode.mBgColor);

            // Colors: Soft nav bar From & To
            final int softNavBarColorFrom = mRes.getColor(currentMode.mSoftNavBarColor);
            final int softNavBarColorTo = mRes.getColor(splitMode.mSoftNavBarColor);

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    interpolateBgSplitBottomApply(heightPercentFromFinal, heightPercentToFinal, bgColorFrom, bgColorTo, softNavBarColorFrom, softNavBarColorTo, interpolatedTime);
                }
            };

            animation.setDuration(200);

            // Store the new split mode when the animation starts
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // As with the top, the mode is stored at start, not at end.
                    if (activity != null) activity.setBottomSplitMode(splitMode);
                }
                @Override public void onAnimationEnd(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
            });

            return animation;
        }

        /**
         * Interpolate the bottom background from start split mode to end split mode at the given animation value.
         * <p>
         * NOTE - Does not set the currently visible BottomSplitMode on animation end <i>(when value == 1F)</i>,
         * this must be done manually using the MainActivity.setBottomSplitMode(BottomSplitMode) method!
         *
         * @param toSplitMode The bottom split mode at animation end
         * @param value Between 0.0F for fromMode and 1.0F for toMode of the animation
         */
        protected void interpolateBgSplitBottom(BottomSplitMode fromSplitMode, BottomSplitMode toSplitMode, float value) {
            final MainActivity activity = getMainActivity();
            int splitBgHeight = activity != null ? activity.getSplitBgHeight(MainActivity.SplitBgType.BOTTOM) : 0;
            float softNavBarHeight = DeviceUtils.getSoftNavBarHeight(getActivity());

            // Height From
            final float heightPercentFromFinal;

            if (fromSplitMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentFromFinal = fromSplitMode.mHeightValue;

            } else if (fromSplitMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the From dimension plus soft nav bar to a guide percentage of the split background height.
                float heightDimenFrom = mRes.getDimension(fromSplitMode.mHeightRes);

                heightPercentFromFinal = splitBgHeight > 0 ? 0.5F / (float)splitBgHeight * (heightDimenFrom + softNavBarHeight) : 0;

            } else {
                heightPercentFromFinal = 0;
            }


            // Height To
            final float heightPercentToFinal;

            if (toSplitMode.mValueMode == SplitValueMode.IN_PERCENT) {
                // Set the percentage final value
                heightPercentToFinal = toSplitMode.mHeightValue;

            } else if (toSplitMode.mValueMode == SplitValueMode.IN_DPI){
                // Convert the To dimension plus soft nav bar to a guide percentage of the split background height.
                float heightDimenTo = mRes.getDimension(toSplitMode.mHeightRes);

                heightPercentToFinal = splitBgHeight > 0 ? 0.5F / (float)splitBgHeight * (softNavBarHeight + heightDimenTo) : 0;

            } else {
                heightPercentToFinal = 0;
            }


            // Soft nav bar From & To
            final int softNavBarColorFrom = mRes.getColor(fromSplitMode.mSoftNavBarColor);
            final int softNavBarColorTo = mRes.getColor(toSplitMode.mSoftNavBarColor);

            // Bg: Colors From & To
            final int bgColorFrom = mRes.getColor(fromSplitMode.mBgColor);
            final int bgColorTo = mRes.getColor(toSplitMode.mBgColor);

            // Apply actual animation values
            interpolateBgSplitBottomApply(heightPercentFromFinal, heightPercentToFinal, bgColorFrom, bgColorTo, softNavBarColorFrom, softNavBarColorTo,  value);
        }

        /**
         * Perform the animation by applying interpolated animation values on provided values.
         */
        protected void interpolateBgSplitBottomApply(float heightPercentFromFinal, float heightPercentToFinal, int bgColorFrom, int bgColorTo, int softNavBarColorFrom, int softNavBarColorTo, float value) {
            // Height
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mGuideBgBottom.getLayoutParams();
            // Equal From and To values skip the arithmetic and use the target directly. The colors
            // below use the same rule, so no ArgbEvaluator is created when the color does not
            // change.
            if (heightPercentFromFinal != heightPercentToFinal) {
                // The bottom guide is measured from the top of the layout, so the block fraction
                // is mirrored. A fraction of 0.1 puts the guide at 0.9, and 0.5 leaves it at 0.5.
                params.guidePercent = 1 - (heightPercentFromFinal + (heightPercentToFinal - heightPercentFromFinal) * value);
            } else {
                params.guidePercent = 1 - heightPercentToFinal;
            }
            mGuideBgBottom.setLayoutParams(params);

            // Bg Color
            int interpolatedBgColor = bgColorFrom != bgColorTo ? (int) new ArgbEvaluator().evaluate(value, bgColorFrom, bgColorTo) : bgColorTo;
            mLayoutBgBottom.setBackgroundColor(interpolatedBgColor);

            // Soft nav bar Color
            int interpolatedSoftNavBarColor = softNavBarColorFrom != softNavBarColorTo ? (int) new ArgbEvaluator().evaluate(value, softNavBarColorFrom, softNavBarColorTo) : softNavBarColorTo;
            // This is called on every animation frame with the interpolated color.
            setNavBarColor(interpolatedSoftNavBarColor);
        }


        ////////////////////////
        /// Split screen API ///
        ////////////////////////

        protected TopSplitMode getTopSplitModeForFragment() {
            // Default mode; subclasses override this to use their own
            return TopSplitMode.HALF_WAY_OPAQUE;
        }

        protected BottomSplitMode getBottomSplitModeForFragment() {
            // Default mode; subclasses override this to use their own
            return BottomSplitMode.HALF_WAY_OPAQUE;
        }

        protected TopSplitMode getTopSplitMode() {
            // This is used when no MainActivity is attached. It matches the default from
            // getTopSplitModeForFragment.
            final TopSplitMode defaultMode = TopSplitMode.HALF_WAY_OPAQUE;
            MainActivity activity = getMainActivity();
            return activity != null ? activity.getTopSplitMode() : defaultMode;
        }

        protected BottomSplitMode getBottomSplitMode() {
            final BottomSplitMode defaultMode = BottomSplitMode.HALF_WAY_OPAQUE;
            MainActivity activity = getMainActivity();
            return activity != null ? activity.getBottomSplitMode() : defaultMode;
        }

        protected MainScreenType getLastActiveFragmentType() {
            final MainScreenType defaultFragmentType = MainScreenType.NONE;
            MainActivity activity = getMainActivity();
            return activity != null ? activity.getLastActiveFragmentType() : defaultFragmentType;
        }


        ///////////////////////////////////////////////////////
        /// Device orientation  Change Trigger                ///
        ///////////////////////////////////////////////////////

        public boolean allowBleScanning() {
            return true;
        }

        /**
         * This runs only while visible. updateSplitModes first snaps to the target modes and
         * stores them, then updateSplitModesAnim recalculates against those stored modes. When the
         * MainActivity keeps the modes set there, the top animation is null and the bottom one
         * runs between equal values, which only re-applies the new heights.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            // Ignore this task when fragment is not visible/displayed
            if (!mIsVisible) return;

            // Fix the height
            updateSplitModes();

            // Animate background
            updateSplitModesAnim();
        }

        /**
         * The animation is started before the nav bar color is set. Each bottom animation frame
         * then sets its own interpolated nav bar color, and the last frame ends on the same target
         * color.
         */
        protected void updateSplitModesAnim() {
            // Update the soft nav bar size first
            updateSoftNavBarHeight();

            // Get the correct split modes
            final TopSplitMode topSplitModeForFragment = getTopSplitModeForFragment();
            final BottomSplitMode bottomSplitModeForFragment = getBottomSplitModeForFragment();

            AnimationBundle bundle = new AnimationBundle(true);

            // Collect both top & bottom layout transforms
            bundle.add(getAnimBgSplitTop(topSplitModeForFragment));
            bundle.add(getAnimBgSplitBottom(bottomSplitModeForFragment));

            // This triggers both top & bottom layout transforms
            bundle.startAnimation(mLayoutBgBottom, 250);

            // Set the soft nav bar color of the target mode
            setNavBarColor(mRes.getColor(bottomSplitModeForFragment.mSoftNavBarColor));
        }

        protected void updateSplitModes() {
            // Update the soft nav bar size first
            updateSoftNavBarHeight();

            // Get the correct split modes
            final TopSplitMode topSplitModeForFragment = getTopSplitModeForFragment();
            final BottomSplitMode bottomSplitModeForFragment = getBottomSplitModeForFragment();

            // This triggers both top & bottom layout transforms
            interpolateBgSplitTop(topSplitModeForFragment, topSplitModeForFragment, 1F);
            // Passing the same mode twice with value 1F applies it exactly, with no animation. The
            // bottom call does not store the mode, hence the explicit setters below.
            interpolateBgSplitBottom(bottomSplitModeForFragment, bottomSplitModeForFragment, 1F);

            MainActivity activity = getMainActivity();
            if (activity != null) {
                // These are set unconditionally, because the bottom interpolation never stores its
                // mode.
                activity.setTopSplitMode(topSplitModeForFragment);
                activity.setBottomSplitMode(bottomSplitModeForFragment);
            }

            // Set the soft nav bar color of the target mode
            setNavBarColor(mRes.getColor(bottomSplitModeForFragment.mSoftNavBarColor));
        }
    }
