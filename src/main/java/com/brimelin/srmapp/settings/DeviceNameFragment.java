/*
 * Lets the user rename the last connected SRM over BLE. A save starts when the name field loses
 * focus while holding non-empty text, and the Done key, keyboard close and canGoBack all clear
 * focus to trigger it. When the set-name request succeeds, the fragment re-reads the stored device
 * and asks for the SSID. The SSID reply hides the progress, reports the new name to the listener
 * and, once canGoBack has run, closes the screen. Failures hide the progress and reload the field
 * through updateContent.
 */
package com.brimelin.srmapp.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.utils.InputUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.view.CustomEditText;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceNameFragment extends BaseFragmentSettingsBle {
    private SrmDevice mDevice;
    private TextView mViewInfo;
    private CustomEditText mViewDeviceName;
    private RelativeLayout mProgress;
    /**
     * The name last sent to the device, kept until the SSID reply so the listener gets the value
     * the user typed.
     */
    private String mNewDeviceName;
    private DeviceNameChangeListener mListener;
    /**
     * Set by canGoBack and not reset in this class, so every later SSID reply also triggers a back
     * press.
     */
    private boolean mOnBackPressed = false;

    public static DeviceNameFragment newInstance() {
        Bundle args = new Bundle();

        DeviceNameFragment fragment = new DeviceNameFragment();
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
        mRootView = inflater.inflate(R.layout.fragment_device_name, container, false);

        mViewDeviceName = mRootView.findViewById(R.id.text_srm_device_name);
        mViewDeviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focus listener sends no request if no stored device was loaded, and none for
                // an empty field, so clearing the text never sends an empty name.
                if (!hasFocus && mDevice != null) {
                    String newName = mViewDeviceName.getText().toString();
                    if (!TextUtils.isEmpty(newName)) {
                        // The progress stays visible until the SSID reply or one of the failure
                        // callbacks hides it.
                        mProgress.setVisibility(View.VISIBLE);
                        mNewDeviceName = newName;
                        mBleManager.requestSetName(newName);
                    }
                }
            }
        });
        mViewDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clearing focus fires the focus listener above, which is what actually sends
                    // the save request.
                    mViewDeviceName.clearFocus();
                    //hide keyboard
                    InputUtils.hideSoftKeyboard(getActivity());
                }
                // Returning false lets the default editor-action handling still run.
                return false;
            }
        });
        mViewDeviceName.setOnKeyboardCloseListener(new CustomEditText.OnKeyboardClose() {
            @Override
            public void onKeyboardClose() {
                mViewDeviceName.clearFocus();
            }
        });

        // The field's current filters are kept and the alphanumeric filter is inserted at index 0,
        // ahead of them.
        ArrayList<InputFilter> filterList = new ArrayList<>(Arrays.asList(mViewDeviceName.getFilters()));
        filterList.add(0, new AlphaNumericInputFilter());
        InputFilter[] inputFilters = filterList.toArray(new InputFilter[filterList.size()]);
        mViewDeviceName.setFilters(inputFilters);

        mViewInfo = mRootView.findViewById(R.id.text_srm_device_name_info);
        mProgress = mRootView.findViewById(R.id.progress_saving_name);
        return mRootView;
    }

    private void setDeviceNameText() {
        if (mDevice != null && mDevice.getName() != null) {
            mViewDeviceName.setText(mDevice.getName());
            // Moves the caret to the end of the loaded name.
            mViewDeviceName.setSelection(mViewDeviceName.getText().length());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered here and removed in onPause, so BLE replies arriving while
        // paused are not delivered to this screen.
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
    }

    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBleSetDeviceNameSuccess(String deviceName) {
            // Re-reads the stored device so that canGoBack compares the field against the device
            // as it is now stored.
            mDevice = PrefUtils.getLastConnectedSrm(getActivity());
            // The SSID request is a second step, and only its reply ends the save sequence.
            mBleManager.requestSSID();
        }

        @Override
        public void onBleGetSSIDSuccess(String ssid) {
            mProgress.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onNameChanged(mNewDeviceName);
            }
            //Go back to settings overview
            if (mOnBackPressed){
                // Runs only after canGoBack has set the flag; when the name differed, canGoBack
                // returned false, so the screen is left here instead.
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onBleSetPropertyFailed(BleConfig.BleCommandType failedCommand) {
            mProgress.setVisibility(View.GONE);
            //Set the fields according to what is set in the last connected SRM
            if (failedCommand == BleConfig.BleCommandType.SET_DEVICE_NAME) {
                // Reloads the field from the stored device, replacing the name that failed to
                // save.
                updateContent();
            }
        }

        @Override
        public void onBleGetPropertyFailed(BleConfig.BleCommandType failedCommand) {
            mProgress.setVisibility(View.GONE);
            //Set the fields according to what is set in the last connected SRM
            if (failedCommand == BleConfig.BleCommandType.SET_DEVICE_NAME || failedCommand == BleConfig.BleCommandType.GET_SSID) {
                updateContent();
            }
        }
    };

    @Override
    public void updateContent() {
        SrmDevice device = PrefUtils.getLastConnectedSrm(getActivity());
        mDevice = device;

        setDeviceNameText();

        BleConnectionState state = mBleManager.getBleState();
        if (state == BleConnectionState.CONNECTED) {
            mViewDeviceName.setEnabled(true);
            mViewInfo.setVisibility(View.INVISIBLE);
        } else {
            mViewDeviceName.setEnabled(false);
            mViewInfo.setVisibility(View.VISIBLE);
        }

        if (state == BleConnectionState.CONNECTING) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    public void setDeviceNameChangeListener(DeviceNameChangeListener listener) {
        mListener = listener;
    }

    /**
     * Returns true when no device is stored, the field is empty, or its text equals the stored
     * name. Clearing focus may start a save here. In that case the screen is closed later, from
     * onBleGetSSIDSuccess.
     */
    @Override
    public boolean canGoBack() {
        // The flag is set on every call, before the comparison and whatever its result.
        mOnBackPressed = true;
        boolean isUnchanged = true;
        if (mViewDeviceName != null) {
            // This may send a save through the focus listener before the text is compared below.
            mViewDeviceName.clearFocus();
            //hide keyboard
            InputUtils.hideSoftKeyboard(getActivity());
            String deviceName = mViewDeviceName.getText().toString();
            // For a stored name "SRM1", field text "SRM2" gives false, while "SRM1" or an empty
            // field gives true.
            isUnchanged = mDevice == null || TextUtils.isEmpty(deviceName) || deviceName.equals(mDevice.getName());
        }
        return isUnchanged;
    }

    public interface DeviceNameChangeListener {
        void onNameChanged(String newDeviceName);
    }
}
