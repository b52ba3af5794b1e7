package com.brimelin.srmapp.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Size;

import com.brimelin.srmapp.settings.VideoQualityType;
import com.brimelin.srmapp.utils.CameraUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * CameraThread for the legacy android.hardware.Camera API, which CameraGLView uses when
 * PrefUtils.getUseLegacyCamera is set. The preview goes into the view's SurfaceTexture. The display
 * orientation set here also rotates that texture's transform, so the renderer adds no rotation of
 * its own.
 */
@SuppressWarnings("deprecation")
public class Camera1Thread extends CameraThread {
    private static final String TAG = "Camera1Thread";

    private Camera mCamera;
    private int mCameraId;
    private Size mVideoSize;
    private Size mPreviewSize;

    public Camera1Thread(CameraGLView view) {
        super("Camera thread", view);
    }

    /**
     * Picks the quality as Camera2Thread does: without a requested quality a default is derived
     * from the camera's video sizes and stored. The preview size is the smallest with the video's
     * aspect ratio that covers the video size, since the preview frames are what gets encoded.
     */
    @Override
    public void openCamera(RequestedCameraParams requestedCameraParams) {
        final CameraGLView parent = mWeakParent.get();
        if (parent == null || mCamera != null) {
            return;
        }
        mCameraId = CameraHelper.getCameraIdApi1(requestedCameraParams.mCameraType);
        if (mCameraId < 0) {
            return;
        }

        try {
            mCamera = Camera.open(mCameraId);
            final Camera.Parameters parameters = mCamera.getParameters();

            final Size[] videoSizes = toSizes(CameraUtils.getSupportedVideoSizesApi1(mCamera));
            VideoQualityType requestedQuality = requestedCameraParams.mVideoQuality;
            if (requestedQuality == null) {
                requestedQuality = CameraUtils.getDefaultQuality(videoSizes);
                if (requestedQuality == null) {
                    closeCamera();
                    return;
                }
                PrefUtils.setVideoQuality(parent.getContext(), requestedQuality);
            }
            final VideoQualityType qualityUsed = CameraUtils.getMaxVideoQuality(videoSizes, requestedQuality);
            parent.setVideoQualityUsed(qualityUsed);

            // Width is the longer side, as the camera reports its sizes.
            mVideoSize = new Size(Math.max(qualityUsed.mWidth, qualityUsed.mHeight), Math.min(qualityUsed.mWidth, qualityUsed.mHeight));
            mPreviewSize = choosePreviewSize(toSizes(parameters.getSupportedPreviewSizes()), mVideoSize);
            parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            parameters.setRecordingHint(true);
            mCamera.setParameters(parameters);

            setRotation();
            mCamera.setPreviewTexture(parent.getSurfaceTexture());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtils.e(TAG, "Could not open camera " + mCameraId, e);
            closeCamera();
            return;
        }
        postSizes(parent);
    }

    @Override
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        final CameraGLView parent = mWeakParent.get();
        if (parent != null) {
            // Clearing the view's handler reference stops further camera calls from it after close.
            synchronized (parent) {
                parent.mCameraHandler = null;
            }
        }
    }

    @Override
    public void resizeCamera() {
        final CameraGLView parent = mWeakParent.get();
        if (parent == null || mCamera == null) {
            return;
        }
        setRotation();
        postSizes(parent);
    }

    /**
     * The rect is in the camera's -1000..1000 area space, as CameraGLView.calculateTapArea makes
     * it. An empty rect returns to continuous focus.
     */
    @Override
    public void focus(Rect focusRect) {
        if (mCamera == null) {
            return;
        }
        try {
            final Camera.Parameters parameters = mCamera.getParameters();
            mCamera.cancelAutoFocus();
            if (focusRect.isEmpty() || parameters.getMaxNumFocusAreas() == 0
                    || !parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusAreas(null);
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                mCamera.setParameters(parameters);
                return;
            }
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusRect, 1000)));
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(parameters);
            mCamera.autoFocus(null);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "Could not focus", e);
        }
    }

    /**
     * Sizes are pushed to the view on its own thread, where setVideoSize swaps them by rotation.
     */
    private void postSizes(final CameraGLView parent) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                parent.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                parent.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            }
        });
    }

    /**
     * Display orientation for the camera's sensor and the current display rotation; the front
     * camera is mirrored, hence its reversed direction. Example: a back sensor at 90 degrees on a
     * portrait display gives 90.
     */
    private void setRotation() {
        final CameraGLView parent = mWeakParent.get();
        if (parent == null) {
            return;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        final int degrees = (int) DeviceUtils.getCurrentOrientationInDegrees(parent.getContext());
        final int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
        parent.mRotation = result;
    }

    /**
     * The smallest size with videoSize's aspect ratio that covers it, else the largest size.
     */
    private static Size choosePreviewSize(Size[] sizes, Size videoSize) {
        final List<Size> matching = new ArrayList<>();
        for (Size s : sizes) {
            if ((long) s.getWidth() * videoSize.getHeight() == (long) s.getHeight() * videoSize.getWidth()
                    && s.getWidth() >= videoSize.getWidth()) {
                matching.add(s);
            }
        }
        if (matching.isEmpty()) {
            LogUtils.e(TAG, "Couldn't find any suitable preview size");
            return Collections.max(Arrays.asList(sizes), new CompareSizesByArea());
        }
        return Collections.min(matching, new CompareSizesByArea());
    }

    private static Size[] toSizes(List<Camera.Size> cameraSizes) {
        final Size[] sizes = new Size[cameraSizes.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new Size(cameraSizes.get(i).width, cameraSizes.get(i).height);
        }
        return sizes;
    }
}
