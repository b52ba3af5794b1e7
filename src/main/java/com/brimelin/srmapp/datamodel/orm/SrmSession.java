/*
 * Stores one session as a row of the srm_session table through ORMLite, keeping the srmId and
 * srmHandle it was created with. Session type and state are stored as ints, with enum accessors
 * that convert through SessionType.getType and SessionState.getState on each call. create fills in
 * the identifiers, the time added, the type, a reading from DateHelper.getElapsedTimeSinceBootInMs
 * and the INITIALIZED state. isStarted and isFinished then sort the current state into started and
 * finished groups.
 */
package com.brimelin.srmapp.datamodel.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;
import com.brimelin.srmapp.utils.DateHelper;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName="srm_session")
public class SrmSession {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SRM_ID = "srm_id";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_DATE_ADDED = "date_added";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IS_NAME_CHANGED = "is_name_changed";
    public static final String COLUMN_SRM_HANDLE = "srm_handle";
    public static final String COLUMN_IS_HANDLE_CLOSED = "is_handle_closed";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_SESSION_TYPE = "session_type";
    public static final String COLUMN_IS_MASTER = "is_master";

    /**
     * The column is named by the literal subtractTimeMs, so queries must use this constant rather
     * than a snake_case form like the other columns.
     */
    public static final String COLUMN_SUBTRACT_TIME = "subtractTimeMs";

    /**
     * Starts at -1 and has no setter; generatedId means the database supplies the value.
     */
    @DatabaseField(columnName=COLUMN_ID, generatedId = true)
    private int id = -1;

    @DatabaseField(columnName=COLUMN_SRM_ID)
    private int srmId;

    @DatabaseField(columnName=COLUMN_SESSION_TYPE)
    private int sessionType;

    @DatabaseField(columnName=COLUMN_STATE)
    private int state;

    @DatabaseField(columnName=COLUMN_LATITUDE)
    private double latitude;

    @DatabaseField(columnName=COLUMN_LONGITUDE)
    private double longitude;

    @DatabaseField(columnName=COLUMN_LOCATION)
    private String location;

    @DatabaseField(columnName=COLUMN_DATE_ADDED)
    private Date dateAdded;

    @DatabaseField(columnName=COLUMN_NAME)
    private String name;

    @DatabaseField(columnName=COLUMN_IS_NAME_CHANGED)
    private boolean isNameChanged;

    @DatabaseField(columnName=COLUMN_IS_HANDLE_CLOSED)
    private boolean isHandleClosed;

    @DatabaseField(columnName=COLUMN_SRM_HANDLE)
    private int srmHandle;

    /**
     * Filled by create from DateHelper.getElapsedTimeSinceBootInMs() at creation; this class does
     * nothing else with it beyond the getter and setter.
     */
    @DatabaseField(columnName=COLUMN_SUBTRACT_TIME)
    private long subtractTimeMs;

    @DatabaseField(columnName=COLUMN_IS_MASTER)
    private boolean isMaster;

    private SrmSession() {
        // no argument constructor needed for ORM
    }

    public int getId() {
        return id;
    }

    public int getSrmId() {
        return srmId;
    }

    public void setSrmId(int srmId) {
        this.srmId = srmId;
    }

    public boolean getIsHandleClosed() {
        return isHandleClosed;
    }

    public void setIsHandleClosed(boolean isHandleClosed) {
        this.isHandleClosed = isHandleClosed;
    }

    public int getSrmHandle() {
        return srmHandle;
    }

    public void setSrmHandle(int srmHandle) {
        this.srmHandle = srmHandle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsNameChanged() {
        return isNameChanged;
    }

    public void setIsNameChanged(boolean isNameChanged) {
        this.isNameChanged = isNameChanged;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public SessionType getSessionTypeEnum() {
        return SessionType.getType(sessionType);
    }

    public void setSessionTypeEnum(SessionType type) {
        this.sessionType = type.mType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The result for an int with no matching state depends on SessionState.getState, and isStarted
     * and isFinished both go through this call.
     */
    public SessionState getStateEnum() {
        return SessionState.getState(state);
    }

    /**
     * Stores state.mState, so a null argument throws NullPointerException; setSessionTypeEnum
     * behaves the same.
     */
    public void setStateEnum(SessionState state) {
        this.state = state.mState;
    }

    public long getSubtractTimeMs() {
        return subtractTimeMs;
    }

    public void setSubtractTimeMs(long subtractTimeMs) {
        this.subtractTimeMs = subtractTimeMs;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setIsMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    /**
     * Public factory, needed because the constructor is private. Name, location, coordinates and
     * flags keep their defaults (null, 0, false). The session starts INITIALIZED, which counts as
     * neither started nor finished.
     */
    public static SrmSession create(int srmId, int srmHandle, SessionType sessionType) {
        SrmSession session = new SrmSession();
        session.setSrmId(srmId);
        session.setSrmHandle(srmHandle);
        session.setDateAdded(Calendar.getInstance().getTime());
        session.setSessionTypeEnum(sessionType);
        session.setSubtractTimeMs(DateHelper.getElapsedTimeSinceBootInMs());
        session.setStateEnum(SessionState.INITIALIZED);
        return session;
    }

    /**
     * FINISHED and DATA_DISCARDED both count, so a discarded session passes this check just as a
     * completed one does.
     */
    public boolean isFinished() {
        SessionState state = getStateEnum();
        return (state == SessionState.FINISHED || state == SessionState.DATA_DISCARDED);
    }

    /**
     * Exact negation, so INITIALIZED, the started states and any other state all count as not
     * finished.
     */
    public boolean isNotFinished() {
        return !isFinished();
    }

    /**
     * Only TIME_SYNCED and STARTED count; INITIALIZED and the finished states return false.
     */
    public boolean isStarted() {
        SessionState state = getStateEnum();
        return (state == SessionState.TIME_SYNCED || state == SessionState.STARTED);
    }
}
