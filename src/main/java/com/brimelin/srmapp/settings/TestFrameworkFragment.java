/*
 * Builds a settings screen for test mode. From it the user can toggle test mode, set a test device
 * name, export or import the database, choose a BLE scan power, start automated tests or
 * calibration, and view stored calibration tests. While the fragment is resumed it listens for BLE
 * scan, property, session and connection-state callbacks. A scanned device is connected
 * automatically only after the download-speed row has been tapped, and that gate resets on pause.
 * After a connect, a version-properties reply leads to a state request, a generic-properties reply
 * opens a session, and an opened session is saved as a finished session with a video recording
 * before the audio synchronisation screen starts.
 */
package com.brimelin.srmapp.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.listener.BleConnectionStateListener;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleScanPower;
import com.brimelin.srmapp.calibration.CalibrationActivity;
import com.brimelin.srmapp.datamodel.database.DatabaseExporter;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.test.TestCalibration;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.settings.test.CalibrationTestAdapter;
import com.brimelin.srmapp.settings.test.CalibrationTestView;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.synchronize.SynchronizeAudioActivity;
import com.brimelin.srmapp.test.BleTestController;
import com.brimelin.srmapp.test.TestAutomation;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.InputUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.view.CustomEditText;
import com.brimelin.srmapp.view.CustomTextView;
import com.brimelin.srmapp.view.TextViewSetting;

import java.util.ArrayList;

/**
 * Implements BleConnectionStateListener so that onResume can register this fragment with the test
 * controller. The disconnect row's enabled state then follows those callbacks and
 * onBleServicesDiscovered.
 */
public class TestFrameworkFragment extends BaseFragmentSettings implements BleConnectionStateListener {

    /**
     * Obtained in onCreate. It is read for the active device when the view is built and used to
     * register and unregister the connection-state listener.
     */
    private BleTestController mBleTestController;
    private LinearLayout mLayoutScanPower;

    private LinearLayout mLayoutTestEnabled;
    private RelativeLayout mLayoutTestEnabledSelected;
    private CustomTextView mViewDisconnect;
    private CustomTextView mViewExportDb;
    private CustomTextView mViewImportDb;
    private TextViewSetting mViewAutomatedTest;
    private TextViewSetting mViewCheckDownloadSpeed;
    private TextViewSetting mViewCalibrate;
    private CustomEditText mViewTestDeviceName;
    private RecyclerView mRecyclerCalibrationTests;
    /**
     * Selection marker of the scan power row currently shown as chosen. selectBleScanPower hides
     * it before showing a new marker, so at most one marker is visible.
     */
    private ViewGroup mSelectedScanPower;

