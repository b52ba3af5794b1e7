/*
 * Stores one recording as a row of the srm_recording table through ORMLite, linked to a session
 * only by the int sessionId. Recording type, camera type and state are stored as ints and exposed
 * both raw and through enum accessors that convert on each call via the enum types' static
 * lookups. Two pairs of begin and end times are kept, one with a FromSrm suffix and one without,
 * and isRecordingComplete compares their spans. Video and audio timestamp lists are held only in
 * memory. create starts a recording in the RECORDING state with sensitivity and mixer level at
 * 1.0.
 */
package com.brimelin.srmapp.datamodel.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimelin.srmapp.audio.AudioTimestamp;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.video.TimestampData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName="srm_recording")
public class SrmRecording {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_RECORDING_TYPE = "recording_ty[e";
    public static final String COLUMN_CAMERA_TYPE = "camera_type";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_FILE_PATH_MERGED = "file_path_merged";
    public static final String COLUMN_FILE_PATH_THUMB = "file_path_thumb";
    public static final String COLUMN_FILE_PATH_OPUS = "file_path_opus";
    public static final String COLUMN_BEGIN_TS_FROM_SRM = "begin_ts_from_srm";
    public static final String COLUMN_END_TS_FROM_SRM = "end_ts_from_srm";
    public static final String COLUMN_BEGIN_TS = "begin_ts";
    public static final String COLUMN_END_TS = "end_ts";
    public static final String COLUMN_DATE_ADDED = "date_added";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_SENSITIVITY = "sensitivity";
    public static final String COLUMN_RECORDING_LENGTH_MS = "recording_length_ms";
    public static final String COLUMN_AUDIO_MIXER_LEVEL = "audio_mixer_level";
    public static final String COLUMN_MERGED_AUDIO_MIXER_LEVEL = "merged_audio_mixer_level";

    /**
     * Starts at -1 and has no setter; generatedId means the database supplies the value.
     */
    @DatabaseField(columnName=COLUMN_ID, generatedId = true)
    private int id = -1;

    /**
     * Holds the owning session's id as a bare int; nothing here checks that such a session exists.
     */
    @DatabaseField(columnName=COLUMN_SESSION_ID)
    private int sessionId;

    @DatabaseField(columnName=COLUMN_RECORDING_TYPE)
    private int recordingType;

    @DatabaseField(columnName=COLUMN_CAMERA_TYPE)
    private int cameraType;

    /**
     * Both FromSrm times default to 0, unlike beginTs and endTs, which default to -1;
     * isRecordingComplete mixes the two pairs.
     */
    @DatabaseField(columnName=COLUMN_BEGIN_TS_FROM_SRM)
    private long beginTsFromSrm;
    @DatabaseField(columnName=COLUMN_END_TS_FROM_SRM)
    private long endTsFromSrm;

    /**
     * -1 means no begin time has been set yet; isSessionStartedRecording tests against exactly
     * this value.
     */
    @DatabaseField(columnName=COLUMN_BEGIN_TS)
    private long beginTs = -1;
    @DatabaseField(columnName=COLUMN_END_TS)
    private long endTs = -1;

    @DatabaseField(columnName=COLUMN_DATE_ADDED)
    private Date dateAdded;

    @DatabaseField(columnName=COLUMN_STATE)
    private int state;

    /**
     * A bare instance has 0 here, but create sets 1.0.
     */
    @DatabaseField(columnName=COLUMN_SENSITIVITY)
    private double sensitivity;

    @DatabaseField(columnName=COLUMN_FILE_PATH)
    private String filePath;

    @DatabaseField(columnName=COLUMN_FILE_PATH_THUMB)
    private String filePathThumb;

    @DatabaseField(columnName=COLUMN_FILE_PATH_MERGED)
    private String filePathMerged;

    @DatabaseField(columnName=COLUMN_FILE_PATH_OPUS)
    private String filePathOpus;

    @DatabaseField(columnName=COLUMN_RECORDING_LENGTH_MS)
    private long recordingLengthMs;

    @DatabaseField(columnName=COLUMN_AUDIO_MIXER_LEVEL)
    private double audioMixerLevel;

    @DatabaseField(columnName=COLUMN_MERGED_AUDIO_MIXER_LEVEL)
    private double mergedAudioMixerLevel;

    // objects not for ORM (timestamps)
    private ArrayList<TimestampData> mTimestamps = new ArrayList<>();
    /**
     * Like mTimestamps, this list is created with the object and never persisted, so a recording
     * loaded through the no-argument constructor starts with both lists empty. The getters hand
     * out these same list instances.
     */
    private ArrayList<AudioTimestamp> mAudioTs = new ArrayList<>();

    private SrmRecording() {
        // no argument constructor needed for ORM
    }

    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(int recordingType) {
        this.recordingType = recordingType;
    }

    /**
     * Converts the stored int on each call via RecordingType.getType; the result for an int with
     * no matching type depends on that method.
     */
    public RecordingType getRecordingTypeEnum() {
        return RecordingType.getType(recordingType);
    }

