package com.brimelin.srmapp.syncall;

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
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.download.DownloadAudioListener;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.synchronize.DownloadAudioHelperListener;
import com.brimelin.srmapp.synchronize.DownloadState;
import com.brimelin.srmapp.test.BleTestCommand;
import com.brimelin.srmapp.test.TestController;
import com.brimelin.srmapp.utils.FileUtils;

import java.util.ArrayList;

/**
 * Class to handle synchronization of the session and the audio
 */
public class SyncAllAudioDownloadHelper {
    /**
     * Main-thread handler: listener callbacks post here so the counters below and all UI listener
     * calls are touched on the UI thread.
     */
    public static final String TAG = SyncAllAudioDownloadHelper.class.getSimpleName();
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private DownloadAudioManager mDlManager;
    private DatabaseManager mDbManager;
    private AudioMixerManager mMixerManager;
    private TestController mTestController;
    private Context mContext;

    private DownloadAudioHelperListener mDownloadListener;
    private AudioEncodeListener mEncodeListener;
    private StepFragmentAdapter.ChangePageListener mPageListener;

    /*
     * mNumRecordingsToSync is set by the method synchronizeAudioData and is
     * required for the correct display of values involving the
     * downloading/syncing.
     *
     * When downloading recordings:
     * mNumRecordingsToSync = Recordings to be downloaded.
     *
     * When syncing recordings:
     * mNumRecordingsToSync = Recordings to be synced
     */
    private int mNumRecordingsToSync = 0;
    /**
     * Counts recordings whose conversion ended, whether it finished or failed. Compared with
     * mNumRecordingsToSync to detect the last one.
     */
    private int mNumRecordingsProcessed = 0;
    /**
     * Sum of recording lengths, rebuilt by splitRecordings on each call.
     */
    private long mTotalRecordingTimeInMs = 0L;

    public SyncAllAudioDownloadHelper(Context context) {
        mContext = context;
        mDbManager = DatabaseManager.getInstance(context);
        mDlManager = DownloadAudioManager.getInstance(context);
        mMixerManager = AudioMixerManager.getInstance(context);

        mTestController = TestController.getInstance(mContext);
    }

    public int getNumRecordingsProcessed() {
        return mNumRecordingsProcessed;
    }

    public long getTotalRecordingTimeInMs() {
        return mTotalRecordingTimeInMs;
    }

    /**
     * Sets the listener for changes of page.
     */
    public void setToNextPageListener(StepFragmentAdapter.ChangePageListener listener) {
        mPageListener = listener;
    }

    /**
     * Sets the listener for changes in the session sync status.
     */
    public void setDownloadListener(DownloadAudioHelperListener listener) {
        mDownloadListener = listener;
    }

    /**
     * Scan the wav file of a new recording.
     */
    private void refreshMedia(String recordPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(FileUtils.getFileWithExtension(recordPath, FileConfig.SRM_WAV_EXT));
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Split recordings at the end of synchronizing the audiodata.
     *
     * @param sessionId Id of a session
     */
    public void splitRecordings(final int sessionId) {
        // Reset first so the total never carries over from an earlier call, even when sessionId is
        // not positive.
        mTotalRecordingTimeInMs = 0L;
        if (sessionId > 0) {
            // get session
            SrmSession currSession = mDbManager.getSrmSession(sessionId);

            // Get all recordings of the session
            ArrayList<SrmRecording> recordingList = mDbManager.getSrmRecordings(sessionId);

            // run through all recordings
            for (int i = recordingList.size() - 1; i >= 0; --i) {
                SrmRecording recording = recordingList.get(i);
                mTotalRecordingTimeInMs += recording.getRecordingLengthMs();

                // create an entry for session
                SrmSession srmSession = SrmSession.create((currSession == null) ? -1 : currSession.getSrmId(), -1, SessionType.DEFAULT);
                srmSession.setIsMaster(true);
                srmSession.setSubtractTimeMs(0);
                srmSession.setStateEnum(SessionState.FINISHED);
                // The session is saved before its id is read below, so the recording points at the
                // stored session.
                mDbManager.saveSrmSession(srmSession);

                // Save recording
                recording.setSessionId(srmSession.getId());
                mDbManager.saveSrmRecording(recording);
            }

            // The original session is deleted only after every recording has been moved off it.
            mDbManager.deleteSrmSession(sessionId);
        }
    }

    /**
     * Initialize downloading and converting listeners.
     *
     * @param sessionId Id of a session
     */
    public void initListeners(final int sessionId) {
        /*
         * The listener for the AudioMixerManager which handles the mixing
         * of individual audio tracks
         */
        mMixerManager.setAudioMixListener(new AudioMixerListener() {

            @Override
            public void onExporting(float progress) {
                // Not interested in this event.
            }

            @Override
            public void onSuccess(SrmRecording srmRecording) {
                // Update media with the newly created file
                refreshMedia(srmRecording.getFilePathOpus());

                // Only the last processed recording triggers completion. Earlier successes only
                // refresh the media store. Posted like the progress that counts this recording,
                // so that the count includes it.
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mNumRecordingsProcessed == mNumRecordingsToSync) {
                            // Check if there is still data missing
                            long missingRecordings = mDbManager.getNumSrmRecordingsByStates(sessionId, RecordingState.DATA_UNAVAILABLE);
                            // Any recording still DATA_UNAVAILABLE blocks the split and the COMPLETED
                            // state; the MISSING_DATA path in onProgress reports that case instead.
                            if (missingRecordings == 0) {
                                /*
                                 * Save the new recordings into the database
                                 */
                                int currSessionId = srmRecording.getSessionId();
                                // Splits the session the mixed recording belongs to, which may differ from
                                // the sessionId captured by this listener.
                                splitRecordings(currSessionId);

                                // Post success message to handler for UI
                                if (null != mDownloadListener) {
                                    mDownloadListener.setDownloadState(DownloadState.COMPLETED);
                                }
                            }
                        }
                    }
                });
            }
            @Override
            public void onFailed(AudioMixError reason) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // The failure is shown to the UI only once every recording is processed,
                        // but it is reported to the test controller on every failure.
                        if (mNumRecordingsProcessed == mNumRecordingsToSync) {
                            if (null != mDownloadListener) {
                                // Post conversion failed message to handler for UI
                                mDownloadListener.setDownloadState(DownloadState.OPUS_TO_WAV_FAILED);
                            }
                        }

