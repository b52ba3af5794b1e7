package com.brimelin.srmapp.camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.settings.VideoQualityType;

/**
 * Handler class for asynchronous camera operation
 */
public class CameraHandler extends Handler {

    private static final boolean DEBUG = false;
    private static final String TAG = "CameraHandler";

    private static final int MSG_OPEN_CAMERA = 1;
    private static final int MSG_CLOSE_CAMERA = 2;
    private static final int MSG_RESIZE_CAMERA = 3;
    private static final int MSG_FOCUS_CAMERA = 4;

    private CameraThread mThread;

    /**
     * Created in CameraThread.run after Looper.prepare, so messages are handled on the camera
     * thread.
     */
    public CameraHandler(final CameraThread thread) {
        mThread = thread;
    }

    /**
     * request the camera thread to open the camera.
     *
     * @param cameraType  The Type of camera to open
     * @param videoWidth  The preview frame width
     * @param videoHeight The preview frame height
     * @param videoQuality The video quality of recording when it is started
     */
    public void openCamera(CameraType cameraType, final int videoWidth, final int videoHeight, VideoQualityType videoQuality) {
        synchronized (this) {
            sendMessage(obtainMessage(MSG_OPEN_CAMERA, new RequestedCameraParams(cameraType, videoWidth, videoHeight, videoQuality)));
        }
    }

    /**
     * request the camera thread to close the camera.
     *
     * @param waitForClose True when you want to wait until the camera is closed
     */
    public void closeCamera(final boolean waitForClose) {
        // The lock is held from sending until wait, so the notifyAll in handleMessage cannot fire
        // before the wait begins. The wait is skipped when the thread is not running, since
        // nothing would notify.
        synchronized (this) {
            sendEmptyMessage(MSG_CLOSE_CAMERA);
            if (waitForClose && mThread.isRunning()) {
                try {
                    wait();
                } catch (final InterruptedException e) {
                }
            }
        }
    }

    /**
     * request to resize
     */
    public void resizeCamera() {
        sendMessage(obtainMessage(MSG_RESIZE_CAMERA));
    }

    public void focus(Rect focusRect) {
        sendMessage(obtainMessage(MSG_FOCUS_CAMERA, focusRect));
    }

    @Override
    public void handleMessage(final Message msg) {
        // Each request is forwarded to the thread's abstract methods. An unknown what code throws.
        switch (msg.what) {
            case MSG_OPEN_CAMERA:
                mThread.openCamera((RequestedCameraParams) msg.obj);
                break;
            case MSG_CLOSE_CAMERA:
                mThread.closeCamera();
                synchronized (this) {
                    notifyAll();
                }
                break;
            case MSG_RESIZE_CAMERA:
                mThread.resizeCamera();
                break;
            case MSG_FOCUS_CAMERA:
                mThread.focus((Rect) msg.obj);
                break;
            default:
                throw new RuntimeException("unknown message:what=" + msg.what);
        }
    }

}
