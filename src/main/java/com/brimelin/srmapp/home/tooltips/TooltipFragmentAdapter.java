/*
 * Feeds the tooltip pager one TooltipFragment per screen in the list. Each fragment is paired with
 * the ImageView mapped to its screen. It also records the primary page's fragment so the pager's
 * scroll listener can show or hide that page's arrow.
 */
package com.brimelin.srmapp.home.tooltips;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TooltipFragmentAdapter extends FragmentStatePagerAdapter {

    private List<TooltipScreen> mTooltips = new ArrayList<>();
    private Map<TooltipScreen, ImageView> mViews = new HashMap<>();

    private TooltipFragment mActiveFragment;

    public TooltipFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public TooltipFragment getActiveFragment() {
        return mActiveFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager reports its current page here, which keeps getActiveFragment pointing at the
        // fragment on screen.
        mActiveFragment = (TooltipFragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public void setTooltips(List<TooltipScreen> tooltips) {
        // Keeps the caller's list itself, so getCount and getItem follow later changes to that
        // list.
        mTooltips = tooltips;
    }

    public void setViews(Map<TooltipScreen, ImageView> views) {
        mViews = views;
    }

    @Override
    public Fragment getItem(int position) {
        // A screen missing from the map yields a null target, and that page then shows text with
        // no arrow.
        TooltipScreen whatToDoScreen = mTooltips.get(position);
        return TooltipFragment.newInstance(whatToDoScreen, mViews.get(whatToDoScreen));
    }

    @Override
    public int getCount() {
        return mTooltips.size();
    }
}
