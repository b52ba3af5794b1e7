/*
 * Native side of audio/CrossCorrelation: the cross-correlation of two 16-bit mono signals,
 * computed with an FFT.
 *
 * For a lag k the correlation is c(k) = sum over i of a[i] * b[i + k], so a positive lag means
 * that b holds the same sound k samples later than a (the convention of the Java version in
 * utils/AudioUtils). The score is the peak |c(k)| divided by sqrt(energy(a) * energy(b)): 1 for
 * two equal signals, near 0 for unrelated ones.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define JNI_FUNC(name) Java_com_brimelin_srmapp_audio_CrossCorrelation_##name

/** The app's audio is 48 kHz, so 48 samples per millisecond. */
#define SAMPLES_PER_MS 48.0

/**
 * In-place iterative radix-2 FFT of n complex values (re, im interleaved); n is a power of two.
 * inverse selects the inverse transform, without the 1/n scaling.
 */
static void fft(double *x, size_t n, int inverse)
{
    size_t i, j, len, k;

    /* Bit-reversal permutation */
    for (i = 1, j = 0; i < n; i++) {
        size_t bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j |= bit;
        if (i < j) {
            double tr = x[2 * i], ti = x[2 * i + 1];
            x[2 * i] = x[2 * j];
            x[2 * i + 1] = x[2 * j + 1];
            x[2 * j] = tr;
            x[2 * j + 1] = ti;
        }
    }

    /* Butterflies */
    for (len = 2; len <= n; len <<= 1) {
        double angle = (inverse ? 2.0 : -2.0) * M_PI / len;
        for (k = 0; k < len / 2; k++) {
            double wr = cos(angle * k), wi = sin(angle * k);
            for (i = k; i < n; i += len) {
                double *u = &x[2 * i], *v = &x[2 * (i + len / 2)];
                double vr = v[0] * wr - v[1] * wi;
                double vi = v[0] * wi + v[1] * wr;
                v[0] = u[0] - vr;
                v[1] = u[1] - vi;
                u[0] += vr;
                u[1] += vi;
            }
        }
    }
}

/**
 * Correlates a (lenA samples) with b (lenB samples). Writes the lag of the peak into *lagOut
 * and returns the score, or -1 when out of memory. Silence on either side scores 0 at lag 0.
 */
static double correlate(const short *a, int lenA, const short *b, int lenB, long *lagOut)
{
    size_t n = 1, i;
    double energyA = 0, energyB = 0, peak = -1;
    double *fa, *fb;
    long lag;

    *lagOut = 0;
    if (lenA <= 0 || lenB <= 0)
        return 0;

    /* Zero padded to at least lenA + lenB - 1, so that no lag wraps around */
    while (n < (size_t) lenA + lenB - 1)
        n <<= 1;
    fa = calloc(2 * n, sizeof(double));
    fb = calloc(2 * n, sizeof(double));
    if (fa == NULL || fb == NULL) {
        free(fa);
        free(fb);
        return -1;
    }
    for (i = 0; i < (size_t) lenA; i++) {
        fa[2 * i] = a[i];
        energyA += (double) a[i] * a[i];
    }
    for (i = 0; i < (size_t) lenB; i++) {
        fb[2 * i] = b[i];
        energyB += (double) b[i] * b[i];
    }

    /* c = IFFT(conj(FFT(a)) * FFT(b)); c(k) sits at index k, a negative k at n + k */
    fft(fa, n, 0);
    fft(fb, n, 0);
    for (i = 0; i < n; i++) {
        double ar = fa[2 * i], ai = fa[2 * i + 1], br = fb[2 * i], bi = fb[2 * i + 1];
        fb[2 * i] = ar * br + ai * bi;
        fb[2 * i + 1] = ar * bi - ai * br;
    }
    fft(fb, n, 1);

    for (lag = -(long) (lenA - 1); lag < lenB; lag++) {
        double value = fabs(fb[2 * (lag < 0 ? n + lag : (size_t) lag)]) / n;
        if (value > peak) {
            peak = value;
            *lagOut = lag;
        }
    }
    free(fa);
    free(fb);

    if (energyA <= 0 || energyB <= 0) {
        *lagOut = 0;
        return 0;
    }
    return peak / sqrt(energyA * energyB);
}

/**
 * Returns the score of the best match between the two signals.
 */
JNIEXPORT jdouble JNICALL JNI_FUNC(nativeCrossCorrelation)(JNIEnv *env, jobject thiz,
        jshortArray aAudioA, jint aLengthA, jshortArray aAudioB, jint aLengthB)
{
    jshort *a, *b;
    long lag;
    double score;

    if (aLengthA > (*env)->GetArrayLength(env, aAudioA))
        aLengthA = (*env)->GetArrayLength(env, aAudioA);
    if (aLengthB > (*env)->GetArrayLength(env, aAudioB))
        aLengthB = (*env)->GetArrayLength(env, aAudioB);

    a = (*env)->GetShortArrayElements(env, aAudioA, NULL);
    b = (*env)->GetShortArrayElements(env, aAudioB, NULL);
    score = correlate(a, aLengthA, b, aLengthB, &lag);
    (*env)->ReleaseShortArrayElements(env, aAudioA, a, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, aAudioB, b, JNI_ABORT);
    return score;
}

/**
 * The same over little-endian 16-bit PCM bytes; the lengths count samples.
 * Writes the score into aResultOut[0] and returns the offset of B against A in milliseconds.
 */
JNIEXPORT jdouble JNICALL JNI_FUNC(nativeCrossCorrelationFFT)(JNIEnv *env, jobject thiz,
        jbyteArray aAudioA, jint aLengthA, jbyteArray aAudioB, jint aLengthB, jfloatArray aResultOut)
{
    jbyte *bytesA, *bytesB;
    short *a, *b;
    int i;
    long lag = 0;
    jfloat score;

    if (aLengthA > (*env)->GetArrayLength(env, aAudioA) / 2)
        aLengthA = (*env)->GetArrayLength(env, aAudioA) / 2;
    if (aLengthB > (*env)->GetArrayLength(env, aAudioB) / 2)
        aLengthB = (*env)->GetArrayLength(env, aAudioB) / 2;

    a = malloc((aLengthA > 0 ? aLengthA : 1) * sizeof(short));
    b = malloc((aLengthB > 0 ? aLengthB : 1) * sizeof(short));
    if (a == NULL || b == NULL) {
        score = -1;
    } else {
        bytesA = (*env)->GetByteArrayElements(env, aAudioA, NULL);
        bytesB = (*env)->GetByteArrayElements(env, aAudioB, NULL);
        for (i = 0; i < aLengthA; i++)
            a[i] = (short) ((bytesA[2 * i] & 0xFF) | (bytesA[2 * i + 1] << 8));
        for (i = 0; i < aLengthB; i++)
            b[i] = (short) ((bytesB[2 * i] & 0xFF) | (bytesB[2 * i + 1] << 8));
        (*env)->ReleaseByteArrayElements(env, aAudioA, bytesA, JNI_ABORT);
        (*env)->ReleaseByteArrayElements(env, aAudioB, bytesB, JNI_ABORT);
        score = (jfloat) correlate(a, aLengthA, b, aLengthB, &lag);
    }
    free(a);
    free(b);

    if (aResultOut != NULL && (*env)->GetArrayLength(env, aResultOut) > 0)
        (*env)->SetFloatArrayRegion(env, aResultOut, 0, 1, &score);
    return lag / SAMPLES_PER_MS;
}
