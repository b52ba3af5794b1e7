/*
 * Maps camera choices to stored integer codes; getType checks every constant and returns null when
 * no code matches, as for getType(7).
 */
package com.brimelin.srmapp.datamodel.types;

public enum CameraType {
    NONE(0),
    BACK_CAMERA(1),
    FRONT_CAMERA(2);

    public final int mType;

    private CameraType(int type) {
        mType = type;
    }

    public static CameraType getType(final int type) {
        CameraType result = null;
        for (final CameraType cameraType : CameraType.values()) {
            if (cameraType.mType == type) {
                result = cameraType;
                break;
            }
        }

        return result;
    }
}
