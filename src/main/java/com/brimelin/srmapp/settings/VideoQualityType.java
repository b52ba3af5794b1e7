/*
 * Lists four video resolutions, each with a fixed index, a width and height in pixels, and string
 * resource ids for its name and short name. getType maps an index back to its constant.
 */
package com.brimelin.srmapp.settings;

import com.brimelin.srmapp.R;

public enum VideoQualityType {

    QUALITY_480p(0, 640, 480, R.string.video_quality_sd, R.string.video_quality_sd),
    QUALITY_720p(1, 1280, 720, R.string.video_quality_hd, R.string.video_quality_hd),
    QUALITY_1080p(2, 1920, 1080, R.string.video_quality_fhd, R.string.video_quality_fhd),
    QUALITY_2160p(3, 3840, 2160, R.string.video_quality_uhd, R.string.video_quality_uhd);

    public int mIndex;
    public int mWidth;
    public int mHeight;
    public int mName;
    public int mNameShort;

    VideoQualityType(int index, int width, int height, int name, int nameShort) {
        mIndex = index;
        mWidth = width;
        mHeight = height;
        mName = name;
        mNameShort = nameShort;
    }

    /**
     * Scans the constants in order. Any index other than 0 to 3 returns null, which callers must
     * handle.
     */
    public static VideoQualityType getType(int index) {
        for (VideoQualityType qualityType : values()) {
            if (qualityType.mIndex == index) {
                return qualityType;
            }
        }
        return null;
    }
}
