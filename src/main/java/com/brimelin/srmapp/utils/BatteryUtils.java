package com.brimelin.srmapp.utils;

import android.content.Context;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;

public abstract class BatteryUtils
{
    /* ---------------------------------------------------------------------------------------------
     * Public Static Methods
     * ---------------------------------------------------------------------------------------------
     */

    public static String getRemainingBatteryText(Context context, SrmDevice device)
    {
        // A null device is passed on as -1, which shows the unknown text.
        return getRemainingBatteryText(context, (device != null) ? device.getBatteryLevel() : -1);
    }

    public static String getRemainingBatteryText(Context context, int battery)
    {
        // Any negative level means unknown.
        return (battery >= 0) ? battery + "%" : context.getString(R.string.unknown);
    }

    /**
     * Get remaining recording time. Minutes are rounded down to tens, unless less than ten minutes remain.
     * @param remainingTimeInSeconds The amount in seconds
     * @param isRecording When false, "0H 0M" is returned.
     * @return Remaining recording string.
     */
    public static String getRemainingRecTimeText(long remainingTimeInSeconds, boolean isRecording)
    {
        // Examples: 540 s gives "0H 9M" unrounded, 4000 s gives "1H 0M" because 6 minutes round
        // down to 0, and a negative time gives "0H 0M".
        if(isRecording)
        {
            int hours = 0;
            int minutes = 0;
            int roundedMinutes = 0;
            if(remainingTimeInSeconds >= 0)
            {
                hours = (int)(remainingTimeInSeconds / 3600);
                minutes = (int)(remainingTimeInSeconds / 60) - (hours * 60);
                roundedMinutes = minutes - minutes % 10;
                int seconds = (int)(remainingTimeInSeconds % 60);
            }
            return (hours == 0 && minutes < 10) ? hours + "H " + minutes + "M" : hours + "H " + roundedMinutes + "M";
        }
        else return "0H 0M";
    }
}
