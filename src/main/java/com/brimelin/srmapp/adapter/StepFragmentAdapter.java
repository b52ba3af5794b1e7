package com.brimelin.srmapp.adapter;

import android.app.FragmentManager;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.brimelin.srmapp.BaseFragmentStep;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pager adapter for step fragments. Every fragment added gets the same auto-continue setting and
 * page listener.
 */
public abstract class StepFragmentAdapter extends FragmentStatePagerAdapter {

    // Fragments storage array to hold reference to all fragments used in the ViewPager.
    private ArrayList<BaseFragmentStep> mFragments = new ArrayList<>();
    /**
     * Null until the pager first calls setPrimaryItem. After that it follows the page currently
     * shown.
     */
    private BaseFragmentStep mActiveFragment;

    // Boolean indicating if to automatically continue to next page.
    private boolean mAutoContinue;

    // Listener which will be set to the fragments used in this ViewPager to be used to change page.
    private ChangePageListener mListener;

    /**
     * Constructor for the step fragment adapter to be used for the step by step fragments
     * of the launchers.
     * @param fm Fragment manager to be used for this adapter.
     */
    public StepFragmentAdapter(FragmentManager fm, boolean autoContinue, ChangePageListener listener) {
        super(fm);
        this.mAutoContinue = autoContinue;
        this.mListener = listener;
    }

    public BaseFragmentStep getActiveFragment() {
        return mActiveFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Every page object must be a BaseFragmentStep; any other type throws ClassCastException
        // here.
        mActiveFragment = (BaseFragmentStep)object;
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Adds the provided step fragment to the internal list.
     * @param fragment Fragment to be used and added for the adapter.
     */
    protected void addFragment(BaseFragmentStep fragment) {
        // Null fragments are skipped. The same fragment added twice is stored twice.
        if (fragment != null) {
            mFragments.add(fragment);
            // This also clears the fragment's pending auto-continue flag.
            fragment.setAutoContinue(mAutoContinue);
            fragment.setToNextPageListener(mListener);
        }
    }

    /**
     * ChangePageListener interface declaration used for allowing to change pages when an action occurs
     * which navigates to a certain page number of this ViewPager of page offset from the current page.
     */
    public interface ChangePageListener extends Serializable {
        /**
         * onToPrevPage(int) moves back by an offset from the current page, while onToPage(int)
         * goes to an absolute page number.
         */
        void onToNextPage();
        void onToPrevPage();
        void onToPrevPage(int pages);
        void onToPage(int pageNr);
    }
}
