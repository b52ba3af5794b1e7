/*
 * Native side of audio/resampler/LsrResampler: 16-bit PCM resampling with libsamplerate.
 *
 * The Java front end passes the channel count, the input rate (inputRate) and the output rate
 * (outputRate), e.g. 1, 48000, 44100; the conversion ratio is outputRate / inputRate. The Java
 * class keeps no handle, so there is one resampler here, streaming: consecutive resample calls
 * continue the same signal.
 */
#include <jni.h>
#include <samplerate.h>
#include <stdlib.h>

#define JNI_FUNC(name) Java_com_brimelin_srmapp_audio_resampler_LsrResampler_##name

static SRC_STATE *sState;
static double sRatio;
static int sChannels;
/** Float work buffers of sBufferSize samples each */
static float *sIn, *sOut;
static int sBufferSize;

static void release(void)
{
    if (sState != NULL)
        src_delete(sState);
    free(sIn);
    free(sOut);
    sState = NULL;
    sIn = sOut = NULL;
}

/**
 * Returns 0, or a negative value when the ratio is invalid or the resampler can't be made.
 */
JNIEXPORT jint JNICALL JNI_FUNC(nativeInit)(JNIEnv *env, jobject thiz, jint numChannels,
        jdouble inputRate, jdouble outputRate, jint maxResampleSize)
{
    int error;

    release();
    if (numChannels < 1 || inputRate <= 0 || !src_is_valid_ratio(outputRate / inputRate)
            || maxResampleSize < numChannels)
        return -1;

    sChannels = numChannels;
    sRatio = outputRate / inputRate;
    sBufferSize = maxResampleSize - maxResampleSize % sChannels;
    sIn = malloc(sBufferSize * sizeof(float));
    sOut = malloc(sBufferSize * sizeof(float));
    sState = src_new(SRC_SINC_MEDIUM_QUALITY, sChannels, &error);
    if (sState == NULL || sIn == NULL || sOut == NULL) {
        release();
        return -1;
    }
    return 0;
}

/**
 * Resamples inCount samples of inAudioSamples into outAudioSamples, at most maxSamples.
 * Returns the number of samples written, or -1 on error.
 */
JNIEXPORT jint JNICALL JNI_FUNC(nativeResample)(JNIEnv *env, jobject thiz, jshortArray inAudioSamples,
        jint inCount, jshortArray outAudioSamples, jint maxSamples)
{
    jshort *in, *out;
    SRC_DATA data;
    int used = 0, written = 0, result = 0;

    if (sState == NULL || inCount < 0)
        return -1;
    if (maxSamples > (*env)->GetArrayLength(env, outAudioSamples))
        maxSamples = (*env)->GetArrayLength(env, outAudioSamples);

    in = (*env)->GetShortArrayElements(env, inAudioSamples, NULL);
    out = (*env)->GetShortArrayElements(env, outAudioSamples, NULL);

    /* One work buffer at a time, until the input is used up or the output is full */
    while (result == 0 && written + sChannels <= maxSamples) {
        int inSamples = inCount - used < sBufferSize ? inCount - used : sBufferSize;
        int outSamples = maxSamples - written < sBufferSize ? maxSamples - written : sBufferSize;

        src_short_to_float_array(in + used, sIn, inSamples);
        data.data_in = sIn;
        data.data_out = sOut;
        data.input_frames = inSamples / sChannels;
        data.output_frames = outSamples / sChannels;
        data.end_of_input = 0;
        data.src_ratio = sRatio;
        result = src_process(sState, &data);
        if (result != 0)
            break;

        src_float_to_short_array(sOut, out + written, data.output_frames_gen * sChannels);
        used += data.input_frames_used * sChannels;
        written += data.output_frames_gen * sChannels;
        if (data.input_frames_used == 0 && data.output_frames_gen == 0)
            break;
    }

    (*env)->ReleaseShortArrayElements(env, inAudioSamples, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, outAudioSamples, out, 0);
    return result == 0 ? written : -1;
}

JNIEXPORT jboolean JNICALL JNI_FUNC(nativeRelease)(JNIEnv *env, jobject thiz)
{
    release();
    return JNI_TRUE;
}
