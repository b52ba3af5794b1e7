/*
 * First calibration step: it shows the SRM search view with a calibration icon and a start button
 * that moves to the next page only when the required permissions are granted. A calibration test
 * is created through the hosting CalibrationActivity in onCreate and again each time the page
 * becomes visible, after the active SRM session is finished. The listener, manager, root view and
 * step views come from the CalibrationStepFragment base, so inflateLayout must run before any view
 * lookup.
 */
package com.brimelin.srmapp.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.utils.PermissionUtils;
import com.brimelin.srmapp.view.SrmSearchView;

/**
 * Introduction to the calibration
 */
public class CalibrationIntroFragment extends CalibrationStepFragment {

    // view components

    protected SrmSearchView mViewSrmSearch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createCalibrationTest();

        // Auto-continue is turned off, so this step advances only through the start button.
        setAutoContinue(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate layout
        inflateLayout(inflater, R.layout.fragment_calibration_intro);

        // Load views
        mViewSrmSearch = (SrmSearchView) mRootView.findViewById(R.id.view_srm_search);

        // Configure custom components
        mViewSrmSearch.showVolumeIndicator(false);
        mViewSrmSearch.showSearchingStatus(true);
        mViewSrmSearch.showCalibrationIcon(true);

        // Configure standard components
        mViewStepTitle.setText(R.string.calibration_intro_title);
        mViewStepMsg.setText(R.string.calibration_intro_msg);
        setStepNrText(getString(R.string.calibration_intro_guide));

        mViewNextStepAction.setText(R.string.calibration_intro_start);
        mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both a passing permission check and a non-null listener are needed; if either
                // fails, the tap does nothing.
                if (checkRequiredPermissions() && mListener != null) {
                    mListener.onToNextPage();
                }
            }
        });
        setVisibilityNextStepAction(true);

        return mRootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only becoming visible triggers the reset; becoming hidden leaves the session untouched.
        if (isVisibleToUser) {
            // Finish the active session before configuring calibration again
            mSRMManager.finishActiveSession();

            createCalibrationTest();
        }
    }

    private void createCalibrationTest() {
        CalibrationActivity activity = getCalibrationActivity();
        // When no CalibrationActivity is returned, test creation is skipped without error.
        if (activity != null) {
            activity.createCalibrationTest();
        }
    }

    private boolean checkRequiredPermissions() {
        // The utility is called with 0 and false, and a result of 0 counts as all permissions
        // granted; any other value blocks navigation.
        return PermissionUtils.checkRequiredPermissions(getActivity(), 0, false) == 0;
    }


    public static CalibrationIntroFragment newInstance() {
        // An empty argument bundle is attached.
        Bundle args = new Bundle();

        CalibrationIntroFragment fragment = new CalibrationIntroFragment();
        fragment.setArguments(args);

        return fragment;
    }


}
