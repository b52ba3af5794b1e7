/*
 * Test screen that shows the camera preview in a CameraGLView and wires that view to a
 * RecordingHelper. The helper is created first, because setting up the view hands it to the
 * helper. Touches trigger camera focus, the view is paused and resumed with the activity, and it
 * is resized on configuration changes.
 */
package com.brimelin.srmapp.test;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brimelin.srmapp.R;
import com.brimelin.srmapp.camera.CameraGLView;
import com.brimelin.srmapp.camera.encoder.MediaEncoder;
import com.brimelin.srmapp.recording.RecordingHelper;

public class TestCameraActivity extends AppCompatActivity
{
	private CameraGLView mGLView;
	private RecordingHelper mRecordingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the content view
		setContentView(R.layout.activity_test_camera);

		// RecordingHelper handles recording and changing recording buttons
		mRecordingHelper = new RecordingHelper(this,
																					new RecordingHelper.OnStoppedListener() {
																						// Whatever error is reported, the listener answers a
																						// stop by calling stopRecording(false) on the
																						// helper.
																						@Override
																						public void isStopped(MediaEncoder.RecordingError error) {
																							mRecordingHelper.stopRecording(false);
																						}
																					});

		// This must follow the helper's creation, since initCameraView calls setGLView on it.
		initCameraView();
	}

	// Configure CameraView
	private void initCameraView()
	{
		mGLView = findViewById(R.id.view_camera);
		mRecordingHelper.setGLView(mGLView);
		mGLView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// If camera view is touched, focus camera
				mGLView.focusCamera(null);
				// Returning true consumes every touch event, so each event of a gesture, not just
				// the first, calls focusCamera.
				return true;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The GL view is resumed and paused together with the activity.
		mGLView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mGLView.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Guarded in case the view has not been set up yet.
		if (mGLView != null) mGLView.resizeCamera();
	}
}
