/*
 * Bottom bar with home, record and gallery controls, built from a layout inflated in init. Home
 * and gallery taps go to the item listener. The record button's callbacks are forwarded to an
 * optional record listener, and an accepted recording start hides the side buttons and grows the
 * bar. Bar height is always interpolated between two dimension resources, either through
 * getAnimNavbar or at once with setNavbarSize.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.utils.AnimationBundle;

public class BottomNavigationView extends LinearLayout {
    public interface OnClickListener {
        void onClick(MainScreenType clickedItem);
    }

    private RelativeLayout mRootView;
    private RelativeLayout mLayoutHome;
    private RelativeLayout mLayoutGallery;
    private ImageView mIconHome;
    private ImageView mIconGallery;
    private RecordButtonView mRecordButton;
    private OnClickListener mListener;
    private RecordButtonView.OnRecordClickListener mRecordClickListener;

    /**
     * Heights in pixels from dimension resources; mMainNavbarDiff is the span that every height
     * change interpolates across.
     */
    private float mMainNavbarHeight;
    private float mMainNavbarHeightBig;
    private float mMainNavbarDiff;
    private DisplayMetrics mMetrics;
    private Resources mRes;

    public BottomNavigationView(Context context) {
        super(context);
        init();
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must be set before any home, gallery or camera tap, since those handlers call it directly.
     */
    public void setOnItemClickListener(OnClickListener listener){
        mListener = listener;
    }
    public void setOnRecordClickListener(RecordButtonView.OnRecordClickListener listener){
        mRecordClickListener = listener;
    }

    private void init(){
        inflate(getContext(), R.layout.layout_bottom_navigation, this);

        mRootView = (RelativeLayout) findViewById(R.id.root_bottom_navigation);

        mRes = getResources();

        mMetrics = mRes.getDisplayMetrics();

        mMainNavbarHeight = mRes.getDimension(R.dimen.main_navbar_height);
        mMainNavbarHeightBig = mRes.getDimension(R.dimen.main_navbar_height_big);

        mMainNavbarDiff = mMainNavbarHeightBig - mMainNavbarHeight;

        //region home
        mLayoutHome = (RelativeLayout)findViewById(R.id.layout_navigation_home);
        mLayoutHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(MainScreenType.HOME);
            }
        });
        mIconHome = (ImageView)findViewById(R.id.img_navigation_home);
        //endregion

        //region record
        mRecordButton = (RecordButtonView)findViewById(R.id.layout_navigation_camera);
        mRecordButton.setOnRecordClickedListener(new RecordButtonView.OnRecordClickListener() {
            @Override
            public void onCameraClick() {
                // Camera taps report RECORDING to the item listener first, then reach the record
                // listener if one is set.
                mListener.onClick(MainScreenType.RECORDING);
                if(mRecordClickListener != null) mRecordClickListener.onCameraClick();
            }

            @Override
            public boolean onRecordClick(boolean startRecording) {
                // The record listener decides whether recording proceeds, and without one every
                // record tap returns false. Only an accepted start changes the layout: the side
                // buttons are hidden and the bar grows to its big height over 250 ms.
                if(mRecordClickListener != null){
                    boolean result = mRecordClickListener.onRecordClick(startRecording);

                    if(result && startRecording) {
                        showMainButtons(false);
                        final AnimationBundle bundle = new AnimationBundle(true);
                        bundle.add(getAnimNavbar(true));
                        bundle.startAnimation(mRootView, 250L);
                    }

                    return result;
                }

                return false;
            }

            @Override
            public void onStopClick() {
                if(mRecordClickListener != null) mRecordClickListener.onStopClick();
            }
        });
        //endregion

        //region gallery
        mLayoutGallery = (RelativeLayout)findViewById(R.id.layout_navigation_gallery);
        mLayoutGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(MainScreenType.GALLERY);
            }
        });
        mIconGallery = (ImageView)findViewById(R.id.img_navigation_gallery);
        //endregion
    }

    public void showMainButtons(boolean showButtons){
        if(showButtons) {
            mLayoutHome.setVisibility(VISIBLE);
            mLayoutGallery.setVisibility(VISIBLE);
        } else {
            mLayoutHome.setVisibility(GONE);
            mLayoutGallery.setVisibility(GONE);
        }
    }

    /**
     * Resets both icons to white, then tints the matching one blue; any other type, such as
     * RECORDING, leaves both white.
     */
    public void setActiveScreen(MainScreenType type){
        mIconHome.setColorFilter(getResources().getColor(R.color.srm_white));
        mIconGallery.setColorFilter(getResources().getColor(R.color.srm_white));

        if(type == MainScreenType.HOME) mIconHome.setColorFilter(getResources().getColor(R.color.srm_blue));
        else if(type == MainScreenType.GALLERY) mIconGallery.setColorFilter(getResources().getColor(R.color.srm_blue));
    }

    /**
     * Returns null when the current height already equals the target truncated to int. The
     * animation always runs from the other fixed height, not from the current one.
     */
    public Animation getAnimNavbar(final boolean goBigger) {
        final float finalSize = goBigger ? mMainNavbarHeightBig : mMainNavbarHeight;
        final int finalSizeInt = (int)finalSize;
        // The cast requires mRootView to sit directly in a LinearLayout.
        final LayoutParams params = (LayoutParams)mRootView.getLayoutParams();

        if(params.height != finalSizeInt) {
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    interpolateNavbar(goBigger, interpolatedTime);
                }
            };

            return anim;
        }

        return null;
    }

    /**
     * Jumps straight to the final height with no animation.
     */
    public void setNavbarSize(boolean goBigger){
        interpolateNavbar(goBigger, 1f);
    }

    /**
     * Shrinking uses 1 - factor. For example, with normal 56 px and big 80 px, shrinking at time
     * 0.25 gives 56 + 24 * 0.75 = 74 px, truncated to int.
     */
    private void interpolateNavbar(boolean goBigger, float factor){
        final float finalFactor = goBigger ? factor : 1f - factor;
        final float newSize = mMainNavbarHeight + mMainNavbarDiff * finalFactor;

        LayoutParams params = (LayoutParams)mRootView.getLayoutParams();
        params.height = (int)newSize;

        // Setting the params again on every step makes the new height take effect in layout.
        mRootView.setLayoutParams(params);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike the GONE used for the side buttons.
     */
    public void showRecordButton(boolean show){
        mRecordButton.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public RecordButtonView getRecordButton() {
        return mRecordButton;
    }

    public ImageView getHomeIcon(){
        return mIconHome;
    }

    public ImageView getGalleryIcon(){
        return mIconGallery;
    }
}
