/*
 * Downloads recorded audio for one session from the SRM device over BLE and wifi, then hands the
 * finished recordings to the audio mixer. Recordings in TO_BE_DOWNLOADED or DOWNLOAD_IN_PROGRESS
 * state become AudioSegments in a DownloadAudioClient. Their bounds come either from BLE
 * set-segment-time replies or from a supplied list of transfer descriptions. requestAudioData then
 * requests the segments one at a time with BLE set-segment-offset, and each accepted offset starts
 * the client thread. onDataReceived moves on when a segment completes, and after the last one the
 * recordings are marked TO_BE_SYNCED and mixer or decoder tasks run. The wifi helpers check,
 * enable or switch the network and record progress in mDataRetrievalState. mDownloadIndex drives
 * the time phase and mSegmentIndex drives the offset phase, so setAudioSegmentsTime or
 * initDownloadAudioClient must run before requestAudioData.
 */
package com.brimelin.srmapp.download;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.audio.mixer.AudioMixerTask;
import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.tasks.AudioDecoderTask;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BleRequestResult;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.syncall.AudioTransferRecording;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.LogUtils;
import com.brimelin.srmapp.utils.NetworkUtils;
import com.brimelin.srmapp.utils.SRMWifiUtils;
import com.brimelin.srmapp.wifi.WifiConnectionState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAudioManager implements DownloadAudioListener {

    /** Logging */
    public static final String TAG = "DownloadAudioManager";

    /** Offset [ms] subtracted from the segment timestamps reported by the SRM */
    public static final int SHIFT_OFFSET = 0;
    public static final int START_OFFSET = -500;  // Time offset [ms]
    public static final int END_OFFSET = 500;  // Time offset [ms]

    /** DataRetrievalState lock */
    private final Boolean mDataRetrievalLock = Boolean.FALSE;

    private final Context mContext;
    private BleManager mBleManager;
    private DownloadAudioClient mDownloadAudioClient = null;
    /**
     * Progress of the data request and wifi setup. The wifi helpers use it to avoid sending a
     * second enable or connect request while one is pending.
     */
    private DataRetrievalState mDataRetrievalState = DataRetrievalState.IDLE;

    private AudioEncodeListener mEncodeListener;
    /**
     * Both flags are captured by requestAudioData and only used when VIDEO recordings are mixed
     * after the transfer completes.
     */
    private boolean mUseAudioOffset = true;
    private boolean mUseResampler = true;

    /**
     * SSID the phone was on before being switched to the transfer network. checkWifiConnection
     * sets it and connectToLastNetwork uses it.
     */
    private String mLastNetworkSSID = null;

    // Keep track of the download request
    private List<SrmRecording> mDownloadRecordings = null;
    private SrmSession mDownloadSession = null;
    /**
     * Index in mDownloadRecordings of the recording whose segment time was last requested. It
     * starts at -1 and setNextAudioSegmentTime pre-increments it.
     */
    private int mDownloadIndex = -1;
    /**
     * Index in the client's segment list of the segment most recently requested by offset.
     * requestAudioData resets it to -1.
     */
    private int mSegmentIndex = -1;

    /** Handler will process messages on the Main ('UI') Thread */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private DatabaseManager mDbManager;

    /**
     * Receives the data and error callbacks forwarded from this manager.
     */
    private DownloadAudioListener mAudioClientListener;

    /** Singleton instance */
    private static DownloadAudioManager mInstance = null;

    private DownloadAudioManager(Context context) {
        mContext = context;
        mDbManager = DatabaseManager.getInstance(context);
        mBleManager = BleManager.getInstance(context);
    }

    /**
     * Creates the single instance lazily under the class lock and hands it the application context
     * rather than the caller's.
     */
    public static synchronized DownloadAudioManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadAudioManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public DataRetrievalState getDataRetrievalState() {
        return mDataRetrievalState;
    }

    public void setDataRetrievalState(DataRetrievalState state) {
        mDataRetrievalState = state;
    }

    /**
     * Handles the SRM's reply for the recording at mDownloadIndex. With a size of zero, nothing is
     * stored and no segment is added. Timestamps have SHIFT_OFFSET subtracted, which is 0, so they
     * are stored unchanged.
     */
    public void onBleSetSegmentTimeSuccess(long startTs, long endTs, long offset, long sizeInBytes) {
        if (sizeInBytes > 0) {
            SrmRecording rec = mDownloadRecordings.get(mDownloadIndex);
            rec.setBeginTsFromSrm(startTs - SHIFT_OFFSET);
            rec.setEndTsFromSrm(endTs - SHIFT_OFFSET);
            mDbManager.saveSrmRecording(rec);

            // VIDEO recordings get an opus file derived from their video path, and other types get
            // one derived from their date added. If no file results, the path is left as it was
            // but the segment is still created.
            File audioFile = (rec.getRecordingTypeEnum() == RecordingType.VIDEO) ?
                    FileUtils.createFileWithExtension(rec.getVideoPath(), FileConfig.OPUS_EXT) :
                    FileUtils.getFile(rec.getDateAdded(), FileConfig.OPUS_EXT);
            if (audioFile != null) {
                rec.setFilePathOpus(audioFile.getPath());
            }

            // Create Audio Segment and add to the DownloadAudioClient
            AudioSegment audioSegment = new AudioSegment(rec, startTs, endTs, offset, sizeInBytes, audioFile);
            mDownloadAudioClient.addSegment(audioSegment);
        }
    }

    public void onBleSetSegmentTimeFailed(BleError error) {
        // Only COMMAND_ERROR marks the recording DATA_UNAVAILABLE. Other errors change nothing,
        // and mDownloadIndex is not advanced here.
        if (error == BleError.COMMAND_ERROR) {
            SrmRecording rec = mDownloadRecordings.get(mDownloadIndex);
            if (rec != null) {
                LogUtils.e(TAG, "Failed to set segment time (id = " +
                        rec.getId() + ", session = " + rec.getSessionId() + "): " +
                        rec.getBeginTs() + " - " + rec.getEndTs());

                // Set state to DATA_UNAVAILABLE
                rec.setStateEnum(RecordingState.DATA_UNAVAILABLE);
                mDbManager.saveSrmRecording(rec);
            }
            else {
                LogUtils.e(TAG, "Failed to set segment");
            }
        }
    }

    public void onBleSetSegmentOffsetSuccess() {
        // The device has accepted the offset and size, so the client thread can start receiving
        // that segment's data.
        startAudioClientThread();
    }

    public void onBleSetSegmentOffsetFailed(BleError error) {
        if (error == BleError.COMMAND_ERROR) {
            SrmRecording rec = mDownloadRecordings.get(mDownloadIndex);
            if (rec != null) {
                LogUtils.e(TAG, "Failed to set segment offset (id = " +
                        rec.getId() + ", session = " + rec.getSessionId() + "): " +
                        rec.getBeginTs() + " - " + rec.getEndTs());

                // Set state to DATA_UNAVAILABLE
                rec.setStateEnum(RecordingState.DATA_UNAVAILABLE);
                mDbManager.saveSrmRecording(rec);
            }
            else {
                LogUtils.e(TAG, "Failed to set segment");
            }
        }
    }

    /**
     * Builds segments from already known transfer descriptions instead of asking the device for
     * segment times. A null session changes nothing. A new client replaces the old one, so earlier
     * segments are dropped.
     */
    public void initDownloadAudioClient(SrmSession session, ArrayList<AudioTransferRecording> audioSegmentDescriptions) {
        if (session != null) {
            mDownloadAudioClient = new DownloadAudioClient(session, this);
            mDownloadSession = session;

            // Find recordings for which we need to download audio
            mDownloadRecordings = mDbManager.getSrmRecordingsByStates(session.getId(),
                    new RecordingState[] {RecordingState.TO_BE_DOWNLOADED, RecordingState.DOWNLOAD_IN_PROGRESS});

            // Create Audio Segments for recordings
            for (SrmRecording rec : mDownloadRecordings) {
                // Every type uses the date-added path here, unlike the BLE reply path, where VIDEO
                // recordings use their video path.
                File audioFile = FileUtils.getFile(rec.getDateAdded(), FileConfig.OPUS_EXT);
                if (audioFile != null) {
                    rec.setFilePathOpus(audioFile.getPath());
                }

                // Find audio transfer description of current recording
                for (AudioTransferRecording desc : audioSegmentDescriptions) {
                    // Only the first description whose id matches is used. A recording with no
                    // matching description stays in mDownloadRecordings but gets no segment.
                    if (desc.getSrmRecordingId() == rec.getId()) {
                        // Create Audio Segment and add to the DownloadAudioClient
                        AudioSegment audioSegment = new AudioSegment(rec,
                                desc.getStartTime(),
                                desc.getEndTime(),
                                desc.getOffset(),
                                desc.getSizeInBytes(),
                                audioFile);
                        mDownloadAudioClient.addSegment(audioSegment);
                        break;
                    }
                }
            }

            // Reset index
            mDownloadIndex = -1;
        }
    }

    /**
     * Starts the time phase by requesting the first recording's segment time. It returns null for
     * a null session or when no recording needs downloading. The client is replaced on every
     * non-null call.
     */
    public AudioSegmentState setAudioSegmentsTime(Context context, SrmSession session) {
        if (session != null) {
            mDownloadAudioClient = new DownloadAudioClient(session, this);
            mDownloadSession = session;

            // Find recordings for which we need to download audio
            mDownloadRecordings = mDbManager.getSrmRecordingsByStates(session.getId(),
                    new RecordingState[] {RecordingState.TO_BE_DOWNLOADED, RecordingState.DOWNLOAD_IN_PROGRESS});

            // Reset index
            mDownloadIndex = -1;

            // Send ble set segment time for first recording
            if (mDownloadRecordings.size() > 0) {
                return setNextAudioSegmentTime();
            }
        }
        return null;
    }

    public AudioSegmentState setNextAudioSegmentTime() {
        // Needs mDownloadSession set by setAudioSegmentsTime or initDownloadAudioClient.
        return this.setNextAudioSegmentTime(mDownloadSession.getSrmHandle(), mDownloadSession.getSubtractTimeMs());
    }

    public AudioSegmentState setNextAudioSegmentTime(int srmHandle, long subtractTimeMs) {
        // With 3 recordings and mDownloadIndex at 2, 3 < 3 is false, so COMPLETED is returned and
        // no request is sent.
        if (mDownloadIndex + 1 < mDownloadRecordings.size()) {
            SrmRecording rec = mDownloadRecordings.get(++mDownloadIndex);
            return setAudioSegmentTime(srmHandle, rec, subtractTimeMs);
        }
        else {
            // All audio recordings are downloaded
            return AudioSegmentState.COMPLETED;
        }
    }

    /**
     * Returns ERROR when rec is null, when its begin is not before its end, or when BLE neither
     * sends nor queues the request. Both bounds are shifted by subtractTimeMs. For example,
     * 10000–15000 with 2000 subtracted is sent as 8000–13000. mDownloadIndex is not touched.
     */
    public AudioSegmentState setAudioSegmentTime(int srmHandle, SrmRecording rec, long subtractTimeMs) {
        AudioSegmentState result = AudioSegmentState.ERROR;
        if (rec != null) {
            long beginTs = rec.getBeginTs();
            long endTs = rec.getEndTs();
            if (beginTs < endTs) {
                // Send ble set segment time
                BleRequestResult bleResult = mBleManager.requestSetSegmentTime(srmHandle,
                        beginTs - subtractTimeMs,
                        endTs - subtractTimeMs);
                if (bleResult == BleRequestResult.SUCCESS || bleResult == BleRequestResult.WAIT_IN_QUEUE) {
                    result = AudioSegmentState.REQUESTED;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only if wifi is already on ssid and the first segment's offset request was sent
     * or queued. If wifi is not connected, the state stays DATA_REQUESTED and nothing is
     * requested. A client must already exist, since requestFirstSegment uses it.
     */
    public boolean requestAudioData(Context context, String ssid, boolean useAudioOffset, boolean useResampler,
                                DownloadAudioListener audioClientListener, AudioEncodeListener encodeListener) {

        boolean success = false;
        boolean connectedToWifi = false;

        mUseAudioOffset = useAudioOffset;
        mUseResampler = useResampler;
        mAudioClientListener = audioClientListener;
        mEncodeListener = encodeListener;
        mDataRetrievalState = DataRetrievalState.DATA_REQUESTED;

        mSegmentIndex = -1; // Reset segment index

        synchronized (mDataRetrievalLock) {
            connectedToWifi = SRMWifiUtils.isConnectedToWifi(context, ssid);
            if (connectedToWifi) {
                mDataRetrievalState = DataRetrievalState.IDLE;
                AudioSegmentState segmentState = requestFirstSegment();
                success = (segmentState == AudioSegmentState.REQUESTED);
            }
        }

        return success; // success <=> (wifi already connected && BLE setSegment success)
    }

    /**
     * Rewinds every segment so its current offset and per-buffer offset equal its write offset,
     * with a min buffer size of 0. It then requests from index 0, because mSegmentIndex was reset
     * to -1. An empty list yields COMPLETED, which requestAudioData reports as false.
     */
    private AudioSegmentState requestFirstSegment() {
        // Update DownloadAudioClient data
        mDownloadAudioClient.setActiveSegment(0);
        ArrayList<AudioSegment> segments = mDownloadAudioClient.getSegments();
        for (AudioSegment s : segments) {
            s.setCurOffset(s.getWriteOffset());
            s.setWriteOffsetPerBuffer(s.getWriteOffset());
            s.setMinBufferSize(0);
        }

        return requestNextSegment();
    }


    private AudioSegmentState requestNextSegment() {
        ArrayList<AudioSegment> segments = mDownloadAudioClient.getSegments();
        AudioSegmentState result = AudioSegmentState.ERROR;
        if (mSegmentIndex + 1 < segments.size()) {
            AudioSegment segment = segments.get(++mSegmentIndex);

            // The client's byte count is set to this segment's size before its offset request goes
            // out.
            mDownloadAudioClient.setBytesToDownload(segment.getSizeInBytes());

            // Send ble set segment offset
            BleRequestResult bleResult = mBleManager.requestSetSegmentOffset(segment.getWriteOffset(), segment.getSizeInBytes());
            if (bleResult == BleRequestResult.SUCCESS || bleResult == BleRequestResult.WAIT_IN_QUEUE) {
                result = AudioSegmentState.REQUESTED;
            }
        } else {
            // Last segment
            result = AudioSegmentState.COMPLETED;
        }
        return result;
    }

    /**
     * Returns false when no previous SSID was recorded and true when already on it. Otherwise it
     * returns the result of a reconnect attempt.
     */
    public boolean connectToLastNetworkIfRequired() {
        boolean connectedToNetwork = false;
        if (!TextUtils.isEmpty(mLastNetworkSSID)) {
            if (!SRMWifiUtils.isConnectedToWifi(mContext, mLastNetworkSSID)) {
                connectedToNetwork = connectToLastNetwork();
            }
            else {
                connectedToNetwork = true;
            }
        }
        return connectedToNetwork;
    }

    public boolean connectToLastNetwork() {
        boolean success = false;
        if (!TextUtils.isEmpty(mLastNetworkSSID)) {
            // Passes a null password for the previous network.
            success = SRMWifiUtils.connectToWifi(mContext, mLastNetworkSSID, null);
        }
        return success;
    }

    public void initWifiConnection(Context context) {
        SRMWifiUtils.initConnection(context);
    }

    /**
     * Returns true only in the CONNECTED state. The other states start an enable or connect action
     * and return false, so the caller has to check again. WIFI_DISABLED does nothing while an
     * enable request is already pending.
     */
    public boolean checkWifiConnection(Context context, String ssid, String password) {
        boolean connected = false;
        WifiConnectionState state = SRMWifiUtils.isConnectedToWifiExtended(context, ssid);

        if (state == WifiConnectionState.WIFI_DISABLED &&
                mDataRetrievalState != DataRetrievalState.WIFI_ENABLE_REQUESTED) {
            Log.d(TAG, "Wifi disabled; Enable wifi");
            // Enable wifi
            requestEnableWifi(context);
        } else if (state == WifiConnectionState.DISCONNECTED) {
            Log.d(TAG, "No wifi connection; Connect to '" + ssid + "'");
            // Connect to Wifi for data transfer
            connectToWifiForDataTransfer(context, ssid, password);
        } else if (state == WifiConnectionState.CONNECTED_TO_WRONG_NETWORK) {
            // Get current network
            WifiInfo info = NetworkUtils.getWifiInfo(context);
            if (info != null) {
                String wifiSSID = info.getSSID();
                Log.d(TAG, "Wifi connected to '" + wifiSSID + "'; Connect to: '" + ssid + "'");
                // Remembered so connectToLastNetwork can return to this network after the
                // transfer.
                mLastNetworkSSID = wifiSSID;
            }
            else {
                Log.d(TAG, "Connect to '" + ssid + "'");
            }
            // Connect to Wifi for data transfer
            connectToWifiForDataTransfer(context, ssid, password);
        } else if (state == WifiConnectionState.CONNECTED) {
            Log.d(TAG, "Wifi connected to '" + ssid + "'");

            connected = true;
        }
        return connected;
    }

    public void requestEnableWifi(Context context) {
        // A null context returns without changing the state.
        if (context == null) {
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The state is set before enabling, so later checks skip a repeated enable.
        mDataRetrievalState = DataRetrievalState.WIFI_ENABLE_REQUESTED;
        // Enable wifi
        wifiManager.setWifiEnabled(true);
    }

    public boolean connectToWifiForDataTransfer(Context context, String ssid, String password) {
        boolean result = false;

        // An empty SSID, or a connect request already pending, returns false without changing the
        // state. The state stays WIFI_CONNECT_REQUESTED until another call overwrites it, such as
        // requestAudioData.
        if (!TextUtils.isEmpty(ssid) && mDataRetrievalState != DataRetrievalState.WIFI_CONNECT_REQUESTED) {
            mDataRetrievalState = DataRetrievalState.WIFI_CONNECT_REQUESTED;

            // Connect to wifi for data transfer
            result = SRMWifiUtils.connectToWifi(context, ssid, password);
        }

        return result;
    }

    public boolean startAudioClientThread() {
        if (mDownloadAudioClient != null) {
            return mDownloadAudioClient.start();
        }
        return false;
    }

    /**
     * The byte counters below return 0 when no client exists yet.
     */
    public long getTotalBytesToDownload() {
        if (mDownloadAudioClient != null) {
            return mDownloadAudioClient.getTotalBytesToDownload();
        }
        return 0;
    }

    public long getTotalBytesReceived() {
        if (mDownloadAudioClient != null) {
            return mDownloadAudioClient.getTotalBytesReceived();
        }
        return 0;
    }

    public long getRemainingBytesToDownload() {
        if (mDownloadAudioClient != null) {
            return mDownloadAudioClient.getRemainingBytesToDownload();
        }
        return 0;
    }

    @Override
    public void onDataReceived(long bytesReceived, WriteDataState writeDataState) {
        // A completed segment, even one with lost packets, triggers the next request before the
        // listener is told.
        if (writeDataState == WriteDataState.COMPLETED ||
                writeDataState == WriteDataState.COMPLETED_WITH_LOST_PACKETS) {
            LogUtils.d(TAG, "Audio data received!");

            // Check segment
            verifyCurrentSegment();
        } else {
            LogUtils.d(TAG, "Receiving audio: " + bytesReceived + " bytes");
        }

        if (mAudioClientListener != null) {
            mAudioClientListener.onDataReceived(bytesReceived, writeDataState);
        }
    }

    /**
     * Missing ranges of the segment just finished are inserted directly after it, so they are
     * fetched before the remaining segments. For example, [A, B] with A missing M becomes [A, M,
     * B], and M is requested next.
     */
    private void verifyCurrentSegment() {
        // Find missing audio data
        ArrayList<AudioSegment> segments = mDownloadAudioClient.getSegments();
        AudioSegment lastSegment = segments.get(mSegmentIndex);

        List<AudioSegment> missingSegments = lastSegment.getMissingSegments();
        // Add missing segments after current segment
        mDownloadAudioClient.addSegments(mSegmentIndex + 1, missingSegments);

        checkNextSegment();
    }

    /**
     * Only a COMPLETED result ends the transfer. If the next segment was REQUESTED, or its request
     * returned ERROR, nothing more happens here.
     */
    private void checkNextSegment() {
        // Activate next audio segment
        if (requestNextSegment() == AudioSegmentState.COMPLETED) {
            // Stop if all data is downloaded
            mBleManager.requestStopAudioTransfer();

            // Transfer completed; Do conversions needed based on the data transferred
            SrmSession session = mDownloadAudioClient.getSession();
            ArrayList<AudioSegment> segments = mDownloadAudioClient.getSegments();

            if (segments != null) {
                ArrayList<SrmRecording> toBeSyncedRecordings = new ArrayList<>();
                for (int i = 0; i < segments.size(); i++) {
                    AudioSegment segment = segments.get(i);

                    // Recordings part of a missing segment will already be handled (as part of the missing segment)
                    if (!segment.isMissingSegment()) {
                        // Update State to TO_BE_SYNCED
                        SrmRecording rec = segment.getRecording();
                        // Each recording is saved as TO_BE_SYNCED once, through its own segment,
                        // and is collected for the mixer.
                        rec.setStateEnum(RecordingState.TO_BE_SYNCED);
                        mDbManager.saveSrmRecording(rec);

                        toBeSyncedRecordings.add(rec);  // Update list with recordings to be synced
                    }
                }
                // Do audio conversions / merging / resample
                runAudioMixerTasks(session, toBeSyncedRecordings, mUseAudioOffset, mUseResampler, mEncodeListener);
            }
        }
    }

    @Override
    public void onDownloadAudioError(DownloadErrorType type, String msg) {
        if (mAudioClientListener != null) {
            mAudioClientListener.onDownloadAudioError(type, msg);
        }
    }

    /**
     * Returns -1 when no client exists, which keeps it apart from any real rate.
     */
    public double getDownloadedBytesPerSec(double elapsedTimeInSec) {
        if (mDownloadAudioClient != null) {
            return mDownloadAudioClient.getDownloadedBytesPerSec(elapsedTimeInSec);
        }
        return -1;
    }

    /**
     * Clears earlier mixer tasks and queues one per recording. VIDEO gets an AudioMixerTask using
     * the offset and resampler flags, AUDIO gets an AudioDecoderTask, and other types get none. It
     * returns true whenever session and list are non-null, even if no task was added.
     */
    public boolean runAudioMixerTasks(SrmSession session, List<SrmRecording> recordings,
                                      boolean useAudioOffset, boolean useResampler,
                                      AudioEncodeListener encodeListener) {
        boolean result = false;
        if (session != null && recordings != null) {
            AudioMixerManager mixerManager = AudioMixerManager.getInstance(mContext);
            mixerManager.clearTasks();
            for (SrmRecording rec : recordings) {
                RecordingType type = rec.getRecordingTypeEnum();
                if (type == RecordingType.VIDEO) {
                    AudioMixerTask mixerTask = new AudioMixerTask(session, rec, useAudioOffset, useResampler);
                    mixerManager.addMixerTask(mixerTask);
                }
                else if (type == RecordingType.AUDIO) {
                    AudioDecoderTask decoderTask = new AudioDecoderTask(session, rec);
                    mixerManager.addMixerTask(decoderTask);
                }
            }
            // Run tasks
            mixerManager.runTasks(encodeListener);
            result = true;
        }
        return result;
    }
}
