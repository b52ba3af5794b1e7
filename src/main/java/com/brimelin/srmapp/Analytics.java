/*
 * Keeps one shared analytics object for the whole process, together with constant names for the
 * app's screens. Callers must call create before getInstance, since the instance field stays null
 * until then.
 */
package com.brimelin.srmapp;

import android.app.Activity;
import android.content.Context;

/**
 * Singleton for analytics
 */

public class Analytics {
    private static Analytics instance;

    /**
     * Only the first call builds the instance. Later calls keep it, even when they pass a
     * different Context.
     */
    public static void create(Context context)
    {
        if (instance == null)
        {
            instance = new Analytics(context);
        }
    }

    /**
     * Returns null if create has not yet run.
     */
    public static Analytics getInstance()
    {
        return instance;
    }

    private static String TAG = "Analytics";

    public Analytics(Context context) {
    }

    public class Screens {
        public static final String Main = "Main";
        public static final String Recording = "Recording";
        public static final String AudioMixer = "AudioMixer";
        public static final String Settings = "Settings";
        public static final String Sensitivity = "Sensitivity";
        public static final String Calibration = "Calibration";
        public static final String FirmwareUpdate = "FirmwareUpdate";
        public static final String Gallery = "Gallery";
    }

    public class Action {

    }

    public class Category {

    }

    public class Metrics {

    }

    public class Dimensions {

    }

    public class EventLabels{

    }

    public void sendScreen(Activity activity, String title) {

    }

}
