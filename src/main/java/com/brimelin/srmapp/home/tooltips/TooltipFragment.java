/*
 * Shows one tooltip page that states a title and message and draws an arrow from below the text
 * down to an on-screen target image. The tooltip screen comes in through the fragment arguments.
 * The target ImageView is handed over directly through newInstance. onCreateView binds the texts
 * and posts a delayed runnable, and initArrowAndIcon then copies the target's drawable, places the
 * circle, icon and three arrow pieces around the target's screen position, and fades the arrow in.
 * showArrowAndIcon is also driven from outside by the pager's scroll state, and mVisible keeps it
 * from animating twice in a row to the same state.
 */
package com.brimelin.srmapp.home.tooltips;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.AnimUtils;

public class TooltipFragment extends Fragment {

    private View mRootView;
    private TooltipScreen mTooltipScreen;
    private TextView mTextTitle;
    private TextView mTextMessage;
    private ImageView mImageView;

    private View mCircleShape;
    private ImageView mIcon;
    private RelativeLayout mArrow;
    private ImageView mArrowTop;
    private ImageView mArrowLine;
    private ImageView mArrowPoint;

    private ScrollView mScrollTooltip;

    private Handler mHandler;
    /**
     * Kept in a field so onDestroyView can remove exactly this pending callback. It reads
     * mImageView when it runs, not when the lambda is created.
     */
    private final Runnable mInitArrowRunnable = () -> initArrowAndIcon(mImageView);

    private Object[] mLock = new Object[0];
    /**
     * Starts false, so the arrow counts as hidden until the first showArrowAndIcon(true). mLock
     * makes the compare-and-set of this flag one step.
     */
    private boolean mVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tooltip, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mTooltipScreen = (TooltipScreen) arguments.getSerializable("tooltip_screen");
        } else if (savedInstanceState != null) {
            mTooltipScreen = (TooltipScreen) savedInstanceState.getSerializable("tooltip_screen");
        }

        mScrollTooltip = mRootView.findViewById(R.id.scroll_tooltip);

        mTextTitle = mRootView.findViewById(R.id.text_tooltip_title);
        mTextMessage = mRootView.findViewById(R.id.text_tooltip_message);
        mTextTitle.setText(mTooltipScreen.mTitle);
        mTextMessage.setText(mTooltipScreen.mMessage);

        mCircleShape = mRootView.findViewById(R.id.view_tooltip_circle);
        mIcon = mRootView.findViewById(R.id.img_tooltip_icon);
        mArrow = mRootView.findViewById(R.id.layout_tooltip_arrow);
        mArrowTop = mRootView.findViewById(R.id.img_tooltip_arrow_top);
        mArrowLine = mRootView.findViewById(R.id.img_tooltip_arrow_line);
        mArrowPoint = mRootView.findViewById(R.id.img_tooltip_arrow_point);

        // wait for layout pass so view.getLocationOnScreen is correct
        mHandler = new Handler();
        // 100 ms after creation the runnable measures the target and places the arrow.
        mHandler.postDelayed(mInitArrowRunnable, 100);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Drops a still-pending placement so it never runs against views that are being torn
            // down.
            mHandler.removeCallbacks(mInitArrowRunnable);
        }
        super.onDestroyView();
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    private void initArrowAndIcon(ImageView view) {
        // With no target view nothing is placed, and the arrow keeps its hidden state.
        if (view != null) {
            mIcon.setImageDrawable(view.getDrawable());

            RelativeLayout.LayoutParams circleLayoutParams = (RelativeLayout.LayoutParams) mCircleShape.getLayoutParams();

            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            // Target centre in screen pixels. Example: a 48x48 view at (100, 300) gives a centre
            // of (124, 324).
            int[] viewCenter = new int[]{
                    viewLocation[0] + (int) (view.getWidth() * 0.5),
                    viewLocation[1] + (int) (view.getHeight() * 0.5)
            };

            final float density = getResources().getDisplayMetrics().density;
            // Moves the circle 24 dp up and left of the target centre. At density 2 with centre
            // (124, 324) the margins are 76 and 276.
            circleLayoutParams.leftMargin = viewCenter[0] - (int) (24 * density);
            circleLayoutParams.topMargin = viewCenter[1] - (int) (24 * density);

            RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) mIcon.getLayoutParams();
            iconLayoutParams.width = view.getWidth();
            iconLayoutParams.height = view.getHeight();
            // The icon gets the target's own size and top-left corner, so the copied drawable sits
            // where the target is.
            iconLayoutParams.leftMargin = viewLocation[0];
            iconLayoutParams.topMargin = viewLocation[1];

            int margin = 20;

            // The arrow starts 20 raw pixels (not dp) below the bottom edge of the text scroll
            // view.
            int topArrowStartLocation = mScrollTooltip.getBottom() + margin;

            RelativeLayout.LayoutParams arrowTopLayoutParams = (RelativeLayout.LayoutParams) mArrowTop.getLayoutParams();
            arrowTopLayoutParams.topMargin = topArrowStartLocation;
            arrowTopLayoutParams.leftMargin = viewCenter[0] - (int) (4 * density);
            mArrowTop.setLayoutParams(arrowTopLayoutParams);

            RelativeLayout.LayoutParams arrowLineLayoutParams = (RelativeLayout.LayoutParams) mArrowLine.getLayoutParams();
            arrowLineLayoutParams.topMargin = topArrowStartLocation;
            arrowLineLayoutParams.leftMargin = viewCenter[0] - (int) (1 * density);
            // The line runs from the arrow start down to 24 dp plus 20 px above the target centre.
            // Example: scroll bottom 200 gives a start of 220, and with centre y 324 at density 2
            // the height is 324 - 220 - 48 - 20 = 36.
            arrowLineLayoutParams.height = viewCenter[1] - topArrowStartLocation - (int) (24 * density) - margin;
            mArrowLine.setLayoutParams(arrowLineLayoutParams);

            RelativeLayout.LayoutParams arrowPointLayoutParams = (RelativeLayout.LayoutParams) mArrowPoint.getLayoutParams();
            arrowPointLayoutParams.leftMargin = viewCenter[0] - (int) (8 * density);
            // The point sits 24 dp plus 30 raw pixels above the target centre and is centred on it
            // by an 8 dp offset. With the example values its top margin is 324 - 48 - 30 = 246.
            arrowPointLayoutParams.topMargin = viewCenter[1] - (int) (24 * density) - 30;
            mArrowPoint.setLayoutParams(arrowPointLayoutParams);

            showArrowAndIcon(true);
        }
    }

    public void showArrowAndIcon(boolean show) {
        synchronized (mLock) {
            // Repeated calls with the same state return early, so repeated pager state events do
            // not restart the fade.
            if (mVisible == show) {
                return;
            }
            mVisible = show;

            int animDuration = 500;
            Animation anim = AnimUtils.getAnimUsingAlpha(mArrow, show);
            anim.setDuration(animDuration);
            mArrow.startAnimation(anim);
        }
    }

    /**
     * The screen goes into the argument bundle, but the image view is only kept in a field. A
     * fragment rebuilt from its arguments alone therefore has no target, and initArrowAndIcon
     * places nothing.
     */
    public static TooltipFragment newInstance(TooltipScreen tooltipsScreen, ImageView imageView) {
        TooltipFragment tooltipFragment = new TooltipFragment();
        Bundle args = new Bundle();
        args.putSerializable("tooltip_screen", tooltipsScreen);
        tooltipFragment.setArguments(args);
        tooltipFragment.setImageView(imageView);
        return tooltipFragment;
    }
}
