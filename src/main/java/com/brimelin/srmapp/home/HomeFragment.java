/*
 * Runs the home screen: it inflates the home layout, colors the SRM name and status text dark
 * gray, and wires a help button that lays a tooltip walkthrough over the screen. The walkthrough
 * picks one of two screen sets, depending on whether mSRMManager reports ready to record. Each
 * time the fragment becomes visible, it marks HOME in the bottom navigation and animates the top
 * and bottom split backgrounds toward half-way opaque. It also slides the home elements back in
 * when arriving from the gallery, listens for ready-to-record changes until onPause, and reports
 * to the test controller after 250 ms. A back press or configuration change fades out visible
 * tooltips.
 */
package com.brimelin.srmapp.home;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseFragmentBle;
import com.brimelin.srmapp.BaseFragmentMain;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.home.tooltips.TooltipScreen;
import com.brimelin.srmapp.home.tooltips.TooltipsView;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.main.MainScreenType;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.utils.AnimUtils;
import com.brimelin.srmapp.utils.AnimationBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragmentBle {
    @SuppressWarnings({"unused", "UnusedAssignment"})
    public static final String TAG = "HomeFragment";

    /**
     * Clickable help area that starts the tooltip walkthrough.
     */
    private RelativeLayout mLayoutHelp;
    /**
     * Overlay that draws the tooltip sequence; its visibility decides the outcome of canGoBack and
     * onConfigurationChanged.
     */
    private TooltipsView mViewTooltips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(mRootView);

        setSrmNameColor(mRes.getColor(R.color.srm_dark_gray));
        setSrmStatusColor(mRes.getColor(R.color.srm_dark_gray));

        initBottomNavigation(mRootView);

        mLayoutHelp = (RelativeLayout) mRootView.findViewById(R.id.layout_help);
        // The listener reads mViewTooltips only when clicked, so assigning that field a few lines
        // later is still in time.
        mLayoutHelp.setOnClickListener((view) -> {
            showTooltips();

            // Fade in the tooltips.
            Animation anim = AnimUtils.getAnimUsingAlpha(mViewTooltips, true);
            anim.setDuration(500);
            mViewTooltips.startAnimation(anim);
        });

        // Must be looked up before any back press or configuration change, since canGoBack and
        // onConfigurationChanged dereference it without a null check.
        mViewTooltips = (TooltipsView) mRootView.findViewById(R.id.view_tooltips);

        return mRootView;
    }

    /**
     * Chooses the tooltip set at click time: the six-screen connected set when ready to record,
     * otherwise the four-screen intro set.
     */
    private void showTooltips() {
        if (mSRMManager.isReadyToRecord()) {
            showConnectedTooltips();
        } else {
            showIntroTooltips();
        }
    }

    /**
     * List order is the order the tooltips are shown; the map gives each screen the icon its
     * tooltip points at, so every listed screen needs a map entry.
     */
    private void showIntroTooltips() {
        List<TooltipScreen> tooltipScreens = new ArrayList<>();
        tooltipScreens.add(TooltipScreen.HOW_TO_CONNECT_DISCONNECTED);
        tooltipScreens.add(TooltipScreen.SETTINGS_DISCONNECTED);
        tooltipScreens.add(TooltipScreen.HOME_DISCONNECTED);
        tooltipScreens.add(TooltipScreen.GALLERY_DISCONNECTED);

        Map<TooltipScreen, ImageView> tooltipScreensToView = new HashMap<>();
        // The left button carries the how-to-connect tip here but the sensitivity tip in the
        // connected set, matching the two LeftButtonMode values.
        tooltipScreensToView.put(TooltipScreen.HOW_TO_CONNECT_DISCONNECTED, mImgLeftButton);
        tooltipScreensToView.put(TooltipScreen.SETTINGS_DISCONNECTED, mImgSettingsButton);
        tooltipScreensToView.put(TooltipScreen.HOME_DISCONNECTED, mBottomNavigation.getHomeIcon());
        tooltipScreensToView.put(TooltipScreen.GALLERY_DISCONNECTED, mBottomNavigation.getGalleryIcon());
        // Setup and fade-in are deferred through HANDLER rather than run inline inside the click
        // handler.
        HANDLER.post(() -> {
            mViewTooltips.setupTooltips(getActivity(), tooltipScreens, tooltipScreensToView);

            // Fade in the tooltips.
            Animation anim = AnimUtils.getAnimUsingAlpha(mViewTooltips, true);
            anim.setDuration(500);
            mViewTooltips.startAnimation(anim);
        });
    }

    /**
     * Same flow as the intro set but with six screens, adding sensitivity, disconnect and camera
     * tips.
     */
    private void showConnectedTooltips() {
        List<TooltipScreen> tooltipScreens = new ArrayList<>();
        tooltipScreens.add(TooltipScreen.SENSITIVITY);
        tooltipScreens.add(TooltipScreen.DISCONNECT);
        tooltipScreens.add(TooltipScreen.SETTINGS_CONNECTED);
        tooltipScreens.add(TooltipScreen.HOME_CONNECTED);
        tooltipScreens.add(TooltipScreen.CAMERA_CONNECTED);
        tooltipScreens.add(TooltipScreen.GALLERY_CONNECTED);

        Map<TooltipScreen, ImageView> tooltipScreensToView = new HashMap<>();
        tooltipScreensToView.put(TooltipScreen.SENSITIVITY, mImgLeftButton);
        tooltipScreensToView.put(TooltipScreen.DISCONNECT, mImgDisconnectButton);
        tooltipScreensToView.put(TooltipScreen.SETTINGS_CONNECTED, mImgSettingsButton);
        tooltipScreensToView.put(TooltipScreen.HOME_CONNECTED, mBottomNavigation.getHomeIcon());
        // The camera tip anchors on the record button's outer ring instead of a plain icon.
        tooltipScreensToView.put(TooltipScreen.CAMERA_CONNECTED, mBottomNavigation.getRecordButton().getViewOuterRing());
        tooltipScreensToView.put(TooltipScreen.GALLERY_CONNECTED, mBottomNavigation.getGalleryIcon());
        HANDLER.post(() -> {
            mViewTooltips.setupTooltips(getActivity(), tooltipScreens, tooltipScreensToView);

            // Fade in the tooltips.
            Animation anim = AnimUtils.getAnimUsingAlpha(mViewTooltips, true);
            anim.setDuration(500);
            mViewTooltips.startAnimation(anim);
        });
    }

    /**
     * After the base class updates its state, recolors the status text for the new state, falling
     * back to dark gray; the null check covers calls that arrive before the status view exists.
     */
    @Override
    public void setConnectionState(SrmConnectionState oldConnectionState, SrmConnectionState newConnectionState, boolean readyToRecord, BleDevice device) {
        super.setConnectionState(oldConnectionState, newConnectionState, readyToRecord, device);
        if (mViewSrmStatus != null) {
            mViewSrmStatus.setTextColor(getColorForStatus(newConnectionState, readyToRecord, R.color.srm_dark_gray));
        }
    }

    @Override
    public void onResume() {
        // Both branches call only super.onResume(), so mIsCreated changes nothing here.
        if (!mIsCreated) { super.onResume(); return; }
        super.onResume();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        Analytics.getInstance().sendScreen(getActivity(), "Main");
        // Without bottom navigation, every later step is skipped, including listener registration
        // and the test notification.
        if (mBottomNavigation == null) { return; }
        mBottomNavigation.setActiveScreen(MainScreenType.HOME);

        // Set the top split background.
        BaseFragmentMain.TopSplitMode topSplitMode = getTopSplitMode();
        // Passing the current mode as both ends with fraction 1 snaps the background to that mode
        // first; the 250 ms animation toward HALF_WAY_OPAQUE runs only if it is not already there.
        interpolateBgSplitTop(topSplitMode, topSplitMode, 1);
        if (topSplitMode != BaseFragmentMain.TopSplitMode.HALF_WAY_OPAQUE) {
            AnimUtils.startAnimation(mLayoutBgTop, getAnimBgSplitTop(BaseFragmentMain.TopSplitMode.HALF_WAY_OPAQUE),
                    250);
        }

        // Set the bottom split background.
        BaseFragmentMain.BottomSplitMode bottomSplitMode = getBottomSplitMode();
        // Same snap-then-animate sequence as the top background, applied to the bottom split.
        interpolateBgSplitBottom(bottomSplitMode, bottomSplitMode, 1);
        if (bottomSplitMode != BaseFragmentMain.BottomSplitMode.HALF_WAY_OPAQUE) {
            AnimUtils.startAnimation(mLayoutBgBottom,
                    getAnimBgSplitBottom(BaseFragmentMain.BottomSplitMode.HALF_WAY_OPAQUE),
                    250);
        }

        MainActivity mainActivity = getMainActivity();
        // Stays NONE when there is no main activity, so the gallery return animation is skipped.
        MainScreenType lastFragType = MainScreenType.NONE;
        if (mainActivity != null) {
            lastFragType = mainActivity.getLastActiveFragmentType();
        }

        // If we're moving from the Gallery screen, we need to animate the Home elements in.
        if (lastFragType == MainScreenType.GALLERY) {
            // Groups the name/state, search and navigation animations so they start together on
            // the root view over 250 ms.
            AnimationBundle bundle = new AnimationBundle(true);
            bundle.add(getAnimForNameAndState(true));
            bundle.add(getAnimLayoutSearch(true));
            bundle.add(getAnimMainNavigation(true));
            bundle.startAnimation(mRootView, 250);
        }

        // Listen for ready-to-record changes while visible.
        mSRMManager.registerReadyToRecordListener(this);

        // Notify the test controller that this screen is shown on the screen.
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 250 ms after becoming visible, the same length as the background animations
                // above.
                mTestController.requestSendOk(BleTestCommand.OPEN_CONNECTION_SCREEN);
            }
        }, 250);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // An uncreated fragment never registered the listener, so only the base pause runs.
        if (!mIsCreated) { super.onPause(); return; }

        // Stop listening for ready-to-record changes while hidden.
        mSRMManager.unregisterReadyToRecordListener(this);
        super.onPause();
    }

    @Override
    public boolean canGoBack() {
        // While tooltips are visible, the back press is consumed to fade them out instead; once
        // they are no longer VISIBLE, back navigation is allowed.
        if (mViewTooltips.getVisibility() == View.VISIBLE) {
            Animation anim = AnimUtils.getAnimUsingAlpha(mViewTooltips, false);
            anim.setDuration(500);

            mViewTooltips.startAnimation(anim);
            return false;
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fade out the tooltips when the configuration changes.
        if (mViewTooltips.getVisibility() == View.VISIBLE) {
            Animation anim = AnimUtils.getAnimUsingAlpha(mViewTooltips, false);
            anim.setDuration(500);

            mViewTooltips.startAnimation(anim);
        }
    }

    @SuppressWarnings("unused")
    public static HomeFragment newInstance() {
        // Arguments are an empty Bundle; the fragment reads no arguments.
        Bundle args = new Bundle();
        HomeFragment f = new HomeFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Names the two roles of the left button seen in the tooltip maps: the how-to-connect tip when
     * disconnected and the sensitivity tip when ready to record.
     */
    public enum LeftButtonMode {
        HOW_TO_CONNECT,
        SENSITIVITY,
    }
}
