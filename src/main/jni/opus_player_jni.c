/*
 * Native side of video/player/opus: OpusDecoder (the player's Opus decoder, over libopus's
 * multistream decoder) and OpusLibrary.
 *
 * opusDecode fills the SimpleOutputBuffer through its init(timeUs, size), which returns the
 * buffer's direct data, with 16-bit PCM at 48 kHz, interleaved, and returns the number of bytes
 * written. The Java side then sets the data's limit to that count.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus.h>
#include <opus_multistream.h>

#define DECODER_FUNC(name) Java_com_brimelin_srmapp_video_player_opus_OpusDecoder_##name
#define LIBRARY_FUNC(name) Java_com_brimelin_srmapp_video_player_opus_OpusLibrary_##name

/** Opus decodes 16-bit samples */
#define BYTES_PER_SAMPLE 2
/** The longest Opus packet: 120 ms at 48 kHz */
#define MAX_OUTPUT_SAMPLES (960 * 6)
/** DRM_ERROR in OpusDecoder.java */
#define DRM_ERROR (-2)

typedef struct {
    OpusMSDecoder *decoder;
    int channelCount;
} DecoderContext;

/**
 * The error of the last decode. The Java side asks for its message with either the decoder
 * handle or the failed result itself, so it is kept here rather than per decoder.
 */
static int sErrorCode;

/**
 * Returns the decoder handle, or 0 on failure.
 */
JNIEXPORT jlong JNICALL DECODER_FUNC(opusInitDecoder)(JNIEnv *env, jobject thiz, jint sampleRate,
        jint channelCount, jint numStreams, jint numCoupled, jint gain, jbyteArray jStreamMap)
{
    DecoderContext *context;
    jbyte *streamMap;
    int status = OPUS_INVALID_STATE;

    context = malloc(sizeof(DecoderContext));
    if (context == NULL)
        return 0;
    sErrorCode = 0;
    streamMap = (*env)->GetByteArrayElements(env, jStreamMap, NULL);
    context->channelCount = channelCount;
    context->decoder = opus_multistream_decoder_create(sampleRate, channelCount, numStreams,
            numCoupled, (unsigned char *) streamMap, &status);
    (*env)->ReleaseByteArrayElements(env, jStreamMap, streamMap, JNI_ABORT);

    if (context->decoder != NULL && status == OPUS_OK)
        status = opus_multistream_decoder_ctl(context->decoder, OPUS_SET_GAIN(gain));
    if (status != OPUS_OK) {
        if (context->decoder != NULL)
            opus_multistream_decoder_destroy(context->decoder);
        free(context);
        sErrorCode = status;
        return 0;
    }
    return (jlong) (intptr_t) context;
}

/**
 * Decodes inputSize bytes of the direct inputBuffer into outputBuffer.
 * Returns the number of output bytes, or a negative Opus error code.
 */
JNIEXPORT jint JNICALL DECODER_FUNC(opusDecode)(JNIEnv *env, jobject thiz, jlong jDecoder,
        jlong jTimeUs, jobject jInputBuffer, jint inputSize, jobject jOutputBuffer)
{
    DecoderContext *context = (DecoderContext *) (intptr_t) jDecoder;
    const unsigned char *input = (*env)->GetDirectBufferAddress(env, jInputBuffer);
    jclass outputBufferClass;
    jmethodID init;
    jobject outputData;
    opus_int16 *output;
    int sampleCount;

    outputBufferClass = (*env)->GetObjectClass(env, jOutputBuffer);
    init = (*env)->GetMethodID(env, outputBufferClass, "init", "(JI)Ljava/nio/ByteBuffer;");
    if (init == NULL)
        return -1; /* NoSuchMethodError is thrown on return */
    outputData = (*env)->CallObjectMethod(env, jOutputBuffer, init, jTimeUs,
            (jint) (MAX_OUTPUT_SAMPLES * BYTES_PER_SAMPLE * context->channelCount));
    if ((*env)->ExceptionCheck(env))
        return -1; /* The exception is thrown on return */
    output = outputData != NULL ? (*env)->GetDirectBufferAddress(env, outputData) : NULL;

    if (input == NULL || output == NULL)
        sampleCount = OPUS_BAD_ARG;
    else
        sampleCount = opus_multistream_decode(context->decoder, input, inputSize, output,
                MAX_OUTPUT_SAMPLES, 0);
    sErrorCode = sampleCount < 0 ? sampleCount : 0;
    return sampleCount < 0 ? sampleCount : sampleCount * BYTES_PER_SAMPLE * context->channelCount;
}

/**
 * Secure (encrypted) decoding is not supported (OpusLibrary.opusIsSecureDecodeSupported), so
 * this always fails with DRM_ERROR.
 */
JNIEXPORT jint JNICALL DECODER_FUNC(opusSecureDecode)(JNIEnv *env, jobject thiz, jlong jDecoder,
        jlong jTimeUs, jobject jInputBuffer, jint inputSize, jobject jOutputBuffer, jint sampleRate,
        jobject mediaCrypto, jint inputMode, jbyteArray key, jbyteArray iv, jint inputNumSubSamples,
        jintArray numBytesOfClearData, jintArray numBytesOfEncryptedData)
{
    sErrorCode = OPUS_UNIMPLEMENTED;
    return DRM_ERROR;
}

JNIEXPORT void JNICALL DECODER_FUNC(opusCloseDecoder)(JNIEnv *env, jobject thiz, jlong jDecoder)
{
    DecoderContext *context = (DecoderContext *) (intptr_t) jDecoder;

    if (context == NULL)
        return;
    opus_multistream_decoder_destroy(context->decoder);
    free(context);
}

JNIEXPORT void JNICALL DECODER_FUNC(opusResetDecoder)(JNIEnv *env, jobject thiz, jlong jDecoder)
{
    DecoderContext *context = (DecoderContext *) (intptr_t) jDecoder;

    opus_multistream_decoder_ctl(context->decoder, OPUS_RESET_STATE);
}

JNIEXPORT jstring JNICALL DECODER_FUNC(opusGetErrorMessage)(JNIEnv *env, jobject thiz, jlong jDecoder)
{
    return (*env)->NewStringUTF(env, opus_strerror(sErrorCode));
}

JNIEXPORT jint JNICALL DECODER_FUNC(opusGetErrorCode)(JNIEnv *env, jobject thiz, jlong jDecoder)
{
    return sErrorCode;
}

JNIEXPORT jstring JNICALL LIBRARY_FUNC(opusGetVersion)(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jboolean JNICALL LIBRARY_FUNC(opusIsSecureDecodeSupported)(JNIEnv *env, jclass clazz)
{
    return JNI_FALSE;
}
