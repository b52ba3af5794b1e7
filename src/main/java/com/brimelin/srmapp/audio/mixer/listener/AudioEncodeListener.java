/*
 * Callback interface for encoding: failure, progress with approximate size, level, an encoded flag
 * and the EncodingType, and warnings typed by EncodingWarningType.
 */
package com.brimelin.srmapp.audio.mixer.listener;

import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.audio.mixer.types.EncodingWarningType;

public interface AudioEncodeListener {

    void onFailed();

    void onProgress(float progress,
                    long approxSize,
                    float level,
                    boolean encoded,
                    EncodingType type);

    void onWarning(EncodingWarningType warningType);

}
