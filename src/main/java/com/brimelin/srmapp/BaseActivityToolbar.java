/*
 * Gives activities the toolbar layout and sets its Toolbar as the action bar, with an empty
 * built-in title and a back button. Visible titles go through a separate TextView instead.
 */
package com.brimelin.srmapp;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toolbar;

public class BaseActivityToolbar extends BaseActivity {
	protected Toolbar mToolbar;
	protected TextView mTextActivityTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextActivityTitle = (TextView) findViewById(R.id.text_activity_title);
	}
	
	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_toolbar);
	}
	
	@Override
	protected void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		// The built-in title is blanked so that only mTextActivityTitle shows text.
		mToolbar.setTitle("");
		mToolbar.setTitleTextColor(getResources().getColor(R.color.srm_blue));
		setActionBar(mToolbar);
		
		showBackButton(true);
	}
	
	public void setActivityTitle(String title) {
		// findViewById returns null when the layout lacks this view, so setting a title then does
		// nothing.
		if (mTextActivityTitle != null) {
			mTextActivityTitle.setText(title);
		}
	}
	
	protected void setActivityTitle(int resId) {
		if (mTextActivityTitle != null) {
			mTextActivityTitle.setText(resId);
		}
	}
}
