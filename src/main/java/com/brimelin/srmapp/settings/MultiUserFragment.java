/*
 * Shows and toggles multi-user mode on the last connected SRM over BLE. Flipping the switch sends
 * a set request. When it succeeds, the fragment re-reads the stored device and requests the mode
 * again, and that reply hides the progress, notifies the listener and may close the screen.
 * updateContent loads the stored state without firing the switch listener. It enables the switch
 * only when connected, when the firmware build is new enough and when the active session is the
 * master session for the active device.
 */
package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.utils.BuildUtils;
import com.brimelin.srmapp.utils.PrefUtils;

public class MultiUserFragment extends BaseFragmentSettingsBle implements CompoundButton.OnCheckedChangeListener {
    private SrmDevice mDevice;
    private TextView mViewUnsupportedInfo;
    private SwitchCompat mViewMultiUser;
    private TextView mViewInfo;
    private RelativeLayout mProgress;
    /**
     * The mode last requested; the listener gets this value, not the one returned by the device.
     */
    private boolean mNewMultiUserMode;
    private MultiUserChangeListener mListener;
    private boolean mOnBackPressed = false;

    public static MultiUserFragment newInstance() {
        Bundle args = new Bundle();

        MultiUserFragment fragment = new MultiUserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_multi_user, container, false);

        mViewUnsupportedInfo = mRootView.findViewById(R.id.multi_user_unsupported);
        mViewMultiUser = mRootView.findViewById(R.id.multi_user_switch);
        mViewMultiUser.setOnCheckedChangeListener(this);
        mViewInfo = mRootView.findViewById(R.id.text_srm_multi_user_info);
        mProgress = mRootView.findViewById(R.id.progress_saving_multi_user);

        return mRootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean multiUserMode) {
        // With no loaded device, toggling the switch sends nothing.
        if (mDevice != null) {
            mProgress.setVisibility(View.VISIBLE);
            mNewMultiUserMode = multiUserMode;
            // The progress stays visible until the get reply or a failure callback hides it.
            mBleManager.requestSetMultiUserMode(mNewMultiUserMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered here and removed in onPause, so replies arriving while paused
        // are not handled here.
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
    }

    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onSetMultiUserModeSuccess(Boolean multiUser) {
            mDevice = PrefUtils.getLastConnectedSrm(getActivity());
            // The set is followed by a read of the mode, and only that reply ends the sequence.
            mBleManager.requestMultiUserMode();
        }

        @Override
        public void onGetMultiUserMode(boolean multiUser) {
            mProgress.setVisibility(View.GONE);
            if (mListener != null) {
                // It passes the requested mode and ignores the multiUser argument of the reply.
                mListener.onMultiUserChanged(mNewMultiUserMode);
            }
            //Go back to settings overview
            if (mOnBackPressed){
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onBleSetPropertyFailed(BleConfig.BleCommandType failedCommand) {
            mProgress.setVisibility(View.GONE);
            if (failedCommand == BleConfig.BleCommandType.SET_MULTI_USER_MODE) {
                updateContent();
            }
        }

        @Override
        public void onBleGetPropertyFailed(BleConfig.BleCommandType failedCommand) {
            mProgress.setVisibility(View.GONE);
            // Failures of the name and SSID requests also reload this screen.
            if (failedCommand == BleConfig.BleCommandType.GET_MULTI_USER_MODE || failedCommand == BleConfig.BleCommandType.SET_DEVICE_NAME || failedCommand == BleConfig.BleCommandType.GET_SSID) {
                updateContent();
            }
        }
    };

    @Override
    public void updateContent() {
        mDevice = PrefUtils.getLastConnectedSrm(getActivity());

        boolean isMultiUserSupported = false;
        if (mDevice != null) {
            // The parsed build version is compared with the firmware threshold; with no stored
            // device this stays false, so the unsupported text is shown.
            isMultiUserSupported = BuildUtils.getBuildVersion(mDevice.getBuildVersion()) >= BleConfig.FIRMWARE_VERSION_MULTI_USER_SUPPORT;

            // The listener is detached while the stored state is applied, so loading does not send
            // a set request.
            mViewMultiUser.setOnCheckedChangeListener(null);
            mViewMultiUser.setChecked(mDevice.getIsMultiUser());
            mViewMultiUser.setOnCheckedChangeListener(this);

            mViewMultiUser.setEnabled(isMultiUserSupported);
        }

        mViewUnsupportedInfo.setVisibility(!isMultiUserSupported ? View.VISIBLE : View.GONE);
        // The switch starts disabled here and is enabled below only in the connected case.
        mViewMultiUser.setEnabled(false);

        BleConnectionState state = mBleManager.getBleState();
        if (state == BleConnectionState.CONNECTED) {
            // For example, when connected and supported but the session is not master, the switch
            // stays disabled and the info text is hidden.
            if (isMultiUserSupported && hasMasterSessionWithActiveDevice()) {
                mViewMultiUser.setEnabled(true); // enable Switch
            }
            mViewInfo.setVisibility(View.INVISIBLE);
        } else {
            mViewInfo.setVisibility(View.VISIBLE);
        }

        // The progress shows only while CONNECTING and is hidden in every other state.
        if (state == BleConnectionState.CONNECTING) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    private boolean hasMasterSessionWithActiveDevice() {
        SrmSession activeSession = mSRMManager.getActiveSession();
        SrmDevice activeDevice = mSRMManager.getActiveDevice();
        boolean hasMasterSessionWithActiveDevice = false;

        // This is true only when both objects exist, the session's SRM id equals the device id and
        // the session is master.
        if (activeSession != null && activeDevice!= null && activeSession.getSrmId() == activeDevice.getId()) {
            hasMasterSessionWithActiveDevice = activeSession.isMaster();

        }
        return hasMasterSessionWithActiveDevice;
    }

    public void setMultiUserChangeListener(MultiUserChangeListener listener) {
        mListener = listener;
    }

    public interface MultiUserChangeListener {
        void onMultiUserChanged(boolean multiUserMode);
    }
}
