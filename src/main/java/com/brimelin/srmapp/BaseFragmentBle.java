/*
 * Abstract base for screens that show the state of an SRM device connection: a header with the
 * device name and status, a search view, and a bottom bar with a left button, a disconnect button
 * and a settings button. When the fragment becomes visible, it reads the current connection state
 * and ready-to-record flag from mSRMManager, redraws everything through setConnectionState, and
 * registers its scan and property listeners. onPause unregisters them. Subclasses change which
 * buttons and colours appear by overriding the canShow/hasBlue predicates and the BLE callback
 * hooks. They also drive transitions through the animation factory methods.
 */
package com.brimelin.srmapp;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.home.HomeFragment;
import com.brimelin.srmapp.home.HowToConnectActivity;
import com.brimelin.srmapp.home.SensitivityActivity;
import com.brimelin.srmapp.home.SensitivityType;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.utils.AnimUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.view.SrmSearchView;

public abstract class BaseFragmentBle extends BaseFragmentMain
{
    public static final String TAG = "BaseFragmentBle";

    protected LinearLayout mLayoutSrmNameAndState;
    protected ImageView mViewSrmLogo;
    protected TextView mViewSrmName;
    protected TextView mViewSrmStatus;
    /**
     * Last status colour set through setSrmStatusColor, including each frame of getAnimForStatus;
     * setConnectionState reapplies it so redrawing the status text keeps the current colour.
     */
    protected int mSrmStatusColor;
    protected SrmSearchView mLayoutSearching;

    protected LinearLayout mLayoutMainNavigation;
    protected LinearLayout mLayoutLeftButton;
    protected ImageView mImgLeftButton;
    protected TextView mTextLeftButton;
    protected LinearLayout mLayoutDisconnect;
    protected ImageView mImgDisconnectButton;
    protected LinearLayout mLayoutSettings;
    protected ImageView mImgSettingsButton;

    @Override
    protected void initViews(View view)
    {
        // Super runs first, even on a null view; the bottom-bar lookups in initMainNavButtons read
        // mRootView rather than the view argument.
        super.initViews(view);

        if(view == null)
            return;

        mLayoutSrmNameAndState = (LinearLayout) view.findViewById(R.id.layout_srm_name_and_state);
        mViewSrmLogo= (ImageView) view.findViewById(R.id.img_srm_logo);
        mViewSrmName = (TextView) view.findViewById(R.id.text_srm_name);
        mViewSrmStatus = (TextView) view.findViewById(R.id.text_srm_status);
        mLayoutSearching = (SrmSearchView) view.findViewById(R.id.view_srm_search);

        // Both search-view options are switched on once here, before any connection state is
        // pushed into the view.
        mLayoutSearching.showContinueConnecting(true);
        mLayoutSearching.showBatterOnConnected(true);

        initMainNavButtons();
    }

