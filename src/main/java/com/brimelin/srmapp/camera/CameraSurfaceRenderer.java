/*
 * Renders camera frames from an external OES texture and hands matrices to an optional video
 * encoder. onSurfaceCreated creates the texture, its SurfaceTexture and the drawer.
 * onSurfaceChanged records the size and asks the parent view to open the camera. onFrameAvailable
 * only raises a flag; onDrawFrame then latches the newest frame, draws it with the texture
 * transform and MVP matrix, and notifies the encoder on every second frame. updateViewport builds
 * the MVP matrix from the parent's scale mode, video size and rotation.
 */
package com.brimelin.srmapp.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.brimelin.srmapp.camera.encoder.MediaVideoEncoder;
import com.brimelin.srmapp.camera.glutils.GLDrawer2D;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer class for the CameraGLView
 */
public class CameraSurfaceRenderer implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "CameraSurfaceRenderer";

	/**
	 * Weak so the renderer does not keep the view alive.
	 */
	private final WeakReference<CameraGLView> mWeakParent;
	public SurfaceTexture mVideoTexture;
	/**
	 * Written by the frame-available callback and read on the GL thread.
	 */
	private volatile boolean requestUpdateTex = false;
	/**
	 * Starts true, so the first draw sets it false and the encoder is notified on the 2nd, 4th and
	 * later even draws.
	 */
	private boolean flip = true;
	private GLDrawer2D mDrawer;
	
	public int mGlTextureId;
	public MediaVideoEncoder mVideoEncoder;
	/**
	 * Texture transform filled by SurfaceTexture; the MVP matrix goes to both the drawer and the
	 * encoder.
	 */
	private final float[] mStMatrix = new float[16];
	private final float[] mMvpMatrix = new float[16];
	private boolean mDoTextureRotation = false;
	/**
	 * Last applied surface size; zero means none yet.
	 */
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;

	public CameraSurfaceRenderer(final CameraGLView parent) {
		mWeakParent = new WeakReference<>(parent);
		Matrix.setIdentityM(mMvpMatrix, 0);
	}
	
	public void onPause() {
		mSurfaceWidth = 0;
		mSurfaceHeight = 0;
	}

	public void setDoTextureRotation(boolean mDoTextureRotation) {
		this.mDoTextureRotation = mDoTextureRotation;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		// check extension if this system can use external textures
		if (!extensions.contains("OES_EGL_image_external")) {
			throw new RuntimeException("This system does not support OES_EGL_image_external.");
		}

		// create texture id for use SurfaceTexture as video source
		mGlTextureId = GLDrawer2D.initTex();

		// create SurfaceTexture for video source and set as the listener
		mVideoTexture = new SurfaceTexture(mGlTextureId);
		mVideoTexture.setOnFrameAvailableListener(this);
		// clear screen with black color
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		final CameraGLView parent = mWeakParent.get();
		if (parent != null) {
			parent.mHasSurface = true;
		}
		// create object for preview display
		mDrawer = new GLDrawer2D();
		// The drawer gets the MVP array here; updateViewport later rebuilds it and passes it
		// again.
		mDrawer.setMatrix(mMvpMatrix, 0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Repeated or empty sizes return early, so the camera is not reopened on every call.
		if ((width == 0) || (height == 0) // ignore empty sizes
				|| (width == mSurfaceWidth && height == mSurfaceHeight)) { // size did not change
			return;
		}
		mSurfaceWidth = width;
		mSurfaceHeight = height;

		updateViewport();

		final CameraGLView parent = mWeakParent.get();
		if (parent != null) {
			// The camera opens only after a real size is known, using the surface size as the
			// requested preview size.
			parent.openCamera(width, height, parent.getVideoQuality());
		}
	}

	public void onSurfaceDestroyed() {
		if (mDrawer != null) {
			mDrawer.release();
			mDrawer = null;
		}
		if (mVideoTexture != null) {
			mVideoTexture.release();
			mVideoTexture = null;
		}
		GLDrawer2D.deleteTex(mGlTextureId);
	}

	/**
	 * Must run on the GL thread. Example for SCALE_KEEP_ASPECT_VIEWPORT: view 1080x1920 (0.5625),
	 * video 1080x1440 (0.75); the view is narrower, so width 1080, height 1440, y (1920-1440)/2 =
	 * 240.
	 */
	public void updateViewport() {
		final CameraGLView parent = mWeakParent.get();
		if (parent != null) {
			final int viewWidth = parent.getWidth();
			final int viewHeight = parent.getHeight();

			GLES20.glViewport(0, 0, viewWidth, viewHeight);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			double videoWidth = parent.mVideoWidth;
			double videoHeight = parent.mVideoHeight;

			// The screen is still cleared, but the MVP matrix keeps its previous value.
			if (videoWidth == 0 || videoHeight == 0) {
				// video size not known yet
				return;
			}

			Matrix.setIdentityM(mMvpMatrix, 0);
			final double viewAspectRatio = (double) viewWidth / (double) viewHeight;
			Log.i(TAG, String.format("view(%d,%d)%f,video(%1.0f,%1.0f)", viewWidth, viewHeight, viewAspectRatio, videoWidth, videoHeight));
			// SCALE_STRETCH_FIT has no case, so it leaves the identity matrix and fills the view.
			switch (parent.mScaleMode) {
				case CameraGLView.SCALE_KEEP_ASPECT_VIEWPORT:
					double videoAspectRatio = videoWidth / videoHeight;
					int width;
					int height;
					int x;
					int y;

					if (viewAspectRatio > videoAspectRatio) {
						width = (int) (videoAspectRatio * (double) viewHeight);
						height = viewHeight;
						x = (viewWidth - width) / 2;
						y = 0;
					} else {
						width = viewWidth;
						height = (int) ((double) viewWidth / videoAspectRatio);
						x = 0;
						y = (viewHeight - height) / 2;
					}

					GLES20.glViewport(x, y, width, height);
					break;
				// Example: view 1000x1000, video 500x1000 gives scaleX 2 and scaleY 1; keep-aspect
				// takes 1 for matrix scale 0.5,1, while crop takes 2 for scale 1,2, pushing half
				// the height off screen.
				case CameraGLView.SCALE_KEEP_ASPECT:
				case CameraGLView.SCALE_CROP_CENTER:
					final double scaleX = viewWidth / videoWidth;
					final double scaleY = viewHeight / videoHeight;
					final double scale = (parent.mScaleMode == CameraGLView.SCALE_CROP_CENTER
							? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY));
					final double width2 = videoWidth * scale;
					final double height2 = videoHeight * scale;
					Log.v(TAG, String.format("size(%1.0f,%1.0f),scale(%f,%f),mat(%f,%f)",
							width2, height2, scaleX, scaleY, width2 / viewWidth, height2 / viewHeight));
					Matrix.scaleM(mMvpMatrix, 0,
							(float) (width2 / viewWidth), (float) (height2 / viewHeight), 1.0f);
					break;
			}

			if (mDrawer != null) {
				if (mDoTextureRotation) {
					// Applied after scaling; example: rotation 90 gives 0 degrees, and 0 gives
					// -90.
					float rotation = parent.getVideoRotation() - 90f;
					Matrix.rotateM(mMvpMatrix, 0, rotation, 0f, 0f, 1f);
				}
				mDrawer.setMatrix(mMvpMatrix, 0);
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		if (requestUpdateTex) {
			// Cleared before latching, so a frame arriving during updateTexImage raises the flag
			// again for the next draw.
			requestUpdateTex = false;
			// update texture(came from camera)
			if (mVideoTexture != null) {
				try {
					// latch the latest camera frame
					mVideoTexture.updateTexImage();
				} catch (Exception ignored) {
				}
				mVideoTexture.getTransformMatrix(mStMatrix);
			}
		}

		if (mDrawer != null) {
			// draw to preview screen
			mDrawer.draw(mGlTextureId, mStMatrix);
		}

		flip = !flip;
		if (flip) {    // every other frame
			// Lock shared with CameraGLView.setVideoEncoder.
			synchronized (this) {
				if (mVideoEncoder != null) {
					// notify to capture thread that the camera frame is available.
					mVideoEncoder.frameAvailableSoon(mStMatrix, mMvpMatrix);
				}
			}
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		requestUpdateTex = true;
	}

}
