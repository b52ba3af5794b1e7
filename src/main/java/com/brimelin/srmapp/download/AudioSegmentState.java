package com.brimelin.srmapp.download;

/**
 * Three states an audio segment request can be in.
 */
public enum AudioSegmentState {
    REQUESTED,
    ERROR,
    COMPLETED
}
