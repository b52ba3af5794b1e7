/*
 * Runs an Android Camera2 camera behind a CameraGLView and feeds the view's SurfaceTexture with a
 * preview stream. openCamera picks the camera id, then chooses the video and preview sizes from
 * the sizes offered for MediaRecorder output, and opens the device asynchronously. The device
 * callback then runs startPreview, which builds a capture session on the texture; that session's
 * onConfigured callback starts the repeating request in updatePreview. A single-permit semaphore
 * is shared by openCamera, the device callbacks, updatePreview and closeCamera. During preview,
 * mCaptureCallback watches the autofocus state and re-sends focus-lock triggers on timers posted
 * to the main looper.
 */
package com.brimelin.srmapp.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.settings.VideoQualityType;
import com.brimelin.srmapp.utils.CameraUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Thread extends CameraThread {
    private static final String TAG = "Camera2Thread";
    private static final boolean DEBUG = false;

    /**
     * Sensor mounting angles, in degrees, that setRotation knows; any other SENSOR_ORIENTATION
     * value makes it write rotation 0.
     */
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    /**
     * Tables keyed by Surface rotation constants that give the degrees written to the view's
     * mRotation; setRotation picks one of them by sensor orientation.
     */
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

    private CameraType mCameraType;

    // Camera state: Showing camera preview.
    private static final int STATE_PREVIEW = 0;
    // Camera state: Waiting for the focus to be locked.
    private static final int STATE_WAITING_LOCK = 1;
    // Camera state: Waiting for the exposure to be precapture state.
    private static final int STATE_WAITING_PRECAPTURE = 2;
    // Camera state: Waiting for the exposure state to be something other than precapture.
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    // Camera state: Picture was taken.
    private static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Delays in milliseconds before the next focus-lock trigger runs: 5000 after a lock that
     * reached focus, and 1000 after a lock or passive scan that did not.
     */
    private static final long LOCK_FOCUS_DELAY_ON_FOCUSED = 5000;
    private static final long LOCK_FOCUS_DELAY_ON_UNFOCUSED = 1000;

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 0);

        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    private Context mContext;

    private CameraManager mCameraManager;
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;

    private HandlerThread mCameraThread;
    private Size mVideoSize;
    private Size mPreviewSize;
    private Handler mBackgroundHandler;
    private Surface mPreviewSurface;
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private int mFps;
    private String mCameraId = null;
    private HandlerThread mBackgroundThread;
    private Integer mSensorOrientation;
    /**
     * Zero-length array used only as a monitor, so that lockAutoFocusSync and unlockAutoFocus read
     * and write mCanLockAutoFocus under one lock.
     */
    private final Object[] mSyncAutoLock = new Object[0];
    /**
     * Cleared once a focus-lock trigger is sent. It is set again when AF reports an active scan or
     * unlockAutoFocus runs, so lockAutoFocusSync sends at most one trigger per cycle.
     */
    private boolean mCanLockAutoFocus = true;

    /**
     * One permit. It is held from openCamera until a device callback runs, and briefly by
     * updatePreview and closeCamera, so an open, a close and the start of the repeating request do
     * not overlap.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * AF state from the previous result. process acts only when the state changes, so repeated
     * results with the same state do not repost timers.
     */
    private Integer mLastAfState = null;
    /**
     * Bound to the main looper, so the delayed focus-lock runnable runs on the UI thread rather
     * than on the camera callback thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    private int mCameraState = STATE_PREVIEW;

    public Camera2Thread(Context context, CameraGLView view) {
        super("Camera thread", view);

        mContext = context;
    }

    /**
     * Forwards device lifecycle events to the methods below. openCamera passes it with a null
     * handler, so the events arrive on the looper of the thread that called openCamera.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Camera2Thread.this.onCameraOpened(cameraDevice);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Camera2Thread.this.onCameraDisconnected(cameraDevice);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Camera2Thread.this.onCameraError(cameraDevice, error);
        }
    };

    /**
     * The device is stored before startPreview, which returns early without one. The permit taken
     * in openCamera is returned only after the session request is issued, and then the rotation is
     * recomputed.
     */
    private void onCameraOpened(CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
        startPreview();
        mCameraOpenCloseLock.release();
        setRotation();
    }

    /**
     * Disconnect and error both release the surface, close the device, stop the preview thread and
     * return the permit if it is still held from opening, so a later openCamera or closeCamera
     * does not block on it.
     */
    private void onCameraDisconnected(CameraDevice cameraDevice) {
        // True only when this device already came through onCameraOpened, which has returned the
        // permit. Otherwise the permit from openCamera is still held and is released at the end.
        boolean wasOpened = mCameraDevice == cameraDevice;

        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }

        cameraDevice.close();
        mCameraDevice = null;

        if (mCameraThread != null) {
            mCameraThread.quit();
            mCameraThread = null;
        }

        if (!wasOpened) {
            mCameraOpenCloseLock.release();
        }
    }

    private void onCameraError(CameraDevice cameraDevice, int error) {
        // Same cleanup as onCameraDisconnected; the error code is not used.
        boolean wasOpened = mCameraDevice == cameraDevice;
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }

        cameraDevice.close();
        mCameraDevice = null;

        if (mCameraThread != null) {
            mCameraThread.quit();
            mCameraThread = null;
        }

        if (!wasOpened) {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Rebuilds the preview from scratch: any old session is closed, the texture buffer is sized to
     * mPreviewSize so camera frames match it, and a fresh Surface replaces the old one. Session
     * creation is asynchronous; onConfigured later stores the session and calls updatePreview. It
     * returns quietly when the view is gone, no device is open, no preview size is chosen, or the
     * view has no texture yet.
     */
    public void startPreview() {
        final CameraGLView parent = this.mWeakParent.get();

        if (parent == null) {
            return;
        }

        if (mCameraDevice == null || mPreviewSize == null) {
            return;
        }

        try {
            closePreviewSession();

            final SurfaceTexture texture = parent.getSurfaceTexture();
            if(texture == null) {
                return;
            }

            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The previous Surface is released before it is replaced, so it no longer holds the
            // texture.
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
            }
            mPreviewSurface = new Surface(texture);
            mPreviewBuilder.addTarget(mPreviewSurface);

            mCameraDevice.createCaptureSession(Collections.singletonList(mPreviewSurface),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            mPreviewSession = cameraCaptureSession;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            // A configuration failure only shows a toast; mPreviewSession stays
                            // null, so the focus methods skip their work.
                            if (mContext != null) {
                                Toast.makeText(mContext, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Runs even after a CameraAccessException, since that is caught above. The size setters
        // are posted so they run on the view's own thread.
        setRotation();
        parent.post(new Runnable() {

            @Override
            public void run() {
                parent.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                parent.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            }
        });
    }

    /**
     * Applies the control and AF modes, then starts the repeating preview request with no capture
     * callback. The AF cycle in mCaptureCallback is therefore driven only by the one-shot trigger
     * captures. Holding the permit keeps closeCamera from closing the device during the call.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }

        try {
            mCameraOpenCloseLock.acquire();
            setUpCaptureRequestBuilder(mPreviewBuilder);

            // Created once here and quit by closeCamera or by the device callbacks.
            if (mCameraThread == null) {
                mCameraThread = new HandlerThread("CameraPreview");
                mCameraThread.start();
            }

            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException|InterruptedException e) {
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * CONTROL_MODE_AUTO lets the auto routines run, and CONTINUOUS_PICTURE keeps AF scanning on
     * its own between the explicit triggers sent by lockAutoFocus.
     */
    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Nulling the session makes lockAutoFocus and unlockAutoFocus skip until a new session is
     * configured.
     */
    private void closePreviewSession() {
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void openCamera(RequestedCameraParams requestedCameraParams) {
        if (mContext == null) {
            return;
        } else if (mCameraDevice != null) {
            return;
        }

        try {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

            // The permit taken here is released by the device state callback (opened, disconnected
            // or error), or in this method when the camera is not opened. If another open or close
            // holds it for 2500 ms, the call returns without opening.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                return;
            }

            // A null id means no camera matches the requested type, so nothing is opened.
            mCameraId = CameraHelper.getCameraIdApi2(mCameraManager, requestedCameraParams.mCameraType);
            if (mCameraId == null) {
                mCameraOpenCloseLock.release();
                return;
            }

            mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);

            StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mSensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (map == null) {
                mCameraOpenCloseLock.release();
                throw new RuntimeException("Cannot get available preview/video sizes");
            }

            // Both the video size and the preview size are drawn from the sizes offered for
            // MediaRecorder output.
            Size [] outputSizes = map.getOutputSizes(MediaRecorder.class);

            VideoQualityType requestedQuality = requestedCameraParams.mVideoQuality;
            // With no requested quality, the default derived from the offered sizes is saved to
            // preferences so later opens request it directly. If none can be derived, the camera
            // is not opened.
            if (requestedQuality == null) {
                requestedQuality = CameraUtils.getDefaultQuality(outputSizes);
                if (requestedQuality == null) {
                    mCameraOpenCloseLock.release();
                    return;
                }

                PrefUtils.setVideoQuality(mContext, requestedQuality);
            }

            // The quality actually used may differ from the one requested; the view is told which
            // one is used.
            VideoQualityType qualityUsed = CameraUtils.getMaxVideoQuality(outputSizes, requestedQuality);
            final CameraGLView parent = this.mWeakParent.get();
            if (parent != null) {
                parent.setVideoQualityUsed(qualityUsed);
            }

            // Width and height are swapped when needed so that width is the longer side, as for
            // the preview size below; for example, a 1080x1920 quality becomes 1920x1080.
            int videoWidth = qualityUsed.mWidth;
            int videoHeight = qualityUsed.mHeight;
            if (qualityUsed.mHeight > qualityUsed.mWidth) {
                videoWidth = qualityUsed.mHeight;
                videoHeight = qualityUsed.mWidth;
            }

            int previewWidth = requestedCameraParams.mPreviewWith;
            int previewHeight = requestedCameraParams.mPreviewHeight;
            if (requestedCameraParams.mPreviewHeight > requestedCameraParams.mPreviewWith) {
                previewWidth = requestedCameraParams.mPreviewHeight;
                previewHeight = requestedCameraParams.mPreviewWith;
            }

            // The preview size is constrained to the video size's aspect ratio, so the video size
            // must be chosen first.
            mVideoSize = getSupportedSize(outputSizes, videoWidth, videoHeight);
            mPreviewSize = chooseOptimalSize(outputSizes, previewWidth, previewHeight, mVideoSize);
            mFps = 30;

            setRotation();
            mCameraManager.openCamera(mCameraId, mStateCallback, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "openCamera failed", e);
            mCameraOpenCloseLock.release();
        } catch (SecurityException e) {
            Log.e(TAG, "openCamera failed", e);
            mCameraOpenCloseLock.release();
        } catch (NullPointerException e) {
            Log.e(TAG, "openCamera failed", e);
            mCameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            // An interrupt while waiting for the permit is rethrown unchecked. No permit is held
            // at that point, so none is released.
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
    }

    @Override
    public void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            closePreviewSession();

            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            if (mPreviewSurface != null) {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }

        if (mCameraThread != null) {
            mCameraThread.quit();
            mCameraThread = null;
        }

        final CameraGLView parent = this.mWeakParent.get();

        if (parent == null) {
            return;
        }

        synchronized (parent) {
            parent.mCameraHandler = null;
        }
    }

    @Override
    public void resizeCamera() {
        final CameraGLView parent = this.mWeakParent.get();

        if (parent == null) {
            return;
        }

        setRotation();
        parent.post(new Runnable() {
            @Override
            public void run() {
                parent.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                parent.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            }
        });
    }

    @Override
    public void focus(Rect focusRect) {

    }

    /**
     * Returns the requested size itself when any offered size is at least as large in both
     * dimensions, even if that exact size is not offered. For example, with offered sizes
     * {1920x1080, 1280x720}, a request for 1280x720 gives 1280x720.
     */
    private static Size getSupportedSize(Size [] sizes, final int requestedWidth, final int requestedHeight) {
        Size size = null;

        for (Size s : sizes) {
            if (s.getWidth() >= requestedWidth && s.getHeight() >= requestedHeight) {
                size = new Size(requestedWidth, requestedHeight);
            }
        }

        // Fallback: the offered size with the smallest |dw|+|dh| wins. A request for 3840x2160
        // scores 3000 for 1920x1080 and 4000 for 1280x720, so it gets 1920x1080. An empty array
        // reaches Collections.min with an empty list, which throws NoSuchElementException.
        if (size == null) {
            List<Size> sizeList = new ArrayList<>();
            for (Size s : sizes) {
                sizeList.add(s);
            }

            size = Collections.min(sizeList, new Comparator<Size>() {

                private int diff(Size size) {
                    return Math.abs(requestedWidth - size.getWidth()) +
                            Math.abs(requestedHeight - size.getHeight());
                }

                @Override
                public int compare(Size lhs, Size rhs) {
                    return diff(lhs) - diff(rhs);
                }
            });

            // use the requested size if the closest size is large enough and has the same aspect ratio
            if (size.getWidth() >= requestedWidth && size.getHeight() >= requestedHeight) {
                if (size.getHeight() == (size.getWidth() * requestedHeight / requestedWidth)) {
                    size = new Size(requestedWidth, requestedHeight);
                }
            }
        }

        return size;
    }

    /**
     * Keeps offered sizes whose aspect ratio equals minSize's, checked with integer division, and
     * that are at least the preview dimensions; it returns the smallest of these by
     * CompareSizesByArea. For example, with minSize 1920x1080 and preview 1280x720, 1280x720
     * passes because 1280*1080/1920 = 720, 1920x1080 also passes, and 1280x720 wins. When none
     * match, it logs and returns the first offered size whatever its ratio.
     */
    private static Size chooseOptimalSize(Size[] sizes, int previewWidth, int previewHeight, Size minSize) {
        int width = minSize.getWidth();
        int height = minSize.getHeight();

        List<Size> sizeList = new ArrayList<>();
        for (Size s : sizes) {
            if (s.getHeight() == (s.getWidth() * height / width) &&
                    s.getWidth() >= previewWidth &&
                    s.getHeight() >= previewHeight) {
                sizeList.add(s);
            }
        }

        if (sizeList.size() > 0) {
            return Collections.min(sizeList, new CompareSizesByArea());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            return sizes[0];
        }
    }

    /**
     * Writes the degrees for the current display rotation to the view's mRotation, using the table
     * for the sensor orientation; for example, sensor 90 with ROTATION_90 gives 180. A rotation
     * key missing from the table also gives 0, since SparseIntArray.get defaults to 0.
     * mSensorOrientation must have been read in openCamera first, because the switch unboxes it.
     */
    private void setRotation() {
        CameraGLView parent = this.mWeakParent.get();

        if (parent == null) {
            return;
        }

        int rotation = DeviceUtils.getCurrentOrientation(mContext);
        int result = 0;
        switch (mSensorOrientation) {
            case SENSOR_ORIENTATION_DEFAULT_DEGREES:
                result = DEFAULT_ORIENTATIONS.get(rotation);
                break;
            case SENSOR_ORIENTATION_INVERSE_DEGREES:
                result = INVERSE_ORIENTATIONS.get(rotation);
                break;
            default:
                result = 0;
        }
        parent.mRotation = result;
    }

    /**
     * Sends a focus-lock trigger only when none is outstanding, checked under mSyncAutoLock.
     * lockAutoFocus, which the delayed runnable also calls, sends one without this check.
     */
    public void lockAutoFocusSync() {
        synchronized (mSyncAutoLock) {
            if (mCanLockAutoFocus)
                lockAutoFocus();
        }
    }

    /**
     * START is set only on the request built here and cleared at once, so later builds from
     * mPreviewBuilder, including a rebuilt repeating request, do not trigger again. The one-shot
     * capture reports to mCaptureCallback, whose results drive the AF cycle. If capture throws,
     * the exception is printed and mCanLockAutoFocus keeps its value.
     */
    public void lockAutoFocus() {
        try {
            if (mPreviewSession != null) {
                // This is how to tell the camera to lock focus.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

                CaptureRequest captureRequest = mPreviewBuilder.build();
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                mPreviewSession.capture(captureRequest, mCaptureCallback, mBackgroundHandler);

                mCanLockAutoFocus = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables locking first, then sends a one-shot CANCEL trigger so AF leaves the locked
     * state. As in lockAutoFocus, the trigger is cleared from the builder right after building.
     */
    private void unlockAutoFocus() {
        synchronized (mSyncAutoLock) {
            mCanLockAutoFocus = true;
            try {
                if (mPreviewSession != null) {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

                    CaptureRequest captureRequest = mPreviewBuilder.build();
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    mPreviewSession.capture(captureRequest, mCaptureCallback, mBackgroundHandler);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted on mUiHandler with a delay. Each post in mCaptureCallback is preceded by
     * removeCallbacks, so at most one is pending.
     */
    private Runnable mLockAutoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            lockAutoFocus();
        }
    };

    private CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {

        // Handles AF state only while mCameraState is STATE_PREVIEW, and only when the state
        // differs from the last one seen. INACTIVE locks at once. FOCUSED_LOCKED cancels the lock
        // and schedules a new one in 5000 ms. NOT_FOCUSED_LOCKED and PASSIVE_UNFOCUSED schedule
        // one in 1000 ms. PASSIVE_FOCUSED drops any pending lock, and ACTIVE_SCAN re-enables
        // lockAutoFocusSync.
        private void process(CaptureResult result) {
            if (mCameraState == STATE_PREVIEW) {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState != null && !afState.equals(mLastAfState)) {
                    switch (afState) {
                        case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_INACTIVE");
                            lockAutoFocus();
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            mUiHandler.removeCallbacks(mLockAutoFocusRunnable);
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN");

                            mCanLockAutoFocus = true;
                            break;
                        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED");
                            unlockAutoFocus();
                            mUiHandler.removeCallbacks(mLockAutoFocusRunnable);
                            mUiHandler.postDelayed(mLockAutoFocusRunnable, LOCK_FOCUS_DELAY_ON_FOCUSED);
                            break;
                        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            mUiHandler.removeCallbacks(mLockAutoFocusRunnable);
                            mUiHandler.postDelayed(mLockAutoFocusRunnable, LOCK_FOCUS_DELAY_ON_UNFOCUSED);
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                            mUiHandler.removeCallbacks(mLockAutoFocusRunnable);
                            mUiHandler.postDelayed(mLockAutoFocusRunnable, LOCK_FOCUS_DELAY_ON_UNFOCUSED);
                            Log.d(TAG, "CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED");
                            break;
                    }
                }
                // Stored even when null, so a later non-null state always counts as a change.
                mLastAfState = afState;
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial and final results take the same path; the change check keeps a state seen in
            // both from being handled twice.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }
    };

    /**
     * True when the camera allows at least one AF metering region. A missing key or a failed
     * lookup ends in the catch and gives false.
     */
    private boolean isMeteringAreaAFSupported() {
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isMeteringAreaAFSupported Error", e);
        }

        return false;
    }

    /**
     * Gives 0 when no camera is chosen, the lookup fails or the key is absent; Camera2 also
     * reports 0 for a fixed-focus lens.
     */
    private float getMinimumFocusDistance() {
        if (mCameraId == null) {
            return 0;
        }

        Float minimumLens = null;
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            minimumLens = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
            Log.e(TAG, "isHardwareLevelSupported Error", e);
        }

        if (minimumLens != null) {
            return minimumLens;
        }

        return 0;
    }

    /**
     * AF counts as supported when the minimum focus distance is positive or the LEGACY test
     * passes. Under the numeric rule below, that test passes on LEGACY and on higher-numbered
     * levels such as LEVEL_3 (2 <= 3), but not on LIMITED (0) or FULL (1).
     */
    private boolean isAutoFocusSupported() {
        boolean isHardwareLevelSupport = isHardwareLevelSupported(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        boolean isLensDistanceAvailable = getMinimumFocusDistance() > 0;
        return isHardwareLevelSupport || isLensDistanceAvailable;
    }

    /**
     * Returns false when no camera id is set or the lookup throws; the switch only logs the level.
     */
    private boolean isHardwareLevelSupported(int requiredLevel) {
        if (mCameraId == null) {
            return false;
        }
        boolean res = false;
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);

            int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (deviceLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_3");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_FULL");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY");
                    break;
                default:
                    Log.d(TAG, "Unknown INFO_SUPPORTED_HARDWARE_LEVEL: " + deviceLevel);
                    break;
            }

            // LEGACY only matches itself; other levels can use numerical sort
            res = (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ?
                    (requiredLevel == deviceLevel) :
                    (requiredLevel <= deviceLevel);
        } catch (Exception e) {
            Log.e(TAG, "isHardwareLevelSupported Error", e);
        }

        return res;
    }
}
