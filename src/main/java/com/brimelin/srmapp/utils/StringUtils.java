package com.brimelin.srmapp.utils;

import android.text.TextUtils;

public abstract class StringUtils {

    /**
     * Returns the text with its first letter in upper case, e.g. "monday 3 june" gives "Monday 3 june".
     */
    public static String capitalize(String text) {
        return TextUtils.isEmpty(text) ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
