/*
 * Extracts integer version numbers from version strings, and reads the build version of the
 * firmware image bundled in the app assets. getBuildVersion and getCompatVersion both hand
 * getVersionInt a start index just past the last '-' or ',' respectively. getBuildVersionInImg
 * reads a 64-byte header from the image, takes the text inside its last parentheses and passes it
 * to getBuildVersion. The result is cached in a static field, so a successful read happens at most
 * once per process.
 */
package com.brimelin.srmapp.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class BuildUtils
{
    /* ---------------------------------------------------------------------------------------------
     * Public Static Member Variables
     * ---------------------------------------------------------------------------------------------
     */

    public static int FIRMWARE_BUILD_VERSION_IMG = -1;

    /* ---------------------------------------------------------------------------------------------
     * Public Static Methods
     * ---------------------------------------------------------------------------------------------
     */

    public static int getBuildVersion(String versionString)
    {
        if(TextUtils.isEmpty(versionString)) return -1;
        // Without a '-', lastIndexOf gives -1 and parsing starts at index 0; for example
        // "abc-123x" starts at index 4 and yields 123.
        return getVersionInt(versionString, versionString.lastIndexOf("-") + 1);
    }

    public static int getCompatVersion(String versionString)
    {
        if(TextUtils.isEmpty(versionString)) return -1;
        return getVersionInt(versionString, versionString.lastIndexOf(",") + 1);
    }

    /**
     * Collects the run of digits starting at start and stops at the first non-digit. An empty run
     * or one too large for an int makes parseInt throw, which yields -1; for example "1-x" gives
     * -1.
     */
    private static int getVersionInt(String versionString, int start)
    {
        if(start >= 0)
        {
            String number = "";
            for(int i = start; i < versionString.length(); i++)
            {
                char c = versionString.charAt(i);
                if(Character.isDigit(c)) number += c;
                else break;
            }
            try{ return Integer.parseInt(number); }
            catch(NumberFormatException ignored){}
        }
        return -1;
    }

    public static int getBuildVersionInImg(Context context)
    {
        // -1 acts as the "not yet read" marker, so a failed read is retried on every call, while a
        // stored value short-circuits all later calls.
        if(FIRMWARE_BUILD_VERSION_IMG >= 0) return FIRMWARE_BUILD_VERSION_IMG;
        if(context == null) return -1;

        try
        {
            FileInputStream fis = context.getAssets().openFd("firmware/srm.img").createInputStream();
            byte[] buffer = new byte[64];
            // The header is only parsed when all 64 bytes arrive in one read; otherwise the cached
            // value, still -1, is returned.
            if(fis.read(buffer) == 64)
            {
                // Read stream as string.
                String versionString = null;
                try{ versionString = new String(buffer, "UTF-8"); }
                catch(UnsupportedEncodingException ignored){}

                // Valid image file check.
                if(versionString != null && versionString.startsWith("SRM image file:\n"))
                {
                    // Get version string between the last parentheses.
                    versionString = versionString.replace("SRM image file:\n", "");

                    int stringStartIndex = versionString.lastIndexOf('(');
                    int stringEndIndex = versionString.lastIndexOf(')');
                    // Both parentheses must exist and '(' must come before the last ')', or the
                    // substring call below would be invalid.
                    if(stringStartIndex >= 0 && stringEndIndex >= 0 && stringStartIndex < stringEndIndex)
                    {
                        versionString = versionString.substring(stringStartIndex + 1, stringEndIndex);
                        // If no digits follow the last '-', getBuildVersion returns -1 and the
                        // cache stays unset.
                        FIRMWARE_BUILD_VERSION_IMG = BuildUtils.getBuildVersion(versionString);
                    }
                }
            }
            fis.close();
        }
        catch(IOException | IndexOutOfBoundsException ignored){}

        return FIRMWARE_BUILD_VERSION_IMG;
    }
}
