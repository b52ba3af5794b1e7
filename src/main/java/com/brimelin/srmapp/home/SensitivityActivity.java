/*
 * Runs the screen where the user picks one of three microphone gain levels on a connected BLE
 * recorder and watches its live peak level. onResume registers scan, state and property listeners,
 * selects the tile for the active device's stored gain, and arms a connection check, while onPause
 * disconnects and unregisters them. A found or updated advertisement from the last connected
 * device triggers a reconnect. Version properties lead to a firmware check, generic properties
 * turn on peak-level notifications, and a tile tap writes the gain and re-reads it to confirm. The
 * progress overlay's visibility doubles as a busy lock that blocks taps until the device answers.
 */
package com.brimelin.srmapp.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brimelin.srmapp.Analytics;
import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivityBleToolbar;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.ble.BleConfig;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleScanListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleStateListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleRequestResult;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;
import com.brimelin.srmapp.view.MicrophoneLevelView;

import java.util.Timer;
import java.util.TimerTask;

public class SensitivityActivity extends BaseActivityBleToolbar {
    /**
     * Bound to the main looper so that work from the Timer thread and the delayed progress
     * runnable touches views only on the UI thread.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set when a gain write is sent and cleared when a gain read succeeds or a property read
     * fails, so the 200 ms delayed runnable re-shows progress only while no answer has arrived.
     */
    private boolean mShowProgressAfterTimeout = false;
    private BleManager mBleManager;
    private TextView mViewLevelUnavailable;
    private MicrophoneLevelView mLevelView;
    private LinearLayout mLayoutDbLevels;
    /**
     * mCheckedSensitivity is the tile currently drawn as selected, kept so it can be drawn
     * unselected before another tile is selected.
     */
    private RelativeLayout mProgress, mCheckedSensitivity;
    private RelativeLayout mLayoutLow, mLayoutMedium, mLayoutHigh;
    /**
     * The last gain confirmed by a read, used to put the selection back when a gain write fails;
     * if it is still null, the revert only deselects.
     */
    private SensitivityType mLastSensitivity;
    /**
     * Holds the one pending 10-second connection check; null when none is armed.
     */
    private Timer mConnectionTimer;

    private BleScanListenerAdapter mBleScanListenerAdapter = new BleScanListenerAdapter() {
        @Override
        public void onBleDeviceFound(BleDevice bleDevice) {
            checkLastConnectedDevice(bleDevice);
        }

        @Override
        public void onBleDeviceUpdate(BleDevice bleDevice) {
            checkLastConnectedDevice(bleDevice);
        }

        // Reconnects only while not connected and only to the device the manager remembers as last
        // connected, so other advertisers are ignored.
        private void checkLastConnectedDevice(BleDevice bleDevice) {
            if (mBleManager.getBleState() != BleConnectionState.CONNECTED && mSRMManager.isLastConnectedDevice(bleDevice)) {
                mSRMManager.connectToBleDevice(bleDevice, false);
            }
        }
    };

