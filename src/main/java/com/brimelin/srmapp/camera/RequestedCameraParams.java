/*
 * Carries camera type, requested preview size and video quality from CameraHandler.openCamera to
 * the camera thread's openCamera.
 */
package com.brimelin.srmapp.camera;

import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.settings.VideoQualityType;

public class RequestedCameraParams {

	public CameraType mCameraType;
	public int mPreviewWith;
	public int mPreviewHeight;
	public VideoQualityType mVideoQuality;

	public RequestedCameraParams(CameraType cameraType, int mPreviewWith, int mPreviewHeight, VideoQualityType videoQuality) {
		this.mCameraType = cameraType;
		this.mPreviewWith = mPreviewWith;
		this.mPreviewHeight = mPreviewHeight;
		this.mVideoQuality = videoQuality;
	}

}
