/*
 * Turns recordings downloaded as Opus into WAV files, encodes the mix and Memory Mic WAVs into M4A
 * streams, muxes them with the video into a merged MP4, and runs spike and cross-correlation
 * analysis on the WAVs. Every job is a Runnable submitted to one single-thread executor, so jobs
 * run in submission order and never overlap. Decode tasks are first queued with addMixerTask and
 * then submitted by runTasks, while export and analysis jobs are submitted directly. Mixer and
 * export outcomes reach their listeners on the worker thread, but analysis results are posted to
 * the main thread through HANDLER. Cancelling shuts the executor down and swaps in a new one, and
 * the export job checks the executor it captured to notice this.
 */
package com.brimelin.srmapp.audio.mixer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.audio.encoder.OpusToWav;
import com.brimelin.srmapp.audio.encoder.WavToM4a;
import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.listener.AudioMixerListener;
import com.brimelin.srmapp.audio.mixer.listener.CrossCorrelationListener;
import com.brimelin.srmapp.audio.mixer.listener.SpikeListener;
import com.brimelin.srmapp.audio.mixer.tasks.AudioDecoderTask;
import com.brimelin.srmapp.audio.mixer.tasks.AudioTask;
import com.brimelin.srmapp.audio.mixer.tasks.VideoExportTask;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.audio.mixer.types.EncodingWarningType;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.PrecisionTimer;
import com.brimelin.srmapp.utils.PrefUtils;
import com.brimelin.srmapp.utils.StorageUtils;
import com.brimelin.srmapp.utils.VideoUtils;
import com.brimelin.srmapp.video.Mp4AudioVideoParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton class
 * Set the Listener
 * Runs decoding, mixing, encoding, export and analysis tasks on a single worker thread
 */
public class AudioMixerManager {
    public static final String TAG = "AudioMixerManager";
    /**
     * Main-thread handler that delivers spike and cross-correlation results, so those listeners
     * run on the UI thread rather than on the worker.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AudioMixerManager mInstance = null;
    private final Context mContext;
    private DatabaseManager mDbManager;
    /**
     * Receives the outcome of each decode job submitted by runTasks; it is called from the worker
     * thread, and a listener set later replaces it for jobs not yet reported.
     */
    private AudioMixerListener mAudioMixerListener;

    /**
     * All decoding, export and analysis work runs one job at a time on this thread. cancelTasks
     * replaces it, so read it afresh for each new job.
     */
    private ExecutorService mSingleThread;
    /**
     * Pending decode tasks in insertion order; a task's list position becomes its log index.
     * Adding, clearing and the progress sum lock on the list itself.
     */
    private ArrayList<AudioTask> mMixerTasks;

    private AudioMixerManager(Context context) {
        mContext = context;
        mDbManager = DatabaseManager.getInstance(mContext);

        mSingleThread = Executors.newSingleThreadExecutor();
        mMixerTasks = new ArrayList<>();
    }

