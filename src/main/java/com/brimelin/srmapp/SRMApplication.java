package com.brimelin.srmapp;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.brimelin.srmapp.test.TestController;
import com.brimelin.srmapp.utils.FontUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrefUtils;

/**
 * Application class that runs app-wide setup and keeps the application context in a static field.
 */
public class SRMApplication extends Application {

    /**
     * Null until onCreate sets it, so callers running earlier get null.
     */
    private static Context CONTEXT;

    // --------------------------------------------------------------------------------------------
    // -- STRINGS ---------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------
    public static final String TAG = SRMApplication.class.getSimpleName();

    /**
     * The order matters. The context is stored first so later setup can read it. Strict mode is
     * enabled before the rest, so disk and network use during that setup is caught. The test
     * controller starts last, after logging is set up.
     */
    @Override
    public void onCreate() {

        // Sets the instance to be used for getting 'Application' context.
        setSrmApplicationContext(getApplicationContext());

        // Check if to enable strict mode.
        checkStrictMode();

        // Call the default super onCreate() method.
        super.onCreate();

        // Starts a new analytics tracker instance.
        Analytics.create(this);

        // Initialize TypeFaces to be used in the application.
        FontUtils.create(this, getAssets(), getResources());

        // Initialize the LogUtils class for logging to device file.
        LogUtils.initDeviceFileLogger(this);

        // Check if TestController's mode is enabled and if so, activate the TestController.
        if (PrefUtils.getTestModeEnabled(this))
            TestController.getInstance(this).activate();
    }

    /**
     * Get the instance that can be used throughout application for getting 'Application' context.
     *
     * @return The Context instance.
     */
    public static Context getSrmApplicationContext() {
        return CONTEXT;
    }

    /**
     * Sets the context to be used. Please use SRMApplication.getSrmApplicationContext() for
     * getting instance of this application's 'Application' context.
     *
     * @param context Application context to be used.
     */
    public static void setSrmApplicationContext(Context context) {
        CONTEXT = context;
    }

    /**
     * Checks if to enable strict mode in application.
     */
    private void checkStrictMode() {
        // Needs both the ENABLE_STRICT_MODE flag and a debug build; otherwise no policy is set.
        if (BuildConfig.ENABLE_STRICT_MODE && BuildConfig.DEBUG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog()
                        .build());
                // penaltyDeath ends the process on any leaked SQLite, closeable or registration
                // object, rather than only logging it.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .detectLeakedRegistrationObjects()
                        .penaltyLog()
                        .penaltyDeath()
                        .build());
            }
        }
    }
}
