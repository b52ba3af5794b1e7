/*
 * Shared lifecycle base for the app's activities. It styles the status bar, fetches the SRM,
 * download and test singletons, then lets subclasses build their views through initContentView and
 * initToolbar. While resumed, it listens to Bluetooth and GPS state broadcasts and collects up to
 * ten location fixes to reverse-geocode an address for the SRM manager. Connection gating runs
 * through mIsAllowedToConnect: checkFirmwareVersion clears it, and the firmware listener,
 * calibration check or Android-version dialog sets it back when its path ends. Dialog, permission,
 * system-UI and slide-animation helpers fill out the rest.
 */
package com.brimelin.srmapp;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.brimelin.srmapp.calibration.CalibrationActivity;
import com.brimelin.srmapp.camera.CameraHelper;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.srm.SrmConnectionState;
import com.brimelin.srmapp.test.TestController;
import com.brimelin.srmapp.utils.BluetoothUtils;
import com.brimelin.srmapp.utils.CameraUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FirmwareUtils;
import com.brimelin.srmapp.utils.GpsUtils;
import com.brimelin.srmapp.utils.PermissionUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.List;
import java.util.Locale;

/**
 * Base activity class to be used by all application specific activities.<br/>
 * Provides common methods and handlers.
 */

public abstract class BaseActivity extends Activity
{
    /**
     * Animation choice used by setSlideInTransition and setSlideOutTransition; NONE matches no
     * switch case, so the platform's default animation stays in place.
     */
    public enum SlideTransition
    {
        NONE,
        SLIDE_RIGHT,
        SLIDE_BOTTOM
    }

    /**
     * Android permission request code to be used when requesting permissions at run time.
     */
    public static final int REQUEST_ASK_PERMISSIONS = 101;

    /**
     *  Initiates an intent to enable Bluetooth on the android device
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 100;
    /**
     * Bundle key under which mIsGpsRequested survives recreation, so a trip to the location
     * settings is still recognised on return.
     */
    public static final String ARG_IS_GPS_REQUESTED = "is_gps_requested";

    /**
     * Upper bound on location callbacks per request; the listener stops itself once this many
     * fixes have arrived, whether or not they were better.
     */
    private static final int MAX_LOCATION_UPDATES = 10;

    /**
     * Request code to be used to track the status of the firmware update.
     */
    public static final int REQUEST_FIRMWARE_UPDATE = 102;

    /**
     * Request code to be used to track the current calibration status.
     */
    public static final int REQUEST_CALIBRATION = 103;

    /**
     * Request code to be used to track the status of the session update.
     */
    public static final int REQUEST_SESSION_UPDATE = 104;

    public static final int REQUEST_SENSITIVITY_UPDATE = 105;

    protected SRMManager mSRMManager;
    protected DownloadAudioManager mDlManager;
    protected TestController mTestController;
    protected AlertDialog mVisibleDialog;
    /**
     * Written by setSlideOutTransition and read only by doSlideOutTransition on back; null means
     * no custom exit animation.
     */
    protected SlideTransition mSlideTransition;

    /**
     * New receivers are created in each onResume and unregistered in onPause; the pairing matters
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private BroadcastReceiver mBtReceiver, mGpsReceiver;
    /**
     * Non-null exactly while location updates are requested; requestGpsLocation uses it to avoid
     * registering twice, and stopGpsLocationUpdates resets it.
     */
    private LocationListener mLocationListener;

    protected Resources mRes;

    /**
     * Set when the user accepts the GPS dialog and is sent to the location settings; onResume acts
     * on it once and then clears it.
     */
    protected boolean mIsGpsRequested = false;

    /**
     * Best fix of the current request, seeded from the last known location and compared against
     * each new fix.
     */
    private Location mLastKnownLocation;
    /**
     * Counts every fix of the current request toward MAX_LOCATION_UPDATES.
     */
    private int mNumReceivedLocations = 0;
    /**
     * Run of consecutive better fixes whose accuracy equals the previous best; a run of three
     * stops the updates.
     */
    private int mNumIdenticalAccuracy = 0;

    /**
     * False while a firmware, calibration or Android-version check is pending; exposed to callers
     * through isAllowedToConnect.
     */
    protected boolean mIsAllowedToConnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mRes = getResources();

