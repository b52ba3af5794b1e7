/*
 * Full-screen layout with a ViewPager of tooltip pages, a TabLayout of dots tied to the pager, and
 * a back area. init inflates the layout and wires the pager, its scroll listener and the dots.
 * setupTooltips must then run to supply the screens, their target views and the hosting activity,
 * and it builds the adapter. Dragging hides the current page's arrow; settling or idle shows it
 * again.
 */
package com.brimelin.srmapp.home.tooltips;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brimelin.srmapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TooltipsView extends RelativeLayout {

    private List<TooltipScreen> mTooltips = new ArrayList<>();
    private Map<TooltipScreen, ImageView> mViews = new HashMap<>();

    private TooltipFragmentAdapter mAdapter;

    private ViewPager mPagerTooltips;
    private TabLayout mTabLayout;
    private RelativeLayout mLayoutBack;

    private Resources mRes;
    private DisplayMetrics mMetrics;

    public TooltipsView(Context context) {
        super(context);
        init();
    }

    public TooltipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TooltipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TooltipsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_tooltips, this);

        mRes = getResources();
        mMetrics = mRes.getDisplayMetrics();

        mPagerTooltips = findViewById(R.id.view_pager_tooltips);
        // Keeps up to two pages on each side of the current one alive, so their fragments keep
        // their views and their arrow placement.
        mPagerTooltips.setOffscreenPageLimit(2);
        mPagerTooltips.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This listener reads mAdapter, which setupTooltips creates, so the pager must not
                // be scrolled before setupTooltips has run.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    TooltipFragment tooltipFragment = mAdapter.getActiveFragment();
                    if (tooltipFragment != null) {
                        tooltipFragment.showArrowAndIcon(false);
                    }
                } else if (state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_IDLE) {
                    TooltipFragment tooltipFragment = mAdapter.getActiveFragment();
                    if (tooltipFragment != null) {
                        tooltipFragment.showArrowAndIcon(true);
                    }
                }
            }
        });

        mTabLayout = findViewById(R.id.tablayout_dots);
        mTabLayout.setupWithViewPager(mPagerTooltips);
    }

    public void setupTooltips(Activity activity, List<TooltipScreen> tooltips, Map<TooltipScreen, ImageView> views) {
        // Copies the caller's list and map into this view's own collections, which the adapter
        // then shares, so later changes by the caller do not reach the pager.
        mTooltips.clear();
        mTooltips.addAll(tooltips);

        mViews.clear();
        mViews.putAll(views);

        mLayoutBack = findViewById(R.id.layout_tooltips_back);
        mLayoutBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the back area behaves like the activity's back action.
                activity.onBackPressed();
            }
        });

        // Uses the activity's framework FragmentManager, matching the android.app.Fragment pages.
        mAdapter = new TooltipFragmentAdapter(activity.getFragmentManager());
        mAdapter.setTooltips(mTooltips);
        mAdapter.setViews(mViews);

        mPagerTooltips.setAdapter(mAdapter);
        // Starts on the first tooltip and then tells the adapter to refresh, so the pager and the
        // dot tabs reflect the new list.
        mPagerTooltips.setCurrentItem(0);

        mAdapter.notifyDataSetChanged();
    }
}