    private void initMainNavButtons()
    {
        mLayoutMainNavigation = (LinearLayout) mRootView.findViewById(R.id.root_main_navigation);
        mLayoutLeftButton = (LinearLayout) mRootView.findViewById(R.id.layout_left_button);
        mImgLeftButton = (ImageView) mRootView.findViewById(R.id.img_left_button);
        mTextLeftButton = (TextView) mRootView.findViewById(R.id.text_left_button);
        mLayoutDisconnect = (LinearLayout) mRootView.findViewById(R.id.layout_disconnect);
        mImgDisconnectButton = (ImageView) mRootView.findViewById(R.id.img_disconnect_button);
        mLayoutSettings = (LinearLayout) mRootView.findViewById(R.id.layout_settings);
        mImgSettingsButton = (ImageView) mRootView.findViewById(R.id.img_settings_button);

        // Left button
        updateMainLeftButton(HomeFragment.LeftButtonMode.HOW_TO_CONNECT);

        // Disconnect
        if(canShowDisconnect(mSRMManager.getSrmState(), mSRMManager.isReadyToRecord()))
        {
            showDisconnect();
        }
        else
        {
            mLayoutDisconnect.setVisibility(View.INVISIBLE);
        }

        mLayoutDisconnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showConfirmDisconnect();
            }
        });

        // Settings
        mLayoutSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = getMainActivity();
                if(mainActivity != null)
                {
                    mainActivity.openSettings();
                }
            }
        });
    }

    /**
     * When the whole bar is hidden, the other two buttons are hidden first, so making the bar
     * visible reveals only the disconnect button. When the bar is already visible, the other
     * buttons keep their current visibility.
     */
    private void showDisconnect()
    {
        if(mLayoutMainNavigation.getVisibility() == View.INVISIBLE)
        {
            mLayoutLeftButton.setVisibility(View.INVISIBLE);
            mLayoutSettings.setVisibility(View.INVISIBLE);
        }

        mLayoutDisconnect.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 because an earlier alpha animation may have left the bar faded out.
        mLayoutMainNavigation.setAlpha(1f);
        mLayoutMainNavigation.setVisibility(View.VISIBLE);
    }

    private void showConfirmDisconnect()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.disconnect_srm_msg)
                .setTitle(R.string.disconnect_srm)
                .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // finish active session
                SrmSession session = mSRMManager.getActiveSession();
                // The session is marked FINISHED and saved before the manager's reference is
                // cleared; clearing first would leave the database record unfinished.
                if(session != null && session.isNotFinished())
                {
                    session.setStateEnum(SessionState.FINISHED);
                    mDbManager.saveSrmSession(session);

                    mSRMManager.setActiveSession(null);
                }

                // The ready flag is cleared before disconnecting, so listeners reacting to the
                // disconnect already see a not-ready state; scanning then restarts to find a
                // device again.
                mSRMManager.setReadyToRecord(false);
                mSRMManager.bleDisconnect();
                mSRMManager.bleRestartScanning();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Tints the logo and name text the same colour; getAnimForName calls this on every animation
     * frame.
     */
    public void setSrmNameColor(final int new_color)
    {
        mViewSrmLogo.setColorFilter(new_color);
        mViewSrmName.setTextColor(new_color);
    }

    /**
     * Keeps the colour in mSrmStatusColor as well as on the view, so later redraws by
     * setConnectionState use it.
     */
    protected void setSrmStatusColor(final int new_color)
    {
        mSrmStatusColor = new_color;
        mViewSrmStatus.setTextColor(new_color);
    }

    @Override
    public void onResume()
    {
        // Before creation, initialization is left to onStart/onVisible; super.onResume still runs.
        if(!mIsCreated) { super.onResume(); return; } // the onStart/onVisible will handle our initialization func
        // In both branches super.onResume runs exactly once; the UI is refreshed by onVisible, not
        // here.
        super.onResume();
    }

    @Override
    protected void onVisible()
    {
        super.onVisible();

        // Views may not be inflated yet; without this guard, the calls below would hit null views.
        if (mLayoutSearching == null) return;

        SrmConnectionState cur_state = mSRMManager.getSrmState();
        boolean ready_to_record = mSRMManager.isReadyToRecord();

        // The same state is passed as both previous and new state, so the search view is put into
        // the current state rather than animated into it.
        setConnectionState(cur_state,cur_state,ready_to_record,null);
        if(ready_to_record)
        {
            mLayoutSearching.setBatteryInfo();
            mLayoutSearching.startRemainingRecTimeTimer();
        }
        // audio level
        MainActivity main_activity = getMainActivity();
        if(main_activity != null)
            main_activity.addAudioLevelListener(mLayoutSearching);

        // These registrations are undone in onPause; the same adapter instances must be used for
        // both so unregistering finds them.
        mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
    }

    @Override
    public void onPause()
    {
        // Mirrors onResume: when not created, nothing was registered, so only super.onPause runs.
        if(!mIsCreated) { super.onPause(); return; }

        MainActivity main_activity = getMainActivity();
        if(main_activity != null)
            main_activity.removeAudioLevelListener(mLayoutSearching);

        mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);

        super.onPause();
    }

    protected ViewPropertyAnimator getAnimLayoutSearch(boolean visible)
    {
        // Example: visible=false gives a scale of 0, and the view is scaled down over 250 ms only
        // if its scaleX is not already 0.
        final float scale = (visible ? 1f : .0f);
        if(mLayoutSearching.getScaleX() != scale)
        {
            // The animation runs on the view directly here, and the caller receives null instead
            // of an animator.
            mLayoutSearching.animate().scaleX(scale).scaleY(scale).setDuration(250);
        }
        return null;
    }

    protected Animation getAnimBgSplitTop()
    {
        return getAnimBgSplitTop(getTopSplitModeForFragment());
    }

    protected Animation getAnimForNameAndState(boolean visible)
    {
        // The visibility check is delegated to AnimUtils.getAnimUsingAlphaWithCheck.
        return AnimUtils.getAnimUsingAlphaWithCheck(mLayoutSrmNameAndState, visible);
    }

    /**
     * Takes colour resource ids and resolves them once; no duration is set, so the caller must set
     * one before starting the animation.
     */
    protected Animation getAnimForName(final int from_color_res, final int to_color_res)
    {
        final int color_from = ContextCompat.getColor(getActivity(), from_color_res);
        final int color_to = ContextCompat.getColor(getActivity(), to_color_res);
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Interpolates each ARGB channel linearly; at interpolatedTime 0.5 every channel
                // is halfway between the two colours.
                int colorAtTime = (int) argbEvaluator.evaluate(interpolatedTime, color_from, color_to);
                setSrmNameColor(colorAtTime);
            }
        };
        return anim;
    }

    /**
     * Unlike getAnimForName, this takes ready colour ints, not resource ids. Each frame goes
     * through setSrmStatusColor, so mSrmStatusColor ends on the target colour.
     */
    protected Animation getAnimForStatus(final int color_from, final int color_to)
    {
        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                int colorAtTime = (int) argbEvaluator.evaluate(interpolatedTime, color_from, color_to);
                setSrmStatusColor(colorAtTime);
            }
        };
        return anim;
    }

    protected Animation getAnimMainNavigation(boolean visible)
    {
        // Child buttons are made visible before the alpha animation, even when fading out, so a
        // fade-in shows the buttons and not an empty bar.
        showMainNavigation();

        return AnimUtils.getAnimUsingAlpha(mLayoutMainNavigation, visible);
    }

    protected void showMainNavigation(boolean visible)
    {
        if(visible)
        {
            showMainNavigation();
            mLayoutMainNavigation.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hiding touches only the bar itself; the child buttons keep their visibility for the
            // next showing.
            mLayoutMainNavigation.setVisibility(View.INVISIBLE);
        }
    }

    protected void showMainNavigation()
    {
        mLayoutLeftButton.setVisibility(View.VISIBLE);
        if(canShowDisconnect(mSRMManager.getSrmState(), mSRMManager.isReadyToRecord()))
        {
            // The disconnect button is only ever shown here, never hidden, so an earlier INVISIBLE
            // state is left as it was.
            mLayoutDisconnect.setVisibility(View.VISIBLE);
        }
        mLayoutSettings.setVisibility(View.VISIBLE);
    }

    /**** FRAGMENT SEARCH ****/

    protected BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter()
    {
        @Override
        public void onBleScanStarted()
        {
            // Scanning can start before the views exist, so this callback checks for null first.
            if(mLayoutSearching != null)
            {
                SrmConnectionState cur_state = mSRMManager.getSrmState();
                boolean ready_to_record = mSRMManager.isReadyToRecord();
                // Resets the search view to the manager's current state, passing the same state
                // twice so no transition animation plays.
                mLayoutSearching.setConnectionState(cur_state, cur_state, ready_to_record); // reset the search view
            }
        }
    };

    /**** BLE PROPERTY ****/
    protected BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter()
    {
        @Override
        public void onBleGetDeviceNameSuccess(String deviceName)
        {
            SrmConnectionState cur_state = mSRMManager.getSrmState();
            boolean ready_to_record = mSRMManager.isReadyToRecord();
            // The reported name is shown only while connecting, connected or ready; during idle or
            // searching, the header keeps the last-paired name set by setConnectionState.
            if(cur_state == SrmConnectionState.CONNECTING || cur_state == SrmConnectionState.CONNECTED || ready_to_record)
            {
                mViewSrmName.setText(deviceName);
            }
        }

        @Override
        public void onBleRecordingStateChanged(boolean startRecording)
        {
            // The remaining callbacks forward to the fragment's protected hooks, so subclasses
            // override those instead of replacing the adapter.
            BaseFragmentBle.this.onBleRecordingStateChanged(startRecording);
        }

        @Override
        public void onBleBatteryLevelSuccess(short percent, boolean isCharging)
        {
            BaseFragmentBle.this.onBleBatteryLevelSuccess(percent, isCharging);
        }

        @Override
        public void onBleBatteryLevelTimeOut(BleDevice device)
        {
            BaseFragmentBle.this.onBleBatteryLevelTimeOut(device);
        }
    };

    // NOTE: parameters states doesn't have to be the same state necessarily (e.a when we animate to another state)
    public void setConnectionState(SrmConnectionState previousState, SrmConnectionState newState, boolean readyRecord, BleDevice device)
    {

        // Returns early when the views are not inflated yet; onVisible calls this again once they
        // are.
        if (mViewSrmStatus == null || mViewSrmName == null)
            return;

        mViewSrmStatus.setTextColor(mSrmStatusColor);

        // Set SRM name. Always show the name of the last connected SRM, even when still searching.
        boolean hasPairedBefore = false;
        // Name rule: last connected SRM from preferences if any, else the generic SRM string;
        // hasPairedBefore records which, for the status text below.
        SrmDevice lastPairedSrm = PrefUtils.getLastConnectedSrm(getActivity());
        if(lastPairedSrm != null)
        {
            mViewSrmName.setText(lastPairedSrm.getName());
            hasPairedBefore = true;
        }
        else
        {
            mViewSrmName.setText(R.string.srm);
        }

        // The status is cleared first; any state not handled in the switch below therefore ends
        // with an empty status, unless readyRecord overrides it.
        mViewSrmStatus.setText("");
        mLayoutSearching.setConnectionState(previousState, newState, readyRecord);

        // show DISCONNECT and HOW TO CONNECT buttons appropriately
        if(canShowHowToConnect(newState, readyRecord))
        {
            updateMainLeftButton(HomeFragment.LeftButtonMode.HOW_TO_CONNECT);
        }
        else
        {
            updateMainLeftButton(HomeFragment.LeftButtonMode.SENSITIVITY);
        }
        if(canShowDisconnect(newState, readyRecord))
        {
            showDisconnect();
        }
        else
        {
            mLayoutDisconnect.setVisibility(View.INVISIBLE);
        }

        switch (newState)
        {
            case IDLE:
            case SEARCHING:
                if(hasPairedBefore)
                {
                    mViewSrmStatus.setText(R.string.not_connected);
                }
                else
                {
                    mViewSrmStatus.setText(R.string.not_paired);
                }
                break;

            case CONNECTING:
                mViewSrmStatus.setText(R.string.connecting);
                break;

            case CONNECTED:
                mViewSrmStatus.setText(R.string.connecting);    // to be overwritten by time sync/get device info/ready to record
                // onBleTimeSyncStarted is a no-op here; a subclass that overrides it can replace
                // the connecting text during a sync.
                if(mSRMManager.getIsTimeSyncing())
                {
                    onBleTimeSyncStarted();
                }
                break;
        }

        // Ready to record overrides whatever the switch set. Example: newState CONNECTED with
        // readyRecord true first gets connecting, then ready to record.
        if (readyRecord)
        {
            mViewSrmStatus.setText(R.string.ready_to_record);
        }

        // The last-paired name is written again for active states, and only when that name is
        // non-null.
        if((newState == SrmConnectionState.CONNECTING || newState == SrmConnectionState.CONNECTED || readyRecord)
                && lastPairedSrm != null && lastPairedSrm.getName() != null)
        {
            mViewSrmName.setText(lastPairedSrm.getName());
        }

    }

    /**
     * With the default hasBlueStatusName, blue is returned only when ready to record; otherwise
     * the caller's default colour resource is resolved.
     */
    protected int getColorForStatus(SrmConnectionState state, boolean readyToRecord, int defaultColorRes)
    {
        if (hasBlueStatusName(state, readyToRecord))
        {
            return ContextCompat.getColor(getActivity(), R.color.srm_blue);
        }
        else
        {
            return ContextCompat.getColor(getActivity(), defaultColorRes);
        }
    }

    /**
     * A new click listener replaces the old one on each call; it captures mode, so a click opens
     * the screen that matches the mode last set.
     */
    private void updateMainLeftButton(final HomeFragment.LeftButtonMode mode)
    {
        if(mode == HomeFragment.LeftButtonMode.HOW_TO_CONNECT)
        {
            mImgLeftButton.setImageResource(R.drawable.ic_how_to_connect);
            mTextLeftButton.setText(R.string.how_to_connect_uppercase);
        }
        else if(mode == HomeFragment.LeftButtonMode.SENSITIVITY)
        {
            updateSensitivityButton();
        }
        mLayoutLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mode == HomeFragment.LeftButtonMode.HOW_TO_CONNECT)
                {
                    showHowToConnect();
                }
                else if(mode == HomeFragment.LeftButtonMode.SENSITIVITY)
                {
                    showSensitivity();
                }
                // showHowToConnect and showSensitivity also call setSlideInTransition with
                // SLIDE_BOTTOM before this call.
                setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
            }
        });
    }

    private void updateSensitivityButton()
    {
        // The icon follows the audio gain stored on the last connected device; with no device, the
        // generic sensitivity icon is used.
        SrmDevice lastConnectedSrmDevice = mSRMManager.getLastConnectedDevice();
        if(lastConnectedSrmDevice != null)
        {
            SensitivityType sensitivity = lastConnectedSrmDevice.getAudioGainEnum();
            switch(sensitivity)
            {
                case LOW:
                    mImgLeftButton.setImageResource(R.drawable.ic_sensitivity_low);
                    break;
                case MEDIUM:
                    mImgLeftButton.setImageResource(R.drawable.ic_sensitivity_medium);
                    break;
                case HIGH:
                    mImgLeftButton.setImageResource(R.drawable.ic_sensitivity_high);
                    break;
            }
        }
        else
        {
            mImgLeftButton.setImageResource(R.drawable.ic_sensitivity);
        }

        // The label is set the same way in every branch; only the icon depends on the gain.
        mTextLeftButton.setText(R.string.sensitivity);
    }

    protected void showHowToConnect()
    {
        Intent intent = new Intent(getActivity(), HowToConnectActivity.class);
        startActivity(intent);

        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
    }

    protected void showSensitivity()
    {
        Intent intent = new Intent(getActivity(), SensitivityActivity.class);
        // The request code REQUEST_SENSITIVITY_UPDATE is what onActivityResult checks to refresh
        // the button icon.
        startActivityForResult(intent, BaseActivity.REQUEST_SENSITIVITY_UPDATE);

        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
    }

    /*** BLE STACK CALL BACKS ***/

    /**
     * This should only be implemented in the main fragment, not quite the best practice but best solution for now..
     */
    public void onBleTimeSyncStarted()
    {
    }

    /**
     * Default rule ignores state and shows disconnect only when ready to record; subclasses
     * override it to use the connection state.
     */
    protected boolean canShowDisconnect(final SrmConnectionState state, final boolean readyRecord)
    {
        return readyRecord;
    }

    /**
     * The default is the inverse of canShowDisconnect, so the left button shows how-to-connect
     * exactly when disconnect is hidden.
     */
    protected boolean canShowHowToConnect(final SrmConnectionState state, final boolean readyRecord)
    {
        return !readyRecord;
    }

    /**
     * Used by getColorForStatus; the default gives blue only while ready to record.
     */
    protected boolean hasBlueStatusName(final SrmConnectionState state, final boolean readyRecord)
    {
        return readyRecord;
    }

    /**
     * Hook reached from mBlePropertyListenerAdapter when recording starts or stops; subclasses
     * override it to react.
     */
    protected void onBleRecordingStateChanged(boolean startRecording)
    {
        SrmConnectionState cur_state = mSRMManager.getSrmState();
        boolean ready_to_record = mSRMManager.isReadyToRecord();
    }

    protected void onBleBatteryLevelSuccess(short percent, boolean isCharging)
    {
        // Battery readings are ignored unless ready to record, so a stale reading does not show
        // before the device is usable.
        if (mSRMManager.isReadyToRecord())
        {
            mLayoutSearching.setBatteryLevel(percent, isCharging);
        }
    }

    protected void onBleBatteryLevelTimeOut(BleDevice device)
    {
        SrmConnectionState cur_state = mSRMManager.getSrmState();
        boolean ready_to_record = mSRMManager.isReadyToRecord();
    }

    /**
     * Unlike onBleBatteryLevelSuccess, this writes the estimate without checking the ready flag.
     */
    protected void setPredictedBatteryLevel(short estimated_percent, boolean is_charging)
    {
        mLayoutSearching.setBatteryLevel(estimated_percent, is_charging);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the sensitivity screen
        if(requestCode == BaseActivity.REQUEST_SENSITIVITY_UPDATE)
        {
            // The button refreshes for any result code, so it picks up the stored gain even when
            // the screen was closed without a change.
            updateSensitivityButton();
        }
    }
}