    private BleStateListenerAdapter mBleStateListenerAdapter = new BleStateListenerAdapter() {
        @Override
        public void onBleStateReadSuccess(BleDeviceState deviceState, int requestCode) {
            // IDLE and RECOVERY hide the meter and show the unavailable text, RECORDING does the
            // reverse, and any other state leaves visibility as it was.
            switch (deviceState) {
                case IDLE:
                case RECOVERY:
                    mLevelView.setVisibility(View.INVISIBLE);
                    mLayoutDbLevels.setVisibility(View.INVISIBLE);
                    mViewLevelUnavailable.setVisibility(View.VISIBLE);
                    break;

                case RECORDING:
                    mLevelView.setVisibility(View.VISIBLE);
                    mLayoutDbLevels.setVisibility(View.VISIBLE);
                    mViewLevelUnavailable.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    private BlePropertyListenerAdapter mBlePropertyListenerAdapter = new BlePropertyListenerAdapter() {
        @Override
        public void onBleGetPropertiesSuccess(BlePropertyListType type) {
            if (type == BlePropertyListType.VERSION_PROPERTIES) {
                // Check firmware version
                SrmDevice device = mSRMManager.getActiveDevice();
                // A true result requests the remaining state and properties and a false one
                // disconnects; the listener handles the user's dialog choices, where dismissing a
                // minor-version prompt still continues, while cancelling a major version or app
                // update disconnects and restarts scanning.
                if (FirmwareUtils.checkFirmwareVersion(SensitivityActivity.this, device, new FirmwareUtils.FirmwareListener() {
                    @Override
                    public void onMajorVersionCancelled() {
                        mSRMManager.bleDisconnect();
                        mSRMManager.bleRestartScanning();
                    }

                    @Override
                    public void onMinorVersionCancelled() {
                        // Request other properties
                        mSRMManager.requestStateAndProperties();
                    }

                    @Override
                    public void onAppUpdateCancelled() {
                        mSRMManager.bleDisconnect();
                        mSRMManager.bleRestartScanning();
                    }
                })) {
                    // Request other properties
                    mSRMManager.requestStateAndProperties();

                } else {
                    mSRMManager.bleDisconnect();
                }

            } else if (type == BlePropertyListType.GENERIC_PROPERTIES) {
                // Enable sound level notification
                mBleManager.enableNotification(BleConfig.BleCommandType.NOTIFY_PEAK_LEVEL);
            }
        }

        @Override
        public void onBleGetAudioGainSuccess(int audioGain) {
            // A gain read is the confirmation step, so the flag is cleared before the tile is
            // selected, and checkSensitivity(int) also records the value as mLastSensitivity.
            mShowProgressAfterTimeout = false;
            mProgress.setVisibility(View.GONE);
            checkSensitivity(audioGain);
        }

        @Override
        public void onBleGetPropertyFailed(BleConfig.BleCommandType type) {
            mShowProgressAfterTimeout = false;
            mProgress.setVisibility(View.GONE);
        }

        // The selection is not taken from the write itself; the re-read delivers the device's
        // actual value through onBleGetAudioGainSuccess.
        @Override
        public void onBleSetAudioGainSuccess(int audioGain) {
            // Get audio gain property to make sure we set it
            mBleManager.requestAudioGain();
        }

        @Override
        public void onBleSetPropertyFailed(BleConfig.BleCommandType type) {
            // Only a failed gain write restores the tile of the last confirmed gain, undoing the
            // optimistic selection made on tap; any failed write shows the error dialog.
            if (type == BleConfig.BleCommandType.SET_AUDIO_GAIN) {
                // Revert sensitivity
                checkSensitivity(mLastSensitivity);
            }

            showMessageDialog(getString(R.string.error), getString(R.string.failed_to_set_sensitivity));
        }

        @Override
        public void onBlePeakLevelSuccess(short[] samples, float currentVolume) {
            mLevelView.setAudioVolume(currentVolume);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBleManager = BleManager.getInstance(this);

        // Lock orientation accordingly
        setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));

        RelativeLayout layoutContent = (RelativeLayout) findViewById(R.id.layout_main_content);
        // The layout is inflated into the base activity's content area, so every findViewById
        // below must run after this line.
        View.inflate(this, R.layout.activity_sensitivity, layoutContent);

        setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);
        setActivityTitle(R.string.microphone_sensitivity);

        int backLow, backMedium, backHigh;

        // Phone and tablet use different tile backgrounds; the three resources are picked together
        // so the tiles always match.
        if (DeviceUtils.isPhone(this)) {
            backLow = R.drawable.sensitivity_low_phone;
            backMedium = R.drawable.sensitivity_medium_phone;
            backHigh = R.drawable.sensitivity_high_phone;

        } else {
            backLow = R.drawable.sensitivity_low_tablet;
            backMedium = R.drawable.sensitivity_medium_tablet;
            backHigh = R.drawable.sensitivity_high_tablet;
        }

        mLayoutLow = (RelativeLayout) findViewById(R.id.layout_sensitivity_low);
        // Each call fills one tile and draws it unselected; the selected tile is chosen later from
        // the device's gain.
        initSensitivity(SensitivityType.LOW, mLayoutLow, backLow, R.string.low_sensitivity, R.string.low_sensitivity_info);

        mLayoutMedium = (RelativeLayout) findViewById(R.id.layout_sensitivity_medium);
        initSensitivity(SensitivityType.MEDIUM, mLayoutMedium, backMedium, R.string.medium_sensitivity, R.string.medium_sensitivity_info);

        mLayoutHigh = (RelativeLayout) findViewById(R.id.layout_sensitivity_high);
        initSensitivity(SensitivityType.HIGH, mLayoutHigh, backHigh, R.string.high_sensitivity, R.string.high_sensitivity_info);

        // mProgress is assigned after the tiles are set up, but their click listeners only read it
        // when tapped, so the order is safe.
        mProgress = (RelativeLayout) findViewById(R.id.progress_sensitivity);
        mLevelView = (MicrophoneLevelView) findViewById(R.id.view_microphone_level);
        mLayoutDbLevels = (LinearLayout) findViewById(R.id.layout_microphone_db_levels);
        mViewLevelUnavailable = (TextView) findViewById(R.id.text_microphone_level_unavailable);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        showBackAsCross();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // GA
        Analytics.getInstance().sendScreen(this, "Sensitivity");

        // Register listeners
        mSRMManager.registerBleScanListener(mBleScanListenerAdapter);
        mSRMManager.registerBleStateListener(mBleStateListenerAdapter);
        mSRMManager.registerBlePropertyListener(mBlePropertyListenerAdapter);

        // Check active device
        checkSensitivityFromActiveDevice();

        // Check if we're still connected
        checkConnection();
    }

    /**
     * When connected, nothing happens; otherwise the overlay blocks taps and a 10-second check is
     * armed.
     */
    private void checkConnection() {
        if (mBleManager.getBleState() != BleConnectionState.CONNECTED) {
            // Show progress
            mProgress.setVisibility(View.VISIBLE);

            // Start timer
            startConnectionChecker();
        }
    }

    private void startConnectionChecker() {
        // Cancelling first keeps at most one timer alive when this is called again from the
        // dialog's OK button.
        stopConnectionChecker();

        mConnectionTimer = new Timer();
        mConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs once after 1000 * 10 = 10,000 ms on the Timer's own thread; only
                // DISCONNECTED at that moment gives up, while CONNECTING or CONNECTED leaves the
                // overlay for the BLE callbacks to clear.
                if (mBleManager.getBleState() == BleConnectionState.DISCONNECTED) {
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.INVISIBLE);
                            showSrmNotFoundDialog();
                        }
                    });
                }
            }
        }, 1000 * 10);
    }

    private void stopConnectionChecker() {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
            mConnectionTimer = null;
        }
    }

    @Override
    protected void onPause() {
        // Disconnects before the base class pauses, then undoes everything onResume set up so no
        // callbacks reach this screen while it is in the background.
        mSRMManager.bleDisconnect();

        super.onPause();

        stopConnectionChecker();

        // Unregister listeners
        mSRMManager.unregisterBleScanListener(mBleScanListenerAdapter);
        mSRMManager.unregisterBleStateListener(mBleStateListenerAdapter);
        mSRMManager.unregisterBlePropertyListener(mBlePropertyListenerAdapter);
    }

    @Override
    public void onBleConnectionStateChanged(BleConnectionState state, int statusCode) {
        super.onBleConnectionStateChanged(state, statusCode);

        // Progress is shown while connecting or connected and is cleared only by the gain read
        // result or a property read failure.
        if (state == BleConnectionState.CONNECTING || state == BleConnectionState.CONNECTED) {
            mProgress.setVisibility(View.VISIBLE);

        } else if (state == BleConnectionState.DISCONNECTED && statusCode == 8) {
            // Status 8: connection timed out
            stopConnectionChecker();
            // A timed-out disconnect stops the 10-second checker first so the not-found dialog is
            // not shown a second time by the timer.
            showSrmNotFoundDialog();
        }
    }

    /**
     * Fills one tile's background, title and info text, draws it unselected, and installs the tap
     * handler that writes the tile's gain value (type.mType, so LOW sends 0).
     */
    private void initSensitivity(final SensitivityType type, RelativeLayout layout, int bkRes, int titleRes, int infoRes) {
        ImageView imgBg = (ImageView) layout.findViewById(R.id.img_sensitivity_bg);
        imgBg.setImageResource(bkRes);

        TextView textTitle = (TextView) layout.findViewById(R.id.text_sensitivity_title);
        textTitle.setText(titleRes);

        TextView textInfo = (TextView) layout.findViewById(R.id.text_sensitivity_info);
        textInfo.setText(infoRes);

        checkSensitivity(layout, false);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if we're loading
                if (mProgress.getVisibility() == View.VISIBLE) {
                    // A visible overlay means a connection or a gain write is still pending, so
                    // the tap is dropped; this also blocks double taps.
                    return;
                }

                // Check if device is connected
                if (mBleManager.getBleState() == BleConnectionState.CONNECTED) {
                    mShowProgressAfterTimeout = true;

                    // Set gain
                    final int gain = type.mType;

                    // Make sure progress is visible when we do it
                    // Visible progress prevents double tapping
                    mProgress.setVisibility(View.VISIBLE);

                    // Unless the request reports FAILED, the tile is selected at once; if no read
                    // has cleared the flag after 200 ms, progress is forced visible until the
                    // device answers.
                    if (mBleManager.requestSetAudioGain(gain) != BleRequestResult.FAILED) {
                        // Check sensitivity in advance
                        checkSensitivity(type);

                        // Show progress until we get the new value
                        HANDLER.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mShowProgressAfterTimeout) {
                                    mProgress.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 200);
                    }
                }
            }
        });
    }

    /**
     * Uses the active device's stored gain only when it exists and the link is up; otherwise the
     * tiles stay as they are.
     */
    private void checkSensitivityFromActiveDevice() {
        SrmDevice activeDevice = mSRMManager.getActiveDevice();

        BleConnectionState state = mBleManager.getBleState();

        // Select the sensitivity stored on the connected device
        if (activeDevice != null && state == BleConnectionState.CONNECTED) {
            checkSensitivity(activeDevice.getAudioGain());
        }
    }

    /**
     * Maps the tiles to the same numbers as SensitivityType's own values: LOW 0, MEDIUM 1, HIGH 2,
     * and -1 for anything else.
     */
    private int getAudioGain(SensitivityType type) {
        switch (type) {
            case LOW:
                return 0;

            case MEDIUM:
                return 1;

            case HIGH:
                return 2;

            default:
                return -1;
        }
    }

    /**
     * A null type only deselects the current tile; each enum value picks its own tile.
     */
    private void checkSensitivity(SensitivityType type) {
        if (type == null) {
            checkSensitivity((RelativeLayout) null);
            return;
        }

        switch (type) {
            case LOW:
                checkSensitivity(mLayoutLow);
                break;

            case MEDIUM:
                checkSensitivity(mLayoutMedium);
                break;

            case HIGH:
                checkSensitivity(mLayoutHigh);
                break;
        }
    }

    /**
     * A gain with no matching type, for example 5, is ignored, leaving both the selection and
     * mLastSensitivity unchanged; 1 selects MEDIUM.
     */
    private void checkSensitivity(int audioGain) {
        SensitivityType type = SensitivityType.getType(audioGain);

        if (type != null) {
            mLastSensitivity = type;
            checkSensitivity(type);
        }
    }

    /**
     * Deselects the old tile, then selects the new one, so at most one tile looks checked; a null
     * argument leaves none checked.
     */
    private void checkSensitivity(RelativeLayout layoutSensitivity) {
        if (mCheckedSensitivity != null) {
            checkSensitivity(mCheckedSensitivity, false);
        }

        if (layoutSensitivity != null) {
            checkSensitivity(layoutSensitivity, true);
        }
    }

    /**
     * The scale matrix is applied first and the saturation matrix second, because setConcat(a, b)
     * applies b before a. Selected: a pixel (200,100,50) becomes (120,60,30) at full alpha in full
     * colour. Unselected: it is scaled to (104,52,26) with alpha times 0.6, then turned grey at
     * about 0.213*104 + 0.715*52 + 0.072*26 ≈ 61 per channel.
     */
    private void checkSensitivity(RelativeLayout layoutSensitivity, boolean check) {
        ColorMatrix cm = new ColorMatrix();

        float sat = 0;

        if (check) {
            float matScale = 0.6f;
            float scale = 1.0f;
            cm.setScale(matScale, matScale, matScale, scale);

            // Only selection updates mCheckedSensitivity; after a deselect-only call it still
            // points at the old tile, which is harmless because deselecting again looks the same.
            mCheckedSensitivity = layoutSensitivity;
            sat = 1;

        } else {
            float matScale = 0.52f;
            float scale = 0.6f;
            cm.setScale(matScale, matScale, matScale, scale);
        }

        ColorMatrix satMat = new ColorMatrix();
        satMat.setSaturation(sat);

        ColorMatrix finalMat = new ColorMatrix();
        finalMat.setConcat(satMat, cm);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(finalMat);

        ImageView imgBg = (ImageView) layoutSensitivity.findViewById(R.id.img_sensitivity_bg);
        imgBg.setColorFilter(cf);

        TextView title = (TextView) layoutSensitivity.findViewById(R.id.text_sensitivity_title);
        // Text colour and the check mark follow the same flag as the background, so a tile's three
        // parts always agree.
        title.setTextColor(ContextCompat.getColor(this, check ? R.color.srm_blue : R.color.srm_light_gray));

        ImageView imgChecked = (ImageView) layoutSensitivity.findViewById(R.id.img_sensitivity_checked);
        imgChecked.setVisibility(check ? View.VISIBLE : View.INVISIBLE);
    }

    private void showSrmNotFoundDialog() {
        // Scanning stops while the dialog is up; the dialog's OK button restarts it.
        mSRMManager.bleStopScanning();

        showMessageDialog(getString(R.string.sensitivity_connection_timeout_title), getString(R.string.sensitivity_connection_timeout_msg));
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out. OK shows progress only when not
     * connected, restarts scanning and re-arms the connection check.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When connected, OK hides the overlay and checkConnection does nothing;
                        // otherwise the overlay stays up and a fresh 10-second check is armed.
                        mProgress.setVisibility(mBleManager.getBleState() == BleConnectionState.CONNECTED ? View.GONE : View.VISIBLE);
                        mSRMManager.bleRestartScanning();

                        checkConnection();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item, drawn as a cross by initToolbar, goes through onBackPressed so
        // it leaves the screen the same way as the system back button.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
