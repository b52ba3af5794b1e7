/*
 * Shows a camera preview on a GLSurfaceView through CameraSurfaceRenderer and drives a camera
 * thread that feeds it. When the renderer sees a new nonzero surface size, it calls openCamera.
 * openCamera lazily creates a Camera1Thread or Camera2Thread according to mCameraApi, starts it,
 * blocks until it has a CameraHandler, and posts the open request; focus, resize and close
 * requests then go through that same handler. Video and preview sizes are stored swapped when
 * mRotation is not a multiple of 180. Viewport updates and encoder hookup are queued onto the GL
 * thread, where the renderer reads this view's public fields.
 */
package com.brimelin.srmapp.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brimelin.srmapp.camera.encoder.MediaVideoEncoder;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.settings.VideoQualityType;
import com.brimelin.srmapp.utils.DeviceUtils;

public final class CameraGLView extends GLSurfaceView {

	private static final boolean DEBUG = false;
	private static final String TAG = "CameraGLView";

	public static final int SCALE_STRETCH_FIT = 0;
	public static final int SCALE_KEEP_ASPECT_VIEWPORT = 1;
	public static final int SCALE_KEEP_ASPECT = 2;
	public static final int SCALE_CROP_CENTER = 3;
	/**
	 * Set true by the renderer in onSurfaceCreated and cleared in surfaceDestroyed.
	 */
	public boolean mHasSurface;
	private final CameraSurfaceRenderer mRenderer;
	/**
	 * Already swapped for rotation; the renderer reads these in updateViewport, and a zero in
	 * either leaves the scaling matrix unchanged.
	 */
	public int mVideoWidth, mVideoHeight;
	public int mPreviewWidth, mPreviewHeight;
	
	/**
	 * The API/Mechanism used to open the camera (Camera1 or Camera2),
	 * default: new API
	 */
	private CameraApi mCameraApi = CameraApi.API_2;
	/**
	 * Created lazily by openCamera and cleared on pause and surface destruction, so the next
	 * openCamera fetches a fresh handler.
	 */
	public CameraHandler mCameraHandler = null;

	// Default CameraType
	private CameraType mCameraType = CameraType.BACK_CAMERA;

	/**
	 * thread that owns the camera
	 */
	private CameraThread mCameraThread;
	/** scale mode
	 *  0: stretch to fill the view area
	 *  1: keep aspect by shrinking the viewport
	 *  2: keep aspect and no cutting, show inside of frame
	 *  3: keep aspect and crop to fill the view
	 * */
	public int mScaleMode = SCALE_KEEP_ASPECT_VIEWPORT;
	/**
	 * Only its value modulo 180 decides whether sizes are swapped; the renderer subtracts 90 from
	 * it when texture rotation is on.
	 */
	public int mRotation;
	/**
	 * Quality the renderer passes to openCamera when the surface size changes; mVideoQualityUsed
	 * is kept separately through its own setter.
	 */
	private VideoQualityType mVideoQuality;
	private VideoQualityType mVideoQualityUsed;

	public enum CameraApi {
		API_1,
		API_2
	}

	public CameraGLView(Context context) {
		this(context, null, 0);
	}

