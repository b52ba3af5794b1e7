/*
 * Finds the back camera's supported video sizes through either the legacy Camera API or camera2,
 * and matches them against VideoQualityType resolutions, camcorder profiles and encoder
 * availability. determineUseOfLegacyCamera and determineDefaultVideoQuality each write a
 * preference only when it is still unset. The second reads the legacy-camera flag that the first
 * writes, falling back to true when that flag is missing, so running them in that order lets the
 * default quality come from the chosen API. Quality checks combine hasMinimumResolution,
 * hasCamProfile and a trial encoder from VideoUtils.
 */
package com.brimelin.srmapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.brimelin.srmapp.camera.CameraHelper;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.settings.VideoQualityType;

import java.util.ArrayList;
import java.util.List;

public abstract class CameraUtils
{
    /* ---------------------------------------------------------------------------------------------
     * Public Static Methods
     * ---------------------------------------------------------------------------------------------
     */

    public static Size[] getSupportedVideoSizes(Context context)
    {
        // An unset legacy-camera preference counts as true here, so the legacy API is queried.
        if(PrefUtils.getUseLegacyCamera(context, true))
            return getSupportedVideoSizesApi1(context, CameraType.BACK_CAMERA);
        else
            return getSupportedVideoSizesApi2(context, CameraType.BACK_CAMERA);
    }

    @SuppressWarnings("deprecation")
    public static Size[] getSupportedVideoSizesApi1(Context context, CameraType cameraType)
    {
        // Without camera permission no camera is opened and null is returned.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
            return null;

        Size[] jellybeanSizes = null;
        Camera camera = null;

        try
        {
            int cameraId = CameraHelper.getCameraIdApi1(cameraType);
            // A negative id means no camera of this type was found, so the result is null.
            if(cameraId < 0) return null;
            camera = Camera.open(cameraId);
            List<android.hardware.Camera.Size> sizes = getSupportedVideoSizesApi1(camera);
            // Legacy sizes are converted to android.util.Size so both API paths return the same
            // type.
            jellybeanSizes = new Size[sizes.size()];
            for(int i = 0; i < sizes.size(); i++)
                jellybeanSizes[i] = new Size(sizes.get(i).width, sizes.get(i).height);
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // When an exception was thrown, the camera object may be set without calling release, which needs to be performed.
            if(camera != null) camera.release();
        }

        return jellybeanSizes;
    }

    /**
     * Falls back to preview sizes when the camera reports no separate video sizes, and returns
     * null for a null camera.
     */
    public static List<Camera.Size> getSupportedVideoSizesApi1(Camera camera)
    {
        return (camera != null) ? camera.getParameters().getSupportedVideoSizes() != null
                ? camera.getParameters().getSupportedVideoSizes()
                : camera.getParameters().getSupportedPreviewSizes()
                : null;
    }

    /**
     * Asks camera2 for the output sizes usable with MediaRecorder. It returns null when the camera
     * service, the camera id or the stream configuration map is unavailable, or when camera access
     * fails.
     */
    public static Size[] getSupportedVideoSizesApi2(Context context, CameraType cameraType)
    {
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if(cameraManager == null) return null;

        Size[] videoSizes = null;
        try
        {
            String cameraId = CameraHelper.getCameraIdApi2(cameraManager, cameraType);
            if(cameraId == null) return null;

            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if(map != null) videoSizes = map.getOutputSizes(MediaRecorder.class);
        }
        catch(NullPointerException | CameraAccessException appEx)
        {
            appEx.printStackTrace();
        }
        return videoSizes;
    }

    /**
     * True only when CamcorderProfile.get returns a profile for one of the four mapped qualities.
     * Any other quality, or an exception from the lookup, yields false.
     */
    public static boolean hasCamProfile(VideoQualityType videoQuality)
    {
        CamcorderProfile camProfile = null;
        try
        {
            if(videoQuality == VideoQualityType.QUALITY_480p)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            else if(videoQuality == VideoQualityType.QUALITY_720p)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            else if(videoQuality == VideoQualityType.QUALITY_1080p)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            else if(videoQuality == VideoQualityType.QUALITY_2160p)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
        }
        catch(Exception ignored){}

        return camProfile != null;
    }

    /**
     * Matches exact dimensions in either orientation, and accepts 1088 as well as 1080 for 1080p.
     * For example 720x1280 maps to QUALITY_720P, while 800x600 matches nothing and returns null.
     */
    public static CamcorderProfile getCamProfile(int width, int height)
    {
        CamcorderProfile camProfile = null;
        try
        {
            if(width == 640 && height == 480 || width == 480 && height == 640)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            else if(width == 1280 && height == 720 || width == 720 && height == 1280)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            else if(width == 1920 && height == 1080 || width == 1920 && height == 1088
                    || width == 1080 && height == 1920 || width == 1088 && height == 1920)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            else if(width == 3840 && height == 2160 || width == 2160 && height == 3840)
                camProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
        }
        catch(Exception ignored){}
        return camProfile;
    }

    /**
     * A quality passes the first gate when the camera sizes cover it or a camcorder profile exists
     * for it. It must then also pass the encoder check, and the trial codec is released
     * immediately because it only serves as a probe.
     */
    public static boolean hasVideoQuality(Size[] videoSizes, VideoQualityType videoQuality)
    {
        if(videoSizes == null)
            return false;

        boolean hasVgaVideoQuality = hasMinimumResolution(videoSizes, videoQuality);
        boolean hasCamProfile = hasCamProfile(videoQuality);

        if(!hasVgaVideoQuality && !hasCamProfile) return false;

        // Check whether an encoder can be created for this resolution.
        MediaCodec mediaCodec = VideoUtils.createMediaCodec(videoQuality.mWidth, videoQuality.mHeight);
        if(mediaCodec != null)
            mediaCodec.release();
        return mediaCodec != null;
    }