    /**
     * Synchronized so concurrent first calls create one instance; only the application context is
     * kept, so the singleton holds no Activity, and the context passed on later calls is ignored.
     */
    public static synchronized AudioMixerManager getInstance(Context context) {
        if (AudioMixerManager.mInstance == null)
        {
            mInstance = new AudioMixerManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public void setAudioMixListener(AudioMixerListener listener){
        mAudioMixerListener = listener;
    }

    /**
     * Only queues the task; nothing runs until runTasks submits it.
     */
    public void addMixerTask(AudioTask mixerTask) {
        synchronized (mMixerTasks) {
            mMixerTasks.add(mixerTask);
        }
    }

    /**
     * Submits each queued mixer or decoder task to the worker in list order, sharing one wrapped
     * progress listener among them; AudioTask subtypes other than these two are skipped. The list
     * is not emptied here, so calling again resubmits the same tasks unless clearTasks ran in
     * between.
     */
    public void runTasks(AudioEncodeListener progressListener) {
        AudioEncodeListener encodeListener = new AudioEncodeListener() {
            @Override
            public void onProgress(float progress, long writtenBytes, float percentCompleted, boolean isIncomplete, EncodingType encodingType) {
                // Adds each still-waiting task's share to the bytes reported by the running job.
                // With writtenBytes 200, percentCompleted 0.5 and one waiting task whose mOpusSize
                // is 1000, the caller receives 700. A task stops counting once its job starts and
                // clears mIsWaiting.
                synchronized (mMixerTasks) {
                    for (AudioTask iTask: mMixerTasks) {
                        if (iTask.mIsWaiting)
                            writtenBytes += iTask.mOpusSize * percentCompleted;
                    }
                }
                if (progressListener != null)
                    progressListener.onProgress(progress, writtenBytes, percentCompleted, isIncomplete, encodingType);
            }

            @Override
            public void onWarning(EncodingWarningType encodingWarningType) {
                if (progressListener != null)
                    progressListener.onWarning(encodingWarningType);
            }

            @Override
            public void onFailed() {
                if (progressListener != null)
                    progressListener.onFailed();
            }
        };

        // Calculate task sizes
        for (int i = 0; i < mMixerTasks.size(); i++) {
            // All sizes are computed before any job is submitted, so the progress wrapper already
            // knows every waiting task's size when the first job reports.
            mMixerTasks.get(i).calcOpusSize();
        }
        // Add task to queue
        for (int i = 0; i < mMixerTasks.size(); i++) {
            AudioTask audioTask = mMixerTasks.get(i);
            if (audioTask instanceof AudioMixerTask) {
                // The index i only names the job's log entry, as SRMApp-Files-(i+1).
                runAudioMixer((AudioMixerTask)audioTask, encodeListener, i);
            } else if (audioTask instanceof AudioDecoderTask) {
                runAudioDecoder((AudioDecoderTask)audioTask, encodeListener, i);
            }
        }
    }

    public void clearTasks() {
        // Cancelling first interrupts the job on the worker and drops the unstarted ones before
        // the list is emptied.
        cancelTasks();
        synchronized (mMixerTasks) {
            mMixerTasks.clear();
        }
    }

    public void cancelTasks() {
        // shutdownNow interrupts the running job and discards queued ones, ignoring the returned
        // list of unstarted jobs. A fresh executor is installed so later submissions still run,
        // while any code holding the old reference sees it as shut down.
        mSingleThread.shutdownNow();
        mSingleThread = Executors.newSingleThreadExecutor();
    }

    private void runAudioMixer(final AudioMixerTask audioMixerTask, final AudioEncodeListener encodeListener, final int index) {
        final SrmSession mSession = audioMixerTask.mSession;
        final SrmRecording mRecording = audioMixerTask.mRecording;
        final boolean mUseAudioOffset = audioMixerTask.mUseAudioOffset;
        final boolean mUseResampler = audioMixerTask.mUseResampler;

        Runnable mixing = new Runnable() {
            @Override
            public void run() {
                // Leaving the waiting set stops the progress wrapper in runTasks from adding this
                // task's size, since its own bytes are now reported directly.
                audioMixerTask.mIsWaiting = false;

                // COLLECT VALUES
                // session
                long subtractTime = mSession != null ? mSession.getSubtractTimeMs() : 0;

                // mic
                CameraType cameraType = mRecording.getCameraTypeEnum();
                int audioOffset = 0;
                if (mUseAudioOffset)
                    audioOffset = PrefUtils.getAudioOffsetInMs(mContext, cameraType, 0);

                // video
                long beginTsFromSrm = mRecording.getBeginTsFromSrm();
                long endTsFromSrm = mRecording.getEndTsFromSrm();
                // Video timestamps are shifted back by the session's subtract time and, when
                // enabled, by the per-camera audio offset from preferences. With getBeginTs 5000,
                // subtract time 1000 and offset 40, beginTs becomes 3960; a null session
                // contributes 0.
                long beginTs = mRecording.getBeginTs() - subtractTime - audioOffset;
                long endTs = mRecording.getEndTs() - subtractTime - audioOffset;

                // create target WAV
                if (TextUtils.isEmpty(mRecording.getFilePathOpus()) || TextUtils.isEmpty(mRecording.getVideoPath())) {
                    // Empty paths and missing files both report OPUS_TO_WAV_FAILED, even when only
                    // the video is absent, and both notify the encode listener as well as the
                    // mixer listener.
                    if (encodeListener != null)
                        encodeListener.onFailed();
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onFailed(AudioMixError.OPUS_TO_WAV_FAILED);
                    return;
                }
                File opusFile = new File(mRecording.getFilePathOpus());
                File videoFile = new File(mRecording.getVideoPath());

                if (!opusFile.exists() || !videoFile.exists()) {
                    if (encodeListener != null)
                        encodeListener.onFailed();
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onFailed(AudioMixError.OPUS_TO_WAV_FAILED);
                    return;
                }

                // file paths
                File wavFileTarget = FileUtils.createFileWithExtension(videoFile, FileConfig.SRM_WAV_EXT);
                File wavMicFile = FileUtils.getFileWithExtension(videoFile, FileConfig.MOBILE_WAV_EXT);
                File wavMixFile = FileUtils.createFileWithExtension(videoFile, FileConfig.MIX_WAV_EXT);

                String logStrId = "SRMApp-Files-" + (index + 1);
                LogUtils.addToLog(logStrId, false, videoFile.getPath());
                LogUtils.addToLog(logStrId, wavFileTarget.getPath());
                LogUtils.addToLog(logStrId, wavMicFile.getPath());
                LogUtils.addToLog(logStrId, wavMixFile.getPath());

                // decode opusFile to wavFileTarget
                int beginTime = PrecisionTimer.start();
                // mSingleThread is read when this job runs, so OpusToWav is handed whichever
                // executor is current at that moment. It receives both the SRM begin and end times
                // and the shifted video times, and resamples only when the task asks for it.
                OpusToWav opusToWav = new OpusToWav(mSingleThread, OpusToWav.DecoderType.CUSTOM, EncodingType.OPUS_TO_WAV, encodeListener);
                opusToWav.setMobileAudioMixFile(wavMicFile);
                opusToWav.setMixFile(wavMixFile);
                boolean opusToWavSuccess = opusToWav.execute(opusFile, wavFileTarget, beginTsFromSrm, endTsFromSrm, beginTs, endTs, mUseResampler);
                long time = PrecisionTimer.stop(beginTime);
                LogUtils.d(TAG, "SRM opus to Wav: " + time);
                time = opusToWav.getResampleTime();
                LogUtils.d(TAG, "SRM opus resampling: " + time);

                if (opusToWavSuccess) {
                    // A successful decode marks the recording SYNCED when complete and INCOMPLETE
                    // otherwise, and resets its mixer level to 0.0 before saving. A failed decode
                    // notifies only the mixer listener, not the encode listener.
                    mRecording.setStateEnum(mRecording.isRecordingComplete() ? RecordingState.SYNCED : RecordingState.INCOMPLETE);
                    mRecording.setAudioMixerLevel(0.0);
                    mDbManager.saveSrmRecording(mRecording);
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onSuccess(mRecording);
                } else {
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onFailed(AudioMixError.OPUS_TO_WAV_FAILED);
                }
            }
        };
        mSingleThread.submit(mixing);
    }

    private void runAudioDecoder(final AudioDecoderTask audioDecoderTask, final AudioEncodeListener encodeListener, final int index) {
        final SrmSession mSession = audioDecoderTask.mSession;
        final SrmRecording mRecording = audioDecoderTask.mRecording;

        Runnable decoding = new Runnable() {
            @Override
            public void run() {
                // Same hand-over as in the mixer job: from here on this task's bytes come from its
                // own progress reports.
                audioDecoderTask.mIsWaiting = false;

                // COLLECT VALUES
                    // session
                long subtractTime = mSession != null ? mSession.getSubtractTimeMs() : 0;

                // mic
                int audioOffset = 0;

                // video
                long beginTsFromSrm = mRecording.getBeginTsFromSrm();
                long endTsFromSrm = mRecording.getEndTsFromSrm();
                // Plain decoding never applies the camera audio offset, so only the session
                // subtract time shifts the window.
                long beginTs = mRecording.getBeginTs() - subtractTime - audioOffset;
                long endTs = mRecording.getEndTs() - subtractTime - audioOffset;

                if (TextUtils.isEmpty(mRecording.getFilePathOpus())) {
                    if (encodeListener != null)
                        encodeListener.onFailed();
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onFailed(AudioMixError.OPUS_TO_WAV_FAILED);
                    return;
                }
                File opusFile = new File(mRecording.getFilePathOpus());

                // create wav
                String wavFileName = FileUtils.stripExtension(opusFile.getName());
                // The WAV sits beside the Opus file with the same base name, only the extension
                // swapped for the SRM WAV one.
                File wavFile = new File(opusFile.getParentFile(), wavFileName + FileConfig.SRM_WAV_EXT.mExt);

                LogUtils.addToLog("SRMApp-Files-" + (index + 1), false, wavFile.getPath());

                // decode opusFile to wavFile
                int beginTime = PrecisionTimer.start();
                OpusToWav opusToWav = new OpusToWav(mSingleThread, OpusToWav.DecoderType.CUSTOM, EncodingType.OPUS_TO_WAV, encodeListener);
                // No mix or mobile files are set and resampling is off, so only the SRM track is
                // produced.
                boolean opusToWavSuccess = opusToWav.execute(opusFile, wavFile, beginTsFromSrm, endTsFromSrm, beginTs, endTs, false);
                long time = PrecisionTimer.stop(beginTime);
                Log.d(TAG, "SRM opus to Wav: " + time);

                if (opusToWavSuccess) {
                    // set duration
                    int duration = VideoUtils.getAudioDurationInMs(mContext, wavFile);
                    // A negative duration leaves the stored recording length unchanged.
                    if (duration >= 0) {
                        mRecording.setRecordingLengthMs(duration);
                    }

                    // update state
                    mRecording.setStateEnum(mRecording.isRecordingComplete() ? RecordingState.SYNCED : RecordingState.INCOMPLETE);
                    mDbManager.saveSrmRecording(mRecording);
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onSuccess(mRecording);
                } else {
                    if (mAudioMixerListener != null)
                        mAudioMixerListener.onFailed(AudioMixError.OPUS_TO_WAV_FAILED);
                }
            }
        };
        mSingleThread.submit(decoding);
    }

    /**
     * Builds the merged MP4 in stages: reuse or encode the mix M4A, reuse or encode the Memory Mic
     * M4A, then mux both with the original video. Each stage runs only while the captured executor
     * is not shut down. Every failure reports one onFailed and returns; otherwise the end of the
     * job reports either CANCELLED or success.
     */
    public void runVideoExporter(final VideoExportTask videoExportTask) {
        final SrmRecording mRecording = videoExportTask.mRecording;
        final double mAudioMixerLevel =  videoExportTask.mAudioMixerLevel;
        final boolean mIsLevelChanged = videoExportTask.mIsLevelChanged;
        final AudioEncodeListener mEncodeListener = videoExportTask.mEncodeListener;
        final AudioMixerListener mixListener = videoExportTask.mMixerListener;
        // Captured at submit time, so the job keeps checking the executor it was queued on; once
        // cancelTasks swaps mSingleThread, this reference reports shut down and the remaining
        // stages are skipped.
        final ExecutorService exportThread = mSingleThread;

        Runnable exporting = new Runnable() {
            @Override
            public void run() {
                videoExportTask.mIsWaiting = false;
                // get video
                File originalVideo = new File(mRecording.getVideoPath());
                if (!originalVideo.exists()) {
                    if (mixListener != null)
                        mixListener.onFailed(AudioMixError.VIDEO_NOT_FOUND);
                    return;
                }
                // Read before muxing because the progress estimate is based on it.
                final long originalVideoSize = originalVideo.length();

                // get wavMix
                File wavMixFile = FileUtils.getFileWithExtension(originalVideo, FileConfig.MIX_WAV_EXT);
                if (!wavMixFile.exists()) {
                    if (mixListener != null)
                        mixListener.onFailed(AudioMixError.WAV_MIX_NOT_FOUND);
                    return;
                }

                // create mixedM4A
                File mergedM4AFile = FileUtils.createFileWithExtension(originalVideo, FileConfig.MERGED_M4A_EXT);
                // An existing merged M4A is reused unless the mixer level changed, since it was
                // encoded with the old volumes.
                boolean mergedM4ASuccess = mergedM4AFile.exists();
                if (mergedM4ASuccess && mIsLevelChanged) {
                    // remove m4a
                    mergedM4AFile.delete();
                    mergedM4ASuccess = false;
                }

                // M4A files to be muxed
                long mergedM4ASize = 0;
                long srmM4ASize = 0;

                List<File> arrElementaryStreamFiles = new ArrayList<>();
                if (!exportThread.isShutdown()) {
                    if (mergedM4ASuccess) {
                        // add mixedM4AFile
                        arrElementaryStreamFiles.add(mergedM4AFile);
                        mergedM4ASize = mergedM4AFile.length();
                    } else {
                        // The level splits the volume between the two sources: level 0.3 gives the
                        // Memory Mic 0.3 and the phone mic 0.7.
                        final double memoryMicVolume = mAudioMixerLevel;
                        final double phoneMicVolume = 1.0 - memoryMicVolume;

                        try {
                            WavToM4a wavToM4a = new WavToM4a(exportThread, 90000, 48000, 2, 1, mergedM4AFile.getPath());

                            // create FileInputStream
                            WavToM4a.EncodeResult mixedResult;
                            // try-with-resources closes the stream before the result is checked;
                            // an IOException from opening, encoding or closing is reported as
                            // WAV_MIX_TO_M4A_FAILED.
                            try (FileInputStream inputStream = new FileInputStream(wavMixFile)) {
                                // write mix wav to m4a
                                mixedResult = wavToM4a.encode(inputStream, wavMixFile.length(), 48000, memoryMicVolume, phoneMicVolume, EncodingType.MIX_WAV_TO_M4A, mEncodeListener);
                            }
                            // The partial M4A is deleted so a later export does not reuse it; a
                            // CANCELLED result maps to AudioMixError.CANCELLED, and any other
                            // result maps to WAV_MIX_TO_M4A_FAILED.
                            if (mixedResult != WavToM4a.EncodeResult.SUCCESS) {
                                mergedM4AFile.delete();
                                if (mixListener != null) {
                                    if (mixedResult == WavToM4a.EncodeResult.CANCELLED)
                                        mixListener.onFailed(AudioMixError.CANCELLED);
                                    else
                                        mixListener.onFailed(AudioMixError.WAV_MIX_TO_M4A_FAILED);
                                }
                                return;
                            }

                            //add mixedM4AFile
                            arrElementaryStreamFiles.add(mergedM4AFile);
                            mergedM4ASize = mergedM4AFile.length();
                        } catch (IOException e) {
                            Log.e(TAG, "Cannot create FileInputStream", e);
                            if (mixListener != null)
                                mixListener.onFailed(AudioMixError.WAV_MIX_TO_M4A_FAILED);
                            return;
                        }
                    }
                }

                if (!exportThread.isShutdown()) {
                    // store AAC
                    File srmM4AFile = FileUtils.createFileWithExtension(originalVideo, FileConfig.SRM_M4A_EXT);
                    // The Memory Mic M4A does not depend on the mixer level, so an existing one is
                    // always reused.
                    if (srmM4AFile.exists()) {
                        // add SrmRecordingFile
                        arrElementaryStreamFiles.add(srmM4AFile);
                        srmM4ASize = srmM4AFile.length();
                    } else {
                        // get WavSRM
                        File wavSRMFile = FileUtils.getFileWithExtension(originalVideo, FileConfig.SRM_WAV_EXT);
                        if (!wavSRMFile.exists()) {
                            if (mixListener != null)
                                mixListener.onFailed(AudioMixError.WAV_SRM_NOT_FOUND);
                            return;
                        }

                        try {
                            WavToM4a wavToM4a = new WavToM4a(exportThread, 90000, 48000, 1, 1, srmM4AFile.getPath());

                            // create FileInputStream
                            WavToM4a.EncodeResult srmResult;
                            // Both volume arguments are 0.0 for this stream, which is encoded from
                            // the SRM WAV alone.
                            try (FileInputStream inputStream = new FileInputStream(wavSRMFile)) {
                                // write wavSRM to m4a
                                srmResult = wavToM4a.encode(inputStream, wavSRMFile.length(), 48000, 0.0, 0.0, EncodingType.SRM_WAV_TO_M4A, mEncodeListener);
                            }
                            // As with the mix, a failed or cancelled encode deletes the partial
                            // file before reporting.
                            if (srmResult != WavToM4a.EncodeResult.SUCCESS) {
                                srmM4AFile.delete();

                                if (mixListener != null) {
                                    if (srmResult == WavToM4a.EncodeResult.CANCELLED)
                                        mixListener.onFailed(AudioMixError.CANCELLED);
                                    else
                                        mixListener.onFailed(AudioMixError.WAV_SRM_TO_M4A_FAILED);
                                }
                                return;
                            }

                            // add SrmRecordingFile
                            arrElementaryStreamFiles.add(srmM4AFile);
                            srmM4ASize = srmM4AFile.length();
                        } catch (IOException e) {
                            Log.e(TAG, "Cannot create FileInputStream", e);
                            if (mixListener != null)
                                mixListener.onFailed(AudioMixError.WAV_SRM_TO_M4A_FAILED);
                            return;
                        }
                    }
                }

                if (!exportThread.isShutdown()) {
                    if (mixListener != null)
                        mixListener.onExporting(0);

                    // Any earlier merged MP4 is removed before muxing writes a new one.
                    File mergedExportFile = FileUtils.createFileWithExtension(originalVideo, FileConfig.MERGED_MP4_EXT);
                    if (mergedExportFile.exists())
                        mergedExportFile.delete();

                    // The flag is set before muxing and cleared only after a successful mux, so it
                    // stays set if the mux fails or throws.
                    videoExportTask.mIsVideoIncomplete = true;
                    final long finalMergedM4ASize = mergedM4ASize;
                    final long finalSrmM4ASize = srmM4ASize;
                    Mp4AudioVideoParser mp4Parser = new Mp4AudioVideoParser();
                    Mp4AudioVideoParser.Mp4ExportListener parserListener = new Mp4AudioVideoParser.Mp4ExportListener() {
                        // The expected size is the video plus both M4A sizes: a 100 MB video with
                        // M4As of 5 MB and 3 MB gives 108 MB, so 54 MB written reports 0.5. An M4A
                        // stage skipped by cancellation adds 0.
                        long expectedMergedMp4FileSize = originalVideoSize + finalMergedM4ASize + finalSrmM4ASize;

                        @Override
                        public void onWritten(long writtenBytes) {
                            if (mixListener != null) {
                                float progress = 1f / expectedMergedMp4FileSize * writtenBytes;
                                mixListener.onExporting(progress);
                            }
                        }
                    };
                    // A failed mux deletes the partial MP4 and reports PARSING_MP4_FAILED, so the
                    // recording keeps its previous merged path.
                    if (!mp4Parser.mux(originalVideo, arrElementaryStreamFiles, mergedExportFile, parserListener)) {
                        mergedExportFile.delete();
                        if (mixListener != null)
                            mixListener.onFailed(AudioMixError.PARSING_MP4_FAILED);
                        return;
                    }
                    videoExportTask.mIsVideoIncomplete = false;

                    if (mixListener != null)
                        mixListener.onExporting(1);

                    // Only a successful mux stores the merged path on the recording and saves it.
                    mRecording.setVideoPathMerged(mergedExportFile.getPath());
                    mDbManager.saveSrmRecording(mRecording);
                }

                // report the exported recording; a cancelled export skipped its stages
                if (mixListener != null) {
                    // If the captured executor was shut down at any point, even after a successful
                    // mux, the outcome reported is CANCELLED.
                    if (exportThread.isShutdown())
                        mixListener.onFailed(AudioMixError.CANCELLED);
                    else
                        mixListener.onSuccess(mRecording);
                }
            }
        };
        exportThread.submit(exporting);
    }

    /**
     * Queued behind any decode or export work already submitted, so the mix WAV it reads is the
     * one those jobs wrote.
     */
    public void runCalcSpikeTask(final SrmRecording recording, final long numMsExpected, final long numMsOffset, final SpikeListener listener) {
        Runnable calcSpikeTask = new Runnable() {
            @Override
            public void run() {
                calcSpike(recording, numMsExpected, numMsOffset, listener);
            }
        };
        mSingleThread.submit(calcSpikeTask);
    }

    private void calcSpike(SrmRecording recording, long numMsExpected, long numMsOffset, SpikeListener listener) {
        File videoFile = new File(recording.getVideoPath());
        File wavMixFile = FileUtils.getFileWithExtension(videoFile, FileConfig.MIX_WAV_EXT);
        // Scans the mix WAV derived from the video path; the result is held in a final variable so
        // the posted Runnable can read it.
        final double[] numMsAtSpike = AudioUtils.getNumMsAtSpike(wavMixFile, 1.0, 9830.1, numMsExpected, numMsOffset);

        if (listener != null) {
            // The result is posted to the main thread; with a null listener the scan still runs
            // but nothing is delivered.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCalculated(recording, numMsAtSpike);
                }
            });
        }
    }

    public void runCrossCorrelation(final SrmRecording recording, final int numMsExpected, final int numMsDuration, final CrossCorrelationListener listener) {
        Runnable calcTask = new Runnable() {
            @Override
            public void run() {
                File videoFile = new File(recording.getVideoPath());
                File srmWavFile = FileUtils.getFileWithExtension(videoFile, FileConfig.SRM_WAV_EXT);
                File phoneWavFile = FileUtils.getFileWithExtension(videoFile, FileConfig.MOBILE_WAV_EXT);

                // Correlates the SRM WAV with the phone mic WAV beside the same video, passing
                // numMsExpected and numMsDuration straight through.
                final AudioUtils.CrossCorrelationResult crossCorrelationResult = AudioUtils.crossCorrelation(srmWavFile, phoneWavFile, numMsExpected, numMsDuration);

                if (listener != null) {
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCalculated(recording, crossCorrelationResult);
                        }
                    });
                }
            }
        };
        mSingleThread.submit(calcTask);
    }

    /**
     * Estimates the bytes needed to sync a session: the Opus data itself, two bytes per decoded
     * Opus sample for the Memory Mic WAV, and twice the current phone mic WAV size for each video
     * recording still to be downloaded or downloading. With totalOpusSize 1000, getNumOpusSamples
     * returning 48000 and one such video whose phone WAV is 500000 bytes, the result is 1000 +
     * 96000 + 1000000 = 1097000. A missing WAV has length 0 and adds nothing, as do audio
     * recordings.
     */
    public long calcRequiredStorageForSync(SrmSession session, long totalOpusSize) {
        List<SrmRecording> updatableSrmRecordings = mDbManager.getSrmRecordingsByStates(session.getId(), new RecordingState[]{RecordingState.TO_BE_DOWNLOADED, RecordingState.DOWNLOAD_IN_PROGRESS});

        long spaceRequired = totalOpusSize // opus file
                + (long)(OpusToWav.getNumOpusSamples(totalOpusSize) * 2.0); // memoryMicFileSize

        for (SrmRecording iSrmRecording : updatableSrmRecordings) {
            if (iSrmRecording.getRecordingTypeEnum() == RecordingType.VIDEO) {
                // mobileAudioFile
                String videoPath = iSrmRecording.getVideoPath();
                if (!TextUtils.isEmpty(videoPath)) {
                    File videoFile = new File(videoPath);
                    File wavFileTarget = FileUtils.getFileWithExtension(videoFile, FileConfig.MOBILE_WAV_EXT);
                    long mobileAudioSize = wavFileTarget.length();
                    spaceRequired += mobileAudioSize * 2;
                }
            } else if (iSrmRecording.getRecordingTypeEnum() == RecordingType.AUDIO) {
                // no other file required
            }
        }
        return spaceRequired;
    }

    public boolean hasSufficientStorageForSync(SrmSession session, long totalOpusSize) {
        long spaceRequired = calcRequiredStorageForSync(session, totalOpusSize);
        long freeStorage = StorageUtils.getAvailableExternalMemorySize();
        // Free space must exceed the requirement strictly, so equal sizes count as insufficient.
        if (freeStorage > spaceRequired) {
            return true;
        }
        return false;
    }
}