                        mTestController.requestSendError(BleTestCommand.SYNC_AUDIO);
                    }
                });
            }
        });

        /*
         * The listener which handles the conversion between the Opus and
         * Wav format.
         */
        mEncodeListener = new AudioEncodeListener() {

            /**
             * Progress of the encoding of a recording.
             *
             * @param progress              Progress of the conversion between 0 and 1
             * @param remainingTimeInMs     The #ms until the conversion is done
             * @param processTimeInMs       The #ms the audio chunk requires for conversion
             * @param finished              If the conversion of the recording is finished
             * @param encodingType          Type of encoding of the current recording
             */
            @Override
            public void onProgress(final float progress, final long remainingTimeInMs,
                                   final float processTimeInMs, final boolean finished,
                                   final EncodingType encodingType) {
                // Call the UI thread
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set the progress value on UI
                        if (null != mDownloadListener) {
                            // Progress is split into N+1 equal slots: slot 0 is the download (see
                            // onDataReceived) and each recording fills one slot after it. With 3
                            // recordings, slots are 0.25 wide; the first recording at 0.5 progress
                            // gives 0.25 + 0.125 = 0.375.
                            float numRecordingsToSync = (float) (mNumRecordingsToSync + 1);
                            float startProgress = ((float) (mNumRecordingsProcessed + 1)) * (1f / numRecordingsToSync);
                            float currProgress = startProgress + (1f / numRecordingsToSync * progress);

                            // Post progress message to handler for UI
                            mDownloadListener.setProgress(currProgress);

                            if (!finished) {
                                // Processing recording in progress
                                mDownloadListener.setRemainingTime((int) (remainingTimeInMs * 1e-3f));

                                // Set the title
                                if (EncodingType.OPUS_TO_WAV == encodingType) {
                                    // Only OPUS_TO_WAV encoding changes the title; other encoding
                                    // types keep the current one.
                                    mDownloadListener.setTitle(R.string.converting_audio);
                                }
                            } else {
                                // Processing recording is done

                                ++mNumRecordingsProcessed;

                                // Checked after the increment, so it fires once, on the recording
                                // that completes the batch.
                                if (mNumRecordingsProcessed == mNumRecordingsToSync) {
                                    // Check if there is still data missing
                                    long missingRecordings = mDbManager.getNumSrmRecordingsByStates(sessionId, RecordingState.DATA_UNAVAILABLE);
                                    if (missingRecordings != 0) {
                                        // Post missing data message to handler for UI
                                        mDownloadListener.setDownloadState(DownloadState.MISSING_DATA);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            /**
             * Warning that creates trouble for the conversion of data.
             *
             * @param warningType      Type of the warning
             */
            @Override
            public void onWarning(final EncodingWarningType warningType) {
                // Not used here
            }

            /**
             * Error during the conversion
             */
            @Override
            public void onFailed() {
                // Post to the handler on the UI thread
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed conversion still counts as processed, so the batch can reach
                        // mNumRecordingsToSync and finish.
                        ++mNumRecordingsProcessed;
                        // Show error message
                        if (null != mDownloadListener) {
                            mDownloadListener.setTitle(R.string.unable_to_decode);
                        }
                    }
                });
            }
        };
    }

    /**
     * Method which is the starting point of synchronizing audio files.
     *
     * @param sessionId  Id of a session
     * @param ssid       SSID of the wifi network to download from
     * @param useAudioOffset Flag passed on to the download and mixing tasks
     * @param useResampler   Flag passed on to the download and mixing tasks
     * @return Returns true if synchronization has started, false otherwise
     */
    public boolean synchronizeAudioData(final int sessionId, final String ssid, final boolean useAudioOffset, final boolean useResampler) {
        // initListeners must have run first: mEncodeListener is handed on to both the download and
        // mixer tasks.
        if (sessionId > 0 && ssid != null) {
            // Try to first get all the recordings which require downloading of the data
            //  This means that the data from the SRM needs to be downloaded first.
            ArrayList<SrmRecording> downloadRecordingList = mDbManager.getSrmRecordingsByStates(sessionId, RecordingType.AUDIO, RecordingState.TO_BE_DOWNLOADED);
            mNumRecordingsProcessed = 0;
            // Pending downloads take priority. Syncing of TO_BE_SYNCED recordings only starts when
            // nothing is left to download.
            if (downloadRecordingList.size() > 0) {
                // Set the number of recordings to sync or download
                mNumRecordingsToSync = downloadRecordingList.size();

                // Start the connection to download the data
                boolean success = requestAudioData(ssid, useAudioOffset, useResampler, downloadRecordingList);
                // A download that cannot start sends the user back a page, and this method returns
                // false.
                if (success == false) {
                    // Go back to the previous page when the download could not be started
                    if (null != mPageListener) {
                        mPageListener.onToPrevPage();
                    }
                }
                return success;
            }

            // Manage all recordings that require to be synced
            ArrayList<SrmRecording> syncRecordingList = mDbManager.getSrmRecordingsByStates(sessionId, RecordingState.TO_BE_SYNCED);
            // An empty sync list still starts the mixer tasks with zero recordings and returns
            // true.
            if (null != syncRecordingList) {
                // Get the number of recordings to process
                mNumRecordingsToSync = syncRecordingList.size();

                // run conversion on all recordings
                mDlManager.runAudioMixerTasks(mDbManager.getSrmSession(sessionId), syncRecordingList, useAudioOffset, useResampler, mEncodeListener);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to download the audio from the SRM.
     *
     * @return Returns the result of the download request
     */
    public boolean requestAudioData(final String ssid, final boolean useAudioOffset, final boolean useResampler,
                                    ArrayList<SrmRecording> downloadRecordingList) {
        // An empty list returns false before any listener state is changed.
        if (downloadRecordingList.size() == 0) {
            return false;
        }

        // Set the listeners for the view components
        if (null != mDownloadListener) {
            mDownloadListener.setProgress(0.0f);
            mDownloadListener.startDownloadTimeTimer();

            // Notify listener
            mDownloadListener.setDownloadState(DownloadState.DOWNLOADING);
        }

        /*
         * Listener for the download of the audio data
         */
        DownloadAudioListener dlListener = new DownloadAudioListener() {

            /**
             * Method is called when data of the download has been received.
             *
             * @param offset       Total number of bytes received
             * @param writeState   Describes the state of the active write operation to the file
             */
            @Override
            public void onDataReceived(final long offset, final WriteDataState writeState) {
                // post result to Handler of main (UI) thread
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mDownloadListener) {
                            // Notify listener
                            long numBytesToDl = mDlManager.getTotalBytesToDownload();
                            // Fraction of all bytes received, scaled into the first of the N+1
                            // progress slots. With 2 recordings and half the bytes in, progress is
                            // 0.5 / 3 ≈ 0.167.
                            float currProgress = 1f / numBytesToDl * offset;

                            float numRecordingsToDl = (float) (mNumRecordingsToSync + 1);
                            currProgress *= (1f / numRecordingsToDl);

                            mDownloadListener.setProgress(currProgress);
                            // The download timer stops once the received offset reaches the
                            // expected total.
                            if (offset >= numBytesToDl) {
                                mDownloadListener.stopDownloadTimeTimer();
                            }
                        }
                    }
                });
            }

            /**
             * Method is called when the download fails.
             *
             * @param status       Error type of the failed download
             * @param fileName     Name of the file that causes the error
             */
            @Override
            public void onDownloadAudioError(final DownloadErrorType status, final String fileName) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mDownloadListener) {
                            switch (status) {
                                // A local file error gets its own state; the network-related types
                                // below share DOWNLOAD_FAILED_NO_DATA.
                                case IO_FILE_ERROR:
                                    // Failed to download recording because of IO error
                                    mDownloadListener.setDownloadState(DownloadState.DOWNLOAD_FAILED_IO_ERROR);
                                    break;
                                case NO_DATA:
                                case DATA_INCOMPLETE:
                                case CONNECTION_ERROR:
                                case IO_DOWNLOAD_ERROR:
                                case SOCKET_ERROR:
                                case CLOSING_ERROR:
                                    // Failed to download recording because of network
                                    mDownloadListener.setDownloadState(DownloadState.DOWNLOAD_FAILED_NO_DATA);
                                    break;
                                // Other error types leave the UI state unchanged but are still
                                // reported to the test controller.
                                default:
                                    // Do nothing by default
                            }
                        }

                        // Report the error to the test controller
                        mTestController.requestSendError(BleTestCommand.AUDIO_OFFSET);
                    }
                });
            }
        };

        return mDlManager.requestAudioData(mContext, ssid, useAudioOffset, useResampler, dlListener, mEncodeListener);
    }
}