        // From API 23 the bar is white and combined with the light-status-bar flag below so its
        // icons turn dark; older versions cannot darken icons, so a dark gray bar keeps the
        // default light icons readable.
        if (Build.VERSION.SDK_INT >= 23)
        {
            getWindow().setStatusBarColor(Color.WHITE);
        }
        else
        {
            getWindow().setStatusBarColor(mRes.getColor(R.color.srm_dark_gray));
        }

        // Dark status bar icons (Marshmallow and up)
        useLightStatusBar(true);

        // The singletons are fetched before the init hooks run, so subclass overrides of those
        // hooks can already use them.
        mSRMManager = SRMManager.getInstance(this);
        mDlManager = DownloadAudioManager.getInstance(this);
        mTestController = TestController.getInstance(this);

        if (savedInstanceState != null)
        {
            mIsGpsRequested = savedInstanceState.getBoolean(ARG_IS_GPS_REQUESTED, false);
        }

        // The hooks run in this order so a toolbar override can find its views in the layout set
        // just before.
        initContentView();
        initToolbar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_IS_GPS_REQUESTED, mIsGpsRequested);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mTestController.isTestModeEnabled())
        {
            keepScreenOn(true);
        }

        // Register notification for bluetooth state change
        registerBluetoothReceiver();
        registerGpsReceiver();

        // Returning from the location settings requested by the GPS dialog
        if (mIsGpsRequested && BluetoothUtils.isBluetoothEnabled() && GpsUtils.isGpsEnabled(this))
        {
            // Both Bluetooth and GPS are now on, so the firmware check runs and BLE scanning
            // restarts.
            checkFirmwareVersion(true);
            mSRMManager.bleRestartScanning();
        }
        // Cleared unconditionally so a return from the settings is handled only once, even when
        // the user left GPS off.
        mIsGpsRequested = false;

        // An address is looked up only while none is known; requestGpsLocation also ignores the
        // call if a listener is already active.
        if (mSRMManager.getLocationAddress() == null && GpsUtils.isGpsEnabled(this))
        {
            requestGpsLocation();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Location updates and both receivers are released here, mirroring their setup in
        // onResume.
        stopGpsLocationUpdates();
        unregisterReceiver(mBtReceiver);
        unregisterReceiver(mGpsReceiver);
    }

    public boolean isAllowedToConnect()
    {
        return mIsAllowedToConnect;
    }

    public void setRequestedOrientation(DeviceUtils.DeviceOrientation orientation)
    {
        // Hands the orientation's mInfoType value to the platform's setRequestedOrientation.
        setRequestedOrientation(orientation.mInfoType);
    }

    private void registerBluetoothReceiver()
    {
        mBtReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle extras = intent.getExtras();
                // The state comes from the broadcast's int extra and is matched against
                // BluetoothAdapter constants; other states such as STATE_TURNING_ON are ignored.
                final int bluetoothState = extras.getInt("bluetooth_state");

                if (bluetoothState == BluetoothAdapter.STATE_ON)
                {
                    // Scanning restarts only when location is also on, the same pairing that
                    // checkAppPreconditions requires.
                    if (GpsUtils.isGpsEnabled(BaseActivity.this))
                    {
                        checkFirmwareVersion(true);
                        mSRMManager.bleRestartScanning();
                    }
                }
                else if (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF || bluetoothState == BluetoothAdapter.STATE_OFF)
                {
                    mSRMManager.getSrmState();
                    // When Bluetooth turns off or is turning off, the SRM connection is marked
                    // IDLE.
                    mSRMManager.setConnectionState(SrmConnectionState.IDLE);
                }
            }
        };
        // The filter matches the action string "bluetooth_state_changed", not
        // BluetoothAdapter.ACTION_STATE_CHANGED, so only broadcasts sent with that exact action
        // reach it.
        registerReceiver(mBtReceiver, new IntentFilter("bluetooth_state_changed"));
    }

    private void registerGpsReceiver()
    {
        mGpsReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context ctx, Intent intent)
            {
                // Any GPS change clears the pending-settings flag, so onResume does not repeat the
                // restart this receiver already performs.
                mIsGpsRequested = false;
                if (GpsUtils.isGpsEnabled(BaseActivity.this))
                {
                    checkFirmwareVersion(true);
                    mSRMManager.bleRestartScanning();
                    requestGpsLocation();
                }
                else
                {
                    // With GPS off, BLE scanning and location updates both stop.
                    mSRMManager.bleStopScanning();
                    stopGpsLocationUpdates();
                }
            }
        };
        registerReceiver(mGpsReceiver, new IntentFilter("gps_state_changed"));
    }

    private void requestGpsLocation()
    {
        // Only one listener exists at a time; a call while updates run is a no-op.
        if (mLocationListener != null)
        {
            return;
        }
        mLastKnownLocation = GpsUtils.getLastKnownLocation(this);
        // The counters reset per request, so each request gets its own ten-fix budget and its own
        // accuracy run.
        mNumReceivedLocations = 0;
        mNumIdenticalAccuracy = 0;
        mLocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                mNumReceivedLocations++;
                // Only fixes judged better replace the best fix and get geocoded; other fixes
                // count toward the limit and leave the accuracy run untouched.
                if (GpsUtils.isBetterLocation(location, mLastKnownLocation))
                {
                    // Stop once the accuracy has stayed the same three times in a row
                    if (mLastKnownLocation != null)
                    {
                        if (location.getAccuracy() == mLastKnownLocation.getAccuracy())
                        {
                            mNumIdenticalAccuracy++;
                            // Example: with a best fix of accuracy 12, three further better fixes
                            // of accuracy 12 raise the run to 1, 2, 3, and the third one stops
                            // updates; a fix of 8 in between resets it to 0. The stopping fix is
                            // still stored and geocoded.
                            if (mNumIdenticalAccuracy >= 3)
                            {
                                stopGpsLocationUpdates();
                            }
                        }
                        else
                        {
                            mNumIdenticalAccuracy = 0;
                        }
                    }

                    // We only want to keep the last known location.
                    mLastKnownLocation = location;

                    Locale defaultLocale = Locale.getDefault();
                    Geocoder gcd = new Geocoder(BaseActivity.this, defaultLocale);
                    try
                    {
                        // Geocoder.getFromLocation blocks until it returns, and it is asked for at
                        // most one result; only the first address is passed to the SRM manager.
                        List<Address> addresses = gcd.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0)
                        {
                            Address address = addresses.get(0);
                            mSRMManager.setLocationAddress(address);
                        }
                    }
                    catch (Exception e)
                    {
                        // Address lookup failed; the address stays unset.
                    }
                }

                // Checked after the better-fix branch, so the tenth fix is still processed before
                // updates stop; stopping again after the accuracy rule already stopped is
                // harmless, because stopGpsLocationUpdates checks for null.
                if (mNumReceivedLocations >= MAX_LOCATION_UPDATES)
                {
                    stopGpsLocationUpdates();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle)
            {

            }

            @Override
            public void onProviderEnabled(String s)
            {

            }

            @Override
            public void onProviderDisabled(String s)
            {
                // Losing the provider ends this request; a later GPS-on broadcast starts a new one
                // through requestGpsLocation.
                stopGpsLocationUpdates();
            }
        };
        GpsUtils.requestLocationUpdates(this, mLocationListener);
    }

    private void stopGpsLocationUpdates()
    {
        if (mLocationListener != null)
        {
            GpsUtils.stopLocationUpdates(this, mLocationListener);
            // Resetting to null lets requestGpsLocation register a new listener later.
            mLocationListener = null;
        }
    }

    /* Init methods */

    protected void initContentView()
    {
    }

    /**
     * Empty by default; it runs from onCreate right after initContentView.
     */
    protected void initToolbar()
    {
    }

    /* Methods */

    public void showBackButton(boolean show)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            // Both flags are set together so the up arrow and the home area appear or disappear as
            // one.
            actionBar.setDisplayHomeAsUpEnabled(show);
            actionBar.setDisplayShowHomeEnabled(show);
        }
    }

    public void showBackAsCross()
    {
        showBackAsCross(true);
    }

    public void showBackAsCross(boolean colored)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            Drawable cross = mRes.getDrawable(R.drawable.ic_cross);
            if (colored)
            {
                // The colored variant tints the cross dark gray.
                cross.setColorFilter(mRes.getColor(R.color.srm_dark_gray), PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
                // A fully transparent colour under SRC_ATOP leaves the cross's own pixels as they
                // are.
                cross.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
            }
            actionBar.setHomeAsUpIndicator(cross);
        }
    }

    protected boolean checkAppPreconditions()
    {
        boolean precondionsOk = false;
        // Read as (permissions helper returns 0 and BLUETOOTH_SCAN not denied) or API level at
        // most Q; on those older versions the radio checks run regardless of the permission
        // result.
        if (PermissionUtils.checkRequiredPermissions(this, REQUEST_ASK_PERMISSIONS) == 0 &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED ||
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            // Both checks run before their results are combined, so the user can get the Bluetooth
            // prompt and the GPS dialog in the same pass.
            boolean hasEnabledBluetooth = checkBluetoothEnabled();
            boolean hasEnabledGps = checkGpsEnabled();

            if (hasEnabledBluetooth && hasEnabledGps)
            {
                precondionsOk = true;
            }
        }

        return precondionsOk;
    }

    protected void checkFirmwareVersion(final boolean checkMajorAndroidVersion)
    {
        // Connecting is blocked from the start; it reopens at once when the firmware helper
        // returns true, or later from one of the listener callbacks.
        mIsAllowedToConnect = false;
        if (FirmwareUtils.checkFirmwareVersion(this, mSRMManager.getLastConnectedDevice(), new FirmwareUtils.FirmwareListener()
        {
            @Override
            public void onMajorVersionCancelled()
            {
                // Cancelling a major firmware update drops the device, resumes scanning and allows
                // connecting again; app-update cancellation below does the same.
                mSRMManager.bleDisconnect();
                mSRMManager.bleRestartScanning();
                mIsAllowedToConnect = true;
            }

            @Override
            public void onMinorVersionCancelled()
            {
                // If auto update is disabled, the problem could still be a calibration problem.
                // Therefore we are going to check calibration and even android changes to resolve those problems.
                checkCalibrationAndAndroidVersion(checkMajorAndroidVersion);
            }

            @Override
            public void onAppUpdateCancelled()
            {
                mSRMManager.bleDisconnect();
                mSRMManager.bleRestartScanning();
                mIsAllowedToConnect = true;
            }
        }))
        {
            mIsAllowedToConnect = true;
        }
    }

    protected void checkCalibrationAndAndroidVersion(boolean checkMajorAndroidVersion)
    {
        // Three outcomes: missing calibration opens CalibrationActivity and keeps connecting
        // blocked; a major Android version change shows a dialog that keeps it blocked until
        // cancel; otherwise connecting is allowed.
        if (!checkCalibration())
        {
            if (checkMajorAndroidVersion)
            {
                if (!checkMajorAndroidVersionChange())
                {
                    mIsAllowedToConnect = true;
                }
            }
            else
            {
                mIsAllowedToConnect = true;
            }
        }
    }

    protected boolean isCalibrationCompleted()
    {
        // In test mode, calibration always counts as done.
        if (!mTestController.isTestModeEnabled())
        {
            int threshold = PrefUtils.getRssiThreshold(this);
            Integer backCameraOffset = PrefUtils.getAudioOffsetInMs(this, CameraType.BACK_CAMERA, null);
            // Starts at 0 so that devices without a front camera pass the null check; only the
            // back-camera offset and a nonzero RSSI threshold are then required.
            Integer frontCameraOffset = 0;

            if (CameraHelper.hasFrontCamera(this))
            {
                frontCameraOffset = PrefUtils.getAudioOffsetInMs(this, CameraType.FRONT_CAMERA, null);
            }

            if (threshold == 0 || backCameraOffset == null || frontCameraOffset == null)
            {
                return false;
            }
        }

        return true;
    }

    protected boolean checkCalibration()
    {
        if (!isCalibrationCompleted())
        {
            showCalibration();
            // True means calibration had to be launched, which callers take as a reason to stop
            // there.
            return true;
        }

        return false;
    }

    protected boolean checkMajorAndroidVersionChange()
    {
        String currentVersion = Build.VERSION.RELEASE;
        String calibrationVersion = PrefUtils.getCalibrationAndroidVersion(this);

        // SDK used for calibration not found -> we cannot determine the difference in major android version
        if (calibrationVersion != null)
        {
            // Check if current Android version and Android version of last calibration are equal
            int majorVersion = getMajorVersion(currentVersion);
            int calibrationMajorVersion = getMajorVersion(calibrationVersion);
            // Example: release "12" against stored "11.0.1" gives 12 and 11, so the dialog shows.
            // An unparsable current release gives -1 and is skipped; an unparsable stored value
            // gives -1 and counts as a change.
            if (majorVersion >= 0 && majorVersion != calibrationMajorVersion)
            {
                showRequestCalibrationDialog();
                return true;
            }
        }

        return false;
    }

    private void showRequestCalibrationDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
            .setTitle(R.string.android_update_calibrate_title)
            .setMessage(R.string.android_update_calibrate_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // OK opens calibration, and connecting stays blocked.
                    showCalibration();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    // Storing the current SDK level and release as the calibration version makes
                    // the next comparison match, so the dialog does not come back for this
                    // version.
                    PrefUtils.setCalibrationAndroidSdkInt(BaseActivity.this, Build.VERSION.SDK_INT);
                    PrefUtils.setCalibrationAndroidVersion(BaseActivity.this, Build.VERSION.RELEASE);
                    mIsAllowedToConnect = true;
                }
            });
        alertDialogBuilder.create().show();
    }

    public int getMajorVersion(String version)
    {
        if (TextUtils.isEmpty(version))
        {
            return -1;
        }

        String majorVersionString = version;

        int firstDotIndex = majorVersionString.indexOf('.');
        // Example: "11.0.1" becomes "11" and gives 11; "14" has no dot and is parsed whole; ".5"
        // has its dot at index 0, so the whole string is parsed, which fails and gives -1.
        if (firstDotIndex > 0)
        {
            majorVersionString = majorVersionString.substring(0, firstDotIndex);
        }

        int majorVersion;
        try
        {
            majorVersion = Integer.parseInt(majorVersionString);
        }
        catch (NumberFormatException exception)
        {
            majorVersion = -1;
        }

        return majorVersion;
    }

    private void showCalibration()
    {
        Intent intent = new Intent(this, CalibrationActivity.class);
        intent.putExtra("auto_continue", true);
        startActivityForResult(intent, REQUEST_CALIBRATION);
        // Called after the start call, because overridePendingTransition applies to the transition
        // that was just started.
        setSlideInTransition(SlideTransition.SLIDE_BOTTOM);
    }

    /**
     * Checks if Bluetooth is on and initiates to enable it if needed.
     *
     * @return TRUE if Bluetooth is on, FALSE if bluetooth is off.
     */
    protected boolean checkBluetoothEnabled()
    {
        if (!BluetoothUtils.isBluetoothEnabled())
        {
            // Enable Bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // From API 31 the enable request needs BLUETOOTH_CONNECT; without it no prompt
            // appears, and false is still returned.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            }
            // False is returned even when the prompt is shown; the user's answer arrives later
            // under REQUEST_ENABLE_BLUETOOTH.
            return false;
        }
        return true;
    }

    /**
     * Check if GPS is on and report to user if needed.
     *
     * @return TRUE if GPS is on, FALSE if GPS is off.
     */
    protected boolean checkGpsEnabled()
    {
        if (!GpsUtils.isGpsEnabled(this))
        {
            // The dialog only prompts the user; false returns at once, and the return from
            // settings is handled in onResume through mIsGpsRequested.
            showRequestGpsDialog();
            return false;
        }

        return true;
    }

    private void showRequestGpsDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
            .setTitle(R.string.enable_location)
            .setMessage(R.string.enable_location_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Set before leaving, so onResume knows the user is coming back from the
                    // location settings.
                    mIsGpsRequested = true;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // We cannot continue without GPS
                    dialog.cancel();
                }
            })
            .setNeutralButton(R.string.why_location, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The explanation dialog's OK reopens this dialog, so the user always ends up
                    // back at the yes/no choice.
                    showWhyGpsDialog();
                }
            });
        alertDialogBuilder.create().show();
    }

    private void showWhyGpsDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
            .setTitle(R.string.permission_location_why)
            .setMessage(R.string.permission_location_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    showRequestGpsDialog();
                }
            });
        alertDialogBuilder.create().show();
    }

    protected void showBleCommunicationError()
    {
        showBleCommunicationError(this, mSRMManager, false);
    }

    protected void showBleCommunicationError(boolean backOnSkip)
    {
        showBleCommunicationError(this, mSRMManager, backOnSkip);
    }

    /**
     * Notify user that the Bluetooth connection is disrupted or unstable.
     * @param activity
     * @param srmManager
     * @param backOnSkip True if the skip button may be shown, else false
     */
    public void showBleCommunicationError(final Activity activity, final SRMManager srmManager, boolean backOnSkip)
    {
        // Only dialogs created by this method are tracked in mVisibleDialog, so other dialogs do
        // not block this one.
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
        {
            // Only show one dialog
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder
            .setTitle(R.string.communication_error_title)
            .setMessage(R.string.communication_error_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Try again forces a fresh connection attempt by disconnecting and scanning
                    // again.
                    srmManager.bleDisconnect();
                    srmManager.bleRestartScanning();
                }
            });

        if (backOnSkip)
        {
            alertDialogBuilder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener()
            {
                @Override
                 public void onClick(DialogInterface dialog, int id)
                {
                    // Skip goes back on the activity passed in, which need not be this one.
                    activity.onBackPressed();
                }
            });
        }

        mVisibleDialog = alertDialogBuilder.create();
        mVisibleDialog.show();
    }

    public void setSystemUiVisibility(int systemUiFlags)
    {
        // ORed into the current flags, so this call can only add flags; showStatusBar and
        // showNavBar are the ones that clear them.
        systemUiFlags |= getWindow().getDecorView().getSystemUiVisibility();
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    public void showStatusBar(boolean show)
    {
        int systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        if (show)
        {
            systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        else
        {
            systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    public void useLightStatusBar(boolean lightStatusBar)
    {
        // Below API 23 the light-status-bar flag is not available, so the call does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
            if (lightStatusBar)
            {
                systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else
            {
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        }
    }

    public void showNavBar(boolean show)
    {
        int systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        if (show)
        {
            systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        else
        {
            systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    protected void setNavBarColor(int color)
    {
        getWindow().setNavigationBarColor(color);
    }

    public void keepScreenOn(boolean enabled)
    {
        if (enabled)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setSlideInTransition(SlideTransition mode)
    {
        // NONE leaves the default animation in place because it matches no case.
        switch (mode)
        {
            case SLIDE_RIGHT:
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.visible);
                break;

            case SLIDE_BOTTOM:
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.visible);
                break;
        }
    }

    public void setSlideOutTransition(SlideTransition mode)
    {
        mSlideTransition = mode;
    }

    public void doSlideOutTransition()
    {
        if (mSlideTransition != null)
        {
            switch (mSlideTransition)
            {
                case SLIDE_RIGHT:
                    overridePendingTransition(R.anim.visible, R.anim.slide_out_to_right);
                    break;

                case SLIDE_BOTTOM:
                    overridePendingTransition(R.anim.visible, R.anim.slide_out_to_bottom);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_ASK_PERMISSIONS:
            // grantResults is indexed in step with permissions, so each permission gets its own
            // granted or denied callback.
            for (int i = 0; i < permissions.length; i++)
            {
                // Permission granted?
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    onPermissionGranted(permissions[i]);
                }
                else
                {
                    onPermissionDenied(permissions[i]);
                }
            }
            break;

            default:
                // Other request codes go to the platform handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
    }

    private void onPermissionGranted(String permission)
    {
        // Determine appropriate action
        switch (permission)
        {
        case Manifest.permission.ACCESS_FINE_LOCATION:
            // Granting fine location reruns the Bluetooth and GPS checks; only when both pass does
            // it start the firmware check, scanning and the location lookup.
            boolean hasEnabledBluetooth = checkBluetoothEnabled();
            boolean hasEnabledGps = checkGpsEnabled();
            if (hasEnabledBluetooth && hasEnabledGps)
            {
                checkFirmwareVersion(true);
                mSRMManager.bleRestartScanning(true);
                requestGpsLocation();
            }
            break;

        case Manifest.permission.CAMERA:
            // Granting the camera permission triggers the default video quality setup.
            CameraUtils.determineDefaultVideoQuality(this);
            break;
        }
    }

    /**
     * Called for each permission the user denied.
     */
    private void onPermissionDenied(String permission)
    {
        System.out.println(permission);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applied after super.onBackPressed, so the exit animation chosen through
        // setSlideOutTransition replaces the default one for the finishing activity.
        doSlideOutTransition();
    }
}
