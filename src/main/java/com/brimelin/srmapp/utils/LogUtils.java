package com.brimelin.srmapp.utils;

import android.content.Context;
import android.util.Log;

import com.brimelin.srmapp.BuildConfig;
import com.brimelin.srmapp.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * Logs through android.util.Log. With BuildConfig.ENABLE_FILE_LOGGING the lines also go to
 * Config.APP_LOG_FILE_NAME in the app's external files folder.
 */
public abstract class LogUtils {
    public static final String TAG = "LogUtils";

    private static File mLogDir;

    /**
     * Sets the folder of the log files; until then nothing is written to file.
     */
    public static void initDeviceFileLogger(Context context) {
        mLogDir = context.getExternalFilesDir(null);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        toFile("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toFile("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        toFile("E", tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * Appends a line to the separate log file logName.log.
     */
    public static void addToLog(String logName, String text) {
        addToLog(logName, true, text);
    }

    /**
     * Writes a line to the separate log file logName.log; append false starts the file anew.
     */
    public static void addToLog(String logName, boolean append, String text) {
        write(logName + ".log", append, text);
    }

    private static void toFile(String level, String tag, String msg) {
        if (BuildConfig.ENABLE_FILE_LOGGING) {
            write(Config.APP_LOG_FILE_NAME, true, String.format(Locale.US, "%tF %<tT.%<tL %s/%s: %s", new Date(), level, tag, msg));
        }
    }

    private static synchronized void write(String fileName, boolean append, String line) {
        if (mLogDir == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(mLogDir, fileName), append)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + fileName + ": " + e.getMessage());
        }
    }
}
