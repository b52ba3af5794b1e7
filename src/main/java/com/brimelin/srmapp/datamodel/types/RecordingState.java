/*
 * Integer codes for recording progress, numbered 0 to 6 in declaration order. getState falls back
 * to RECORDING for any code that does not match, so 9 reads as RECORDING.
 */
package com.brimelin.srmapp.datamodel.types;

public enum RecordingState {
    RECORDING(0),
    TO_BE_DOWNLOADED(1),
    DOWNLOAD_IN_PROGRESS(2),
    TO_BE_SYNCED(3),
    SYNCED(4),
    DATA_UNAVAILABLE(5),
    INCOMPLETE(6);

    public final int mState;

    private RecordingState(int state) {
        mState = state;
    }

    public static RecordingState getState(final int state) {
        RecordingState result = RecordingState.RECORDING;
        for (final RecordingState recordingState : RecordingState.values()) {
            if (recordingState.mState == state) {
                result = recordingState;
                break;
            }
        }
        return result;
    }
}
