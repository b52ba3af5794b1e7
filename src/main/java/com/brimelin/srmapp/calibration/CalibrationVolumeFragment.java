package com.brimelin.srmapp.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.view.SrmSearchView;

/**
 * Step 2 of 5 of the calibration guide. It turns the phone's media volume fully up, so the SRM can
 * hear the beeps of the next step, and shows the SRM's audio level meanwhile. The volume from
 * before the calibration is kept in CalibrationActivity, which puts it back at the end.
 */
public class CalibrationVolumeFragment extends CalibrationStepFragment {

    protected SrmSearchView mViewSrmSearch;

    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBlePeakLevelSuccess(short[] channelValues, float normalized) {
            if (mViewSrmSearch != null) {
                mViewSrmSearch.onNewAudioLevel(normalized);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Same content as the intro: the SRM search view, here with its volume indicator
        inflateLayout(inflater, R.layout.fragment_calibration_intro);

        mViewSrmSearch = (SrmSearchView) mRootView.findViewById(R.id.view_srm_search);
        mViewSrmSearch.showSearchingStatus(true);
        mViewSrmSearch.showVolumeIndicator(true);
        mViewSrmSearch.setVolumeIndicatorColor(mRes.getColor(R.color.srm_calibration_volume));

        setStepNr(2, 5);
        setStepTitle(R.string.calibration_step2_title);
        setStepMsg(R.string.calibration_step2_msg);

        mViewNextStepAction.setText(R.string.next_step);
        mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onToNextPage();
                }
            }
        });
        setVisibilityNextStepAction(true);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
            setFullVolume();
        } else {
            mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        }
    }

    /**
     * Keeps the volume from before the calibration (only the first value is kept), turns the media
     * volume fully up and continues when auto continue is set.
     */
    private void setFullVolume() {
        CalibrationActivity activity = getCalibrationActivity();
        if (activity == null) {
            return;
        }
        activity.setVolumeBeforeCalibration(AudioUtils.getVolume(activity));
        AudioUtils.setVolume(activity, 1f);
        checkAutoContinue();
    }

    public static CalibrationVolumeFragment newInstance() {
        CalibrationVolumeFragment fragment = new CalibrationVolumeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
