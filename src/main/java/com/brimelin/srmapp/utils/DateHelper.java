/*
 * Formats and parses timestamps and durations with shared SimpleDateFormat instances, and reads
 * the boot-relative clock from SystemClock. Durations are rounded to the nearest second by
 * roundToSec. They are then formatted by treating the millisecond count as an instant after the
 * epoch in UTC, so the clock fields show elapsed hours, minutes and seconds.
 */
package com.brimelin.srmapp.utils;

import android.os.SystemClock;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateHelper {
    /**
     * Uses only digits and hyphens, so the result can serve as a file name, as FileUtils does.
     * Unlike the two duration formats, it keeps the device's default time zone.
     */
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
    private static final SimpleDateFormat mTimeFormat_HHmmss = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat mTimeFormat_mmss = new SimpleDateFormat("mm:ss", Locale.US);

    static {
        // UTC keeps the zone offset out of duration text: 3,600,000 ms formats as "01:00:00"
        // whatever the device zone is.
        mTimeFormat_HHmmss.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimeFormat_mmss.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long getElapsedTimeSinceBootInMs() {
        return SystemClock.elapsedRealtime();
    }

    public static long getElapsedTimeSinceBootInUs() {
        // Integer division truncates, so 1,999 ns becomes 1 µs.
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    public static String getDateTimeString() {
        return getDateTimeString(new GregorianCalendar().getTime());
    }

    public static String getDateTimeString(Date date) {
        return mDateTimeFormat.format(date);
    }

    /**
     * Returns null for text that does not start with the full hyphenated pattern.
     */
    public static Date getDateTime(String dateTime) {
        try {
            return mDateTimeFormat.parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * HH wraps after 23 hours: 90,000,000 ms (25 h) prints "01:00:00".
     */
    public static String getTimeStringLong(long durationInMs) {
        long durationInSeconds = roundToSec(durationInMs);

        return mTimeFormat_HHmmss.format(new Date(durationInSeconds));
    }

    public static String getTimeString(long durationInMs) {
        long durationInSeconds = roundToSec(durationInMs);

        // The choice is made after rounding: 3,599,600 ms rounds to 3,600,000 and prints
        // "01:00:00", while 3,599,400 rounds to 3,599,000 and prints "59:59".
        SimpleDateFormat format = (durationInSeconds >= DateUtils.HOUR_IN_MILLIS) ? mTimeFormat_HHmmss : mTimeFormat_mmss;

        return format.format(new Date(durationInSeconds));
    }

    /**
     * Rounds half up for positive input, e.g. 1,500 → 2,000 and 1,499 → 1,000. A negative input
     * has a negative remainder and so is truncated toward zero: -1,700 → -1,000.
     */
    private static long roundToSec(long durationInMs) {
        long remainderMs = durationInMs % 1000;

        if (remainderMs != 0) {
            durationInMs -= remainderMs;

            if (remainderMs >= 500) {
                durationInMs += 1000;
            }
        }

        return durationInMs;
    }
}
