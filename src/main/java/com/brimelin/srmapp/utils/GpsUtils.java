package com.brimelin.srmapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Objects;

public abstract class GpsUtils {
    public static final String TAG = "GpsUtils";

    private static final long TWO_MINUTES_MS = 2 * 60 * 1000;
    private static final long MIN_UPDATE_TIME_MS = 1000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * @return True if location is switched on, through GPS or the network.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = getLocationManager(context);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @return The best last known location of the GPS and network providers, or null.
     */
    public static Location getLastKnownLocation(Context context) {
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location location = getLocationManager(context).getLastKnownLocation(provider);
                if (location != null && isBetterLocation(location, best)) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            LogUtils.w(TAG, "No location permission");
        }
        return best;
    }

    /**
     * Determines whether one location reading is better than the current best one: a much newer
     * fix wins, a much older one loses, otherwise accuracy and provider decide.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES_MS) {
            return true;
        } else if (timeDelta < -TWO_MINUTES_MS) {
            return false;
        }
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isNewer = timeDelta > 0;
        boolean isSameProvider = Objects.equals(location.getProvider(), currentBestLocation.getProvider());
        return accuracyDelta < 0 || (isNewer && accuracyDelta <= 0) || (isNewer && accuracyDelta <= 200 && isSameProvider);
    }

    /**
     * Registers the listener for updates of every enabled provider, on the calling thread's looper.
     */
    public static void requestLocationUpdates(Context context, LocationListener listener) {
        LocationManager lm = getLocationManager(context);
        try {
            for (String provider : PROVIDERS) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, 0, listener);
                }
            }
        } catch (SecurityException e) {
            LogUtils.w(TAG, "No location permission");
        }
    }

    public static void stopLocationUpdates(Context context, LocationListener listener) {
        getLocationManager(context).removeUpdates(listener);
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
