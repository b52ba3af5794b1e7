/*
 * Native side of audio/opus: OpusEncoder and OpusDecoder (length-prefixed Opus packets) and
 * OpusCustomDecoder (the SRM's fixed-size Opus custom packets).
 *
 * The Java classes keep no handle, so each class has one native coder here. It is created by
 * the init call of the Java constructor and freed by the release call of close().
 */
#include <jni.h>
#include <opus.h>
#include <opus_custom.h>

#define JNI_FUNC(cls, name) Java_com_brimelin_srmapp_audio_opus_##cls##_##name

static OpusEncoder *sEncoder;
static int sEncoderChannels, sEncoderFrameSize;

static OpusDecoder *sDecoder;
static int sDecoderChannels;

static OpusCustomMode *sCustomMode;
static OpusCustomDecoder *sCustomDecoder;
static int sCustomChannels, sCustomFrameSize;

/* ---------------------------------------------------------------------------------------------
 * OpusEncoder
 * ------------------------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL JNI_FUNC(OpusEncoder, nativeInitEncoder)(JNIEnv *env, jobject thiz,
        jint samplingRate, jint numberOfChannels, jint frameSize)
{
    int error;

    if (sEncoder != NULL)
        opus_encoder_destroy(sEncoder);
    sEncoder = opus_encoder_create(samplingRate, numberOfChannels, OPUS_APPLICATION_AUDIO, &error);
    sEncoderChannels = numberOfChannels;
    sEncoderFrameSize = frameSize;
    return error;
}

/**
 * Encodes one frame of frameSize samples per channel from decoded into encoded.
 * Returns the packet length in bytes, or a negative Opus error code.
 */
JNIEXPORT jint JNICALL JNI_FUNC(OpusEncoder, nativeEncodeBytes)(JNIEnv *env, jobject thiz,
        jshortArray decoded, jbyteArray encoded)
{
    jshort *pcm;
    jbyte *data;
    int result;

    if (sEncoder == NULL)
        return OPUS_INVALID_STATE;
    if ((*env)->GetArrayLength(env, decoded) < sEncoderFrameSize * sEncoderChannels)
        return OPUS_BAD_ARG;

    pcm = (*env)->GetShortArrayElements(env, decoded, NULL);
    data = (*env)->GetByteArrayElements(env, encoded, NULL);
    result = opus_encode(sEncoder, pcm, sEncoderFrameSize, (unsigned char *) data,
            (*env)->GetArrayLength(env, encoded));
    (*env)->ReleaseShortArrayElements(env, decoded, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, data, 0);
    return result;
}

JNIEXPORT jboolean JNICALL JNI_FUNC(OpusEncoder, nativeReleaseEncoder)(JNIEnv *env, jobject thiz)
{
    opus_encoder_destroy(sEncoder);
    sEncoder = NULL;
    return JNI_TRUE;
}

/* ---------------------------------------------------------------------------------------------
 * OpusDecoder
 * ------------------------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL JNI_FUNC(OpusDecoder, nativeInitDecoder)(JNIEnv *env, jobject thiz,
        jint samplingRate, jint numberOfChannels, jint frameSize)
{
    int error;

    if (sDecoder != NULL)
        opus_decoder_destroy(sDecoder);
    sDecoder = opus_decoder_create(samplingRate, numberOfChannels, &error);
    sDecoderChannels = numberOfChannels;
    return error;
}

/**
 * Decodes one packet (the whole of encoded) into decoded.
 * Returns the number of samples written to decoded, or a negative Opus error code.
 */
JNIEXPORT jint JNICALL JNI_FUNC(OpusDecoder, nativeDecodeBytes)(JNIEnv *env, jobject thiz,
        jbyteArray encoded, jshortArray decoded)
{
    jbyte *data;
    jshort *pcm;
    int result;

    if (sDecoder == NULL)
        return OPUS_INVALID_STATE;

    data = (*env)->GetByteArrayElements(env, encoded, NULL);
    pcm = (*env)->GetShortArrayElements(env, decoded, NULL);
    result = opus_decode(sDecoder, (unsigned char *) data, (*env)->GetArrayLength(env, encoded),
            pcm, (*env)->GetArrayLength(env, decoded) / sDecoderChannels, 0);
    (*env)->ReleaseByteArrayElements(env, encoded, data, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, decoded, pcm, 0);
    return result < 0 ? result : result * sDecoderChannels;
}

JNIEXPORT jboolean JNICALL JNI_FUNC(OpusDecoder, nativeReleaseDecoder)(JNIEnv *env, jobject thiz)
{
    opus_decoder_destroy(sDecoder);
    sDecoder = NULL;
    return JNI_TRUE;
}

/* ---------------------------------------------------------------------------------------------
 * OpusCustomDecoder
 * ------------------------------------------------------------------------------------------- */

/**
 * Creates the custom mode for samplingRate and frameSize (samples per channel and packet) and
 * its decoder. Returns 0 or a negative Opus error code.
 */
JNIEXPORT jint JNICALL JNI_FUNC(OpusCustomDecoder, nativeModeCreate)(JNIEnv *env, jobject thiz,
        jint samplingRate, jint numberOfChannels, jint frameSize)
{
    int error;

    if (sCustomDecoder != NULL)
        opus_custom_decoder_destroy(sCustomDecoder);
    if (sCustomMode != NULL)
        opus_custom_mode_destroy(sCustomMode);
    sCustomDecoder = NULL;

    sCustomMode = opus_custom_mode_create(samplingRate, frameSize, &error);
    if (sCustomMode == NULL)
        return error;
    sCustomDecoder = opus_custom_decoder_create(sCustomMode, numberOfChannels, &error);
    sCustomChannels = numberOfChannels;
    sCustomFrameSize = frameSize;
    return error;
}

/**
 * Decodes one fixed-size packet (the whole of encoded) into one frame in decoded.
 * Returns the number of samples written to decoded, or a negative Opus error code.
 */
JNIEXPORT jint JNICALL JNI_FUNC(OpusCustomDecoder, nativeDecodeBytes)(JNIEnv *env, jobject thiz,
        jbyteArray encoded, jshortArray decoded)
{
    jbyte *data;
    jshort *pcm;
    int result;

    if (sCustomDecoder == NULL)
        return OPUS_INVALID_STATE;
    if ((*env)->GetArrayLength(env, decoded) < sCustomFrameSize * sCustomChannels)
        return OPUS_BUFFER_TOO_SMALL;

    data = (*env)->GetByteArrayElements(env, encoded, NULL);
    pcm = (*env)->GetShortArrayElements(env, decoded, NULL);
    result = opus_custom_decode(sCustomDecoder, (unsigned char *) data,
            (*env)->GetArrayLength(env, encoded), pcm, sCustomFrameSize);
    (*env)->ReleaseByteArrayElements(env, encoded, data, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, decoded, pcm, 0);
    return result < 0 ? result : result * sCustomChannels;
}

JNIEXPORT jboolean JNICALL JNI_FUNC(OpusCustomDecoder, nativeReleaseDecoder)(JNIEnv *env, jobject thiz)
{
    if (sCustomDecoder != NULL)
        opus_custom_decoder_destroy(sCustomDecoder);
    if (sCustomMode != NULL)
        opus_custom_mode_destroy(sCustomMode);
    sCustomDecoder = NULL;
    sCustomMode = NULL;
    return JNI_TRUE;
}
