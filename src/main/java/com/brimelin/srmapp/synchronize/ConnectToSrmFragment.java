/*
 * Scans for SRM devices over Bluetooth LE, starts a connection to each one the manager's
 * signal-strength check accepts, and mirrors the SRM connection state in the search view. The scan
 * and state listeners are registered on mSRMManager in onResume and removed in onPause, so
 * callbacks reach the view only while the fragment is resumed. Every scan result goes through
 * connectToDevice. Subclasses mark the step done or undone through enableNextStep.
 */
package com.brimelin.srmapp.synchronize;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.view.SrmSearchView;

public abstract class ConnectToSrmFragment extends BaseFragmentStep implements SrmConnectionStateListener {

    public static final String TAG = "ConnectToSrmFragment";
    
    protected SrmSearchView mViewSrmSearch;
    protected ProgressBar mViewProgress;
    /**
     * When false, found devices still get the signal-strength check and the test-framework check,
     * but no connection is started.
     */
    protected boolean mIsAllowedToConnect = true;
    /**
     * Set once in onCreateView from getRssiThresholdOffset and passed to every checkRssiToConnect
     * call.
     */
    protected int mRssiThresholdOffset;

    /**
     * The found and update events both go to connectToDevice, so each fresh advertisement from a
     * device runs the signal check again.
     */
    private BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {

        @Override
        public void onBleScanStarted() {
            // The guard skips the view update when no search view has been bound.
            if (mViewSrmSearch != null) {
                SrmConnectionState srmState = mSRMManager.getSrmState();
                boolean readyToRecord = mSRMManager.isReadyToRecord();
                // The current SRM state is passed as both the old and the new state.
                mViewSrmSearch.setConnectionState(srmState, srmState, readyToRecord);
            }
        }

        @Override
        public void onBleDeviceFound(BleDevice device) {
            connectToDevice(device);
        }

        @Override
        public void onBleDeviceUpdate(BleDevice device) {
            connectToDevice(device);
        }
    };

    /**
     * Only ALLOWED_TO_CONNECT and CONFIRM_CONNECT lead to connectToBleDevice; every other result
     * leaves the device alone.
     */
    protected void connectToDevice(BleDevice device) {
        SRMManager.RssiCheckType type = mSRMManager.checkRssiToConnect(device, true, mRssiThresholdOffset);
        if (mIsAllowedToConnect) {
            if (type == SRMManager.RssiCheckType.ALLOWED_TO_CONNECT || type == SRMManager.RssiCheckType.CONFIRM_CONNECT) {
                mSRMManager.connectToBleDevice(device, true);
            }
        }
        // This runs for every device, whether or not a connection was attempted.
        mSRMManager.checkForTestFrameworkSrm(device, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateLayout(inflater, R.layout.fragment_connect_to_srm);
        
        mViewSrmSearch = (SrmSearchView) mRootView.findViewById(R.id.view_srm_search);
        mViewProgress = (ProgressBar) mRootView.findViewById(R.id.progress_circular);

        // The next-step button starts hidden, and only enableNextStep(true) shows it.
        setStepNr(1);
        mViewStepTitle.setText(R.string.connect_srm_step_1);
        mViewStepMsg.setText(R.string.connect_srm_step_1_msg);
        setVisibilityNextStepAction(false);
        mViewNextStepAction.setText(R.string.next_step);
        mViewNextStepAction.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onToNextPage();
            }
        });

        // Read after the view is built because getRssiThresholdOffset needs the attached activity.
        mRssiThresholdOffset = getRssiThresholdOffset();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
        mSRMManager.registerSrmStateListener(this);
        // Both listeners are registered before this call, so any state callback it triggers
        // reaches this fragment.
        mSRMManager.setConnectionState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same adapter instance that onResume registered is removed here.
        mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
        mSRMManager.unregisterSrmStateListener(this);
    }

    @Override
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState, boolean readyToRecord, BleDevice connectedDevice) {
        if (mViewSrmSearch != null) {
            mViewSrmSearch.setConnectionState(oldState, newState, readyToRecord);
        }
    }

    protected int getRssiThresholdOffset() {
        // Tablets get 10 and other devices get 5; subclasses may override this.
        return DeviceUtils.isTablet(getActivity()) ? 10 : 5;
    }

    // Show whether this step is completed
    protected void enableNextStep(boolean enable) {
        // If any guarded view is null, the whole method does nothing. With mDoAutoContinue set,
        // only the title, status and message change, and the next button is left as it is.
        if (mViewStepStatus != null && mViewStepMsg != null && mViewNextStepAction != null) {
            if (enable) {
                mViewStepTitle.setText(R.string.connect_srm_step_1_completed);
                mViewStepStatus.setVisibility(View.VISIBLE);
                mViewStepMsg.setVisibility(View.GONE);
                if (!mDoAutoContinue) {
                    enableNextStepAction(true);
                    setVisibilityNextStepAction(true);
                }
            } else {
                mViewStepTitle.setText(R.string.connect_srm_step_1);
                mViewStepStatus.setVisibility(View.GONE);
                mViewStepMsg.setVisibility(View.VISIBLE);
                if (!mDoAutoContinue) {
                    enableNextStepAction(false);
                    setVisibilityNextStepAction(false);
                }
            }
        }
    }

}
