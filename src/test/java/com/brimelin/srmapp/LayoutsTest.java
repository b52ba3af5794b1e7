package com.brimelin.srmapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager.widget.ViewPager;

import com.brimelin.srmapp.home.tooltips.TooltipsView;
import com.brimelin.srmapp.main.MainViewPager;
import com.brimelin.srmapp.view.BatteryIndicatorView;
import com.brimelin.srmapp.view.BottomNavigationView;
import com.brimelin.srmapp.view.LoadingDotsView;
import com.brimelin.srmapp.view.NonSwipeableViewPager;
import com.brimelin.srmapp.view.RecordButtonView;
import com.brimelin.srmapp.view.SrmSearchView;
import com.brimelin.srmapp.view.VolumeIndicatorView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen's layouts and a step screen's layouts hold each view that their code looks up,
 * with the class that the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final LayoutInflater mInflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    private static void assertView(View root, int id, Class<?> type) {
        View view = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + view.getClass(), type.isInstance(view));
    }

    @Test
    public void mainScreenHasItsViews() {
        View main = mInflater.inflate(R.layout.activity_main, null);
        assertView(main, R.id.pager_main, MainViewPager.class);

        View home = mInflater.inflate(R.layout.fragment_home, null);
        // BaseFragmentMain
        assertView(home, R.id.layout_bg, ConstraintLayout.class);
        assertView(home, R.id.guide_bg_top, Guideline.class);
        assertView(home, R.id.view_bg_top, LinearLayout.class);
        assertView(home, R.id.view_bg_top_gradient, View.class);
        assertView(home, R.id.guide_bg_bottom, Guideline.class);
        assertView(home, R.id.view_bg_bottom, LinearLayout.class);
        assertView(home, R.id.view_navbar_bottom, View.class);
        assertView(home, R.id.bottom_navigation, BottomNavigationView.class);
        // BaseFragmentBle
        assertView(home, R.id.layout_srm_name_and_state, LinearLayout.class);
        assertView(home, R.id.img_srm_logo, ImageView.class);
        assertView(home, R.id.text_srm_name, TextView.class);
        assertView(home, R.id.text_srm_status, TextView.class);
        assertView(home, R.id.view_srm_search, SrmSearchView.class);
        assertView(home, R.id.root_main_navigation, LinearLayout.class);
        assertView(home, R.id.layout_left_button, LinearLayout.class);
        assertView(home, R.id.img_left_button, ImageView.class);
        assertView(home, R.id.text_left_button, TextView.class);
        assertView(home, R.id.layout_disconnect, LinearLayout.class);
        assertView(home, R.id.img_disconnect_button, ImageView.class);
        assertView(home, R.id.layout_settings, LinearLayout.class);
        assertView(home, R.id.img_settings_button, ImageView.class);
        // HomeFragment
        assertView(home, R.id.layout_help, RelativeLayout.class);
        assertView(home, R.id.view_tooltips, TooltipsView.class);
        // BottomNavigationView and its RecordButtonView
        assertView(home, R.id.root_bottom_navigation, RelativeLayout.class);
        assertView(home, R.id.layout_navigation_home, RelativeLayout.class);
        assertView(home, R.id.img_navigation_home, ImageView.class);
        assertView(home, R.id.layout_navigation_camera, RecordButtonView.class);
        assertView(home, R.id.layout_navigation_gallery, RelativeLayout.class);
        assertView(home, R.id.img_navigation_gallery, ImageView.class);
        assertView(home, R.id.root_recording_button, RelativeLayout.class);
        assertView(home, R.id.img_outer_ring, ImageView.class);
        assertView(home, R.id.img_record_start, ImageView.class);
        assertView(home, R.id.img_record_stop, ImageView.class);
        // SrmSearchView
        assertView(home, R.id.layout_searching, RelativeLayout.class);
        assertView(home, R.id.text_ble_status, TextView.class);
        assertView(home, R.id.layout_searching_status, RelativeLayout.class);
        assertView(home, R.id.img_device_searching, ImageView.class);
        assertView(home, R.id.img_srm_device_active, ImageView.class);
        assertView(home, R.id.view_loading_dots, LoadingDotsView.class);
        assertView(home, R.id.img_calibration, ImageView.class);
        assertView(home, R.id.layout_srm_distance, LinearLayout.class);
        assertView(home, R.id.volume_indicator, VolumeIndicatorView.class);
        assertView(home, R.id.layout_battery_status, LinearLayout.class);
        assertView(home, R.id.text_remaining_rec_time, TextView.class);
        assertView(home, R.id.text_battery_status, TextView.class);
        assertView(home, R.id.battery_indicator, BatteryIndicatorView.class);
        // TooltipsView
        assertView(home, R.id.view_pager_tooltips, ViewPager.class);
        assertView(home, R.id.tablayout_dots, TabLayout.class);
        assertView(home, R.id.layout_tooltips_back, RelativeLayout.class);
    }

    @Test
    public void stepScreenHasItsViews() {
        // BaseActivityToolbar, then BaseActivitySteps inflates the step layout into its content
        View activity = mInflater.inflate(R.layout.activity_toolbar, null);
        assertView(activity, R.id.toolbar, Toolbar.class);
        assertView(activity, R.id.text_activity_title, TextView.class);
        assertView(activity, R.id.layout_main_content, RelativeLayout.class);
        mInflater.inflate(R.layout.activity_base_step, (ViewGroup) activity.findViewById(R.id.layout_main_content));
        assertView(activity, R.id.view_pager_fragments, NonSwipeableViewPager.class);

        // BaseFragmentStep, then a step's own layout added into layout_step_fragment
        View step = mInflater.inflate(R.layout.fragment_base_fragment_step, null);
        assertView(step, R.id.text_step_number, TextView.class);
        assertView(step, R.id.text_step_title, TextView.class);
        assertView(step, R.id.img_step_status, ImageView.class);
        assertView(step, R.id.text_step_msg, TextView.class);
        assertView(step, R.id.text_next_step_action, TextView.class);
        assertView(step, R.id.progress_step, ProgressBar.class);
        assertView(step, R.id.layout_step_fragment, RelativeLayout.class);
        ((RelativeLayout) step.findViewById(R.id.layout_step_fragment))
                .addView(mInflater.inflate(R.layout.fragment_connect_to_srm, null));
        assertView(step, R.id.view_srm_search, SrmSearchView.class);
        assertView(step, R.id.progress_circular, ProgressBar.class);
    }
}
