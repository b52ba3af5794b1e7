/*
 * Adds a step screen on top of the toolbar activity. It inflates the step layout into the main
 * content area and sets up a pager that cannot be swiped. It then builds one page-change listener
 * that callers reach through getListener to move between pages. Subclasses own mAdapter, which the
 * next-page logic reads for its page count.
 */
package com.brimelin.srmapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.view.NonSwipeableViewPager;

public class BaseActivitySteps extends BaseActivityToolbar {
	protected NonSwipeableViewPager mViewPagerFragments;

	protected StepFragmentAdapter mAdapter;
	protected StepFragmentAdapter.ChangePageListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This runs after super.onCreate so the main content container can be found in the content
		// view already set up.
		View.inflate(this, R.layout.activity_base_step, (RelativeLayout) findViewById(R.id.layout_main_content));
		
		checkAppPreconditions();

		mViewPagerFragments = (NonSwipeableViewPager) findViewById(R.id.view_pager_fragments);
		// Swiping is turned off, so pages change only through mListener.
		mViewPagerFragments.setAllowSwiping(false);

		initListener();
	}

	private void initListener() {
		mListener = new StepFragmentAdapter.ChangePageListener() {
			@Override
			public void onToPage(int col) {
				mViewPagerFragments.setCurrentItem(col);
			}

			@Override
			public void onToPrevPage(int jump) {
				// The jump counts back from the current page: from page 3 with jump 2 it goes to
				// page 1, while from page 1 with jump 2 the result is -1 and the pager stays put.
				int currentItem = mViewPagerFragments.getCurrentItem() - jump;
				if (currentItem >= 0) {
					mViewPagerFragments.setCurrentItem(currentItem);
				}
			}

			@Override
			public void onToPrevPage() {
				onToPrevPage(1);
			}

			@Override
			public void onToNextPage() {
				int currentItem = mViewPagerFragments.getCurrentItem() + 1;
				// On the last page the index equals getCount(), so the pager stays put; mAdapter
				// must be assigned before this runs.
				if (currentItem < mAdapter.getCount()) {
					mViewPagerFragments.setCurrentItem(currentItem);
				}
			}
		};
	}

	public StepFragmentAdapter.ChangePageListener getListener() {
		return mListener;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
			// The toolbar's home (up) button acts the same as the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
