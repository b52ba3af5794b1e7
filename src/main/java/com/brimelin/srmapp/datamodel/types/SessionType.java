/*
 * Integer codes for session kinds; getType returns the constant whose code matches, and null for
 * any other value, such as 3.
 */
package com.brimelin.srmapp.datamodel.types;

public enum SessionType {
    DEFAULT(0),
    CALIBRATION(1),
    DOWNLOAD_ALL(2);

    public final int mType;

    private SessionType(int type) {
        mType = type;
    }

    public static SessionType getType(final int type) {
        for(final SessionType sessionType : SessionType.values()) {
            if(sessionType.mType == type) {
                return sessionType;
            }
        }

        return null;
    }
}
