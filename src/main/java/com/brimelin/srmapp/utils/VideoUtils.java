package com.brimelin.srmapp.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.brimelin.srmapp.config.VideoConfig;

import java.io.File;

public abstract class VideoUtils {
    public static final String TAG = "VideoUtils";

    /**
     * Creates and configures an H.264 encoder with surface input for the given frame size.
     * @return The configured encoder, or null if the device cannot encode this size.
     */
    public static MediaCodec createMediaCodec(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(VideoConfig.MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, VideoConfig.COLOR_FORMAT);
        format.setInteger(MediaFormat.KEY_BIT_RATE, getVideoBitRate(width, height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, VideoConfig.FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VideoConfig.IFRAME_INTERVAL);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(VideoConfig.MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return codec;
        } catch (Exception e) {
            LogUtils.w(TAG, "No encoder for " + width + "x" + height + ": " + e.getMessage());
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }

    /**
     * @return The bit rate in bits per second for recording at this frame size, e.g. 0.3 bits
     * per pixel at 30 fps gives 8294400 for 1280x720.
     */
    public static int getVideoBitRate(int width, int height) {
        return (int) (VideoConfig.BIT_RATE_FACTOR * VideoConfig.FRAME_RATE * width * height);
    }

    /**
     * @return The duration of the video file in ms, or -1 if it cannot be read.
     */
    public static int getVideoDurationInMs(Context context, File file) {
        int duration = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            LogUtils.w(TAG, "No duration for " + file + ": " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogUtils.w(TAG, "Could not release retriever: " + e.getMessage());
            }
        }
        return duration;
    }

    /**
     * @return The duration of the first track of the audio file in ms, or -1 if it cannot be read.
     */
    public static int getAudioDurationInMs(Context context, File file) {
        int duration = -1;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, Uri.fromFile(file), null);
            duration = (int) (extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000);
        } catch (Exception e) {
            LogUtils.w(TAG, "No duration for " + file + ": " + e.getMessage());
        }
        extractor.release();
        return duration;
    }
}
