/*
 * Hosts a GallerySessionFragment for the session id passed in the launching intent, and passes the
 * back press to that fragment first. The fragment is added only on first creation; after a
 * configuration change the framework restores it, and the activity just finds it again in the
 * container. The fragment's answer decides whether the activity actually goes back or stays while
 * the fragment leaves its edit mode.
 */
package com.brimelin.srmapp.gallery;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.DeviceUtils;

/**
 * This activity loads a GallerySessionFragment,
 * which shows a session with all its recordings.
 */
public class GallerySessionActivity extends BaseActivity
{
    private GallerySessionFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));
        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
        setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
        setContentView(R.layout.activity_gallery_session);

        Intent intent = getIntent();

        if(intent != null)
        {
            // -1 marks a missing id. For any negative id the container stays empty and mFragment
            // stays null, so back behaves normally.
            int sessionId = intent.getIntExtra("session_id", -1);
            if(sessionId >= 0)
            {
                // Returns the launching intent as the result, so the caller gets the same
                // session_id back.
                setResult(RESULT_OK, intent);
                if(savedInstanceState == null)
                {
                    mFragment = GallerySessionFragment.newInstance(sessionId);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    transaction.replace(R.id.container, mFragment);
                    transaction.commit();
                }
                else
                {
                    // A restored fragment already sits in the container, so adding a new one here
                    // would stack a second copy.
                    mFragment = (GallerySessionFragment) getFragmentManager().findFragmentById(R.id.container);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        boolean goBack = true;

        if(mFragment != null)
        {
            // False means the fragment used the press itself, for example to leave edit mode, so
            // the activity stays open.
            goBack = mFragment.canGoBack();
        }

        if (goBack)
        {
            super.onBackPressed();
        }
    }
}
