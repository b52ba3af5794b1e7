/*
 * Creates a PNG thumbnail for a video recording on a background thread and reports the result on
 * the main thread to one registered listener. runCreateVideoThumb checks the recording and hands a
 * retry loop to a single-thread executor. The loop calls createVideoThumb, which grabs a frame,
 * writes it next to the video, stores the thumbnail path and measured length on the recording and
 * saves it through the database manager. A success or failure callback is then posted to the
 * main-thread handler, and the listener is read only when that post runs.
 */
package com.brimelin.srmapp.recording;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.VideoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailManager {

	public static final String TAG = "ThumbnailManager";

	/**
	 * Main-looper handler, so listener callbacks always run on the UI thread even though the
	 * thumbnail work does not.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private static ThumbnailManager mInstance = null;

	private final Context mContext;
	private DatabaseManager mDbManager;
	private SRMManager mSRMManager;
	/**
	 * One worker thread runs the tasks one after another, so a second request waits until the
	 * first one's retries are over.
	 */
	private ExecutorService mSingleThread;

	/**
	 * Holds a single listener; setting a new one replaces the previous one.
	 */
	private ThumbCreatedListener mListener;

	private ThumbnailManager(Context context) {
		mContext = context;
		mDbManager = DatabaseManager.getInstance(mContext);
		mSRMManager = SRMManager.getInstance(mContext);
		mSingleThread = Executors.newSingleThreadExecutor();
	}

	public static synchronized ThumbnailManager getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept, so the long-lived singleton does not hold the
			// caller's short-lived context.
			mInstance = new ThumbnailManager(context.getApplicationContext());
		}
		return mInstance;
	}

	public void setThumbCreatedListener(ThumbCreatedListener listener) {
		mListener = listener;
	}

	/**
	 * Clears the listener only while it is still the given one.
	 */
	public void removeThumbCreatedListener(ThumbCreatedListener listener) {
		// Identity check, so a caller that was already replaced cannot clear the listener its
		// successor set.
		if (mListener == listener) {
			mListener = null;
		}
	}

	@SuppressWarnings("ConstantConditions")
	public void runCreateVideoThumb(final SrmRecording recording) {
		if (recording == null) {
			return;
		}
		if (recording.getRecordingTypeEnum() != RecordingType.VIDEO) {
			return;
		}
		if (TextUtils.isEmpty(recording.getVideoPath())) {
			return;
		}

		Runnable thumbTask = new Runnable() {
			@Override
			public void run() {
				// Up to ten attempts with growing pauses of 200, 400 and so on up to 2000 ms. The
				// pause also follows the last failure, so failure is reported after about 11
				// seconds of sleeping.
				for (int n = 0; n < 10; n++) {
					final File thumbFile = createVideoThumb(recording);
					if (thumbFile != null) {
						HANDLER.post(new Runnable() {
							@Override
							public void run() {
								// The listener is looked up when the post runs, so one removed in
								// the meantime gets no callback.
								if (mListener != null) {
									mListener.onThumbCreated(thumbFile.getPath());
								}
							}
						});
						return;
					}
					try {
						Thread.sleep((n + 1) * 200);
					} catch (InterruptedException e) {
						// Interruption ends the task without any callback, not even onThumbFailed.
						return;
					}
				}
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onThumbFailed();
						}
					}
				});
			}
		};

		mSingleThread.submit(thumbTask);
	}

	/**
	 * Returns null when there is no file, no frame or no thumbnail path; an exception after the
	 * thumbnail file is chosen also returns null.
	 */
	@SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
	private File createVideoThumb(SrmRecording srmRecording) {
		if (TextUtils.isEmpty(srmRecording.getVideoPath())) {
			return null;
		}
		File recordingFile = new File(srmRecording.getVideoPath());
		if (!recordingFile.exists()) {
			return null;
		}

		File thumbFile = null;
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(recordingFile.getPath(),
				MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumb == null) {
			return null;
		}

		FileOutputStream out = null;
		try {
			thumbFile = FileUtils.createFileWithExtension(srmRecording.getVideoPath(),
					FileConfig.VIDEO_THUMB_EXT);
			if (thumbFile == null) {
				return null;
			}
			out = new FileOutputStream(thumbFile);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			thumb.compress(Bitmap.CompressFormat.PNG, 100, out);

			srmRecording.setVideoPathThumb(thumbFile.getPath());
			// Only a non-negative stored length is replaced, and only by a non-negative measured
			// duration.
			if (srmRecording.getRecordingLengthMs() >= 0) {
				// thumbnail creation seems to be successful, so fix the recording
				// length now.
				int exactDurationInMs = VideoUtils.getVideoDurationInMs(mContext, recordingFile);
				if (exactDurationInMs >= 0) {
					srmRecording.setRecordingLengthMs(exactDurationInMs);
				}
			}
			// Any exception up to and including this save makes the result null, so the caller
			// retries, even if the PNG was already written.
			mDbManager.saveSrmRecording(srmRecording);
		} catch (Exception e) {
			e.printStackTrace();
			thumbFile = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return thumbFile;
	}

	public interface ThumbCreatedListener {

		void onThumbCreated(String videoPathThumb);
		void onThumbFailed();
	}
}
