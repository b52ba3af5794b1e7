// Stand-in for the SRM device (see README): not the device's code.
package com.brimelin.srmapp.stubs.srm;

/**
 * Stand-in for the SRM device: its Opus custom encoder (native part in stubs/srm/srm_opus.c,
 * library "srm-stand-in"). Each frame of samples becomes one bare packet of as many bytes.
 */
final class SrmOpus {

    static {
        System.loadLibrary("srm-stand-in");
    }

    private final long mEncoder;

    SrmOpus(int samplingRate, int frameSize) {
        mEncoder = nativeCreate(samplingRate, frameSize);
        if (mEncoder == 0) {
            throw new IllegalStateException("opus_custom_encoder_create failed");
        }
    }

    /** Encodes one frame into a packet of the given size. */
    byte[] encode(short[] pcm, int packetBytes) {
        byte[] packet = new byte[packetBytes];
        int length = nativeEncode(mEncoder, pcm, packet);
        if (length != packetBytes) {
            throw new IllegalStateException("opus_custom_encode returned " + length);
        }
        return packet;
    }

    void close() {
        nativeDestroy(mEncoder);
    }

    private static native long nativeCreate(int samplingRate, int frameSize);

    private static native int nativeEncode(long encoder, short[] pcm, byte[] packet);

    private static native void nativeDestroy(long encoder);
}
