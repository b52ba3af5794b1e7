package com.brimelin.srmapp.camera.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import com.brimelin.srmapp.Config;
import com.brimelin.srmapp.config.VideoConfig;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the MediaMuxer of one take. The muxer starts once every encoder has added its track, and
 * stops after every encoder has stopped. Output that comes before the start is dropped, so no
 * encoder waits on another.
 */
public class MediaMuxerWrapper {

	private static final String TAG = "MediaMuxerWrapper";
	/**
	 * mp4 chunk offsets are 32 bit, so a take ends before 4 GB.
	 */
	private static final long MAX_FILE_SIZE = Config.MAX_RECORDING_BYTES;
	/**
	 * A take ends with the storage warning when the free space drops below this.
	 */
	private static final long MIN_FREE_SPACE = Config.REMAINING_STORAGE_SPACE_BYTES;
	private static final long CHECK_INTERVAL_MS = 1000;
	private static final long STOP_TIMEOUT_MS = 5000;

	private final File mOutputFile;
	private final MediaMuxer mMediaMuxer;
	private final List<MediaEncoder> mEncoders = new ArrayList<>();
	private MediaEncoder.MediaEncoderListener mListener;
	private int mTrackCount;
	private int mStoppedCount;
	private boolean mIsStarted;
	private boolean mIsReleased;
	private boolean mErrorReported;
	private long mBytesWritten;
	private long mLastCheckMs;

	public MediaMuxerWrapper(final File outputFile) throws IOException {
		mOutputFile = outputFile;
		mMediaMuxer = new MediaMuxer(outputFile.getPath(), VideoConfig.OUTPUT_FORMAT);
	}

	public File getOutputFile() {
		return mOutputFile;
	}

	void addEncoder(final MediaEncoder encoder) {
		mEncoders.add(encoder);
	}

	/**
	 * On failure every encoder and the muxer are released.
	 */
	public boolean prepare() {
		try {
			for (MediaEncoder encoder : mEncoders) {
				encoder.prepare();
			}
			return true;
		} catch (Exception e) {
			LogUtils.e(TAG, "Could not prepare the encoders.", e);
			for (MediaEncoder encoder : mEncoders) {
				encoder.release();
			}
			release();
			return false;
		}
	}

	/**
	 * The listener hears of storage running out and of the file size limit.
	 */
	public boolean startRecording(final MediaEncoder.MediaEncoderListener listener) {
		mListener = listener;
		for (MediaEncoder encoder : mEncoders) {
			encoder.startRecording();
		}
		return !mEncoders.isEmpty();
	}

	/**
	 * Blocks until the file is complete (at most STOP_TIMEOUT_MS), so callers can read it.
	 */
	public void stopRecording() {
		for (MediaEncoder encoder : mEncoders) {
			encoder.stopRecording();
		}
		synchronized (this) {
			final long end = System.nanoTime() / 1000000 + STOP_TIMEOUT_MS;
			long left;
			while (!mIsReleased && (left = end - System.nanoTime() / 1000000) > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	synchronized int addTrack(final MediaFormat format) {
		final int track = mMediaMuxer.addTrack(format);
		if (++mTrackCount == mEncoders.size()) {
			mMediaMuxer.start();
			mIsStarted = true;
		}
		return track;
	}

	/**
	 * Returns false while the muxer waits for the other tracks.
	 */
	synchronized boolean writeSampleData(final MediaEncoder encoder, final int track, final ByteBuffer data, final MediaCodec.BufferInfo info) {
		if (!mIsStarted || mIsReleased) {
			return false;
		}
		mMediaMuxer.writeSampleData(track, data, info);
		mBytesWritten += info.size;

		final long now = SystemClock.elapsedRealtime();
		if (!mErrorReported && now - mLastCheckMs >= CHECK_INTERVAL_MS) {
			mLastCheckMs = now;
			MediaEncoder.RecordingError error = null;
			if (mBytesWritten >= MAX_FILE_SIZE) {
				error = MediaEncoder.RecordingError.RecordingLimitReached;
			} else if (StorageUtils.getAvailableExternalMemorySize() < MIN_FREE_SPACE) {
				error = MediaEncoder.RecordingError.InsufficientStorage;
			}
			if (error != null && mListener != null) {
				mErrorReported = true;
				mListener.onRecordingError(encoder, error);
			}
		}
		return true;
	}

	synchronized void encoderStopped() {
		if (++mStoppedCount == mEncoders.size()) {
			release();
		}
	}

	private synchronized void release() {
		if (mIsReleased) {
			return;
		}
		try {
			if (mIsStarted) {
				mMediaMuxer.stop();
			}
		} catch (IllegalStateException e) {
			LogUtils.e(TAG, "Could not stop the muxer.", e);
		}
		mMediaMuxer.release();
		mIsReleased = true;
		notifyAll();
	}
}
