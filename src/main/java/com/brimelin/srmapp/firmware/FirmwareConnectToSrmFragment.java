package com.brimelin.srmapp.firmware;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.srm.adapter.UserInteractionListenerAdapter;
import com.brimelin.srmapp.srm.listener.SrmConnectionStateListener;
import com.brimelin.srmapp.synchronize.ConnectToSrmFragment;
import com.brimelin.srmapp.utils.DialogUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an implementation of {@link ConnectToSrmFragment} specifically for the
 * {@link FirmwareInstallActivity}. It implements {@link SrmConnectionStateListener} to listen
 * for changes in the SRM connection state.
 */
public class FirmwareConnectToSrmFragment extends ConnectToSrmFragment
        implements SrmConnectionStateListener {


    /** Devices for which the wrong SRM dialog has already been shown. */
    private List<Long> mDeviceIdsCancelled = new ArrayList<>();
    /** Whether a device state request is pending. */
    private boolean mIsRequestingState = false;
    /** ID of the SRM device that will be connected to. */
    private int mSrmDeviceId;
    /** Dialog that is visible in front of the fragment. */
    private AlertDialog mVisibleDialog;

    /**
     * {@inheritDoc}
     *
     * Makes a check if the device should be connected to directly or if the device is under the
     * cancelled devices.
     */
    @Override
    protected void connectToDevice(BleDevice bleDevice) {
        // The RSSI result is computed before the permission check, but it is used only when
        // connecting is allowed.
        SRMManager.RssiCheckType rssiCheckType = mSRMManager.checkRssiToConnect(bleDevice, true, mRssiThresholdOffset);
        if (mIsAllowedToConnect) {
            if (rssiCheckType == SRMManager.RssiCheckType.ALLOWED_TO_CONNECT) {
                // Connect to SRM
                mSRMManager.connectToBleDevice(bleDevice, true);
            } else if (rssiCheckType == SRMManager.RssiCheckType.CONFIRM_CONNECT) {
                // Each device ID gets the wrong-SRM dialog at most once. The list is never cleared
                // here, so later CONFIRM_CONNECT scans of that device do nothing for the
                // fragment's lifetime.
                if (!mDeviceIdsCancelled.contains(bleDevice.getDeviceId())) {
                    mDeviceIdsCancelled.add(bleDevice.getDeviceId());
                    showWrongSrmError();
                }
            }
        }

        // Runs for every scanned device, whether or not a connection was attempted above.
        mSRMManager.checkForTestFrameworkSrm(bleDevice, true);
    }

    /**
     * Shows a non-cancelable dialog about an unexpected SRM issue, and OK restarts BLE scanning.
     * It is skipped while the fragment is not visible. It is not stored in mVisibleDialog, so it
     * can appear on top of a clear dialog.
     */
    private void showResetSrmDialog() {
        if (!isVisible()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.unexpected_srm_issue_title)
                .setMessage(R.string.unexpected_srm_issue_msg)
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mSRMManager.bleRestartScanning(true);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Displays a dialog with a warning about clearing the SRM.
     * On user interaction, open the dialog to show the possibility to clear the SRM.
     */
    private void showClearSrmWarning() {
        if (!isVisible()) {
            return;
        }
        // Only one clear dialog at a time. A repeated RECORDING state read while the warning or
        // the clear dialog is showing does nothing.
        if (mVisibleDialog != null && mVisibleDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.clear_srm_title)
                .setMessage(R.string.clear_srm_msg)
                .setCancelable(false).setPositiveButton(R.string.clear_srm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showClearMicDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel disconnects before leaving the page, so the SRM link does not
                        // outlive this step.
                        mSRMManager.bleDisconnect();
                        getActivity().onBackPressed();
                    }
                });

        mVisibleDialog = alertDialogBuilder.create();
        mVisibleDialog.show();
    }

    /**
     * Displays the final dialog that is used to request the user for permission to clear
     * the SRM.<p>
     *
     * On user interaction, start a BLE request to clear the SRM.
     */
    private void showClearMicDialog() {
        if (!isVisible()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), DialogUtils.getStackedDialogTheme());

        alertDialogBuilder.setMessage(R.string.clear_mic_message)
                .setTitle(R.string.clear_srm)
                .setCancelable(false)
                .setPositiveButton(R.string.do_continue, (dialog, which) -> {
                    mBleManager.requestClear();
                })
                .setNegativeButton(
                        R.string.cancel, (dialog, which) -> {
                            mSRMManager.bleDisconnect();
                            getActivity().onBackPressed();
                        }
                );

        // Overwrites the warning's reference, so the guard in showClearSrmWarning now tracks this
        // dialog instead.
        mVisibleDialog = alertDialogBuilder.create();
        mVisibleDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Saved state wins over arguments. With neither, the ID keeps its default of 0, not -1.
        if (savedInstanceState != null) {
            mSrmDeviceId = savedInstanceState.getInt("srm_device_id");
        } else if (bundle != null) {
            mSrmDeviceId = bundle.getInt("srm_device_id", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Relies on super.onCreateView having set mViewSrmSearch and mRootView.
        mViewSrmSearch.showStartingSearchAtIdle(true);
        mViewSrmSearch.showContinueConnecting(true);

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putInt("srm_device_id", mSrmDeviceId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are only registered while resumed and are removed in onPause. checkConnection
        // runs after registering, so the state response reaches the adapters.
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.registerUserInteractionListener(mUserInteractionListenerAdapter);
        checkConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Deregister all listeners
        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
        mSRMManager.unregisterUserInteractionListener(mUserInteractionListenerAdapter);
    }

    @Override
    public void setConnectionState(SrmConnectionState previousState,
                                   SrmConnectionState state,
                                   boolean isReadyToRecord,
                                   BleDevice bleDevice) {
        super.setConnectionState(previousState, state, isReadyToRecord, bleDevice);

        // Any state other than CONNECTED disables the next step. Only a non-RECORDING state read
        // enables it again.
        if (state != SrmConnectionState.CONNECTED) {
            enableNextStep(false);
        }
    }

    /**
     * {@inheritDoc}
     *
     * If visible, a delayed Runnable will run to check if the SRM is still connected.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (mViewSrmSearch != null) {
                mViewSrmSearch.showContinueConnecting(true);
            }
            // The check runs 200 ms later on HANDLER. If it overlaps the check from onResume,
            // mIsRequestingState keeps a second state request from being sent.
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnection();
                }
            }, 200);
        }
    }

    /**
     * Checks the connection of the SRM.
     *
     * If the expected SRM is not connected, disconnects and restarts scanning.
     */
    private void checkConnection() {
        // Get states
        BleConnectionState bleConnectionState = mBleManager.getBleState();
        SrmDevice lastDevice = mSRMManager.getActiveDevice();

        // While CONNECTING nothing happens. The check is repeated on the next onResume or
        // visibility change.
        if (bleConnectionState == BleConnectionState.CONNECTING) {
            // Wait until complete connection has been set
        } else if (bleConnectionState == BleConnectionState.CONNECTED
                && lastDevice != null && lastDevice.getId() == mSrmDeviceId) {
            // Check if firmware is already up to date
            if (FirmwareUtils.isFirmwareUpToDate(getActivity(), lastDevice)) {
                showAlreadyUpToDate();
            } else if (!mIsRequestingState) {
                mIsRequestingState = true;
                mBleManager.requestState();
            }
        } else {
            // This covers a different device, a null active device, or no BLE connection: drop the
            // link and scan again.
            mSRMManager.bleDisconnect();
            mSRMManager.bleRestartScanning();
        }
    }

    /**
     * Displays a dialog the firmware is already up to date, and forces the user to go back on
     * user interaction.
     */
    private void showAlreadyUpToDate() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.firmware_already_up_to_date_title)
                .setMessage(R.string.firmware_already_up_to_date_msg)
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().onBackPressed();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Displays a dialog that warns the user that the SRM is incorrect, and to go back if the SRM
     * is wrong.
     */
    private void showWrongSrmError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.firmware_update_incorrect_srm_title)
                .setMessage(R.string.firmware_update_incorrect_srm_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mSRMManager.bleDisconnect();
                        mSRMManager.bleRestartScanning();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected int getRssiThresholdOffset() {
        // Raises the inherited offset by 10, e.g. an inherited 5 becomes 15. This value is passed
        // to checkRssiToConnect.
        return super.getRssiThresholdOffset() + 10;
    }

    /**
     * Creates a new instance of the fragment for the given SRM device.
     * @param srmDeviceId The ID of the SRM device to install the firmware on.
     */
    public static FirmwareConnectToSrmFragment newInstance(int srmDeviceId) {
        // The key "srm_device_id" must match the one read in onCreate and written in
        // onSaveInstanceState.
        Bundle bundle = new Bundle();
        bundle.putInt("srm_device_id", srmDeviceId);

        FirmwareConnectToSrmFragment fragment = new FirmwareConnectToSrmFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /*
     * LISTENER ADAPTER DEFINITIONS
     */

    /**
     * Listens to user interaction requests coming from the SRM.
     */
    private UserInteractionListenerAdapter mUserInteractionListenerAdapter = new UserInteractionListenerAdapter() {
        @Override
        public void onShowIdleWithSessionsDialog(boolean isFirstIdleResponse) {
            // Re-selects the active session on the SRM by its handle. Nothing is sent when there
            // is no active session.
            SrmSession activeSession = mSRMManager.getActiveSession();
            if (activeSession != null) {
                int srmHandle = activeSession.getSrmHandle();
                mBleManager.requestSetSession(srmHandle);
            }
        }

        @Override
        public void onShowResetSrmDialog() {
            // In test mode the error goes to the test controller instead of showing a dialog.
            if (mTestController.isTestModeEnabled()) {
                mTestController.requestSendError();
            } else {
                showResetSrmDialog();
            }
        }
    };

    /**
     * Class that listens to any callbacks from the Bluetooth regarding device state.
     */
    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateReadSuccess(BleDeviceState bleDeviceState, int requestId) {
            // Cleared first, so a later checkConnection may request the state again.
            mIsRequestingState = false;
            // A recording SRM must be cleared before continuing. Any other state marks the SRM
            // ready and enables the next step.
            if (bleDeviceState == BleDeviceState.RECORDING) {
                showClearSrmWarning();
            } else {
                mViewSrmSearch.setBleStatus(R.string.ble_state_connected);
                mViewSrmSearch.setBleStatusColor(R.color.srm_blue);
                mViewSrmSearch.showContinueConnecting(false);
                mSRMManager.setConnectionState();

                enableNextStep(true);
            }
        }

        @Override
        public void onBleStateReadFailed(int requestId) {
            mIsRequestingState = false;
        }

        @Override
        public void onBleStateWriteFailed(BleError bleError, int requestId) {
            // A failed state write leads to the reset dialog, whose OK restarts scanning.
            showResetSrmDialog();
        }
    };

    /**
     * Listens to response from BLE properties.
     */
    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType listType) {
            // Make sure we are still connected to this SRM
            SrmDevice lastDevice = mSRMManager.getActiveDevice();
            // Properties may arrive for a device other than mSrmDeviceId, or with no active
            // device, and both count as the wrong SRM.
            if (lastDevice == null || mSrmDeviceId != lastDevice.getId()) {
                showWrongSrmError();
            } else {
                // Check if firmware is already up to date
                if (FirmwareUtils.isFirmwareUpToDate(getActivity(), lastDevice)) {
                    showAlreadyUpToDate();
                } else {
                    mBleManager.requestState();
                }
            }
        }

        @Override
        public void onBleGetPropertiesFailed(BlePropertyListType listType) {
            showBleCommunicationError();
        }
    };
}
