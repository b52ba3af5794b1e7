/*
 * Integer codes for recording media; getType returns the matching constant and falls back to NONE
 * for any unknown code, such as -1.
 */
package com.brimelin.srmapp.datamodel.types;

public enum RecordingType {
    NONE(0),
    VIDEO(1),
    AUDIO(2);

    public final int mType;

    private RecordingType(int type) {
        mType = type;
    }

    public static RecordingType getType(final int type) {
        RecordingType result = RecordingType.NONE;
        for (final RecordingType recordingType : RecordingType.values()) {
            if (recordingType.mType == type) {
                result = recordingType;
                break;
            }
        }
        return result;
    }
}
