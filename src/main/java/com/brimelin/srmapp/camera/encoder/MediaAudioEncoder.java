/*
 * Reads mono PCM from the microphone on the encoder thread, hands each read to MediaEncoder.encode
 * for AAC, and copies the same bytes into a WAV beside the muxer's output file. prepare must run
 * before startRecording, which stamps the start time and writes a WAV header with zero sizes
 * before starting the thread that calls feed until a stop. writeWav buffers PCM until the
 * recording's begin_ts is set, then trims it. release patches the WAV sizes from the final file
 * length.
 */
package com.brimelin.srmapp.camera.encoder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.audio.encoder.WavEncoder;
import com.brimelin.srmapp.audio.encoder.WavHeader;
import com.brimelin.srmapp.config.AudioConfig;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encodes the phone microphone (mono 16 bit PCM at AudioConfig.SAMPLE_RATE) to AAC. The encoder
 * thread reads AudioRecord itself; presentation times count the samples from the start of
 * capture. The same PCM, from the take's begin_ts on, goes to the take's phone WAV
 * (MOBILE_WAV_EXT), which sync and calibration read.
 */
public class MediaAudioEncoder extends MediaEncoder {

	/**
	 * Two bytes per 16-bit mono sample, so one frame of AudioConfig.SAMPLES_PER_FRAME samples.
	 */
	private static final int BYTES_PER_FRAME = AudioConfig.SAMPLES_PER_FRAME * 2;

	private AudioRecord mAudioRecord;
	private final byte[] mBuffer = new byte[BYTES_PER_FRAME];
	private long mStartTimeUs;
	/**
	 * Samples read so far; getPresentationTimeUs derives each buffer's time from it.
	 */
	private long mNumSamples;
	private File mWavFile;
	/**
	 * Stays null when the WAV could not be created; feed then only encodes.
	 */
	private FileOutputStream mWavStream;
	/**
	 * The take begins with its first sample in the file (begin_ts), where sync lays the WAV's first
	 * sample. The PCM waits here until begin_ts is known; null once the WAV has begun.
	 */
	private ByteArrayOutputStream mPcmBeforeBegin = new ByteArrayOutputStream();

	public MediaAudioEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final SrmRecording recording) {
		super(muxer, listener, recording);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void prepare() throws IOException {
		final MediaFormat format = MediaFormat.createAudioFormat(AudioConfig.MIME_TYPE, AudioConfig.SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
		format.setInteger(MediaFormat.KEY_BIT_RATE, AudioConfig.BIT_RATE);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BYTES_PER_FRAME);
		mMediaCodec = MediaCodec.createEncoderByType(AudioConfig.MIME_TYPE);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();

		final int minBufferSize = AudioRecord.getMinBufferSize(AudioConfig.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The record buffer holds FRAMES_PER_BUFFER frames, or the platform minimum if that is
		// larger.
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, AudioConfig.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minBufferSize, BYTES_PER_FRAME * AudioConfig.FRAMES_PER_BUFFER));
		// This failure makes MediaMuxerWrapper.prepare release every encoder and the muxer.
		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IOException("Could not open the microphone.");
		}
		mListener.onPrepared(this);
	}

	@Override
	public void startRecording() {
		mAudioRecord.startRecording();
		// Microseconds on the elapsed realtime clock, the same clock as begin_ts in milliseconds.
		mStartTimeUs = SystemClock.elapsedRealtimeNanos() / 1000;
		try {
			mWavFile = FileUtils.createFileWithExtension(mMuxer.getOutputFile(), FileConfig.MOBILE_WAV_EXT);
			mWavStream = mWavFile != null ? new FileOutputStream(mWavFile) : null;
			if (mWavStream != null) {
				// The sizes are 0 here and patched in release once the length is known.
				mWavStream.write(WavHeader.getWAVHeader(AudioConfig.SAMPLE_RATE, 1, 0));
			}
		} catch (IOException e) {
			if (mWavStream != null) {
				try {
					mWavStream.close();
				} catch (IOException ignored) {
				}
			}
			mWavStream = null;
		}
		super.startRecording();
	}

	@Override
	protected void feed() throws IOException {
		// A negative result is an AudioRecord error code; the IOException ends run's loop, which
		// reports EncoderError.
		final int read = mAudioRecord.read(mBuffer, 0, BYTES_PER_FRAME);
		if (read < 0) {
			throw new IOException("Could not read the microphone: " + read);
		} else if (read > 0) {
			encode(mBuffer, read, getPresentationTimeUs());
			// read counts bytes, two per sample.
			mNumSamples += read / 2;
			if (mWavStream != null) {
				writeWav(read);
			}
		}
	}

	private void writeWav(final int length) throws IOException {
		if (mPcmBeforeBegin == null) {
			mWavStream.write(mBuffer, 0, length);
			return;
		}
		mPcmBeforeBegin.write(mBuffer, 0, length);
		final long beginTs;
		synchronized (mRecording) {
			beginTs = mRecording.getBeginTs();
		}
		if (beginTs >= 0) {
			// What was captured before begin_ts stays out of the WAV
			final byte[] pcm = mPcmBeforeBegin.toByteArray();
			// Offset of begin_ts from the start, turned into samples, then bytes. Example: at
			// 48000 Hz and begin_ts 20 ms after the start, 20000 µs gives 960 samples, so skip is
			// 1920.
			final long skip = 2 * ((beginTs * 1000 - mStartTimeUs) * AudioConfig.SAMPLE_RATE / 1_000_000L);
			// A negative skip keeps all buffered PCM; a skip past the buffer writes none, and
			// later reads go straight to the WAV.
			final int from = (int) Math.max(0, Math.min(skip, pcm.length));
			mWavStream.write(pcm, from, pcm.length - from);
			mPcmBeforeBegin = null;
		}
	}

	@Override
	protected void signalEndOfInputStream() {
		// An empty input flagged end of stream, stamped after the last counted sample.
		encode(null, 0, getPresentationTimeUs());
	}

	private long getPresentationTimeUs() {
		// Example: 48000 samples at 48000 Hz put the next buffer 1 s after the start.
		return mStartTimeUs + mNumSamples * 1_000_000L / AudioConfig.SAMPLE_RATE;
	}

	@Override
	public void release() {
		if (mAudioRecord != null) {
			if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.stop();
			}
			mAudioRecord.release();
			mAudioRecord = null;
		}
		if (mWavStream != null) {
			try {
				mWavStream.close();
			} catch (IOException ignored) {
			}
			mWavStream = null;
			// Runs after close, so the length counts every write; bytes past the header halved
			// give the 16-bit sample count.
			WavEncoder.setSizeInWavHeader(mWavFile, (int) ((mWavFile.length() - WavEncoder.WAV_HEADER_SIZE) / 2), 1);
		}
		super.release();
	}
}
