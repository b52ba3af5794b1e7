/*
 * Stand-in for the SRM device: its own Opus custom encoder (SrmOpus). The SRM stores bare
 * fixed-size packets, 240 bytes for each 240-sample frame at 48 kHz, as OpusCustomDecoder reads.
 */
#include <stdint.h>
#include <jni.h>
#include <opus_custom.h>

#define JNI_FUNC(name) Java_com_brimelin_srmapp_stubs_srm_SrmOpus_##name

/* Creates a mono encoder for frameSize samples at samplingRate; returns it, or 0. */
JNIEXPORT jlong JNICALL JNI_FUNC(nativeCreate)(JNIEnv *env, jclass cls, jint samplingRate, jint frameSize)
{
    int error;
    OpusCustomMode *mode = opus_custom_mode_create(samplingRate, frameSize, &error);

    return mode == NULL ? 0 : (jlong) (intptr_t) opus_custom_encoder_create(mode, 1, &error);
}

/* Encodes one frame of pcm into packet (all of its bytes); returns the length or an Opus error. */
JNIEXPORT jint JNICALL JNI_FUNC(nativeEncode)(JNIEnv *env, jclass cls, jlong encoder,
        jshortArray pcm, jbyteArray packet)
{
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, packet, NULL);
    int result = opus_custom_encode((OpusCustomEncoder *) (intptr_t) encoder, in,
            (*env)->GetArrayLength(env, pcm), (unsigned char *) out, (*env)->GetArrayLength(env, packet));

    (*env)->ReleaseByteArrayElements(env, packet, out, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL JNI_FUNC(nativeDestroy)(JNIEnv *env, jclass cls, jlong encoder)
{
    opus_custom_encoder_destroy((OpusCustomEncoder *) (intptr_t) encoder);
}
