/*
 * Static helpers for the device ID, display rotation, navigation bar size and layout mode.
 * Orientation has two sources: the resource configuration, which is read as portrait or not, and
 * the default display's rotation, which yields four quadrants. Phone/tablet and split-screen
 * decisions come only from the resource booleans use_portrait_only and use_vertical_splitscreen.
 * vibrate throttles calls through one static timestamp shared by all callers. Navigation bar size
 * is inferred by comparing the usable and real display sizes.
 */
package com.brimelin.srmapp.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.brimelin.srmapp.R;

public class DeviceUtils {

    /**
     * Wall-clock time of the last vibration that was not throttled, shared by every vibrate call.
     * It is updated even when no Vibrator service exists.
     */
    private static long mLastVibrationTime = 0;

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Keeps the first maxLength characters; an ID that is already short enough is returned
     * unchanged.
     */
    public static String getAndroidId(Context context, int maxLength) {
        String id = getAndroidId(context);

        if (id.length() > maxLength) {
            id = id.substring(0, maxLength);
        }

        return id;
    }

    public static void vibrate(Context context, long interval) {
        if (context == null) return;

        long now = System.currentTimeMillis();
        // A call within interval ms of the last accepted one does nothing and leaves the timestamp
        // alone. With interval 1000 and the last call at t, a call at t+400 is dropped and a call
        // at t+1000 goes through. The vibration itself is always 300 ms.
        if (now - mLastVibrationTime < interval) return;

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(300);
        }

        mLastVibrationTime = now;
    }

    public static DeviceOrientation getCurrentOrientation(Resources resources) {
        // Any configuration value other than portrait, including undefined or square, yields
        // LANDSCAPE.
        if (resources.getConfiguration().orientation == DeviceOrientation.PORTRAIT.mConfigType) {
            return DeviceOrientation.PORTRAIT;
        } else {
            return DeviceOrientation.LANDSCAPE;
        }
    }

    /**
     * UNDEFINED carries SCREEN_ORIENTATION_USER as its mInfoType, so non-portrait-only layouts
     * follow the user's rotation setting.
     */
    public static DeviceOrientation getDesiredOrientation(Context context) {
        if (usePortraitOnly(context)) {
            return DeviceOrientation.PORTRAIT;
        } else {
            return DeviceOrientation.UNDEFINED;
        }
    }

    public static DeviceOrientation getCurrentOrientationWithReverse(Context context) {
        if (context == null) return null;

        WindowManager mngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mngr == null) return null;

        int rotation = mngr.getDefaultDisplay().getRotation();

        DeviceOrientation orientation;
        // ROTATION_0 and any unlisted value yield PORTRAIT, regardless of the device's natural
        // orientation.
        switch (rotation) {
            case Surface.ROTATION_90:
                orientation = DeviceOrientation.LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = DeviceOrientation.REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = DeviceOrientation.REVERSE_LANDSCAPE;
                break;
            default:
                orientation = DeviceOrientation.PORTRAIT;
                break;
        }

        return orientation;
    }

    /**
     * Unlike the Resources overload, returns the raw Surface.ROTATION_* constant. It falls back to
     * ROTATION_0 when no context or window manager is available.
     */
    public static int getCurrentOrientation(Context context) {
        if (context == null) return Surface.ROTATION_0;

        WindowManager mngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mngr == null) return Surface.ROTATION_0;

        return mngr.getDefaultDisplay().getRotation();
    }

    /**
     * Same rotation mapping as above, expressed in degrees. It falls back to 0 when no context or
     * window manager is available.
     */
    public static float getCurrentOrientationInDegrees(Context context) {
        if (context == null) return 0;

        WindowManager mngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mngr == null) return 0;

        int rotation = mngr.getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    public static boolean usePortraitOnly(Context context) {
        return context.getResources().getBoolean(R.bool.use_portrait_only);
    }

    public static boolean useVerticalSplitscreen(Context context) {
        return context.getResources().getBoolean(R.bool.use_vertical_splitscreen);
    }

    /**
     * useSplitScreen, isPhone and isTablet all depend solely on use_portrait_only: a "phone" is
     * any configuration where it is true.
     */
    public static boolean useSplitScreen(Context context) {
        return !usePortraitOnly(context);
    }

    /**
     * Never split when portrait-only. Always split when the vertical split resource is set.
     * Otherwise split only while the current configuration is landscape.
     */
    public static boolean useSplitScreenForSettings(Context context) {
        if (usePortraitOnly(context)) {
            return false;
        }

        if (useVerticalSplitscreen(context)) {
            return true;
        } else {
            return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    public static boolean isPhone(Context context) {
        return usePortraitOnly(context);
    }

    public static boolean isTablet(Context context) {
        return !usePortraitOnly(context);
    }

    /**
     * In landscape this reports 0; in portrait it reports the y component from
     * getNavigationBarSize.
     */
    public static float getSoftNavBarHeight(Context context) {
        if(context == null) return 0f;
        Point softNavBarSize = getNavigationBarSize(context);
        boolean portrait = getCurrentOrientation(context.getResources()) == DeviceOrientation.PORTRAIT;
        return portrait ? softNavBarSize.y : 0f;
    }

    /**
     * In portrait it reports the same y component as getSoftNavBarHeight. In landscape it reports
     * the x component, which for a right-side bar is its width.
     */
    public static float getSoftNavBarWidth(Context context) {
        if(context == null) return 0f;
        Point softNavBarSize = getNavigationBarSize(context);
        boolean portrait = getCurrentOrientation(context.getResources()) == DeviceOrientation.PORTRAIT;
        return portrait ? softNavBarSize.y : softNavBarSize.x;
    }

    /**
     * getSize gives the area the app may draw in, and getRealSize the whole display; the
     * difference is taken as the bar. The right-side test runs first, so when both dimensions
     * differ only the right-side result is returned. Example: real 1080×1920 and usable 1080×1794
     * give (1080, 126). Equal sizes give (0, 0).
     */
    private static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    private static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size;
    }

    private static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getRealSize(size);

        return size;
    }

    /**
     * Each constant pairs a Configuration orientation, used for matching the current
     * configuration, with an ActivityInfo screen-orientation value for requesting one. UNDEFINED
     * and SENSOR share ORIENTATION_UNDEFINED, and the reverse variants share their base type, so
     * getCurrentOrientation(Resources) only ever returns PORTRAIT or LANDSCAPE.
     */
    public enum DeviceOrientation {
        UNDEFINED(Configuration.ORIENTATION_UNDEFINED, ActivityInfo.SCREEN_ORIENTATION_USER),
        SENSOR(Configuration.ORIENTATION_UNDEFINED, ActivityInfo.SCREEN_ORIENTATION_SENSOR),
        PORTRAIT(Configuration.ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        REVERSE_PORTRAIT(Configuration.ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
        LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        REVERSE_LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        public int mConfigType;
        public int mInfoType;

        DeviceOrientation(int configType, int infoType) {
            mConfigType = configType;
            mInfoType = infoType;
        }
    }
}
