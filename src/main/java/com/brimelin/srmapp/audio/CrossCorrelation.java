/*
 * Declares two native methods that each take two audio arrays with their lengths and return a
 * double; the byte version also fills a float array.
 */
package com.brimelin.srmapp.audio;

public class CrossCorrelation {

    private static String TAG = "CrossCorrelation";
    
    public native double nativeCrossCorrelation(short[] aAudioA, int aLengthA, short[] aAudioB, int aLengthB);
    public native double nativeCrossCorrelationFFT(byte[] aAudioA, int aLengthA, byte[] aAudioB, int aLengthB, float[] aResultOut);

}
