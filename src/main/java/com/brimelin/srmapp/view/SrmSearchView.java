/*
 * Shows the connection status of an SRM device: a status text, a searching animation, a device
 * image, battery and remaining-recording-time readouts, and a volume ring fed through
 * onNewAudioLevel. A caller drives it mainly through setConnectionState, which hides every status
 * part and then shows only those that fit the new state. The three show... setters must be called
 * beforehand, because they change which text and parts each state gets. setConnectionState calls
 * setBatteryInfo when the device is ready and battery display is on. With an active device,
 * setBatteryInfo starts a one-minute Timer that refreshes the remaining time on the main thread
 * until stopRemainingRecTimeTimer runs, which setConnectionState calls on its non-ready path.
 */
package com.brimelin.srmapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.main.MainActivity;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.utils.BatteryUtils;
import com.brimelin.srmapp.utils.DeviceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SrmSearchView extends RelativeLayout implements MainActivity.AudioLevelListener {

    /**
     * Obtained once in init from SRMManager.getInstance; setConnectionState asks it whether a scan
     * is pending, and the battery and timer code read devices from it.
     */
    private SRMManager mSRMManager;

    private DisplayMetrics mMetrics;
    private Resources mRes;

    private RelativeLayout mLayoutSearching;
    private TextView mViewBleStatus;

    private RelativeLayout mLayoutSearchingStatus;
    private ImageView mViewDeviceSearching;
    private ImageView mViewSrmDevice;
    private LoadingDotsView mViewLoadingDots;
    private ImageView mImgCalibration;
    private LinearLayout mLayoutSrmDistance;

    private VolumeIndicatorView mVolumeIndicator;

    private LinearLayout mLayoutBatteryStatus;
    private TextView mViewRemainingRecTime;
    private TextView mViewBatteryStatus;
    private BatteryIndicatorView mBatteryIndicator;

    /**
     * Non-null exactly while the remaining-time refresh is scheduled; startRemainingRecTimeTimer
     * uses it to avoid a second timer and stopRemainingRecTimeTimer sets it back to null.
     */
    private Timer mRemainingRecTimeTimer;

    // Settings
    private boolean mShowStartingSearchAtIdle = false;
    private boolean mShowBatteryOnConnected = false;
    /**
     * Read in the CONNECTED case of setConnectionState: when true, a CONNECTED state that is not
     * yet ready to record is still shown as connecting with animated dots.
     */
    private boolean mShowContinueConnecting = false;

    /**
     * Main-looper handler shared by all instances; the timer task posts through it so the text
     * view is updated on the UI thread, not on the Timer's own thread.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public SrmSearchView(Context context) {
        super(context);
        init();
    }

    public SrmSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SrmSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SrmSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void showStartingSearchAtIdle(boolean enable) {
        mShowStartingSearchAtIdle = enable;
    }

    /**
     * Only read on the isReadyToRecord path of setConnectionState.
     */
    public void showBatterOnConnected(boolean enable) {
        mShowBatteryOnConnected = enable;
    }

    public void showContinueConnecting(boolean enable) {
        mShowContinueConnecting = enable;
    }

    private void init() {
        // Inflation must come first, since every findViewById below looks up children of the
        // inflated layout.
        inflate(getContext(), R.layout.layout_srm_search, this);

        mRes = getResources();
        mMetrics = mRes.getDisplayMetrics();
        mSRMManager = SRMManager.getInstance(getContext());

        mLayoutSearching = findViewById(R.id.layout_searching);
        mViewBleStatus = findViewById(R.id.text_ble_status);

        mLayoutSearchingStatus = findViewById(R.id.layout_searching_status);
        mViewDeviceSearching = findViewById(R.id.img_device_searching);
        // The searching illustration depends on the form factor reported by DeviceUtils.isPhone.
        if (DeviceUtils.isPhone(getContext())) {
            mViewDeviceSearching.setImageResource(R.drawable.phone);
        } else {
            mViewDeviceSearching.setImageResource(R.drawable.tablet);
        }
        mViewSrmDevice = findViewById(R.id.img_srm_device_active);
        mViewLoadingDots = findViewById(R.id.view_loading_dots);
        mImgCalibration = findViewById(R.id.img_calibration);
        mLayoutSrmDistance = findViewById(R.id.layout_srm_distance);

        mVolumeIndicator = findViewById(R.id.volume_indicator);
        mVolumeIndicator.setInnerCircleDiameter(mRes.getDimension(R.dimen.main_circle_diameter));
        // The ring sizes are given in dp and turned into pixels with the screen density: at
        // density 2.0 a volume of 1.0 adds 80 px to the inner radius for the first ring and 50 px
        // for the second.
        mVolumeIndicator.setCircleDiameter1(40 * mRes.getDisplayMetrics().density);
        mVolumeIndicator.setCircleDiameter2(25 * mRes.getDisplayMetrics().density);
        mVolumeIndicator.setVisibility(View.VISIBLE);

        mLayoutBatteryStatus = findViewById(R.id.layout_battery_status);
        mViewRemainingRecTime = findViewById(R.id.text_remaining_rec_time);
        mViewBatteryStatus = findViewById(R.id.text_battery_status);
        mBatteryIndicator = findViewById(R.id.battery_indicator);
    }

    public void showVolumeIndicator(boolean show) {
        // INVISIBLE rather than GONE keeps the ring's space in the layout, and the ring's own
        // redraw timer stops itself at its next tick once it sees it is not visible.
        mVolumeIndicator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each call first resets the text, the colour and every status part to a hidden baseline, so
     * each branch only switches on what its state shows. With isReadyToRecord set, the state switch is
     * skipped and the remaining-time timer keeps running; otherwise the timer is stopped first.
     */
    public void setConnectionState(SrmConnectionState oldState, SrmConnectionState newState, boolean isReadyToRecord) {
        mViewBleStatus.setTextColor(mRes.getColor(R.color.srm_dark_gray));
        mViewBleStatus.setText("");
        mLayoutBatteryStatus.setVisibility(View.GONE);
        mLayoutSearchingStatus.setVisibility(View.GONE);
        mViewSrmDevice.setVisibility(View.GONE);
        mViewLoadingDots.setEnabled(false);

        if (isReadyToRecord) {
            if (mShowBatteryOnConnected) {
                // setBatteryInfo shows the battery layout only for an active device with a
                // non-negative level; otherwise the baseline reset keeps it hidden, and the status
                // text stays empty in both cases.
                setBatteryInfo();
            } else {
                mViewBleStatus.setText(R.string.ble_state_connected);
                mViewBleStatus.setTextColor(mRes.getColor(R.color.srm_blue));
            }
            mViewSrmDevice.setVisibility(View.VISIBLE);
        } else {
            // Because stopping clears the timer field, a later ready call can start a fresh timer
            // through setBatteryInfo.
            stopRemainingRecTimeTimer();

            // Only these four states change the baseline; any other value leaves the text empty
            // and every status part hidden.
            switch (newState) {
                case IDLE:
                    // At IDLE the starting-search text needs both a pending scan and the
                    // showStartingSearchAtIdle setting; otherwise the searching layout is shown
                    // with an empty text and still dots.
                    if (mSRMManager.isWaitingToScan() && mShowStartingSearchAtIdle)
                        mViewBleStatus.setText(R.string.ble_state_starting_search);
                    mLayoutSearchingStatus.setVisibility(View.VISIBLE);
                    break;
                case SEARCHING:
                    // SEARCHING reports a scan that SRMManager still has pending as starting, and
                    // an active scan as searching; both animate the dots.
                    if (mSRMManager.isWaitingToScan())
                        mViewBleStatus.setText(R.string.ble_state_starting_search);
                    else
                        mViewBleStatus.setText(R.string.ble_state_searching);
                    mLayoutSearchingStatus.setVisibility(View.VISIBLE);
                    mViewLoadingDots.setEnabled(true);
                    break;
                case CONNECTING:
                    mViewBleStatus.setText(R.string.ble_state_connecting);
                    mLayoutSearchingStatus.setVisibility(View.VISIBLE);
                    mViewLoadingDots.setEnabled(true);
                    break;
                case CONNECTED:
                    if (mShowContinueConnecting) {
                        mViewBleStatus.setText(R.string.ble_state_connecting);
                        mViewLoadingDots.setEnabled(true);
                        mLayoutSearchingStatus.setVisibility(View.VISIBLE);
                    } else {
                        // Without the continue-connecting setting, the blue connected text and the
                        // device image are shown, and the searching layout stays hidden.
                        mViewBleStatus.setText(R.string.ble_state_connected);
                        mViewBleStatus.setTextColor(mRes.getColor(R.color.srm_blue));
                        mViewSrmDevice.setVisibility(View.VISIBLE);
                    }
                    break;
            }

        }
    }

    public void setBleStatus(int resId) {
        if (mViewBleStatus != null) mViewBleStatus.setText(resId);
    }

    public void setBleStatus(String status) {
        if (mViewBleStatus != null) mViewBleStatus.setText(status);
    }

    public void setBleStatusColor(int colorResId) {
        if (mViewBleStatus != null) mViewBleStatus.setTextColor(mRes.getColor(colorResId));
    }

    public void setBatteryInfo() {
        // Reads the active device, not the last connected one the timer uses, starts the refresh
        // timer if it is not running and fills time and level at once; with no active device the
        // battery layout is hidden and no timer starts.
        SrmDevice device = mSRMManager.getActiveDevice();
        if (device != null) {
            startRemainingRecTimeTimer();
            setRemainingRecTime(device.getRemainingRecTimeInSec(), device.getIsRecording());
            setBatteryLevel(device.getBatteryLevel(), device.getIsCharging());
        } else
            showBatteryLevel(false);
    }

    public void setRemainingRecTime(long secs, boolean isRecording) {
        if (mViewRemainingRecTime != null) {
            mViewRemainingRecTime.setText(BatteryUtils.getRemainingRecTimeText(secs, isRecording));
        }
    }

    public void setBatteryLevel(short percentage, boolean isCharging) {
        // A negative percentage leaves the layout's visibility unchanged, so after
        // setConnectionState's reset it stays hidden: -1 shows nothing, while 0 is displayed.
        if (percentage >= 0) {
            showBatteryLevel(true);
            if (mBatteryIndicator != null) {
                mBatteryIndicator.setBatteryLevel(percentage);
                mBatteryIndicator.setIsCharging(isCharging);
            }
            if (mViewBatteryStatus != null) {
                mViewBatteryStatus.setText(BatteryUtils.getRemainingBatteryText(getContext(), percentage));
            }
        }
    }

    public void showBatteryLevel(boolean show) {
        mLayoutBatteryStatus.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSearchingStatus(boolean show) {
        mLayoutSearchingStatus.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLoadingDots(boolean show) {
        // Showing the dots hides the calibration icon and the distance layout; hiding the dots
        // does not bring either of them back.
        mViewLoadingDots.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mImgCalibration.setVisibility(View.GONE);
            mLayoutSrmDistance.setVisibility(View.GONE);
        }
    }

    public void showCalibrationIcon(boolean show) {
        // The calibration icon hides only the dots when shown, so it can appear together with the
        // distance layout.
        mImgCalibration.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mViewLoadingDots.setVisibility(View.GONE);
        }
    }

    public void setCalibrationIconColor(int color) {
        // The argument is a colour resource id, resolved here before tinting the icon.
        mImgCalibration.setColorFilter(mRes.getColor(color));
    }

    public void showDistanceIcon(boolean show) {
        mLayoutSrmDistance.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mViewLoadingDots.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewAudioLevel(float audioLevel) {
        // Forwards each level to the ring, which eases its circles toward it over the following
        // frames.
        if (mVolumeIndicator != null)
            mVolumeIndicator.setAudioVolume(audioLevel);
    }

    public void setVolumeIndicatorColor(int colorRes) {
        if (mVolumeIndicator != null)
            mVolumeIndicator.setColor(colorRes);
    }

    public void startRemainingRecTimeTimer() {
        // Returns at once if a timer already runs, so repeated setBatteryInfo calls never stack
        // timers. The task fires immediately and then every 60 s, reads SRMManager's last
        // connected device, and skips the update when there is none.
        if (mRemainingRecTimeTimer != null) {
            return;
        }
        mRemainingRecTimeTimer = new Timer();
        mRemainingRecTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HANDLER.post(() -> {
                    SrmDevice device = mSRMManager.getLastConnectedDevice();
                    if (device != null) {
                        setRemainingRecTime(device.getRemainingRecTimeInSec(), device.getIsRecording());
                    }
                });
            }
        }, 0, 60000); // 60000 ms -> 1 minute
    }

    public void stopRemainingRecTimeTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared to make the next
        // start build a fresh one; calling this with no timer does nothing.
        if (mRemainingRecTimeTimer != null) {
            mRemainingRecTimeTimer.cancel();
            mRemainingRecTimeTimer = null;
        }
    }
}
