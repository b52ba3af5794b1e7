package com.brimelin.srmapp.camera.encoder;

import android.media.MediaCodec;

import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.utils.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the video and audio encoders. Each runs its MediaCodec on a thread of its own: it feeds
 * the codec and drains the output into the muxer until a stop is requested, then ends the stream,
 * drains the rest and releases the codec.
 */
public abstract class MediaEncoder implements Runnable {

	private static final String TAG = "MediaEncoder";
	protected static final int TIMEOUT_USEC = 10000;
	/**
	 * Drain attempts of TIMEOUT_USEC each (3 s) before giving up on the end of stream.
	 */
	private static final int MAX_EOS_TRIES = 300;

	public enum RecordingError {
		InsufficientStorage,
		RecordingLimitReached,
		EncoderError
	}

	/**
	 * Called on the encoder's threads, so receivers hand UI work to the main thread.
	 */
	public interface MediaEncoderListener {
		void onPrepared(MediaEncoder encoder);

		void onStopped(MediaEncoder encoder);

		void onRecordingError(MediaEncoder encoder, RecordingError error);
	}

	/**
	 * Guards the stop and frame requests between the callers and the encoder thread.
	 */
	protected final Object mSync = new Object();
	protected final MediaMuxerWrapper mMuxer;
	protected final MediaEncoderListener mListener;
	protected final SrmRecording mRecording;
	protected MediaCodec mMediaCodec;
	protected volatile boolean mIsCapturing;
	protected volatile boolean mRequestStop;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private int mTrackIndex = -1;

	/**
	 * The encoder joins the muxer, which prepares, starts and stops it.
	 */
	public MediaEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final SrmRecording recording) {
		mMuxer = muxer;
		mListener = listener;
		mRecording = recording;
		muxer.addEncoder(this);
	}

	/**
	 * Creates and starts the codec, then reports onPrepared.
	 */
	public abstract void prepare() throws IOException;

	/**
	 * Hands the codec its next input; returns soon after a stop request.
	 */
	protected abstract void feed() throws Exception;

	protected abstract void signalEndOfInputStream();

	public void startRecording() {
		mIsCapturing = true;
		new Thread(this, getClass().getSimpleName()).start();
	}

	public void stopRecording() {
		synchronized (mSync) {
			mRequestStop = true;
			mSync.notifyAll();
		}
	}

	@Override
	public void run() {
		try {
			while (!mRequestStop) {
				feed();
				drain(false);
			}
			signalEndOfInputStream();
			drain(true);
		} catch (Exception e) {
			LogUtils.e(TAG, "Encoding failed.", e);
			mListener.onRecordingError(this, RecordingError.EncoderError);
		}
		mIsCapturing = false;
		release();
		mMuxer.encoderStopped();
		mListener.onStopped(this);
	}

	public void release() {
		if (mMediaCodec != null) {
			try {
				mMediaCodec.stop();
			} catch (IllegalStateException ignored) {
				// never started
			}
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}

	/**
	 * Queues one input buffer, draining while the codec has none free. A null buffer ends the
	 * stream.
	 */
	protected void encode(final byte[] buffer, final int length, final long presentationTimeUs) {
		while (true) {
			final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
			if (index >= 0) {
				final ByteBuffer input = mMediaCodec.getInputBuffer(index);
				input.clear();
				if (buffer != null) {
					input.put(buffer, 0, length);
				}
				mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs,
						buffer == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				return;
			}
			drain(false);
		}
	}

	/**
	 * Writes the codec output to the muxer: until no output is ready, or with untilEos until the
	 * end of stream. The first output is the format, which adds this encoder's track.
	 */
	protected void drain(final boolean untilEos) {
		int tries = 0;
		while (true) {
			final int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!untilEos || ++tries > MAX_EOS_TRIES) {
					return;
				}
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
			} else if (index >= 0) {
				// The codec config is already part of the track format.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0
						&& mMuxer.writeSampleData(this, mTrackIndex, mMediaCodec.getOutputBuffer(index), mBufferInfo)) {
					updateRecordingTimes(mBufferInfo.presentationTimeUs / 1000);
				}
				mMediaCodec.releaseOutputBuffer(index, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			}
		}
	}

	/**
	 * Presentation times are elapsed time since boot, so begin and end match the SRM's session
	 * clock. The recording spans the samples of both tracks that reached the file.
	 */
	private void updateRecordingTimes(final long timeMs) {
		synchronized (mRecording) {
			if (!mRecording.isSessionStartedRecording() || timeMs < mRecording.getBeginTs()) {
				mRecording.setBeginTs(timeMs);
			}
			if (timeMs > mRecording.getEndTs()) {
				mRecording.setEndTs(timeMs);
			}
			mRecording.setRecordingLengthMs(mRecording.getEndTs() - mRecording.getBeginTs());
		}
	}
}