    /**
     * Gate for automatic connects in checkForScreenAndRssi. Only a tap on the download-speed row
     * sets it, and onPause clears it, so each visit to the screen needs a new tap.
     */
    private boolean mIsAllowedToConnect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
        // Fetched here because initDisconnectBtn, called from onCreateView, reads the controller's
        // active device.
        mBleTestController = BleTestController.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every init method below looks up its views in mRootView, so the layout must be inflated
        // before any of them runs.
        mRootView = inflater.inflate(R.layout.fragment_test_framework, container, false);
        initTestEnabled();
        initTestDeviceName();
        initDisconnectBtn();
        initExportDbBtn();
        initImportDbBtn();
        initBleScanPower(inflater);
        initAutomatedTest();
        initCheckDownloadSpeed();
        initCalibrateBtn();
        initCalibrationTests();
        return mRootView;
    }

    /**
     * Wires the test mode toggle. The visibility of the selected marker holds the toggle's state,
     * and each tap flips it, stores the preference, activates or deactivates the test controller
     * and sets keep-screen-on to match.
     */
    private void initTestEnabled() {
        mLayoutTestEnabled = (LinearLayout) mRootView.findViewById(R.id.layout_test_enabled);
        mLayoutTestEnabledSelected = (RelativeLayout) mRootView.findViewById(R.id.layout_test_enabled_selected);

        mLayoutTestEnabled.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // The marker's visibility, not the stored preference, decides which way the toggle
                // goes. The click handler keeps the two in step.
                if (mLayoutTestEnabledSelected.getVisibility() == View.VISIBLE) {
                    mLayoutTestEnabledSelected.setVisibility(View.GONE);
                    PrefUtils.setTestModeEnabled(getActivity(), false);
                    mTestController.deactivate();
                    keepScreenOn(false);
                } else {
                    mLayoutTestEnabledSelected.setVisibility(View.VISIBLE);
                    PrefUtils.setTestModeEnabled(getActivity(), true);
                    mTestController.activate();
                    keepScreenOn(true);
                }
            }
        });

        // Restores only the marker from the stored preference. The controller and the
        // keep-screen-on flag are not changed when the view is built.
        if (PrefUtils.getTestModeEnabled(getActivity())) {
            mLayoutTestEnabledSelected.setVisibility(View.VISIBLE);
        } else {
            mLayoutTestEnabledSelected.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the typed name when the field loses focus. The Done action and a keyboard close only
     * clear focus, which then triggers that save.
     */
    private void initTestDeviceName() {
        mViewTestDeviceName = (CustomEditText) mRootView.findViewById(R.id.text_test_device_name);

        mViewTestDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saving on focus loss covers each way of leaving the field, including Done and
                // keyboard close.
                if (!hasFocus) {
                    String deviceName = mViewTestDeviceName.getText().toString();
                    PrefUtils.setTestDeviceName(TestFrameworkFragment.this.getActivity(), deviceName);
                }
            }
        });

        mViewTestDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mViewTestDeviceName.clearFocus();
                    InputUtils.hideSoftKeyboard(TestFrameworkFragment.this.getActivity());
                }
                // Returning false lets the default editor handling still run after focus has been
                // cleared.
                return false;
            }
        });

        mViewTestDeviceName.setOnKeyboardCloseListener(new CustomEditText.OnKeyboardClose() {

            @Override
            public void onKeyboardClose() {
                mViewTestDeviceName.clearFocus();
            }
        });
    }

    /**
     * Starts with the row enabled only if the test controller has an active device. Later
     * connection callbacks update it.
     */
    private void initDisconnectBtn() {
        mViewDisconnect = (CustomTextView) mRootView.findViewById(R.id.text_disconnect_test_device);

        mViewDisconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTestController.disconnect();
                // Disabled at once. onBleServicesDiscovered or a CONNECTED state change enables it
                // again.
                mViewDisconnect.setEnabled(false);
                // Scanning is restarted right after the disconnect call, without waiting for a
                // state callback.
                mSRMManager.bleRestartScanning();
            }
        });

        if (mBleTestController.getActiveDevice() != null) {
            mViewDisconnect.setEnabled(true);
        } else {
            mViewDisconnect.setEnabled(false);
        }
    }

    private void initExportDbBtn() {
        mViewExportDb = (CustomTextView) mRootView.findViewById(R.id.text_export_db);

        mViewExportDb.setOnClickListener(
                v -> DatabaseExporter.exportDb(getActivity())
        );
    }

    private void initImportDbBtn() {
        mViewImportDb = (CustomTextView) mRootView.findViewById(R.id.text_import_db);

        mViewImportDb.setOnClickListener(
                v -> DatabaseExporter.importDb(getActivity())
        );
    }

    /**
     * Adds one row per BleScanPower value, reusing the video quality item layout, and marks the
     * stored choice. If the preference lookup gives null, no rows are added at all.
     */
    private void initBleScanPower(LayoutInflater inflater) {
        mLayoutScanPower = (LinearLayout) mRootView.findViewById(R.id.layout_ble_scan_power);

        // LOW's type is passed as the fallback when no scan power has been stored.
        BleScanPower selectedScanPower = PrefUtils.getBleScanPower(getActivity(), BleScanPower.LOW.mType);
        if (selectedScanPower == null) {
            return;
        }

        for (BleScanPower scanPower : BleScanPower.values()) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.item_video_quality, mLayoutScanPower, false);
            TextView text = (TextView) item.findViewById(R.id.text_video_quality);
            text.setText(scanPower.mName);

            final ViewGroup layoutSelected = (ViewGroup) item.findViewById(R.id.layout_video_quality_selected);
            // Selecting during the build also writes the preference and restarts scanning. Each
            // creation of the view therefore reapplies the stored power to the scanner.
            if (scanPower == selectedScanPower) {
                selectBleScanPower(scanPower, layoutSelected);
            }

            final BleScanPower finalPower = scanPower;
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectBleScanPower(finalPower, layoutSelected);
                }
            });

            mLayoutScanPower.addView(item);
        }
    }

    /**
     * Moves the marker to the tapped row and saves the choice. It then gives the scanner settings
     * for that power and stops and restarts scanning, in that order, so the restarted scan runs
     * after the new settings are set.
     */
    private void selectBleScanPower(BleScanPower selected, ViewGroup layoutSelected) {
        if (mSelectedScanPower != null) {
            mSelectedScanPower.setVisibility(View.INVISIBLE);
        }

        layoutSelected.setVisibility(View.VISIBLE);
        mSelectedScanPower = layoutSelected;

        PrefUtils.setBleScanPower(getActivity(), selected);

        BleScanner bleScanner = BleScanner.getInstance(getActivity());
        bleScanner.initScanSettings(selected);
        bleScanner.stopScanUI();
        mSRMManager.bleRestartScanning();
    }

    private void initAutomatedTest() {
        mViewAutomatedTest = (TextViewSetting) mRootView.findViewById(R.id.view_automated_test);
        mViewAutomatedTest.showArrow(true);

        mViewAutomatedTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap calls restart on the shared TestAutomation instance. Nothing here
                // tracks whether a run is already in progress.
                TestAutomation.getInstance(getActivity()).restart();
            }
        });
    }

    private void initCheckDownloadSpeed() {
        mViewCheckDownloadSpeed = (TextViewSetting) mRootView.findViewById(R.id.view_check_download_speed);
        mViewCheckDownloadSpeed.showArrow(true);

        mViewCheckDownloadSpeed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only arms the connect gate. No connection starts until a scanned device also
                // passes the RSSI check in checkForScreenAndRssi.
                mIsAllowedToConnect = true;
            }
        });
    }

    private void initCalibrateBtn() {
        mViewCalibrate = (TextViewSetting) mRootView.findViewById(R.id.view_calibrate);
        mViewCalibrate.showArrow(true);

        mViewCalibrate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CalibrationActivity.class);
                // CalibrationActivity is started with the auto_continue extra set to true.
                intent.putExtra("auto_continue", true);
                startActivity(intent);
                setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
            }
        });
    }

    /**
     * Loads the calibration tests once, when the view is built, and shows them with a vertical
     * LinearLayoutManager. The list is not reloaded on resume.
     */
    private void initCalibrationTests() {
        mRecyclerCalibrationTests = (RecyclerView) mRootView.findViewById(R.id.recycler_calibration_tests);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerCalibrationTests.setLayoutManager(llm);

        TestDatabaseManager testDbManager = TestDatabaseManager.getInstance(getActivity());
        ArrayList<TestCalibration> tests = testDbManager.getCalibrationTests();

        CalibrationTestView.CalibrationTestListener listener = new CalibrationTestView.CalibrationTestListener() {

            @Override
            public void onTestClick(TestCalibration test) {
                // Clicking a test does nothing
            }
        };

        CalibrationTestAdapter adapter = new CalibrationTestAdapter(getActivity(), tests, listener);
        mRecyclerCalibrationTests.setAdapter(adapter);
    }

    /**
     * Leaves the field as it is when no name is stored.
     */
    private void setDeviceNameText() {
        String deviceName = PrefUtils.getTestDeviceName(getActivity());
        if (deviceName != null) {
            mViewTestDeviceName.setText(deviceName);
        }
    }

    /**
     * BASE FRAGMENT SETTINGS LISTENERS
     */
    @Override
    public void updateContent() {
        // Refills the device name from preferences. initTestDeviceName sets up only the listeners
        // and never fills the text.
        setDeviceNameText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every listener registered here is removed in onPause, so BLE callbacks reach the
        // fragment only while it is resumed.
        mBleTestController.registerBleConnStateListener(this);
        mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.registerBleSessionListener(mBleSessionListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the gate means that leaving the screen withdraws any pending permission to
        // connect automatically.
        mIsAllowedToConnect = false;
        mBleTestController.unregisterBleConnStateListener(this);
        mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.unregisterBleSessionListener(mBleSessionListenerAdapter);
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * BLE Scan Listener Adapter
     */
    private BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {

        @Override
        public void onBleDeviceFound(BleDevice device) {
            checkForScreenAndRssi(device);
        }

        @Override
        public void onBleDeviceUpdate(BleDevice device) {
            checkForScreenAndRssi(device);
        }

        // Runs for each found or updated device unless the BLE manager reports CONNECTED. It
        // computes an RSSI threshold from calibration data and connects only when the gate is
        // armed and the device's reading check passes. Every device that gets past the CONNECTED
        // check is then passed to checkForTestFrameworkSrm.
        private void checkForScreenAndRssi(BleDevice device) {
            // No connect attempt or framework check is made while a connection is already up.
            if (mBleManager.getBleState() == BleConnectionState.CONNECTED) {
                return;
            }

            int thresholdRssiValue = mSRMManager.getCalibrationRssiValue(device, 5);
            boolean isLastRssiBelowCalibrated = device.wasBelowValueXTimes(thresholdRssiValue, 1);
            // Both conditions are required: an armed gate with a reading above the threshold does
            // not connect, and neither does a low reading without the gate.
            if (mIsAllowedToConnect && isLastRssiBelowCalibrated) {
                mSRMManager.connectToBleDevice(device, true);
            }
            mSRMManager.checkForTestFrameworkSrm(device, true);
        }
    };

    @Override
    public void onBleServicesFailed(boolean isForced) {
        // Not used
    }

    @Override
    public void onBleServicesDiscovered() {
        // BleTestController reports the CONNECTED state by this call, not by a state change
        mViewDisconnect.setEnabled(true);
    }

    @Override
    public void onBleEnableNotificationSuccess(BleConfig.BleCharacteristicType type) {
        // Not used
    }

    @Override
    public void onBleEnableNotificationFailed(BleConfig.BleCharacteristicType type) {
        // Not used
    }

    /**
     * BLE Property Listener Adapter
     */
    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {

        // Chains the steps after a connect. Version properties lead to a state-and-properties
        // request, generic properties lead to a session open request, and any other property list
        // is ignored.
        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType propertyList) {
            if (propertyList == BlePropertyListType.VERSION_PROPERTIES) {
                mSRMManager.requestStateAndProperties();
            } else if (propertyList == BlePropertyListType.GENERIC_PROPERTIES) {
                mBleManager.requestOpenSession();
            }
        }
    };

    /**
     * BLE Session Listener Adapter
     */
    private BleSessionListenerAdapter mBleSessionListenerAdapter = new BleSessionListenerAdapter() {

        // Turns an opened session into database records and then opens the audio synchronisation
        // screen for that session.
        @Override
        public void onBleOpenSessionSuccess(int numSessions, int handle, int requestCode) {
            SrmSession srmSession = mSRMManager.createDbSession(handle, SessionType.DEFAULT, true);
            // If no session record could be created, nothing is saved, the connection state is not
            // set, and no screen is opened.
            if (srmSession == null) {
                return;
            }

            // The session is stored as already finished, with no time subtracted, before the
            // recording that refers to its id is created.
            srmSession.setSubtractTimeMs(0);
            srmSession.setStateEnum(SessionState.FINISHED);
            mDbManager.saveSrmSession(srmSession);

            SrmRecording srmRecording = mSRMManager.createDbRecording(srmSession.getId(), RecordingType.VIDEO);
            srmRecording.setBeginTs(0);
            // Begin 0 and end Integer.MAX_VALUE give the recording the widest non-negative int
            // time range.
            srmRecording.setEndTs(Integer.MAX_VALUE);
            srmRecording.setStateEnum(RecordingState.TO_BE_DOWNLOADED);
            // The video path comes from the recording's added date and the MP4 file config. It is
            // set after createDbRecording and before the save.
            srmRecording.setVideoPath(FileUtils.getFile(srmRecording.getDateAdded(), FileConfig.VIDEO_MP4).getPath());
            mDbManager.saveSrmRecording(srmRecording);
            // The connection state is set only after both records are saved, just before the sync
            // screen starts.
            mSRMManager.setConnectionState(SrmConnectionState.CONNECTED);

            Intent intent = new Intent(getActivity(), SynchronizeAudioActivity.class);
            intent.putExtra("session_id", srmSession.getId());
            startActivity(intent);
        }
    };

    /**
     * BLE CONN STATE LISTENER
     */
    @Override
    public void onBleConnectionStateChanged(BleConnectionState state, int error) {
        // Any state other than CONNECTED disables the row, whatever the error code.
        if (state == BleConnectionState.CONNECTED) {
            mViewDisconnect.setEnabled(true);
        } else {
            mViewDisconnect.setEnabled(false);
        }
    }




    /**
     * NEW INSTANCE OF THIS FRAGMENT
     */
    public static TestFrameworkFragment newInstance() {
        // An empty Bundle is attached so that getArguments returns a non-null value.
        Bundle args = new Bundle();

        TestFrameworkFragment fragment = new TestFrameworkFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
