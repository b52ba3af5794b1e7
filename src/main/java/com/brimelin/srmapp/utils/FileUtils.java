/*
 * Builds File paths for recordings from a FileConfig. getFolder picks either the public Movies
 * directory or a "Memory Mic" directory under the app's private files dir, optionally adding the
 * config's subfolder. The other methods place a base name plus the config extension in that
 * folder. The base name is either a DateHelper timestamp or an existing file's name with its
 * extension stripped. Only getFile and createFileWithExtension create the folder and check that it
 * is writable; getFileWithExtension only builds the path.
 */
package com.brimelin.srmapp.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.SRMApplication;

import java.io.File;
import java.util.Date;

public abstract class FileUtils {
    public static final String TAG = "FileUtils";

    /*
     * Returns a file with the configured extension for the given timestamp in the configured folder.
     * Will create necessary folders, if the folders don't exist yet.
     */
    public static File getFile(Date timestamp, FileConfig config) {
        File folder = getFolder(config, true);

        return getFileInFolder(folder, timestamp, config.mExt);
    }

    private static File getFileInFolder(File folder, Date timestamp, String extension) {
        File file = null;

        if (folder == null) {
            return null;
        }

        Log.d(TAG, "Path: " + folder.toString());

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Yields null when the folder cannot be written, e.g. when mkdirs failed or storage access
        // is denied.
        if (folder.canWrite()) {
            // The name has millisecond precision, so two requests for the same config within the
            // same millisecond get the same path.
            String date = DateHelper.getDateTimeString(timestamp);
            file = new File(folder, date + extension);
        }


        return file;
    }

    /**
     * Removes only the last extension, and only when the dot is not the first character: "a.b.wav"
     * → "a.b", ".hidden" → ".hidden", "rec" → "rec".
     */
    public static String stripExtension(String fileName) {
        if (fileName == null || fileName.lastIndexOf(".") <= 0) {
            return fileName;
        }

        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * A case-sensitive match on the VIDEO_MP4 extension only; other extensions are left in place.
     */
    public static String stripVideoExtension(String fileName) {
        if (fileName == null || !fileName.endsWith(FileConfig.VIDEO_MP4.mExt)) {
            return fileName;
        }

        return fileName.substring(0, fileName.length() - FileConfig.VIDEO_MP4.mExt.length());
    }

    public static File getFileWithExtension(String fileName, FileConfig config) {
        return getFileWithExtension(fileName, config, true);
    }

    // includeSubfolder adds the configured subfolder to the path
    private static File getFileWithExtension(String fileName, FileConfig config, boolean includeSubfolder) {
        // An empty or null name gives null. Any directory part of fileName is dropped below,
        // because only getName() is used.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        return getFileWithExtension(new File(fileName), config, includeSubfolder);
    }

    public static File getFileWithExtension(File file, FileConfig config) {
        return getFileWithExtension(file, config, true);
    }

    // includeSubfolder adds the configured subfolder to the path
    private static File getFileWithExtension(File file, FileConfig config, boolean includeSubfolder) {
        if (file == null) {
            return null;
        }

        File folder = getFolder(config, includeSubfolder);
        // Example: "/x/y/rec.tmp" becomes <config folder>/rec plus config.mExt.
        String fileName = stripExtension(file.getName());

        return new File(folder, fileName + config.mExt);
    }

    public static File createFileWithExtension(String fileName, FileConfig config) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        return createFileWithExtension(new File(fileName), config);
    }

    public static File createFileWithExtension(File file, FileConfig config) {
        if (file == null) {
            return null;
        }

        File folder = getFolder(config, true);

        // The mkdirs result is ignored; the canWrite check below decides whether a file is
        // returned.
        folder.mkdirs();

        if (!folder.canWrite()) {
            return null;
        }

        String fileName = stripExtension(file.getName());

        return new File(folder, fileName + config.mExt);
    }

    public static File getFolder(FileConfig config, boolean includeSubfolderIfAvailable) {
        File folder;

        // Possible results: Movies/<mFolder> or Movies itself, versus <filesDir>/Memory
        // Mic/<mFolder> or <filesDir>/Memory Mic. With includeSubfolderIfAvailable false, the
        // Movies case returns the shared Movies root.
        if (config.mUseMoviesFolder) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (includeSubfolderIfAvailable && !TextUtils.isEmpty(config.mFolder)) {
                folder = new File(folder, config.mFolder);
            }
        } else {
            folder = SRMApplication.getSrmApplicationContext().getFilesDir();
            if (includeSubfolderIfAvailable && !TextUtils.isEmpty(config.mFolder)) {
                folder = new File(folder, "Memory Mic/" + config.mFolder);
            } else {
                folder = new File(folder, "Memory Mic");
            }
        }

        return folder;
    }
}
