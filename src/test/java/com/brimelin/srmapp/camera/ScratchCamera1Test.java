package com.brimelin.srmapp.camera;

import static org.robolectric.Shadows.shadowOf;
import android.hardware.Camera;
import android.os.Looper;
import com.brimelin.srmapp.datamodel.types.CameraType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScratchCamera1Test {
    @Test
    public void open() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        org.robolectric.shadows.ShadowLog.stream = System.err;
        CameraGLView view = new CameraGLView(RuntimeEnvironment.getApplication());
        Camera1Thread t = new Camera1Thread(view);
        t.openCamera(new RequestedCameraParams(CameraType.BACK_CAMERA, 1080, 1920, null));
        shadowOf(Looper.getMainLooper()).idle();
        System.err.println("SCRATCH rot=" + view.mRotation + " video=" + view.mVideoWidth + "x" + view.mVideoHeight + " preview=" + view.mPreviewWidth + "x" + view.mPreviewHeight + " used=" + view.getVideoQualityUsed());
        t.focus(new android.graphics.Rect(-100, -100, 100, 100));
        t.resizeCamera();
        t.closeCamera();
    }
}
