/*
 * Copies the app's SQLite database file between its internal database path and a "Memory Mic"
 * folder on external storage. exportDb reads the internal file and writes a same-named copy into
 * that folder. importDb overwrites the internal file from a given path, or from that folder by
 * default. Both copy in 1 KB chunks and log any exception instead of throwing it.
 */
package com.brimelin.srmapp.datamodel.database;

import android.content.Context;
import android.os.Environment;

import com.brimelin.srmapp.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DatabaseExporter {

    public static final String TAG = DatabaseExporter.class.getSimpleName();

    /**
     * Returns nothing, so callers cannot tell whether the copy succeeded; a failure appears only
     * in the log.
     */
    public static void exportDb(Context context) {
        try {
            String outFilePath = DatabaseExporter.getDbPath(context);
            File outFile = new File(outFilePath);
            try (FileInputStream inputStream = new FileInputStream(outFile)) {
            File memoryMicFolder = new File(Environment.getExternalStorageDirectory(), "Memory Mic");
            // The mkdirs result is ignored because it is also false when the folder already
            // exists.
            memoryMicFolder.mkdirs();
            // The copy keeps the database file's own name, so the default path in
            // importDb(Context) finds it.
            File sdDb = new File(memoryMicFolder, outFile.getName());
            try (OutputStream outputStream = new FileOutputStream(sdDb)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            }
            }
        } catch (Exception exception) {
            LogUtils.e(TAG, exception.getMessage(), exception);
        }
    }

    public static boolean importDb(Context context) {
        File memoryMicFolder = new File(Environment.getExternalStorageDirectory(), "Memory Mic");
        // The default source file is the same one exportDb writes, because getDbPath resolves to a
        // file with this name.
        return importDb(context, new File(memoryMicFolder, "com.brimelin.srmapp.database").getAbsolutePath());
    }

    public static boolean importDb(Context context, String inFilePath) {
        try {
            File inDb = new File(inFilePath);
            File outDb = new File(DatabaseExporter.getDbPath(context));
            // If the source file is absent, nothing is copied and the method still returns true.
            if (inDb.exists()) {
                try (FileInputStream inputStream = new FileInputStream(inDb);
                     FileOutputStream outputStream = new FileOutputStream(outDb)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
                }
            }
            return true;
        } catch (Exception exception) {
            LogUtils.e(TAG, exception.getMessage(), exception);
            return false;
        }
    }

    private static String getDbPath(Context context) {
        return context.getDatabasePath("com.brimelin.srmapp.database").getPath();
    }

}
