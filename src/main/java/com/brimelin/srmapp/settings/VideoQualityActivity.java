package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivityToolbar;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.DeviceUtils;

/**
 * Hosts the video quality screen on its own, as opened from the recording screen. It slides in
 * from the bottom and closes with the cross in the toolbar.
 */
public class VideoQualityActivity extends BaseActivityToolbar
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.replace(R.id.layout_main_content, VideoQualityFragment.newInstance(BaseActivity.SlideTransition.SLIDE_BOTTOM))
					.commit();
		}

		setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
		setActivityTitle(R.string.video_quality);
	}

	@Override
	protected void initToolbar()
	{
		super.initToolbar();
		showBackAsCross();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
