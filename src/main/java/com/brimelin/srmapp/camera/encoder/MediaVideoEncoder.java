package com.brimelin.srmapp.camera.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.Surface;

import com.brimelin.srmapp.camera.glutils.GLDrawer2D;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.utils.VideoUtils;

import java.io.IOException;

/**
 * Encodes H.264 through the codec's input surface. The encoder thread holds an EGL context shared
 * with the preview's, so it can draw the camera texture into that surface with GLDrawer2D each
 * time CameraSurfaceRenderer reports a frame.
 */
public class MediaVideoEncoder extends MediaEncoder {

	private final int mWidth;
	private final int mHeight;
	private Surface mSurface;
	private EGLContext mSharedContext;
	private int mTexId;
	private int mFrameRequests;
	private final float[] mStMatrix = new float[16];
	private final float[] mMvpMatrix = new float[16];
	private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
	private GLDrawer2D mDrawer;

	public MediaVideoEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final SrmRecording recording,
							 final int width, final int height) {
		super(muxer, listener, recording);
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void prepare() throws IOException {
		// Configured from VideoConfig, with the bit rate VideoUtils.getVideoBitRate gives this size.
		mMediaCodec = VideoUtils.createMediaCodec(mWidth, mHeight);
		if (mMediaCodec == null) {
			throw new IOException("No video encoder for " + mWidth + "x" + mHeight);
		}
		mSurface = mMediaCodec.createInputSurface();
		mMediaCodec.start();
		mListener.onPrepared(this);
	}

	/**
	 * Called on the preview's GL thread with its context and camera texture.
	 */
	public void setEglContext(final EGLContext sharedContext, final int texId) {
		synchronized (mSync) {
			mSharedContext = sharedContext;
			mTexId = texId;
		}
	}

	/**
	 * Called on the preview's GL thread after it latched a camera frame.
	 */
	public void frameAvailableSoon(final float[] stMatrix, final float[] mvpMatrix) {
		synchronized (mSync) {
			if (!mIsCapturing || mRequestStop || mSharedContext == null) {
				return;
			}
			System.arraycopy(stMatrix, 0, mStMatrix, 0, 16);
			System.arraycopy(mvpMatrix, 0, mMvpMatrix, 0, 16);
			mFrameRequests++;
			mSync.notifyAll();
		}
	}

	/**
	 * Waits for a frame, draws it into the input surface and stamps it with the time since boot.
	 */
	@Override
	protected void feed() throws InterruptedException {
		final float[] stMatrix = new float[16];
		final float[] mvpMatrix = new float[16];
		synchronized (mSync) {
			while (mFrameRequests == 0 && !mRequestStop) {
				mSync.wait();
			}
			if (mRequestStop) {
				return;
			}
			mFrameRequests = 0;
			System.arraycopy(mStMatrix, 0, stMatrix, 0, 16);
			System.arraycopy(mMvpMatrix, 0, mvpMatrix, 0, 16);
		}
		if (mEglSurface == EGL14.EGL_NO_SURFACE) {
			initEgl();
		}
		GLES20.glViewport(0, 0, mWidth, mHeight);
		mDrawer.setMatrix(mvpMatrix, 0);
		mDrawer.draw(mTexId, stMatrix);
		EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, SystemClock.elapsedRealtimeNanos());
		EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
	}

	/**
	 * A recordable config, a context that shares the preview's textures, and a window surface on
	 * the codec's input surface, made current on the encoder thread.
	 */
	private void initEgl() {
		mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		final int[] version = new int[2];
		EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
		final int[] attribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGLExt.EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE};
		final EGLConfig[] configs = new EGLConfig[1];
		EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, new int[1], 0);
		mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], mSharedContext,
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mSurface, new int[]{EGL14.EGL_NONE}, 0);
		EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		mDrawer = new GLDrawer2D();
	}

	@Override
	protected void signalEndOfInputStream() {
		mMediaCodec.signalEndOfInputStream();
	}

	/**
	 * Runs on the encoder thread, which owns the EGL context. The display stays initialised, as
	 * the preview shares it.
	 */
	@Override
	public void release() {
		if (mDrawer != null) {
			mDrawer.release();
			mDrawer = null;
		}
		if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
			EGL14.eglDestroyContext(mEglDisplay, mEglContext);
			EGL14.eglReleaseThread();
			mEglDisplay = EGL14.EGL_NO_DISPLAY;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		super.release();
	}
}
