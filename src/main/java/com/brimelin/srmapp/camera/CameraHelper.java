/*
 * Finds which camera id faces front or back, through either the legacy Camera API or Camera2.
 * hasFrontCamera chooses the API from the legacy-camera preference. In both lookups, the first
 * matching id in enumeration order wins. Failure is reported as -1 for the legacy API and as null
 * for Camera2.
 */
package com.brimelin.srmapp.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.utils.PrefUtils;

public abstract class CameraHelper {

	public static boolean hasFrontCamera(Context context) {
		if (PrefUtils.getUseLegacyCamera(context, true)) {
			return hasFrontCameraApi1();
		}
		return hasFrontCameraApi2(context);
	}

	public static boolean hasFrontCameraApi1() {
		return getCameraIdApi1(CameraType.FRONT_CAMERA) >= 0;
	}

	public static boolean hasFrontCameraApi2(Context context) {
		// getSystemService may return null, which is treated as no front camera.
		CameraManager camMan = ((CameraManager) (context.getSystemService(Context.CAMERA_SERVICE)));
		if (camMan == null) {
			return false;
		}
		return getCameraIdApi2(camMan, CameraType.FRONT_CAMERA) != null;
	}

	/**
	 * Returns the first index in 0..numberOfCameras-1 whose facing matches, or -1 when none does.
	 */
	public static int getCameraIdApi1(CameraType camera) {
		int numberOfCameras = Camera.getNumberOfCameras();
		int whichCamera = -1;
		for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, cameraInfo);
			if ((camera == CameraType.BACK_CAMERA && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					|| (camera == CameraType.FRONT_CAMERA && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				whichCamera = cameraId;
				break;
			}
		}

		return whichCamera;
	}

	/**
	 * Returns null for an empty list, no match, or a CameraAccessException; ids without a
	 * LENS_FACING value are skipped, and lenses facing neither front nor back never match.
	 */
	public static String getCameraIdApi2(CameraManager manager, CameraType camera) {
		String matchId = null;
		try {
			String[] cameraIdArray = manager.getCameraIdList();
			if (cameraIdArray.length == 0) {
				return null; // No eligible cameras
			}

			/**
			 * Find the first camera facing the requested direction.
			 */
			for (String cameraId : cameraIdArray) {
				CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
				Integer cameraFacing = chars.get(CameraCharacteristics.LENS_FACING);
				if (cameraFacing == null) {
					continue;
				}
				if ((camera == CameraType.BACK_CAMERA && cameraFacing == CameraCharacteristics.LENS_FACING_BACK)
						|| (camera == CameraType.FRONT_CAMERA && cameraFacing == CameraCharacteristics.LENS_FACING_FRONT)) {
					matchId = cameraId;
					break;
				}
			}
		} catch (CameraAccessException e) {
			// no camera id found
		}
		return matchId;
	}
}
