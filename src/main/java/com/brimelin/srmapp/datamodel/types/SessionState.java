/*
 * Integer codes for session progress; getState falls back to INITIALIZED for unknown codes.
 */
package com.brimelin.srmapp.datamodel.types;

public enum SessionState {
    INITIALIZED(0),
    TIME_SYNCED(1),
    /**
     * Codes do not follow declaration order: STARTED is 4, so getState(4) returns STARTED and
     * ordinal() is not the stored value.
     */
    STARTED(4),
    FINISHED(2),
    DATA_DISCARDED(3);

    public final int mState;

    private SessionState(int state) {
        mState = state;
    }

    public static SessionState getState(final int state) {
        SessionState result = SessionState.INITIALIZED;

        for (final SessionState sessionState : SessionState.values()) {
            if (sessionState.mState == state) {
                result = sessionState;
                break;
            }
        }

        return result;
    }
}
