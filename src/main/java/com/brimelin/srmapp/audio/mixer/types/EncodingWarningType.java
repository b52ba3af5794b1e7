/*
 * Warning kinds that AudioEncodeListener.onWarning receives as its argument.
 */
package com.brimelin.srmapp.audio.mixer.types;

public enum EncodingWarningType {
    SRM_START_AFTER_RECORDING_START,
    SRM_END_BEFORE_RECORDING_END
}
