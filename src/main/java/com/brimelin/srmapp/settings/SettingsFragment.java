/*
 * Builds the settings list for the last connected device and keeps its rows in step with device,
 * BLE and preference state. onCreateView finds and styles each row, then wires taps either to an
 * inline settings pane or to a separate screen, depending on the split-screen check; calibration
 * and the audio sync resume instead start their own activities for a result. updateContent shows
 * or hides the device rows depending on whether a last connected device exists. The battery row is
 * refreshed again whenever the BLE listener, registered only between onResume and onPause, reports
 * a level or a timeout. Forgetting a device, after a confirmation dialog, closes its sessions,
 * clears the stored device, disconnects and restarts scanning.
 */
package com.brimelin.srmapp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.calibration.CalibrationActivity;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.syncall.SyncAllAudioActivity;
import com.brimelin.srmapp.utils.BatteryUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.utils.StringUtils;
import com.brimelin.srmapp.view.TextViewSetting;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends BaseFragmentSettings {

    /**
     * Request code for the calibration activity; a RESULT_OK reply makes the host activity go
     * back, see onActivityResult.
     */
    public static final int REQUEST_CALIBRATION_COMPLETE = 100;

    private TextView mViewForgetDevice;
    private TextViewSetting mViewDeviceName;
    private TextViewSetting mViewFirmware;
    private TextViewSetting mViewBattery;
    private TextViewSetting mViewStatus;
    private TextViewSetting mViewSerialNr;
    private TextViewSetting mViewVideoQuality;
    private TextViewSetting mViewMultiUser;
    private TextViewSetting mViewAbout;
    private TextViewSetting mViewLicense;
    private TextViewSetting mViewPrivacy;
    private TextViewSetting mViewAdvanced;
    private TextViewSetting mViewCalibrate;
    private TextViewSetting mViewTestFramework;
	private TextViewSetting mViewLastKnownAudio;

    /**
     * Screen type last passed to setSettingSelected, kept so the highlight can be reapplied once
     * onCreateView has found the rows, because calls made before that find every row field still
     * null.
     */
    private SettingsActivity.SettingsScreenType mSelectedScreenType;

    /**
     * Row currently highlighted by this fragment; the private setSettingSelected clears it before
     * highlighting another, so this fragment keeps at most one row selected at a time.
     */
    private TextViewSetting mViewSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mViewDeviceName = mRootView.findViewById(R.id.view_setting_device_name);
        mViewDeviceName.showValue(true);
        mViewDeviceName.showArrow(true);

        mViewFirmware = mRootView.findViewById(R.id.view_setting_firmware);
        mViewFirmware.showValue(true);
        mViewFirmware.showArrow(true);
        mViewBattery = mRootView.findViewById(R.id.view_setting_battery);
        mViewBattery.showValue(true);
        mViewStatus = mRootView.findViewById(R.id.view_setting_status);
        mViewStatus.showValue(true);
        mViewSerialNr = mRootView.findViewById(R.id.view_setting_serialnr);
        mViewSerialNr.showValue(true);
        mViewVideoQuality = mRootView.findViewById(R.id.view_setting_video_quality);
        mViewVideoQuality.showValue(true);
        mViewVideoQuality.showArrow(true);
        mViewAbout = mRootView.findViewById(R.id.view_setting_about);
        mViewAbout.showArrow(true);
        mViewLicense = mRootView.findViewById(R.id.view_setting_license);
        mViewLicense.showArrow(true);
        mViewPrivacy = mRootView.findViewById(R.id.view_setting_privacy);
        mViewPrivacy.showArrow(true);
        mViewCalibrate = mRootView.findViewById(R.id.view_calibrate);
        mViewCalibrate.showArrow(true);
        mViewAdvanced = mRootView.findViewById(R.id.view_setting_advanced);
        mViewAdvanced.showArrow(true);

        mViewTestFramework = mRootView.findViewById(R.id.view_setting_test_framework);
        mViewTestFramework.showArrow(true);

        mViewMultiUser = mRootView.findViewById(R.id.view_setting_multi_user);
        mViewMultiUser.showArrow(true);
		
		mViewLastKnownAudio = mRootView.findViewById(R.id.view_sync_last_known);
        mViewLastKnownAudio.showArrow(true);

        // Here the advanced row is only ever made visible, never hidden; updateContent later sets
        // it both ways from the same preference.
        boolean showAdvancedSettings = PrefUtils.getShowAdvancedSettings(getActivity());
        if (showAdvancedSettings) {
            mViewAdvanced.setVisibility(View.VISIBLE);
        }

        mViewDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.DEVICE_NAME);
            }
        });

        mViewFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.FIRMWARE_UPDATE);
            }
        });

        mViewVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.VIDEO_QUALITY);
            }
        });

        mViewMultiUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.MULTI_USER);
            }
        });

        mViewAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.ADVANCED);
            }
        });

        mViewAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.ABOUT);
            }
        });


        mViewLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.LICENSE);
            }
        });


        mViewPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.PRIVACY);
            }
        });

        mViewCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalibration();
            }
        });
		
        // The sync row uses a listener held in a field rather than an inline class; field
        // initializers run during construction, so it is already set by the time onCreateView
        // runs.
        mViewLastKnownAudio.setOnClickListener(navigateToDownloadAudioWhereLeftOff);

        mViewTestFramework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.TEST_FRAMEWORK);
            }
        });


        mViewForgetDevice = mRootView.findViewById(R.id.text_forget_device);
        mViewForgetDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showConfirmForgetDevice();
            }
        });

        // Replays a selection that arrived before the view existed, since setSettingSelected could
        // not highlight anything then.
        if (mSelectedScreenType != null) {
            setSettingSelected(mSelectedScreenType);
        }
        return mRootView;
    }
	
	/**
	 * Every tap starts the audio sync screen in resume mode through showDownloadLastKnownAudio.
	 */
	private View.OnClickListener navigateToDownloadAudioWhereLeftOff = (View v) -> {
		showDownloadLastKnownAudio();
	};

    /**
     * Starts the sync screen with the auto_continue extra and request code 2; onActivityResult
     * tests the same literal 2, so both places must change together. The slide transition is set
     * after the activity has been started.
     */
    private void showDownloadLastKnownAudio() {
        Intent intent = new Intent(getActivity(), SyncAllAudioActivity.class);
        intent.putExtra("auto_continue", true);

        int requestCode = 2;
        startActivityForResult(intent, requestCode);

        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
    }

    /**
     * Chooses between an inline pane and a separate screen using
     * DeviceUtils.useSplitScreenForSettings; both helper paths do nothing when the host is not a
     * SettingsActivity.
     */
    private void showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType screenType) {
        if (DeviceUtils.useSplitScreenForSettings(getActivity())) {
            // Show fragment inline
            showFragment(screenType);
        } else {
            // Let the activity open it as a separate screen
            openFragment(screenType);
        }
    }

    /**
     * Closes active sessions for the last connected device before calibration starts, passing -1
     * as the id when there is no such device. The result comes back under
     * REQUEST_CALIBRATION_COMPLETE.
     */
    private void showCalibration() {
        SrmDevice device = mSRMManager.getLastConnectedDevice();
        closeActiveSessions(device != null ? device.getId() : -1);

        Intent intent = new Intent(getActivity(), CalibrationActivity.class);
        intent.putExtra("auto_continue", true);

        startActivityForResult(intent, REQUEST_CALIBRATION_COMPLETE);

        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so battery callbacks only update the rows while
        // the fragment is resumed.
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
    }

    /**
     * Deselects the previous row before selecting the new one; a null argument only deselects and
     * leaves the field pointing at the old row.
     */
    private void setSettingSelected(TextViewSetting newSelectedView) {
        if (mViewSelected != null) {
            mViewSelected.setSelected(false);
        }
        if (newSelectedView != null) {
            mViewSelected = newSelectedView;
            mViewSelected.setSelected(true);
        }
    }

    /**
     * Stores the type first so onCreateView can reapply it after the view is created. MULTI_USER
     * and any other type not listed here fall to default and leave the current highlight
     * unchanged. Before onCreateView the row fields are null, so the private overload receives
     * null and nothing is highlighted until the replay.
     */
    public void setSettingSelected(SettingsActivity.SettingsScreenType screenType) {
        mSelectedScreenType = screenType;
        switch (screenType) {
            case DEVICE_NAME:
                setSettingSelected(mViewDeviceName);
                break;
            case FIRMWARE_UPDATE:
                setSettingSelected(mViewFirmware);
                break;
            case VIDEO_QUALITY:
                setSettingSelected(mViewVideoQuality);
                break;
            case ADVANCED:
                setSettingSelected(mViewAdvanced);
                break;
            case ABOUT:
                setSettingSelected(mViewAbout);
                break;
            case LICENSE:
                setSettingSelected(mViewLicense);
                break;
            case PRIVACY:
                setSettingSelected(mViewPrivacy);
                break;
            case TEST_FRAMEWORK:
                setSettingSelected(mViewTestFramework);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the screen in the host activity's inline pane; ignored when the host is another
     * activity type.
     */
    private void showFragment(SettingsActivity.SettingsScreenType screenType) {
        if (getActivity() instanceof SettingsActivity) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            activity.showFragment(screenType);
        }
    }

    /**
     * Asks the host activity to open the screen on its own; ignored when the host is another
     * activity type.
     */
    private void openFragment(SettingsActivity.SettingsScreenType screenType) {
        if (getActivity() instanceof SettingsActivity) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            activity.openFragment(screenType);
        }
    }

    /**
     * With a last connected device, its rows are filled and shown. Battery is passed -1 so it
     * falls back to the active device's level rather than a BLE reading. Without a device, every
     * device row and the forget link are hidden. Video quality and the advanced row are refreshed
     * in both cases.
     */
    @Override
    public void updateContent() {
        SrmDevice device = mSRMManager.getLastConnectedDevice();

        if (device != null) {
            mViewDeviceName.setVisibility(View.VISIBLE);
            mViewDeviceName.setText(device.getName());

            updateFirmwareStatus();
            updateBatteryStatus(device, (short) -1);
            updateConnectionStatus(device);

            mViewSerialNr.setVisibility(View.VISIBLE);
            mViewSerialNr.setText(device.getSerialNumber());

            mViewMultiUser.setVisibility(View.VISIBLE);

            mViewForgetDevice.setVisibility(View.VISIBLE);

        } else {
            mViewDeviceName.setVisibility(View.GONE);
            mViewFirmware.setVisibility(View.GONE);
            mViewBattery.setVisibility(View.GONE);
            mViewStatus.setVisibility(View.GONE);
            mViewSerialNr.setVisibility(View.GONE);
            mViewMultiUser.setVisibility(View.GONE);
            mViewForgetDevice.setVisibility(View.GONE);
        }

        updateVideoQuality();

        boolean showAdvancedSettings = PrefUtils.getShowAdvancedSettings(getActivity());
        int showAdvancedVisibility = (showAdvancedSettings) ? View.VISIBLE : View.GONE;
        mViewAdvanced.setVisibility(showAdvancedVisibility);
    }

    /**
     * Reads the last connected device again instead of taking a parameter. When FirmwareUtils
     * reports it is not up to date, the row shows a blue circle with the text "1"; otherwise both
     * are cleared. The row is made visible either way.
     */
    private void updateFirmwareStatus() {
        SrmDevice device = mSRMManager.getLastConnectedDevice();

        if (FirmwareUtils.isFirmwareUpToDate(getActivity(), device)) {
            mViewFirmware.showBlueCircle(false);
            mViewFirmware.setText("");
        } else {
            mViewFirmware.showBlueCircle(true);
            mViewFirmware.setText("1");
        }
        mViewFirmware.setVisibility(View.VISIBLE);
    }

    /**
     * A batteryLevelBleRaw of zero or more is a reading from the BLE listener; a negative value,
     * callers pass -1, means there is none. The text is first set from -1, so a call that finds no
     * better source still replaces the previous text. Example: a callback level of 80 takes the
     * first branch and shows text built from 80, while a timeout takes the else branch and keeps
     * the -1 text unless the active device matches.
     */
    private void updateBatteryStatus(SrmDevice device, short batteryLevelBleRaw) {
        mViewBattery.setText(BatteryUtils.getRemainingBatteryText(getActivity(), (short) -1));

        if (batteryLevelBleRaw >= 0) {
            mViewBattery.setText(BatteryUtils.getRemainingBatteryText(getActivity(), batteryLevelBleRaw));
        } else {
            // Use the active device's battery level, only when it is this device.
            SrmDevice activeDevice = mSRMManager.getActiveDevice();
            // device must be non-null here; updateContent and both listener methods check it
            // before calling. The active device's level is used only when its device id matches
            // and BLE is connected or the manager reports it is ready to record.
            if (activeDevice != null && activeDevice.getDeviceId() == device.getDeviceId()) {
                BleConnectionState bleState = mBleManager.getBleState();
                mSRMManager.getSrmState();
                boolean readyToRecord = mSRMManager.isReadyToRecord();

                if (bleState == BleConnectionState.CONNECTED || readyToRecord) {
                    mViewBattery.setText(BatteryUtils.getRemainingBatteryText(getActivity(), mSRMManager.getActiveDevice()));
                }
            }
        }
        mViewBattery.setVisibility(View.VISIBLE);
    }

    /**
     * A connected BLE state takes priority over the stored date. Otherwise the last connected date
     * is shown as a short date and a short time in the default locale, with the date capitalized,
     * or the unknown text when no date is stored. If device is null and BLE is not connected, the
     * text is left as it was, but the row is still made visible.
     */
    private void updateConnectionStatus(SrmDevice device) {
        if (mBleManager.getBleState() == BleConnectionState.CONNECTED) {
            mViewStatus.setText(getString(R.string.settings_connected));
        } else if (device != null) {
            Date lastConnectedDate = device.getDateLastConnected();
            if (lastConnectedDate != null) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                String date = dateFormat.format(lastConnectedDate);
                date = StringUtils.capitalize(date);

                String time = timeFormat.format(lastConnectedDate);

                mViewStatus.setText(getString(R.string.last_connected, date, time));
            } else {
                mViewStatus.setText(getString(R.string.unknown));
            }
        }
        mViewStatus.setVisibility(View.VISIBLE);
    }


    /**
     * When no quality is stored the getter returns null, and the row keeps its previous text.
     */
    private void updateVideoQuality() {
        VideoQualityType videoQuality = PrefUtils.getVideoQuality(getActivity());
        if (videoQuality != null) {
            mViewVideoQuality.setText(videoQuality.mNameShort);
        }
    }

    /**
     * Any connection state change triggers a full refresh; the old state, new state and sensor are
     * not read.
     */
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState, BleDevice sensor) {
        updateContent();
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons dismiss it. Confirming forgets the
     * device and may then switch the tablet pane to About.
     */
    private void showConfirmForgetDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.forget_device_msg)
                .setTitle(R.string.forget_device_title)
                .setCancelable(false)
                .setPositiveButton(R.string.forget_device, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        forgetDevice();
                        openAboutOnTabletIfRequired();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sessions are closed using the id stored in preferences before resetLastConnectedDevice
     * overwrites that preference with -1. After that the device is disconnected and scanning
     * restarts.
     */
    private void forgetDevice() {
        // Close session
        SrmDevice device = PrefUtils.getLastConnectedSrm(getActivity());
        if (device != null) {
            closeActiveSessions(device.getId());
        }

        resetLastConnectedDevice();

        // Disconnect
        mSRMManager.bleDisconnect();

        // Start BLE scan
        mSRMManager.bleRestartScanning();
    }

    /**
     * Clears both the active and the last connected device in the manager, and writes -1 as the
     * stored id. updateContent then redraws the rows against the cleared state.
     */
    private void resetLastConnectedDevice() {
        // Clear the active and last connected device
        mSRMManager.setActiveDevice(null);
        mSRMManager.setLastConnectedDevice(null);
        PrefUtils.setLastConnectedSrm(getActivity(), -1);

        // Update content
        updateContent();
    }

    /**
     * Only on tablets hosted by SettingsActivity: if the split pane currently shows the device
     * name or firmware screen, it is switched to About.
     */
    private void openAboutOnTabletIfRequired() {
        if (DeviceUtils.isTablet(getActivity())) {
            if (getActivity() instanceof SettingsActivity) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                SettingsActivity.SettingsScreenType currentScreen = activity.getScreenTypeSplit();

                if (currentScreen == SettingsActivity.SettingsScreenType.DEVICE_NAME
                        || currentScreen == SettingsActivity.SettingsScreenType.FIRMWARE_UPDATE) {
                    showFragmentBasedOnDevice(SettingsActivity.SettingsScreenType.ABOUT);
                }
            }
        }
    }

    /**
     * A RESULT_OK from calibration or from the sync screen, which uses request code 2, makes the
     * host activity go back. For sync, the result is first copied onto the host activity, so the
     * screen that started it also receives RESULT_OK. Other request codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CALIBRATION_COMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().onBackPressed();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(resultCode);
                getActivity().onBackPressed();
            }
		}
	}

    /**
     * A success callback passes the BLE level straight to updateBatteryStatus; the isDummyValue
     * flag is not read. A timeout passes -1, which takes the active-device fallback. Both skip the
     * update when there is no last connected device, so updateBatteryStatus never receives a null
     * device from here.
     */
    private BlePropertyListenerAdapter mBlePropertyListenerAdapter
            = new BlePropertyListenerAdapter() {
        @Override
        public void onBleBatteryLevelSuccess(short batteryLevel, boolean isDummyValue) {
            SrmDevice device = mSRMManager.getLastConnectedDevice();
            if (device != null) {
                updateBatteryStatus(device, batteryLevel);
            }
        }

        @Override
        public void onBleBatteryLevelTimeOut(final BleDevice sensor) {
            SrmDevice device = mSRMManager.getLastConnectedDevice();
            if (device != null) {
                short defaultBatteryLevel = (short) -1;
                updateBatteryStatus(device, defaultBatteryLevel);
            }
        }
    };

    /**
     * Creates the fragment with an empty argument bundle; onCreateView does not read any
     * arguments.
     */
    public static SettingsFragment newInstance() {
        final Bundle args = new Bundle();
        final SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
