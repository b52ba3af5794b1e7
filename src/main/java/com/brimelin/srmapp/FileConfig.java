/*
 * Defines the kinds of stored media files, each pairing a folder name with a filename suffix and a
 * movies-folder flag; six audio kinds share one folder and differ only by suffix.
 */
package com.brimelin.srmapp;

public enum FileConfig {
    VIDEO_MP4(false, "Memory Mic Movies", ".mp4"),
    VIDEO_THUMB_EXT(false, "Memory Mic Thumbnails", ".png"),
    OPUS_EXT(false, "Memory Mic Audio", ".opus"),
    SRM_WAV_EXT(false, "Memory Mic Audio", "-srm.wav"),
    SRM_M4A_EXT(false, "Memory Mic Audio", "-srm.m4a"),
    MOBILE_WAV_EXT(false, "Memory Mic Audio", "-mobile.wav"),
    MIX_WAV_EXT(false, "Memory Mic Audio", "-mix.wav"),
    MERGED_M4A_EXT(false, "Memory Mic Audio", "-mix.m4a"),
    /**
     * Only this constant sets the movies flag to true.
     */
    MERGED_MP4_EXT(true, "Memory Mic Movies Mixed", "-mix.mp4");

    public String mFolder;
    public String mExt;
    public boolean mUseMoviesFolder;

    FileConfig(boolean useMovies, String folder, String ext) {
        this.mUseMoviesFolder = useMovies;
        this.mFolder = folder;
        this.mExt = ext;
    }
}
