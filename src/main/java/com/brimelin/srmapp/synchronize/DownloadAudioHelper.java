/*
 * Runs the audio sync for one session: it first downloads any recordings still waiting to be
 * downloaded through DownloadAudioManager, and only when none are left does it send recordings
 * waiting for conversion to the mixer tasks. initListeners must run before synchronizeAudioData or
 * requestAudioData, because mEncodeListener is created there and is passed to both paths. The
 * progress bar is split into numRecordings+1 equal slices: the first slice is the download and
 * each further slice is one Opus-to-WAV conversion. Every callback is posted to HANDLER, so the
 * two counters and all DownloadAudioHelperListener updates happen on the main thread.
 */
package com.brimelin.srmapp.synchronize;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.adapter.StepFragmentAdapter;
import com.brimelin.srmapp.audio.mixer.AudioMixError;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.listener.AudioMixerListener;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.audio.mixer.types.EncodingWarningType;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.download.DownloadAudioListener;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestController;
import com.brimelin.srmapp.utils.FileUtils;

import java.util.ArrayList;

public class DownloadAudioHelper {
	public static final String TAG = DownloadAudioHelper.class.getSimpleName();
	/**
	 * Bound to the main looper; download, mixer and encode callbacks post their work here rather
	 * than touching the UI listener directly.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private DatabaseManager mDbManager;
	private SRMManager mSRMManager;
	private DownloadAudioManager mDlManager;
	private AudioMixerManager mMixerManager;
	private TestController mTestController;
	private Context mContext;
	private StepFragmentAdapter.ChangePageListener mPageListener;
	private DownloadAudioHelperListener mDownloadListener;
	private AudioEncodeListener mEncodeListener; // Used for converting Opus to Wav
	/**
	 * Number of recordings in the current pass, reset by synchronizeAudioData; it sets the slice
	 * width for progress and is the target count that triggers the final state.
	 */
	private int mNumRecordingsToSync = 0;
	/**
	 * Advanced once per conversion that completes or fails to decode; it is also the slice offset,
	 * so recording index n fills slice n+1.
	 */
	private int mNumRecordingsProcessed = 0;

	public DownloadAudioHelper(Context context) {
		this.mContext = context;
		mDbManager = DatabaseManager.getInstance(mContext);
		mSRMManager = SRMManager.getInstance(mContext);
		mDlManager = DownloadAudioManager.getInstance(mContext);
		mMixerManager = AudioMixerManager.getInstance(mContext);
		mTestController = TestController.getInstance(mContext);
	}

	public void setToNextPageListener(StepFragmentAdapter.ChangePageListener listener) {
		mPageListener = listener;
	};

	public void setDownloadListener(DownloadAudioHelperListener listener) {
		mDownloadListener = listener;
	}

	/**
	 * The path is rewritten to its WAV-extension sibling before scanning, so the converted file is
	 * what the scanner sees, not the Opus source.
	 */
	private void refreshMedia(String filePath) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri audioFileUri = Uri.fromFile(FileUtils.getFileWithExtension(filePath, FileConfig.SRM_WAV_EXT));
		intent.setData(audioFileUri);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Installs the mixer listener on the shared AudioMixerManager instance and builds
	 * mEncodeListener; sessionId is captured so the final check can count DATA_UNAVAILABLE
	 * recordings of that session.
	 */
	public void initListeners(final int sessionId) {
		mMixerManager.setAudioMixListener(new AudioMixerListener() {
			@Override
			public void onExporting(float exportProgress) {
			}

			@Override
			public void onSuccess(SrmRecording recording) {
				// Enable media scanning in order to show the converted file in an audio player
				refreshMedia(recording.getFilePathOpus());

				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						mTestController.requestSendOk(BleTestCommand.SYNC_AUDIO);
					}
				});
			}