	public CameraGLView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraGLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		mRenderer = new CameraSurfaceRenderer(this);
		// GLSurfaceView requires the client version to be set before setRenderer, which also
		// starts the GL thread.
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
	}

	public void setCameraApi(CameraApi api) {
		mCameraApi = api;
		// The renderer rotates the texture only on the Camera2 path.
		mRenderer.setDoTextureRotation(mCameraApi == CameraApi.API_2);
	}

	/**
	 * Returns false when no camera handler exists; a null event sends an empty rect at the origin
	 * instead of a tap area.
	 */
	public boolean focusCamera(MotionEvent event) {
		if (mCameraHandler != null) {
			Rect focusRect = new Rect(0, 0, 0, 0);
			if (event != null) {
				focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
			}
			mCameraHandler.focus(focusRect);
			return true;
		}
		return false;
	}

	/**
	 * Maps a 75-pixel square around the tap into a -1000..1000 space by inverting a matrix that
	 * rotates by device orientation, scales 2000 units to the view size and moves the origin to
	 * the centre. Example: 1000x2000 view at 0 degrees, tap (500,1000): square 463..538 by
	 * 963..1038, shifted to -37..38, then scaled by 2 and 1, gives x -74..76 and y -37..38.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		int areaSize = Float.valueOf(75f * coefficient).intValue();

		int width = getWidth();
		int height = getHeight();

		Matrix matrix = new Matrix();
		Matrix t = new Matrix();
		t.postRotate(DeviceUtils.getCurrentOrientationInDegrees(getContext()));
		t.postScale(width / 2000f, height / 2000f);
		t.postTranslate(width / 2f, height / 2f);
		t.invert(matrix);

		int l = clamp((int) x - areaSize / 2, 0, getWidth() - areaSize);
		int top = clamp((int) y - areaSize / 2, 0, getHeight() - areaSize);
		RectF rectF = new RectF(l, top, l + areaSize, top + areaSize);
		matrix.mapRect(rectF);

		return new Rect(Math.round(rectF.left), Math.round(rectF.top),
				Math.round(rectF.right), Math.round(rectF.bottom));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		onPause(false);
	}

	public void onPause(boolean waitForClosing) {
		if (mCameraHandler != null) {
			// send close request to the camera thread,
			// only waits for the camera to close when waitForClosing is set
			mCameraHandler.closeCamera(waitForClosing);
			// Dropping both references makes the next openCamera build and start a new thread.
			synchronized (this) {
				mCameraHandler = null;
			}
		}
		if (mCameraThread != null) {
			synchronized (this) {
				mCameraThread = null;
			}
		}
		// Zeroing the renderer's stored size makes the next onSurfaceChanged reopen the camera,
		// even at the same size.
		if (mRenderer != null) {
			mRenderer.onPause();
		}
		super.onPause();
	}

	public void setScaleMode(final int mode) {
		if (mScaleMode != mode) {
			mScaleMode = mode;
			updateViewport();
		}
	}

	public int getScaleMode() {
		return mScaleMode;
	}

	public CameraType getCameraType() {
		return mCameraType;
	}

	public void setCameraType(CameraType mCameraType) {
		this.mCameraType = mCameraType;
	}

	public void switchCamera() {
		switch (mCameraType) {
			case BACK_CAMERA:
				mCameraType = CameraType.FRONT_CAMERA;
				break;
			case FRONT_CAMERA:
				mCameraType = CameraType.BACK_CAMERA;
				break;
		}
	}

	public int getVideoRotation() {
		return mRotation;
	}

	/**
	 * Example: mRotation 90 with 1920x1080 stores 1080x1920, then queues a viewport update.
	 */
	public void setVideoSize(final int width, final int height) {
		if (mRotation % 180 == 0) {
			mVideoWidth = width;
			mVideoHeight = height;
		} else {
			mVideoWidth = height;
			mVideoHeight = width;
		}
		updateViewport();
	}

	/**
	 * Same swap as setVideoSize, but no viewport update is queued.
	 */
	public void setPreviewSize(final int width, final int height) {
		if (mRotation % 180 == 0) {
			mPreviewWidth = width;
			mPreviewHeight = height;
		} else {
			mPreviewWidth = height;
			mPreviewHeight = width;
		}
	}

	public void updateViewport() {
		// glViewport needs the GL context, so the work runs on the GL thread.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.updateViewport();
			}
		});
	}

	public void setVideoQuality(VideoQualityType videoQuality) {
		mVideoQuality = videoQuality;
	}

	public VideoQualityType getVideoQuality() {
		return mVideoQuality;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public VideoQualityType getVideoQualityUsed() {
		return mVideoQualityUsed;
	}

	public void setVideoQualityUsed(VideoQualityType videoQualityUsed) {
		this.mVideoQualityUsed = videoQualityUsed;
	}

	public SurfaceTexture getSurfaceTexture() {
		// Null before onSurfaceCreated and after onSurfaceDestroyed.
		return mRenderer != null ? mRenderer.mVideoTexture : null;
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		if (mCameraHandler != null) {
			// Waits for the close to be handled while the thread is running, before the renderer
			// releases the SurfaceTexture.
			mCameraHandler.closeCamera(true);
		}
		synchronized (this) {
			mCameraHandler = null;
		}
		mHasSurface = false;
		mRenderer.onSurfaceDestroyed();
		super.surfaceDestroyed(holder);
	}

	/**
	 * Set video encoder to CameraGLView
	 *
	 * @param encoder video encoder
	 */
	public void setVideoEncoder(final MediaVideoEncoder encoder) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Same lock that onDrawFrame holds while notifying the encoder, so the encoder is
				// never swapped mid-call.
				synchronized (mRenderer) {
					if (encoder != null) {
						// Valid here only because this runs on the GL thread, where the renderer's
						// context is current.
						encoder.setEglContext(EGL14.eglGetCurrentContext(), mRenderer.mGlTextureId);
					}
					mRenderer.mVideoEncoder = encoder;
				}
			}
		});
	}

	public synchronized void openCamera(int width, int height, VideoQualityType videoQuality) {
		if (mCameraHandler == null) {
			if (mCameraThread == null) {
				if (mCameraApi == CameraApi.API_1) {
					mCameraThread = new Camera1Thread(this);
				} else if (mCameraApi == CameraApi.API_2) {
					mCameraThread = new Camera2Thread(getContext(), this);
				}
				// Threads are started here once; getHandler below blocks until run() has created
				// the handler.
				if (!mCameraThread.isRunning()) {
					mCameraThread.start();
				}
			}
			mCameraHandler = mCameraThread.getHandler();
		}
		mCameraHandler.openCamera(mCameraType, width, height, videoQuality);
	}

	public synchronized void resizeCamera() {
		if (mCameraHandler != null) {
			mCameraHandler.resizeCamera();
		}
	}

	/**
	 * max is checked first, so when min exceeds max, any x above max returns max.
	 */
	private int clamp(int x, int min, int max) {
		if (x > max) return max;
		if (x < min) return min;
		return x;
	}

}
