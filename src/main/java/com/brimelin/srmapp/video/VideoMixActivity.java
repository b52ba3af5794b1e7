/*
 * Full-screen, orientation-unlocked screen that hosts VideoMixFragment for the recording id passed
 * in the launching intent. Back presses go through the fragment's canGoBack, which lets the
 * fragment veto leaving.
 */
package com.brimelin.srmapp.video;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.DeviceUtils;

public class VideoMixActivity extends BaseActivity {
    private VideoMixFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(DeviceUtils.DeviceOrientation.UNDEFINED);

        setSlideInTransition(SlideTransition.SLIDE_RIGHT);
        setSlideOutTransition(SlideTransition.SLIDE_RIGHT);
        int hideSystemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        setSystemUiVisibility(hideSystemUiFlags);

        setContentView(R.layout.activity_video_mix);

        Intent intent = getIntent();
        if (intent != null) {
            // The default of -1 marks a missing id. In that case no fragment is attached,
            // mFragment stays null, and back always closes the screen.
            int recordingId = intent.getIntExtra("recording_id", -1);
            if (recordingId >= 0) {
                // Hands the unchanged intent back with RESULT_OK as soon as a valid id is present,
                // before the user has done anything.
                setResult(RESULT_OK, intent);
                // When the activity is recreated, the framework restores the fragment itself, so
                // only the reference is looked up; committing again would add a duplicate.
                if (savedInstanceState == null) {
                    mFragment = VideoMixFragment.newInstance(recordingId);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, mFragment);
                    transaction.commit();
                } else {
                    mFragment = (VideoMixFragment) getFragmentManager().findFragmentById(R.id.container);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().sendScreen(this, "AudioMixer");
    }

    @Override
    public void onBackPressed() {
        // A null fragment cannot block leaving. Otherwise super is called only when the fragment
        // allows it, so a false result swallows the back press.
        if (mFragment == null || mFragment.canGoBack()) {
            super.onBackPressed();
        }
    }
}