    /**
     * Each size is turned to landscape before comparing, so a 1080x1920 size satisfies a 1280x720
     * quality. It returns true on the first size that covers both dimensions, and the array must
     * be non-null.
     */
    public static boolean hasMinimumResolution(Size[] videoSizes, VideoQualityType videoQuality)
    {
        for(Size size : videoSizes)
        {
            int videoWidth = size.getWidth();
            int videoHeight = size.getHeight();
            if(videoHeight > videoWidth)
            {
                videoWidth = size.getHeight();
                videoHeight = size.getWidth();
            }
            if(videoWidth >= videoQuality.mWidth && videoHeight >= videoQuality.mHeight)
                return true;
        }
        return false;
    }

    /**
     * Tries 1080p, then 720p, then 480p and returns the first that passes hasVideoQuality. 2160p
     * is never picked as a default, and the result is null when none pass.
     */
    public static VideoQualityType getDefaultQuality(Size[] videoSizes)
    {
        ArrayList<VideoQualityType> checkOrder = new ArrayList<>();
        checkOrder.add(VideoQualityType.QUALITY_1080p);
        checkOrder.add(VideoQualityType.QUALITY_720p);
        checkOrder.add(VideoQualityType.QUALITY_480p);

        for(VideoQualityType checkType : checkOrder)
            if(hasVideoQuality(videoSizes, checkType))
                return checkType;
        return null;
    }

    /**
     * Find the given VideoQualityType, or else the first supported type declared before it in VideoQualityType.
     * @param videoSizes Supported video sizes of a camera device
     * @param videoQuality Preferred VideoQualityType
     * @return Preferred when meets conditions, the first suitable type declared before it otherwise, or null when none is found.
     */
    public static VideoQualityType getMaxVideoQuality(Size[] videoSizes, VideoQualityType videoQuality)
    {
        // The preferred quality is returned as soon as the sizes cover its resolution; profiles
        // and encoders are not checked on this path.
        if(hasMinimumResolution(videoSizes, videoQuality)) return videoQuality;
        VideoQualityType maxAvailableVideoQuality = null;

        boolean ignoreDeprecated = true;
        VideoQualityType[] availableTypes = VideoQualityType.values();
        // Walks VideoQualityType from the last declared value backwards, skipping entries until
        // the preferred one is reached, then takes the first earlier-declared type whose
        // resolution is covered. For example, with values [A, B, C] and preferred C unsupported, B
        // is checked and then A. A preference not found among the values yields null.
        for(int i = availableTypes.length - 1; i >= 0; i--)
        {
            VideoQualityType availableType = availableTypes[i];
            if(ignoreDeprecated)
            {
                // Keep searching until the type is equal to the video quality.
                if(availableType == videoQuality)
                    ignoreDeprecated = false;
            }
            else
            {
                if(!hasMinimumResolution(videoSizes, availableType))
                    continue;
                maxAvailableVideoQuality = availableType;
                break;
            }
        }
        return maxAvailableVideoQuality;
    }

    /**
     * This method retrieves the device camera info, to set the default value of the use legacy camera preference
     * whenever its value has not yet been set (fe. after install or data clear).
     * @param context Necessary for SharedPreferences.
     */
    public static void determineUseOfLegacyCamera(Context context)
    {
        // A null default means the preference has never been stored, so the detection only runs
        // once until the stored data is cleared.
        if(PrefUtils.getUseLegacyCamera(context, null) == null)
        {
            Size[] videoSizes = getSupportedVideoSizesApi2(context, CameraType.BACK_CAMERA);
            Boolean useLegacy;
            // No camera2 sizes at all forces the legacy API. Otherwise legacy is chosen as soon as
            // any quality has a camcorder profile that the camera2 sizes cannot reach.
            if(videoSizes != null)
            {
                useLegacy = false;
                VideoQualityType[] allVideoTypes = VideoQualityType.values();
                for(VideoQualityType type : allVideoTypes)
                {
                    boolean hasCamProfile = hasCamProfile(type);
                    boolean hasMediumResolution = hasMinimumResolution(videoSizes, type);
                    if(hasCamProfile && !hasMediumResolution)
                    {
                        // With camera api 2 we're unable to record the optimal quality, camera api 1 should be preferred.
                        useLegacy = true;
                        break;
                    }
                }
            }
            else
                useLegacy = true;
            // Storing the flag makes later calls skip the detection.
            PrefUtils.setUseLegacyCamera(context, useLegacy);
        }
    }

    public static void determineDefaultVideoQuality(Context context)
    {
        // Only fills the quality when none is stored yet.
        if(PrefUtils.getVideoQuality(context) == null)
        {
            Size[] videoSizes;
            if(PrefUtils.getUseLegacyCamera(context, true))
                videoSizes = getSupportedVideoSizesApi1(context, CameraType.BACK_CAMERA);
            else
                videoSizes = getSupportedVideoSizesApi2(context, CameraType.BACK_CAMERA);

            // When no sizes can be read, nothing is stored, so a later call tries again.
            if(videoSizes != null)
                PrefUtils.setVideoQuality(context, getDefaultQuality(videoSizes));
        }
    }
}
