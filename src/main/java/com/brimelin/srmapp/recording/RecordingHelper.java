/*
 * Drives one recording at a time against the active session. The caller constructs it with a
 * listener, passes the camera view through setGLView, sets the recording type, and then pairs
 * startRecording with stopRecording. The database row, the muxer and the recording flag are state
 * shared between those calls. A video recording writes an MP4 through a muxer fed by video and
 * audio encoders, while an audio recording only stores begin and end timestamps on its database
 * row.
 */
package com.brimelin.srmapp.recording;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.camera.CameraGLView;
import com.brimelin.srmapp.camera.encoder.MediaAudioEncoder;
import com.brimelin.srmapp.camera.encoder.MediaEncoder;
import com.brimelin.srmapp.camera.encoder.MediaMuxerWrapper;
import com.brimelin.srmapp.camera.encoder.MediaVideoEncoder;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.settings.VideoQualityType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.DateHelper;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.utils.StorageUtils;
import com.brimelin.srmapp.utils.VideoUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class RecordingHelper
{
	public static final String TAG = "RecordingHelper";
	/**
	 * Main-thread handler, used so encoder errors reach the listener on the UI thread whichever
	 * thread raised them.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());
	public static final boolean VIDEO_RECORDING_ENABLED = true;
	public static final boolean AUDIO_RECORDING_ENABLED = true;

	public enum StartRecordingResult
	{
		Success,
		InsufficientStorage,
		InvalidSession,
		UnknownError
	}

	private CameraGLView mGLView;
	private boolean mIsUsingLegacyCamera;
	private SrmRecording mActiveRecording;

	private Context mContext;
	private DatabaseManager mDbManager;
	private SRMManager mSRMManager;

	private OnStoppedListener mListener;

	private boolean mIsRecording;
	private RecordingType mRecordingType;

	private VideoQualityType mVideoQualityUsed;

	/**
	 * Links the encoders to the camera view: a prepared video encoder is attached so the view can
	 * feed it frames, and detached again once it stops.
	 */
	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener()
	{
		@Override
		public void onPrepared(final MediaEncoder encoder) {
			if (encoder instanceof MediaVideoEncoder)
			{
				mGLView.setVideoEncoder((MediaVideoEncoder) encoder);
			}
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
			if (encoder instanceof MediaVideoEncoder)
			{
				mGLView.setVideoEncoder(null);
			}
		}

		@Override
		public void onRecordingError(final MediaEncoder encoder, final MediaEncoder.RecordingError error)
		{
			// Deliver the error on the main thread
			HANDLER.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mListener != null)
					{
						mListener.isStopped(error);
					}
				}
			});
		}
	};

	/**
	 * Set only while a video recording is being started or running; discardRecording and
	 * stopRecording clear it.
	 */
	private MediaMuxerWrapper mMuxer;

	/**
	 * Must run before a video startRecording, which dereferences mGLView. Uses mContext from the
	 * constructor. A null view is ignored and the previous one kept. The legacy-camera preference
	 * selects API_1, otherwise API_2.
	 */
	public void setGLView(final CameraGLView GLView)
	{
		if (GLView == null)
		{
			return;
		}

		mGLView = GLView;

		mIsUsingLegacyCamera = PrefUtils.getUseLegacyCamera(mContext, true);

		CameraGLView.CameraApi requestedCameraApi = CameraGLView.CameraApi.API_2;
		if (mIsUsingLegacyCamera)
		{
			requestedCameraApi = CameraGLView.CameraApi.API_1;
		}

		mGLView.setCameraApi(requestedCameraApi);

		VideoQualityType videoQuality;
		DeviceUtils.isTablet(mContext);

		videoQuality = PrefUtils.getVideoQuality(mContext);
		// Stays null when the preference gives no quality, so getVideoQualityUsed then falls back
		// to the camera view's own choice.
		mVideoQualityUsed = videoQuality;

		// If the videoquality couldn't be derived from the preference the camera keeps its own.
		if (videoQuality != null)
		{
			mGLView.setVideoQuality(videoQuality);
		}
	}

	public RecordingHelper(final Context context, final OnStoppedListener listener)
	{
		mContext = context;
		mListener = listener;
		mSRMManager = SRMManager.getInstance(context);
		mDbManager = DatabaseManager.getInstance(context);
	}

	public SrmRecording getActiveRecording()
	{
		return mActiveRecording;
	}

	public void setActiveRecording(SrmRecording activeRecording)
	{
		mActiveRecording = activeRecording;
	}

	public boolean isRecording()
	{
		return mIsRecording;
	}

	public void setRecording(boolean isRecording)
	{
		mIsRecording = isRecording;
	}

	public RecordingType getRecordingType()
	{
		return mRecordingType;
	}

	public void setRecordingType(RecordingType recordingType)
	{
		mRecordingType = recordingType;
	}

	public boolean isUsingLegacyCamera()
	{
		return mIsUsingLegacyCamera;
	}

	/**
	 * The preference value wins; otherwise the camera view is asked, and without a view the result
	 * is null.
	 */
	public VideoQualityType getVideoQualityUsed()
	{
		if (mVideoQualityUsed != null)
		{
			return mVideoQualityUsed;
		}
		else if (mGLView != null)
		{
			return mGLView.getVideoQualityUsed();
		}

		return null;
	}

	/**
	 * Converts free space, up to the largest size of one recording, into recording time at the
	 * current video bit rate. Example: 8,000,000 bit/s is 1,000,000 bytes/s, so 4,190,109,696 bytes
	 * gives 4190 s, returned as 4,190,000 ms. Returns 0 when no quality or bit rate is known.
	 */
	public long getRemainingStorageSpaceInMs()
	{
 		long remainingStorageSpace = 4190109696L; // Use at most this much space for the estimate.
		long actualAvailableStorageSpace = StorageUtils.getAvailableExternalMemorySize();

		if (actualAvailableStorageSpace < remainingStorageSpace)
		{
			remainingStorageSpace = actualAvailableStorageSpace;
		}

		int videoBitRate = 0;
		if (getVideoQualityUsed() != null)
		{
			videoBitRate = VideoUtils.getVideoBitRate(getVideoQualityUsed().mWidth, getVideoQualityUsed().mHeight);
		}

		if (videoBitRate <= 0)
		{
			return 0;
		}

		int videoByteRate = videoBitRate / 8;
		// Integer division truncates to whole seconds before converting to milliseconds.
		long remainingSeconds = remainingStorageSpace / videoByteRate;
		long remainingMilliseconds = TimeUnit.SECONDS.toMillis(remainingSeconds);
		return remainingMilliseconds;
	}

	/**
	 * Checks run in a set order: free space, then stopping BLE scanning, then a started session,
	 * and only then is a database row created. Any failure after the row exists deletes it again.
	 * UnknownError is also returned when the type is neither video nor audio, or when video setup
	 * fails without an exception.
	 */
	public StartRecordingResult startRecording()
	{
		SrmRecording createdRecording = null;
		try
		{
			long remainingStorageSpace = StorageUtils.getAvailableExternalMemorySize();
			// The minimum is 100 MiB, that is 104,857,600 bytes.
			if (remainingStorageSpace < (100 * 1024 * 1024))
			{
				return StartRecordingResult.InsufficientStorage;
			}

			mSRMManager.bleStopScanning();
			SrmSession session = mSRMManager.getActiveSession();
			if (session == null || !session.isStarted())
			{
				return StartRecordingResult.InvalidSession;
			}

			mActiveRecording = mSRMManager.createDbRecording(session.getId(), mRecordingType);
			// Kept apart from mActiveRecording so the catch block deletes only a row this call
			// created; it stays null if the failure came earlier.
			createdRecording = mActiveRecording;
			if (mRecordingType == RecordingType.VIDEO)
			{
				LogUtils.d(TAG, "Video recording started.");
				mActiveRecording.setCameraTypeEnum(mGLView.getCameraType());
				File outputFile = FileUtils.getFile(mActiveRecording.getDateAdded(), FileConfig.VIDEO_MP4);
				if (outputFile != null)
				{
					// Both encoders are constructed with the muxer before prepare and
					// startRecording are called on it.
					mMuxer = new MediaMuxerWrapper(outputFile);
					if (VIDEO_RECORDING_ENABLED)
					{
						new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mActiveRecording, mGLView.getVideoWidth(), mGLView.getVideoHeight());
					}

					if (AUDIO_RECORDING_ENABLED)
					{
						new MediaAudioEncoder(mMuxer, mMediaEncoderListener, mActiveRecording);
					}

					if (mMuxer.prepare())
					{
						// If the muxer fails to start, the row and the muxer are discarded and the
						// call ends in UnknownError.
						mIsRecording = mMuxer.startRecording(mMediaEncoderListener);
						if (!mIsRecording)
						{
							discardRecording(createdRecording);
						}
					}
					else
					{
						discardRecording(createdRecording);
					}
				}
				else
				{
					discardRecording(createdRecording);
				}
			}
			else if (mRecordingType == RecordingType.AUDIO)
			{
				LogUtils.d(TAG, "Audio recording started.");
				mActiveRecording.setCameraTypeEnum(CameraType.NONE);

				// Uses the time since boot, which stopRecording subtracts from to get the length.
				long beginTs = DateHelper.getElapsedTimeSinceBootInMs();
				mActiveRecording.setBeginTs(beginTs);
				mDbManager.saveSrmRecording(mActiveRecording);
				mIsRecording = true;
			}

			// Marks the session as started and saves it only once recording really began.
			if (mIsRecording)
			{
				session.setStateEnum(SessionState.STARTED);
				mDbManager.saveSrmSession(session);

				return StartRecordingResult.Success;
			}
		}
		catch (Exception e)
		{
			LogUtils.e(TAG, "Could not start recording.", e);

			// Cleanup errors are caught separately, so the caller still gets UnknownError and no
			// exception.
			mIsRecording = false;
			try
			{
				discardRecording(createdRecording);
			}
			catch (Exception cleanupError)
			{
				LogUtils.e(TAG, "Could not clean up recording.", cleanupError);
			}
			mMuxer = null;
		}

		return StartRecordingResult.UnknownError;
	}

	/**
	 * mMuxer is cleared before stopping, so an exception from stopRecording does not leave the old
	 * muxer in the field. The active recording is cleared only if it is the same object being
	 * deleted.
	 */
	private void discardRecording(SrmRecording recording)
	{
		if (mMuxer != null)
		{
			MediaMuxerWrapper muxer = mMuxer;
			mMuxer = null;
			muxer.stopRecording();
		}
		if (recording != null)
		{
			mDbManager.deleteSrmRecording(recording.getId());
			if (mActiveRecording == recording)
			{
				mActiveRecording = null;
			}
		}
	}

	/**
	 * Returns true only when a recording was running and was finalised for its type. The flag is
	 * cleared first, so the helper stops counting as recording even when false is returned.
	 * mActiveRecording is kept afterwards.
	 */
	public boolean stopRecording(boolean skipUsingShutdownFlag)
	{
		if (mIsRecording)
		{
			mIsRecording = false;

			if (mRecordingType == RecordingType.VIDEO)
			{
				if (mMuxer == null)
				{
					return false;
				}

				mMuxer.stopRecording();

				// Read before mMuxer is cleared, since the path is stored on the row below.
				File videoFile = mMuxer.getOutputFile();
				mMuxer = null;

				if (mActiveRecording != null)
				{
					mActiveRecording.setVideoPath(videoFile.getPath());
					mActiveRecording.setStateEnum(RecordingState.TO_BE_DOWNLOADED);
					mDbManager.saveSrmRecording(mActiveRecording);
				}
			}
			else if (mRecordingType == RecordingType.AUDIO)
			{
				// With the flag set, an audio recording is left without end time, length or new
				// state.
				if (skipUsingShutdownFlag)
				{
					return false;
				}
				if (mActiveRecording != null)
				{
					long endTs = DateHelper.getElapsedTimeSinceBootInMs();
					mActiveRecording.setEndTs(endTs);
					// On the since-boot clock, a begin of 10,000 ms and an end of 70,500 ms store
					// a length of 60,500 ms.
					mActiveRecording.setRecordingLengthMs(endTs - mActiveRecording.getBeginTs());
					mActiveRecording.setStateEnum(RecordingState.TO_BE_DOWNLOADED);
					mDbManager.saveSrmRecording(mActiveRecording);
				}
			}
			else
			{
				return false;
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Called on the main thread with the error an encoder reported.
	 */
	public interface OnStoppedListener
	{
		void isStopped(MediaEncoder.RecordingError error);
	}
}
