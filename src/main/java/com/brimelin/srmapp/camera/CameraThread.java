/*
 * Base thread that runs a Looper hosting a CameraHandler, so subclass camera operations execute on
 * this thread. getHandler blocks the caller on mReadyFence until run() has created the handler.
 * When the loop exits, the handler is cleared and isRunning turns false.
 */
package com.brimelin.srmapp.camera;

import android.graphics.Rect;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * abstract class of helper class to use camera
 */
public abstract class CameraThread extends Thread {

	private static final boolean DEBUG = false;
	public static final String TAG = "CameraThread";

	protected final Object mReadyFence = new Object();
	protected final WeakReference<CameraGLView> mWeakParent;
	protected CameraHandler mHandler;
	protected volatile boolean mIsRunning = false;

	public CameraThread(final String name, final CameraGLView parent) {
		super(name);
		mWeakParent = new WeakReference<>(parent);
	}

	public CameraHandler getHandler() {
		synchronized (mReadyFence) {
			try {
				// the thread may already have created its handler
				if (mHandler == null) {
					mReadyFence.wait();
				}
			} catch (final InterruptedException e) {
			}
		}
		return mHandler;
	}

	/**
	 * message loop
	 * prepare Looper and create Handler for this thread
	 */
	@Override
	public void run() {
		// The handler binds to this thread's Looper, so prepare must come before creating it.
		Looper.prepare();
		synchronized (mReadyFence) {
			mHandler = new CameraHandler(this);
			mIsRunning = true;
			mReadyFence.notify();
		}
		try {
			Looper.loop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (mReadyFence) {
			mHandler = null;
			mIsRunning = false;
		}
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public abstract void openCamera(RequestedCameraParams params);

	public abstract void closeCamera();

	public abstract void resizeCamera();

	public abstract void focus(final Rect rect);

}
