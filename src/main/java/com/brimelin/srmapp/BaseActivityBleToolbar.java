package com.brimelin.srmapp;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toolbar;

/**
 * Base activity class to be used by activities that need to set up a toolbar.<br/>
 * Use this base activity in a concrete Activity which needs this toolbar.
 */
public class BaseActivityBleToolbar extends BaseActivityBle
{
    protected Toolbar mToolbar;
    protected TextView mTextActivityTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate, because the layout is set there through initContentView.
        // Before this point the field is null and title setters do nothing.
        mTextActivityTitle = (TextView)findViewById(R.id.text_activity_title);
    }

    @Override
    protected void initContentView()
    {
        setContentView(R.layout.activity_toolbar);
    }

    /**
     * Sets up the toolbar as the action bar with an empty title and a back button.
     */
    @Override
    protected void initToolbar()
    {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        // The built-in title is cleared because the title is shown in mTextActivityTitle instead.
        mToolbar.setTitle("");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.srm_blue));
        // Must run before showBackButton, since that call reads getActionBar and does nothing
        // while no action bar is set.
        setActionBar(mToolbar);
        showBackButton(true);
    }

    /**
     * Describes what should be shown as activity title in the toolbar.
     * @param activityTitle Actual title of the activity to be shown in the toolbar.
     */
    public void setActivityTitle(String activityTitle)
    {
        if (mTextActivityTitle != null)
        {
            mTextActivityTitle.setText(activityTitle);
        }
    }

    /**
     * Describes what should be shown as activity title in the toolbar.
     * @param activityTitleResourceId Resource ID of the actual title of the activity to be shown in the toolbar.
     */
    protected void setActivityTitle(int activityTitleResourceId)
    {
        if (mTextActivityTitle != null)
        {
            mTextActivityTitle.setText(activityTitleResourceId);
        }
    }
}
