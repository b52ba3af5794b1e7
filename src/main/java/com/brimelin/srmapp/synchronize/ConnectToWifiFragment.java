/*
 * Guides the user onto the Wi-Fi network named mNetworkSSID and drives the next button through the
 * DISABLED, GO_TO_SETTINGS and GO_TO_NEXT states. A subclass calls checkWifiConnection, which asks
 * mDlManager for a connection, sets the button from the result, and starts a main-thread poll that
 * falls back to settings instructions with the SSID and password after a timeout. A broadcast
 * receiver for Wi-Fi state changes also moves the button state. The receiver and timers run only
 * while the fragment is both resumed and visible; pausing or hiding the fragment stops them, and
 * mDoCheckWifi makes a later resume restart the check.
 */
package com.brimelin.srmapp.synchronize;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.download.DataRetrievalState;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.NetworkUtils;
import com.brimelin.srmapp.utils.SRMWifiUtils;
import com.brimelin.srmapp.wifi.WifiReceiver;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ConnectToWifiFragment extends BaseFragmentStep {

    /**
     * Polling period, which is also added to mTimePassed on each tick that finds no connection.
     */
    public static final int WIFI_CHECK_INTERVAL_MS = 1000;
    public static final int WIFI_CHECK_FIRST_INTERVAL_MS = 2000;
    /**
     * The first tick comes at 2000 ms and adds 1000, and later ticks come every 1000 ms. The 12th
     * tick without a connection, at 13000 ms, brings mTimePassed to 12000 and triggers
     * GO_TO_SETTINGS.
     */
    public static final int WIFI_CHECK_TIMEOUT_MS = 12000;

    /**
     * Timer tasks run on the timer's own thread; posting to this main-looper handler moves every
     * view update onto the UI thread.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private TextView mViewWifiConnection;
    private ImageView mViewWifiSettings;
    private Timer mTimerGoToSettings, mNetworkTimer;
    private BroadcastReceiver mWifiReceiver;
    /**
     * The current button state, read by the click listener and by the polling ticks to skip
     * redundant updates.
     */
    private NextButtonState mNextButtonState = NextButtonState.DISABLED;
    /**
     * The state used whenever a check fails. It starts as DISABLED and switches to GO_TO_SETTINGS
     * once the poll times out, so later failures show the settings instructions at once.
     */
    protected NextButtonState mDefaultButtonState = NextButtonState.DISABLED;
    /**
     * Set by checkWifiConnection and never cleared in this class, so each later resume or show
     * repeats the check.
     */
    private boolean mDoCheckWifi = false;
    /**
     * Milliseconds counted by ticks that found no connection. It is reset only when a new poll
     * timer starts, and a connected tick does not clear it.
     */
    private long mTimePassed = 0;
    /**
     * Never assigned in this class. While it is null, the messages show an empty SSID and
     * password.
     */
    protected String mNetworkSSID = null;
    protected String mWifiPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateLayout(inflater, R.layout.fragment_connect_to_wifi);

        mViewWifiSettings = (ImageView) mRootView.findViewById(R.id.img_wifi_settings);
        updateWifiSettingsImage();
        mViewWifiConnection = (TextView) mRootView.findViewById(R.id.text_wifi_connection);

        mViewStepTitle.setText(R.string.connect_srm_step_2);
        setVisibilityNextStepAction(false);
        mViewNextStepAction.setText(R.string.go_to_settings);
        mViewNextStepAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In DISABLED a tap does nothing. In GO_TO_NEXT the connection is checked again,
                // and a dropped connection turns the button into GO_TO_SETTINGS instead of
                // advancing.
                if (mNextButtonState == NextButtonState.GO_TO_SETTINGS) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } else if (mNextButtonState == NextButtonState.GO_TO_NEXT) {
                    if (SRMWifiUtils.isConnectedToWifi(getActivity(), mNetworkSSID)) {
                        if (mListener != null) {
                            mListener.onToNextPage();
                        }
                    } else {
                        setNextButtonState(NextButtonState.GO_TO_SETTINGS);
                    }
                }
            }
        });

        setStepNr(2);
        // Sets the DISABLED title, message and progress before any check has run.
        setNextButtonState(NextButtonState.DISABLED);

        return mRootView;
    }

    private void updateWifiSettingsImage() {
        DeviceUtils.DeviceOrientation currentOrientation = DeviceUtils.getCurrentOrientation(mRes);
        // Phones get one image in every orientation, and tablets pick by orientation.
        // onConfigurationChanged reruns this on rotation.
        if (DeviceUtils.isPhone(getActivity())) {
            mViewWifiSettings.setImageResource(R.drawable.wifi_settings_phone);
        } else if (currentOrientation == DeviceUtils.DeviceOrientation.PORTRAIT) {
            mViewWifiSettings.setImageResource(R.drawable.wifi_settings_tablet_portrait);
        } else {
            mViewWifiSettings.setImageResource(R.drawable.wifi_settings_tablet_landscape);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page starts its receiver and check; hidden pages wait for
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            onResumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterWifiReceiver();
        stopGoToSettingsTimer();
        stopNetworkTimer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can mark the page visible before it is attached; onResume starts it then.
        if (isVisibleToUser && isResumed()) {
            onResumeView();
        } else {
            // This branch also handles a visible but not yet resumed page. All three stop methods
            // are null-guarded, so calling them repeatedly is harmless.
            unregisterWifiReceiver();
            stopGoToSettingsTimer();
            stopNetworkTimer();
        }
    }

    /**
     * Registration is skipped if a receiver already exists, so a resume followed by a visibility
     * change does not register twice.
     */
    private void onResumeView() {
        registerWifiReceiver();
        mDlManager.setDataRetrievalState(DataRetrievalState.IDLE);
        if (mDoCheckWifi) {
            checkWifiConnection();
        }
    }

    /**
     * Init wifi connection.
     */
    protected void initWifiConnection() {
        // Only delegates to the download manager and changes no state in this fragment.
        mDlManager.initWifiConnection(getActivity());
    }

    /**
     * Check if SRM app can establish a connection WIFI network.
     */
    protected void checkWifiConnection() {
        // Set first so that onResumeView reruns this check after a pause.
        mDoCheckWifi = true;

        mDlManager.setDataRetrievalState(DataRetrievalState.IDLE);

        // On failure the button falls back to mDefaultButtonState, which is GO_TO_SETTINGS once an
        // earlier poll has timed out.
        if (mDlManager.checkWifiConnection(getActivity(), mNetworkSSID, mWifiPassword)) {
            setNextButtonState(NextButtonState.GO_TO_NEXT);
        } else {
            setNextButtonState(mDefaultButtonState);
        }

        // Polling starts even when the check succeeded, so a later drop in the connection is
        // noticed.
        startGoToSettingsTimer();
    }

    private void startGoToSettingsTimer() {
        // A call while the poll is already running returns here, which keeps mTimePassed counting
        // from the first start.
        if (mTimerGoToSettings != null) {
            return;
        }

        mStepProgress.setVisibility(View.VISIBLE);
        mTimePassed = 0;

        mTimerGoToSettings = new Timer();
        // The first tick runs after WIFI_CHECK_FIRST_INTERVAL_MS, and later ticks every
        // WIFI_CHECK_INTERVAL_MS, until stopGoToSettingsTimer cancels the timer.
        mTimerGoToSettings.schedule(new TimerTask() {
            @Override
            public void run() {
                HANDLER.post(() -> {
                    // This branch is not guarded by the current state, so each connected tick runs
                    // the GO_TO_NEXT case of setNextButtonState again.
                    if (SRMWifiUtils.isConnectedToWifi(getActivity(), mNetworkSSID)) {
                        setNextButtonState(NextButtonState.GO_TO_NEXT);
                    } else {
                        mTimePassed += WIFI_CHECK_INTERVAL_MS;
                        if (mTimePassed >= WIFI_CHECK_TIMEOUT_MS) {
                            // The guard keeps the settings message and its clickable span from
                            // being rebuilt on every tick after the timeout.
                            if (mNextButtonState != NextButtonState.GO_TO_SETTINGS) {
                                mDefaultButtonState = NextButtonState.GO_TO_SETTINGS;
                                setNextButtonState(NextButtonState.GO_TO_SETTINGS);
                            }
                        } else if (mNextButtonState != NextButtonState.DISABLED) {
                            setNextButtonState(NextButtonState.DISABLED);
                        }
                    }
                });
            }
        }, WIFI_CHECK_FIRST_INTERVAL_MS, WIFI_CHECK_INTERVAL_MS);
    }

    private void stopGoToSettingsTimer() {
        if (mTimerGoToSettings != null) {
            // Nulling the field lets the next start build a new timer and reset mTimePassed.
            mTimerGoToSettings.cancel();
            mTimerGoToSettings = null;
        }
    }

    protected void setNextButtonState(NextButtonState nextState) {
        // Both texts fall back to an empty string when mNetworkSSID is null, so the formatted
        // messages never receive null.
        String ssid = mNetworkSSID != null ? mNetworkSSID : "";
        String wifiPassword = mNetworkSSID != null ? mWifiPassword : "";

        setVisibilityNextStepAction(false);
        // The state is stored even when the views below are missing, so the click listener and the
        // ticks still see it.
        mNextButtonState = nextState;
        if (mViewStepStatus != null && mViewStepMsg != null && mViewNextStepAction != null) {
            switch (nextState) {
                case DISABLED:
                    mViewStepTitle.setText(R.string.connect_srm_step_2);
                    mViewStepStatus.setVisibility(View.INVISIBLE);
                    mViewStepMsg.setVisibility(View.VISIBLE);
                    mViewStepMsg.setText(getString(R.string.connect_srm_step_2_automatic_msg, ssid));
                    mViewNextStepAction.setText(R.string.go_to_settings);

                    mStepProgress.setVisibility(View.VISIBLE);
                    // In auto-continue mode the button stays hidden from the earlier
                    // setVisibilityNextStepAction(false).
                    if (!mDoAutoContinue) {
                        enableNextStepAction(false);
                        setVisibilityNextStepAction(false);
                    }
                    break;

                case GO_TO_SETTINGS:
                    mViewStepTitle.setText(R.string.connect_srm_step_2);
                    mViewStepStatus.setVisibility(View.INVISIBLE);
                    mViewStepMsg.setVisibility(View.VISIBLE);
                    setGoToSettingsStepMessage(ssid, wifiPassword);
                    // The button is made visible here whatever mDoAutoContinue is.
                    mViewNextStepAction.setVisibility(View.VISIBLE);
                    mViewNextStepAction.setText(R.string.go_to_settings);
                    mViewNextStepAction.setVisibility(View.VISIBLE);

                    mStepProgress.setVisibility(View.GONE);
                    if (!mDoAutoContinue) {
                        enableNextStepAction(true);
                        setVisibilityNextStepAction(true);
                    }
                    break;

                case GO_TO_NEXT:
                    mViewStepTitle.setText(R.string.connect_srm_step_2_completed);
                    mViewStepStatus.setVisibility(View.VISIBLE);
                    mViewStepMsg.setVisibility(View.INVISIBLE);
                    mViewNextStepAction.setVisibility(View.GONE);
                    mViewNextStepAction.setText(R.string.next_step);

                    mStepProgress.setVisibility(View.GONE);

                    // In auto-continue mode checkAutoContinue takes over, and the button stays
                    // hidden.
                    if (mDoAutoContinue) {
                        checkAutoContinue();
                    } else {
                        enableNextStepAction(true);
                        setVisibilityNextStepAction(true);
                    }

                    // Report the Wi-Fi connection to the test controller after a delay
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SRMWifiUtils.isConnectedToWifi(getActivity(), mNetworkSSID)) {
                                mTestController.requestSendOk(BleTestCommand.CONNECT_WIFI);
                            }
                        }
                    }, 2000);
                    break;
            }
        }
    }

    private void setGoToSettingsStepMessage(String ssid, String wifiPassword) {
        // The tap copies the password this message was built with, not a later value of
        // mWifiPassword.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                copyToClipboard(getString(R.string.password_copy_to_clipboard_label),
                        wifiPassword);
                Toast.makeText(getActivity(),
                        R.string.password_copied_to_clipboard,
                        Toast.LENGTH_SHORT).show();
            }
        };
        String copyWifiPasswordToClipboard = getString(R.string.password_copy_to_clipboard);
        SpannableString spannableString = new SpannableString(
                getString(R.string.connect_srm_step_2_manual_msg, ssid, wifiPassword) +
                        " " + copyWifiPasswordToClipboard);
        // The span covers only the trailing copy label. For example, a 30-character message plus a
        // space plus a 10-character label gives length 41, so the span runs from 31 to 41.
        int startIndexPrefix = spannableString.length() - copyWifiPasswordToClipboard.length();
        int endIndexPostfix = spannableString.length();
        int color = getResources().getColor(R.color.srm_blue);
        spannableString.setSpan(new ForegroundColorSpan(color),
                startIndexPrefix, endIndexPostfix,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpan,
                startIndexPrefix, endIndexPostfix,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mViewStepMsg.setText(spannableString);
        // Without a movement method, taps on the ClickableSpan would not be delivered.
        mViewStepMsg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void copyToClipboard(String label, String password) {
        // If no clipboard service is returned, the copy is skipped.
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, password);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    // WiFiReceiver
    private void registerWifiReceiver() {
        // At most one receiver is registered at a time; unregisterWifiReceiver clears the field so
        // it can be registered again.
        if (mWifiReceiver != null) {
            return;
        }
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras leave the state UNKNOWN, which ends in the default button state.
                Bundle wifiBundle = intent.getExtras();
                String ssid = null;
                WifiReceiver.WifiState wifiState = WifiReceiver.WifiState.WIFI_STATE_UNKNOWN;
                if (wifiBundle != null) {
                    wifiState = (WifiReceiver.WifiState) wifiBundle.getSerializable("wifi_state");
                    ssid = wifiBundle.getString("wifi_ssid");
                }
                boolean isConnected = false;
                if (wifiState == WifiReceiver.WifiState.WIFI_STATE_ENABLED || wifiState == WifiReceiver.WifiState.WIFI_STATE_CONNECTED) {
                    // The broadcast SSID is compared with the quoted form of mNetworkSSID, and the
                    // connection is confirmed again before the button moves to GO_TO_NEXT.
                    String networkSSID = SRMWifiUtils.getQuotedSSID(mNetworkSSID);
                    if (networkSSID != null && networkSSID.equals(ssid)) {
                        if (SRMWifiUtils.isConnectedToWifi(getActivity(), mNetworkSSID)) {
                            setNextButtonState(NextButtonState.GO_TO_NEXT);
                            isConnected = true;
                        }
                    } else if (wifiState == WifiReceiver.WifiState.WIFI_STATE_ENABLED &&
                            mDlManager.getDataRetrievalState() == DataRetrievalState.WIFI_ENABLE_REQUESTED) {
                        mDlManager.connectToWifiForDataTransfer(context, mNetworkSSID, mWifiPassword);
                    }
                }
                // Any outcome without a confirmed connection, including an event for another
                // network, resets the button to mDefaultButtonState.
                if (!isConnected) {
                    setNextButtonState(mDefaultButtonState);
                }
            }
        };
        // Listens for the custom "wifi_state_changed" action whose extras are read above.
        getActivity().registerReceiver(mWifiReceiver, new IntentFilter("wifi_state_changed"));
    }

    private void unregisterWifiReceiver() {
        if (mWifiReceiver != null) {
            getActivity().unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
    }

    private void startNetworkTimer() {
        // Like the poll timer, this runs at most once. It refreshes the diagnostic text every 500
        // ms after a 200 ms delay, until stopNetworkTimer is called.
        if (mNetworkTimer != null) {
            return;
        }

        mNetworkTimer = new Timer();
        mNetworkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        setWifiConnectedText();
                    }
                });
            }
        }, 200, 500);
    }

    private void stopNetworkTimer() {
        if (mNetworkTimer != null) {
            mNetworkTimer.cancel();
            mNetworkTimer = null;
        }
    }

    // Shows the current network and Wi-Fi state as text
    private void setWifiConnectedText() {
        // Each part stays empty when its info object is null, and the failure reason becomes an
        // empty string.
        String connectionStateMsg = "";
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(getActivity());
        if (networkInfo != null) {
            connectionStateMsg += networkInfo.getState().toString();
            connectionStateMsg += " (Detailed: " + networkInfo.getDetailedState().toString() + ")";
        }
        String connectionFailedReason = networkInfo != null ? networkInfo.getReason() : "";

        String wifiStateStr = "";
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(getActivity());
        if (wifiInfo != null) {
            wifiStateStr += wifiInfo.getSupplicantState().toString();
            wifiStateStr += " (SSID: " + wifiInfo.getSSID() + ")";
        }

        // The name of the extended check result for mNetworkSSID, shown as the last line.
        String appValidFor = SRMWifiUtils.isConnectedToWifiExtended(getActivity(), mNetworkSSID).mName;

        mViewWifiConnection.setText("Network state: " + connectionStateMsg
                + "\nFailed reason: " + connectionFailedReason
                + "\nWifi state: " + wifiStateStr
                + "\nWifi state for app: " + appValidFor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the image again because the tablet image depends on orientation.
        updateWifiSettingsImage();
    }

    /**
     * This enum defines the three states of next button:
     * <ul>
     * <li>DISABLED: the button is disabled</li>
     * <li>GO_TO_SETTINGS: user then goes to Android Wi-Fi settings</li>
     * <li>GO_TO_NEXT: user then goes to the next step in the flow</li>
     * </ul>
     */
    public enum NextButtonState {
        DISABLED,
        GO_TO_SETTINGS,
        GO_TO_NEXT
    }
}
