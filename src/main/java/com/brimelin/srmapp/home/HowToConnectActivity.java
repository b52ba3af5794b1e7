package com.brimelin.srmapp.home;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivityToolbar;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.DeviceUtils;

/**
 * Help screen that explains how to connect the SRM. It slides in from the bottom and closes with
 * the cross in the toolbar.
 */
public class HowToConnectActivity extends BaseActivityToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));

        // The help text goes into the toolbar layout's content area.
        View.inflate(this, R.layout.activity_how_to_connect, (RelativeLayout) findViewById(R.id.layout_main_content));

        setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
        setActivityTitle(R.string.how_to_connect);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        showBackAsCross();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().sendScreen(this, "HowToConnect");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
