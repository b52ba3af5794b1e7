/*
 * Conversion kinds, passed as the type argument of AudioEncodeListener.onProgress.
 */
package com.brimelin.srmapp.audio.mixer.types;

public enum EncodingType {
    OPUS_TO_WAV, WAV_TO_OPUS, OPUS_TO_M4A, MP4_TO_WAV, MP4_TO_OPUS, SRM_WAV_TO_M4A, MIX_WAV_TO_M4A, MIX_MP4_TO_M4A, MIX_MP4_TO_M4A_WITH_OPUS
}