    /**
     * Stores type.mType, so a null argument throws NullPointerException; the camera type and state
     * enum setters behave the same.
     */
    public void setRecordingTypeEnum(RecordingType type) {
        this.recordingType = type.mType;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public CameraType getCameraTypeEnum() {
        return CameraType.getType(cameraType);
    }

    public void setCameraTypeEnum(CameraType type) {
        this.cameraType = type.mType;
    }

    public double getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(double sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Backs the file_path column; the thumbnail, merged and opus paths are separate columns with
     * their own accessors.
     */
    public String getVideoPath() {
        return filePath;
    }

    public void setVideoPath(String filePath) {
        this.filePath = filePath;
    }

    public String getVideoPathThumb() {
        return filePathThumb;
    }

    public void setVideoPathThumb(String filePathThumb) {
        this.filePathThumb = filePathThumb;
    }

    public String getFilePathOpus() {
        return filePathOpus;
    }

    public void setFilePathOpus(String filePathOpus) {
        this.filePathOpus = filePathOpus;
    }

    public String getVideoPathMerged() {
        return filePathMerged;
    }

    public void setVideoPathMerged(String filePathMerged) {
        this.filePathMerged = filePathMerged;
    }

    public long getBeginTs() {
        return beginTs;
    }

    public void setBeginTs(long beginTs) {
        this.beginTs = beginTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public long getBeginTsFromSrm() {
        return beginTsFromSrm;
    }

    public void setBeginTsFromSrm(long beginTsFromSrm) {
        this.beginTsFromSrm = beginTsFromSrm;
    }

    public long getEndTsFromSrm() {
        return endTsFromSrm;
    }

    public void setEndTsFromSrm(long endTsFromSrm) {
        this.endTsFromSrm = endTsFromSrm;
    }

    public long getRecordingLengthMs() {
        return recordingLengthMs;
    }

    public void setRecordingLengthMs(long recordingLengthMs) {
        this.recordingLengthMs = recordingLengthMs;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public RecordingState getStateEnum() {
        return RecordingState.getState(state);
    }

    public void setStateEnum(RecordingState state) {
        this.state = state.mState;
    }

    public double getAudioMixerLevel() {
        return audioMixerLevel;
    }
    public void setAudioMixerLevel(double audioMixerLevel) {
        this.audioMixerLevel = audioMixerLevel;
    }

    public double getMergedAudioMixerLevel() {
        return mergedAudioMixerLevel;
    }
    public void setMergedAudioMixerLevel(double mergedAudioMixerLevel) {
        this.mergedAudioMixerLevel = mergedAudioMixerLevel;
    }

    /**
     * True once beginTs holds any value above -1, including 0.
     */
    public boolean isSessionStartedRecording() {
        return beginTs > -1L;
    }

    /**
     * A plain difference with no check for the -1 default. It returns 0 when both times are unset,
     * and a negative number when only beginTs is set: endTs -1 and beginTs 5000 give -5001.
     */
    public long getSessionDurationInMs() {
        return endTs - beginTs;
    }

    /**
     * Appends without checking order or duplicates; the list lives only in memory.
     */
    public void addTimestamp(TimestampData data) {
        mTimestamps.add(data);
    }

    public ArrayList<TimestampData> getTimestamps() {
        return mTimestamps;
    }

    public void addAudioTs(AudioTimestamp ts) {
        mAudioTs.add(ts);
    }

    public ArrayList<AudioTimestamp> getAudioTs() {
        return mAudioTs;
    }

    /**
     * Complete when the FromSrm span is at least as long as the begin/end span. Example: 1000 to
     * 6000 (5000) against 2000 to 6500 (4500) is complete. A bare instance compares 0 with (-1) -
     * (-1) = 0 and also counts as complete.
     */
    public boolean isRecordingComplete() {
        return ((getEndTsFromSrm() - getBeginTsFromSrm()) >= (getEndTs() - getBeginTs()));
    }

    /**
     * Only SYNCED and INCOMPLETE count; RECORDING, the state that create sets, is not playable.
     */
    public boolean isPlayable() {
        RecordingState state = getStateEnum();
        return (state == RecordingState.SYNCED || state == RecordingState.INCOMPLETE);
    }

    /**
     * Public factory, needed because the constructor is private. Camera type, file paths and all
     * four timestamps keep their defaults, so beginTs and endTs stay -1 until set.
     */
    public static SrmRecording create(int sessionId, RecordingType type) {
        SrmRecording recording = new SrmRecording();
        recording.setSessionId(sessionId);
        recording.setStateEnum(RecordingState.RECORDING);
        recording.setRecordingTypeEnum(type);
        recording.setSensitivity(1.0d);
        recording.setDateAdded(Calendar.getInstance().getTime());
        recording.setAudioMixerLevel(1.0d);
        return recording;
    }
}
