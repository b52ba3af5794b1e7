/*
 * Settings page that shows the firmware status of the last connected SRM and offers to install an
 * update. On every resume, updateContent reads the last connected device and asks FirmwareUtils
 * whether its firmware is current. It then fills in the title, version and notes, and shows the
 * install button only when an update is needed. Tapping install closes the device's active
 * sessions and starts FirmwareInstallActivity, passing the device ID under "srm_device_id". On
 * phones, the hosting activity then finishes itself.
 */
package com.brimelin.srmapp.firmware;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.settings.BaseFragmentSettingsBle;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;

/**
 * The fragment that handles firmware updates.
 */
public class FirmwareFragment extends BaseFragmentSettingsBle {

    /** Logo view of SRM firmware. */
    private ImageView mViewLogo;
    /** Title of the firmware. */
    private TextView mViewSrmTitle;
    /** Version of the firmware. */
    private TextView mViewSrmVersion;
    /** Description of the firmware. */
    private TextView mViewSrmDescription;
    /** Description that there is no connection. */
    private TextView mViewNotConnected;
    /** Button to start the firmware installation. */
    private TextView mViewInstallFirmware;
    /** Layout containing the firmware info. */
    private LinearLayout mLayoutFirmwareInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is the base class field, so the view lookups below and the value returned at
        // the end both refer to this inflated layout.
        mRootView = inflater.inflate(R.layout.fragment_firmware, container, false);

        mLayoutFirmwareInfo = (LinearLayout) mRootView.findViewById(R.id.layout_firmware_info);
        mViewLogo = (ImageView) mRootView.findViewById(R.id.img_srm_firmware_logo);
        mViewSrmTitle = (TextView) mRootView.findViewById(R.id.text_srm_title);
        mViewSrmVersion = (TextView) mRootView.findViewById(R.id.text_srm_version);
        mViewSrmDescription = (TextView) mRootView.findViewById(R.id.text_srm_description);

        mViewNotConnected = (TextView) mRootView.findViewById(R.id.text_firmware_not_connected);
        mViewInstallFirmware = (TextView) mRootView.findViewById(R.id.text_install_firmware);
        mViewInstallFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrmDevice latestDevice = mSRMManager.getLastConnectedDevice();
                // The ID stays -1 when no device has been recorded. FirmwareInstallActivity
                // finishes at once for any negative ID, so the tap then only closes sessions for
                // -1 and no install steps are shown.
                int deviceId = -1;

                if (latestDevice != null) {
                    deviceId = latestDevice.getId();
                }

                // Clear all active sessions
                closeActiveSessions(deviceId);

                // Go to the firmware installation page
                Intent launchFirmwareInstall = new Intent(getActivity(), FirmwareInstallActivity.class);
                // FirmwareInstallActivity reads this same key, defaulting to -1 when it is absent.
                launchFirmwareInstall.putExtra("srm_device_id", deviceId);
                startActivity(launchFirmwareInstall);
                setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);

                // On phones, finishing here means the settings activity is not left underneath the
                // install flow.
                if (DeviceUtils.isPhone(getActivity())) {
                    getActivity().finish();
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    @Override
    public void updateContent() {
        SrmDevice latestDevice = mSRMManager.getLastConnectedDevice();

        // Starting from an empty string means the version line is still formatted, with an empty
        // version, when no device is known.
        String firmwareVersion = "";
        if (latestDevice != null) {
            firmwareVersion = latestDevice.getFirmwareVersion();
            latestDevice.getBuildVersion();
        }

        // latestDevice may be null here, and it is passed on as it is.
        if (FirmwareUtils.isFirmwareUpToDate(getActivity(), latestDevice)) {
            mViewSrmTitle.setText(R.string.firmware_up_to_date);
            mViewSrmVersion.setText(getString(R.string.firmware_version, firmwareVersion));
            mViewSrmDescription.setText(R.string.firmware_update_notes);

            mViewInstallFirmware.setVisibility(View.INVISIBLE);
        } else {
            mViewSrmTitle.setText(R.string.srm_firmware_update);
            mViewSrmVersion.setText(getString(R.string.firmware_version, firmwareVersion));
            mViewSrmDescription.setText(R.string.firmware_update_notes);

            mViewInstallFirmware.setVisibility(View.VISIBLE);
        }

        // Whether or not a device was found, the not-connected text is hidden and the firmware
        // info is shown.
        mViewNotConnected.setVisibility(View.INVISIBLE);
        mLayoutFirmwareInfo.setVisibility(View.VISIBLE);
    }


    /**
     * Creates a new instance of the firmware settings page.
     */
    public static FirmwareFragment newInstance() {
        // The argument bundle is empty; the fragment gets all of its data from mSRMManager at
        // display time.
        Bundle args = new Bundle();

        FirmwareFragment fragment = new FirmwareFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