			@Override
			public void onFailed(AudioMixError error) {
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// This path does not advance the counter, so the failed state is shown
						// only if every recording was already counted; the test controller gets a
						// SYNC_AUDIO error in every case.
						if (mNumRecordingsProcessed == mNumRecordingsToSync) {
							if (mDownloadListener != null) {
								mDownloadListener.setDownloadState(DownloadState.OPUS_TO_WAV_FAILED);
							}
						}
						mTestController.requestSendError(BleTestCommand.SYNC_AUDIO);
					}
				});

			}
		});

		// The encode listener is used for converting Opus to Wav
		mEncodeListener = new AudioEncodeListener() {
			@Override
			public void onProgress(float progress, long remainingTime, float elapsedTime, boolean isCompleted, EncodingType type) {
				// Setup progress indicator
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (mDownloadListener != null) {
							// Example with 3 recordings: maxValue is 0.25, and the first recording
							// (processed 0) at progress 0.5 gives 1*0.25 + 0.125 = 0.375, just
							// past the download slice.
							float maxValue = 1.0f / (mNumRecordingsToSync+1);
							float processedVal = (mNumRecordingsProcessed+1) * maxValue + (maxValue * progress);
							mDownloadListener.setProgress(processedVal);
							if (!isCompleted) {
								// remainingTime is scaled by 0.001 to the whole seconds
								// setRemainingTime takes, e.g. 4500 becomes 4.
								mDownloadListener.setRemainingTime((int) (remainingTime * 0.001f));
								if (type == EncodingType.OPUS_TO_WAV) {
									mDownloadListener.setTitle(R.string.converting_audio);
								}
							}
							else {
								mNumRecordingsProcessed++;
								if (mNumRecordingsProcessed == mNumRecordingsToSync)
								{
									// With every recording processed, any recording of the session
									// still DATA_UNAVAILABLE turns the result into MISSING_DATA
									// instead of COMPLETED.
									if (mDbManager.getNumSrmRecordingsByStates(sessionId, RecordingState.DATA_UNAVAILABLE) == 0) {
										mDownloadListener.setDownloadState(DownloadState.COMPLETED);
									}
									else {
										mDownloadListener.setDownloadState(DownloadState.MISSING_DATA);
									}
								}
							}
						}
					}
				});
			}

			@Override
			public void onFailed() {
				// When 1 recording cannot be decoded, continue with the next recording.
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// Only the counter moves here; the final state is reported by a later
						// completed onProgress that brings the count up to the total.
						mNumRecordingsProcessed++;
						if (mDownloadListener != null) {
							mDownloadListener.setTitle(R.string.unable_to_decode);
						}
					}
				});
			}

			@Override
			public void onWarning(EncodingWarningType warning) { }
		};
	};

	/**
	 * Returns false for a null session or ssid. Pending downloads take precedence and their
	 * connection result is returned, while the conversion branch always returns true, even with
	 * nothing to convert.
	 */
	public boolean synchronizeAudioData(SrmSession session, String ssid, boolean useAudioOffset, boolean useResampler) {
		if (session == null || ssid == null)
			return false;

		// New audio to download
		ArrayList<SrmRecording> recordingsToDownload = mDbManager.getSrmRecordingsByStates(session.getId(),
				RecordingState.TO_BE_DOWNLOADED, RecordingState.DOWNLOAD_IN_PROGRESS);
		if (recordingsToDownload.size() > 0) {
			mNumRecordingsToSync = recordingsToDownload.size();
			mNumRecordingsProcessed = 0;
			boolean connectionOk = requestAudioData(ssid, useAudioOffset, useResampler, recordingsToDownload);
			// A failed connection sends the user back one page so a different network can be
			// picked.
			if (!connectionOk) {
				// Enable the User to select another network
				if (mPageListener != null) {
					mPageListener.onToPrevPage();
				}
			}
			return connectionOk;
		}

		// Opus recordings that need to be converted to Wav
		ArrayList<SrmRecording> recordingsToCoded = mDbManager.getSrmRecordingsByStates(session.getId(),
				RecordingState.TO_BE_SYNCED);
		// Counters are reset to the size of the conversion list before the mixer tasks start, so
		// progress and completion refer to this pass only.
		if (recordingsToCoded != null) {
			mNumRecordingsToSync = recordingsToCoded.size();
			mNumRecordingsProcessed = 0;
			mDlManager.runAudioMixerTasks(session, recordingsToCoded, useAudioOffset, useResampler, mEncodeListener);
		}

		return true;
	}

	/**
	 * The list is only checked for emptiness and is not passed on; an empty list returns false
	 * before the UI listener is touched. Otherwise the UI is reset to 0% and DOWNLOADING, and the
	 * manager's result is returned.
	 */
	public boolean requestAudioData(final String ssid, final boolean useAudioOffset, final boolean useResampler,
	                                final ArrayList<SrmRecording> recordingsToDownload) {
		if (recordingsToDownload.size() == 0) {
			return false;
		}

		// Update initial download progress to 0% to start the downloading process
		if (mDownloadListener != null) {
			mDownloadListener.setProgress(0f);
			mDownloadListener.startDownloadTimeTimer();
			mDownloadListener.setDownloadState(DownloadState.DOWNLOADING);
		}

		// The download listener tracks download progress and errors
		final DownloadAudioListener dlListener = new DownloadAudioListener() {
			@Override
			public void onDataReceived(final long currentBytesReceived, WriteDataState state) {
				// Setup progress indicator
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (mDownloadListener != null) {
							// The download takes 1/(numRecordings + 1) of the progress bar
							long totalBytesNeeded = mDlManager.getTotalBytesToDownload();
							float maxValue = 1.0f / totalBytesNeeded;
							float downloadStep = maxValue * currentBytesReceived;
							float totalSteps = 1.0f / (mNumRecordingsToSync + 1); // download + transcoding
							float processedVal = downloadStep * totalSteps;
							mDownloadListener.setProgress(processedVal);

							// If this is the last part of data, stop the download timer
							if (currentBytesReceived >= totalBytesNeeded) {
								mDownloadListener.stopDownloadTimeTimer();
							}
						}
					}
				});
			}

			@Override
			public void onDownloadAudioError(final DownloadErrorType type, String msg) {
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (mDownloadListener != null) {
							// IO_FILE_ERROR maps to the IO failure state and the six listed
							// transfer errors map to NO_DATA; any type not listed sets no state.
							switch (type) {
								case IO_FILE_ERROR:
									mDownloadListener.setDownloadState(DownloadState.DOWNLOAD_FAILED_IO_ERROR);
									break;
								case NO_DATA:
								case DATA_INCOMPLETE:
								case CONNECTION_ERROR:
								case IO_DOWNLOAD_ERROR:
								case SOCKET_ERROR:
								case CLOSING_ERROR:
									mDownloadListener.setDownloadState(DownloadState.DOWNLOAD_FAILED_NO_DATA);
									break;
							}
						}
						// Every download error is reported to the test controller under
						// AUDIO_OFFSET.
						mTestController.requestSendError(BleTestCommand.AUDIO_OFFSET);
					}
				});
			}
		};

		return mDlManager.requestAudioData(mContext, ssid, useAudioOffset, useResampler, dlListener, mEncodeListener);
	}
}
