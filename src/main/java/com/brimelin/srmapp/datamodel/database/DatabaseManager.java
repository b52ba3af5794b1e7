/*
 * Wraps the SQLite database, reached through DatabaseHelper, and the app's default shared
 * preferences behind one lazily created instance for devices, sessions and recordings. Each public
 * query or write takes the shared dbLock, runs an ORMLite QueryBuilder, DeleteBuilder or DAO call,
 * and swallows any SQLException after printing it. On failure, callers get null, false or 0.
 * Session and recording lookups by state share two builder methods that chain the state terms, an
 * optional device or type filter, and a date_added ordering. Rows whose id is below zero are
 * treated as unsaved, so save methods insert them; other rows are updated.
 */
package com.brimelin.srmapp.datamodel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.datamodel.types.SessionType;

import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseManager {
	public static final String TAG = "DatabaseManager";	//$NON-NLS-1$

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DatabaseManager instance = null;
	/**
	 * A zero-length array used only as a lock object. It is public, so code elsewhere can
	 * serialize with these database calls by synchronizing on it too.
	 */
	public static final Object[] dbLock = new Object[0];

	/**
	 * Creation and return happen under dbLock, so two threads calling this at once still get the
	 * same instance. The context passed to the first call is the one used; contexts passed to
	 * later calls are ignored.
	 */
	public static DatabaseManager getInstance(Context context){
		synchronized (dbLock) {
			if(instance==null){
				instance = new DatabaseManager(context);		
			}
			return instance;
		}
	}

	private final Context context;
	private final DatabaseHelper helper;
	private DatabaseManager(Context context) {
		super();
		// Only the application context is kept, so this long-lived singleton does not hold on to a
		// shorter-lived context such as an activity.
		this.context = context.getApplicationContext();
		this.helper = new DatabaseHelper(this.context);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * The helper decides what is wiped; this method only serializes the call with the other
	 * database work.
	 */
	public void clearAllData() {
		synchronized (dbLock) {
			getHelper().clearAllData();
		}
	}

	/**
	 * Empties only the SrmRecording table; sessions and devices remain, along with any session_id
	 * values that pointed at the deleted rows.
	 */
	public void clearRecordingData() {
		synchronized (dbLock) {
			try {
				TableUtils.clearTable(helper.getConnectionSource(), SrmRecording.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the DAO reports exactly one affected row. A null device, an
	 * SQLException, or an update that matches no row all return false.
	 */
	public boolean saveSrmDevice(final SrmDevice device){
		boolean saved = false;

		if(device!=null){
			synchronized (dbLock) {
				try {
					// A negative id marks a device not yet stored. For example, id -1 leads to
					// create, while id 7 leads to an update of row 7.
					boolean doCreate = (device.getId()<0);
					saved = doCreate ? ( 1 == getHelper().getSrmDeviceDao().create(device)) : ( 1 == getHelper().getSrmDeviceDao().update(device));

					Log.d(TAG, "Saved SRM device: "+device.getId());	//$NON-NLS-1$
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}        
		return saved;
	}

	/**
	 * Looks up the row by its primary key and returns null when there is no match or the query
	 * fails.
	 */
	public SrmDevice getSrmDevice(int id) {
		SrmDevice srmDevice = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmDevice, Integer> qb = getHelper().getSrmDeviceDao().queryBuilder();
				qb.where().eq("id", id);
				srmDevice = qb.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmDevice;
	}

	/**
	 * Matches on the device_id column rather than the row id. If several rows share the value, the
	 * first row the database returns is used.
	 */
	public SrmDevice getSrmDeviceByDeviceId(long deviceId) {
		SrmDevice srmDevice = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmDevice, Integer> qb = getHelper().getSrmDeviceDao().queryBuilder();
				qb.where().eq("device_id", deviceId);
				srmDevice = qb.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmDevice;
	}

	/**
	 * A null serial number is passed straight to eq.
	 */
	public SrmDevice getSrmDeviceBySerialNumber(String serialNumber) {
		SrmDevice srmDevice = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmDevice, Integer> qb = getHelper().getSrmDeviceDao().queryBuilder();
				qb.where().eq("serial_number", serialNumber);
				srmDevice = qb.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmDevice;
	}

	/**
	 * Uses the same create-or-update rule as saveSrmDevice: a negative id inserts, any other id
	 * updates, and success means exactly one row.
	 */
	public boolean saveSrmSession(final SrmSession session){
		boolean saved = false;

		if(session!=null){
			synchronized (dbLock) {
				try {
					boolean doCreate = (session.getId()<0);
					saved = doCreate ? ( 1 == getHelper().getSrmSessionDao().create(session)) : ( 1 == getHelper().getSrmSessionDao().update(session));

					Log.d(TAG, "Saved SRM session: "+session.getId());	//$NON-NLS-1$
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}        
		return saved;
	}

	/**
	 * Returns every session of every type, newest date_added first, or null on failure.
	 */
	public ArrayList<SrmSession> getSrmSessions() {
		ArrayList<SrmSession> srmSessions = null;
		synchronized (dbLock) {
			try {
				srmSessions = (ArrayList<SrmSession>) getHelper().getSrmSessionDao().queryBuilder().orderBy("date_added", false).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSessions;
	}

	/**
	 * A null type means no session_type filter, so the newest session of any type for this device
	 * is returned.
	 */
	public SrmSession getLastSrmSession(final int srmId) {
		return getLastSrmSession(srmId, null);
	}

	public SrmSession getLastSrmSession(final int srmId, final SessionType sessionType) {
		SrmSession srmSession = null;
		synchronized (dbLock) {
			try {
				// Descending order plus queryForFirst returns the single most recently added row
				// that matches.
				QueryBuilder<SrmSession, Integer> qb = getHelper().getSrmSessionDao().queryBuilder().orderBy("date_added", false);
				Where<SrmSession, Integer> w = qb.where();
				w.eq("srm_id", srmId);
				if(sessionType!=null){
					w.and().eq("session_type", sessionType.mType);
				}
				srmSession = qb.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSession;
	}

	/**
	 * An srmId of -1 fails the srmId >= 0 test in the builder, so sessions from all devices are
	 * included. The list is oldest first.
	 */
	public ArrayList<SrmSession> getSrmSessionsByStates(SessionState[] state) {
		return getSrmSessionsByStates(state, -1, true);
	}

	/**
	 * Same as above, but restricted to one device and ordered oldest first.
	 */
	public ArrayList<SrmSession> getSrmSessionsByStatesAndSrmId(SessionState[] state, int srmId) {
		return getSrmSessionsByStates(state, srmId, true);
	}

	/**
	 * Searches across all devices, with the caller choosing the date order.
	 */
	public ArrayList<SrmSession> getSrmSessionsByStates(SessionState[] state, boolean ascending) {
		return getSrmSessionsByStates(state, -1, ascending);
	}
	
	/**
	 * Builds raw SQL because the condition needs an EXISTS subquery, which the builder-based
	 * lookups here do not express. Only DEFAULT sessions with at least one linked recording are
	 * returned, newest first.
	 */
	public ArrayList<SrmSession> getSrmSessionsByStatesAndRecordingsPresent(SessionState[] state) {
		ArrayList<SrmSession> srmSessions = null;
		synchronized (dbLock) {
			try {
				
				// Becomes a parenthesized OR group followed by AND. Two states with codes X and Y
				// give "(s.state == X OR s.state == Y) AND ". A null or empty array leaves it
				// empty, so no state filter applies.
				String whereState = "";
				if(state!=null){
					if(state.length>0){
						whereState += "(";
					}
					for(int i=0;i<state.length;i++){
						if(i>0){
							whereState +=" OR ";
						}
						whereState +="s.state == "+state[i].mState;
					}
					if(state.length>0){
						whereState += ") AND ";
					}
				}
							
				// only default sessions that have at least one recording
				String query = "SELECT * FROM srm_session s WHERE "+whereState+"s.session_type = "+SessionType.DEFAULT.mType+" AND EXISTS (SELECT 1 FROM srm_recording r WHERE s.id == r.session_id) ORDER BY s.date_added DESC";
				
				// The DAO's raw row mapper turns each selected column set back into an SrmSession,
				// which is why the query selects every column from srm_session.
				GenericRawResults<SrmSession> rawResults =
				        getHelper().getSrmSessionDao().queryRaw(query, getHelper().getSrmSessionDao().getRawRowMapper());
				
				if(rawResults!=null){
					srmSessions = (ArrayList<SrmSession>)rawResults.getResults();
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSessions;
	}

	/**
	 * Returns the newest DEFAULT session in any of the states, from any device.
	 */
	public SrmSession getSrmSessionByStates(SessionState[] state) {
		return getSrmSessionByStates(state, -1);
	}

	/**
	 * Passing false for ascending sorts newest first, so queryForFirst returns the most recent
	 * match.
	 */
	public SrmSession getSrmSessionByStates(SessionState[] state, int srmId) {
		SrmSession srmSession = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmSession, Integer> qb = getSrmSessionsByStatesQb(state, srmId, false);
				if(qb==null){
					return null;
				}
				srmSession = qb.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSession;
	}

	/**
	 * Shared list form of the state lookups. The other list overloads only fill in srmId or the
	 * order before calling this one.
	 */
	public ArrayList<SrmSession> getSrmSessionsByStates(SessionState[] state, int srmId, boolean ascending) {
		ArrayList<SrmSession> srmSessions = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmSession, Integer> qb = getSrmSessionsByStatesQb(state, srmId, ascending);
				if(qb==null){
					return null;
				}
				srmSessions = (ArrayList<SrmSession>) qb.query();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSessions;
	}

	/**
	 * Does not take dbLock itself; the wrappers in this class call it inside their own
	 * synchronized block. The result is always limited to DEFAULT sessions.
	 */
	public QueryBuilder<SrmSession, Integer> getSrmSessionsByStatesQb(SessionState[] state, int srmId, boolean ascending) throws SQLException {
		QueryBuilder<SrmSession, Integer> qb = getHelper().getSrmSessionDao().queryBuilder().orderBy("date_added", ascending);
		Where<SrmSession, Integer> w = qb.where();
		// The first state is added with a bare eq. Each later state is joined with or(), so states
		// {A, B, C} add three eq terms linked by two or() calls.
		if(state.length>=1){
			w.eq("state", state[0].mState);
		}
		for(int i=1; i<state.length; i++){
			w.or();
			w.eq("state", state[i].mState);
		}

		// A negative srmId is the way callers ask for no device filter.
		if(srmId>=0){
			w.and().eq("srm_id", srmId);
		}
		// CALIBRATION and DOWNLOAD_ALL sessions never come back from these state lookups;
		// calibration sessions have their own query.
		w.and().eq("session_type", SessionType.DEFAULT.mType);
		qb.setWhere(w);
		return qb;
	}

	/**
	 * Returns calibration sessions in the INITIALIZED, TIME_SYNCED or FINISHED state, newest
	 * first.
	 */
	public ArrayList<SrmSession> getSrmSessionsForCalibration() {
		ArrayList<SrmSession> srmSessions = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmSession, Integer> qb = getHelper().getSrmSessionDao().queryBuilder().orderBy("date_added", false);
				Where<SrmSession, Integer> w = qb.where();

				w.eq("state", SessionState.INITIALIZED.mState);
				w.or().eq("state", SessionState.TIME_SYNCED.mState);
				w.or().eq("state", SessionState.FINISHED.mState);

				// The type term is appended after the three state terms.
				w.and().eq("session_type", SessionType.CALIBRATION.mType);
				srmSessions = (ArrayList<SrmSession>) qb.query();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSessions;
	}

	/**
	 * Removes every DOWNLOAD_ALL session in one statement. The recordings of those sessions are
	 * not deleted here.
	 */
	public void deleteDownloadAllSessions(){
		synchronized (dbLock) {
			try {
				DeleteBuilder<SrmSession, Integer> qb = getHelper().getSrmSessionDao().deleteBuilder();
				qb.where().eq("session_type", SessionType.DOWNLOAD_ALL.mType);
				qb.delete();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up a session by its primary key and returns null if it is absent or the query fails.
	 */
	public SrmSession getSrmSession(int id) {
		SrmSession srmSession = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmSession, Integer> qb = getHelper().getSrmSessionDao().queryBuilder();
				qb.where().eq("id", id);
				srmSession = qb.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSession;
	}

	/**
	 * A handle value only identifies a session together with its device, so both columns must
	 * match.
	 */
	public SrmSession getSrmSessionByHandleId(int handleId, int srmId) {
		SrmSession srmSession = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmSession, Integer> qb = getHelper().getSrmSessionDao().queryBuilder();
				qb.where().eq("srm_handle", handleId).and().eq("srm_id", srmId);
				srmSession = qb.queryForFirst();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSession;
	}

	/**
	 * Returns all sessions of every type for one device, oldest first.
	 */
	public ArrayList<SrmSession> getSrmSessionsBySrmId(final int srmId) {
		ArrayList<SrmSession> srmSessions = null;
		synchronized (dbLock) {
			try {
				srmSessions = (ArrayList<SrmSession>) getHelper().getSrmSessionDao().queryBuilder().orderBy("date_added", true).where().eq("srm_id", srmId).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmSessions;
	}

	/**
	 * Returns true only if exactly one row was removed. A missing id gives 0 rows and false.
	 */
	public boolean deleteSrmSession(int id){
		boolean deleted = false;
		try {
			synchronized (dbLock) {
				DeleteBuilder<SrmSession, Integer> deleteBuilder = getHelper().getSrmSessionDao().deleteBuilder();
				deleteBuilder.where().eq("id", id);
				if(deleteBuilder.delete()==1){
					deleted = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleted;
	}


	/**
	 * Uses the same create-or-update rule as the other save methods, keyed on a negative id.
	 */
	public boolean saveSrmRecording(final SrmRecording recording){
		boolean saved = false;

		if(recording!=null){
			synchronized (dbLock) {
				try {
					boolean doCreate = (recording.getId()<0);
					saved = doCreate ? ( 1 == getHelper().getSrmRecordingDao().create(recording)) : ( 1 == getHelper().getSrmRecordingDao().update(recording));

					Log.d(TAG, "Saved SRM recording: "+recording.getId());	//$NON-NLS-1$
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}        
		return saved;
	}

	/**
	 * The ordering has no effect, because the primary key matches at most one row.
	 */
	public SrmRecording getSrmRecording(int id) {
		SrmRecording srmRecording = null;
		synchronized (dbLock) {
			try {
				srmRecording = (SrmRecording) getHelper().getSrmRecordingDao().queryBuilder().orderBy("date_added", true).where().eq("id", id).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmRecording;
	}

	/**
	 * Descending date_added plus queryForFirst returns the session's most recently added
	 * recording, or null if it has none.
	 */
	public SrmRecording getLastSrmRecording(int sessionId) {
		SrmRecording srmRecording = null;
		synchronized (dbLock) {
			try {
				srmRecording = (SrmRecording) getHelper().getSrmRecordingDao().queryBuilder().orderBy("date_added", false).where().eq("session_id", sessionId).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmRecording;
	}

	/**
	 * Returns all of the session's recordings, oldest first.
	 */
	public ArrayList<SrmRecording> getSrmRecordings(int sessionId) {
		ArrayList<SrmRecording> srmRecordings = null;
		synchronized (dbLock) {
			try {
				srmRecordings = (ArrayList<SrmRecording>) getHelper().getSrmRecordingDao().queryBuilder().orderBy("date_added", true).where().eq("session_id", sessionId).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmRecordings;
	}
	
	/**
	 * Finds VIDEO recordings that have no thumbnail path, newest first, across all sessions.
	 */
	public ArrayList<SrmRecording> getSrmRecordingsWithoutThumb() {
		ArrayList<SrmRecording> srmRecordings = null;
		synchronized (dbLock) {
			try {
				srmRecordings = (ArrayList<SrmRecording>) getHelper().getSrmRecordingDao().queryBuilder()
						.orderBy("date_added", false).where()
						.isNull("file_path_thumb")
						.and().eq("recording_ty[e", RecordingType.VIDEO.mType)
						.query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmRecordings;
	}
	
	/**
	 * Counts rather than loads the rows. Both a failure and a real count of zero return 0, so
	 * callers cannot tell the two apart.
	 */
	public long getNumSrmRecordingsByStates(int sessionId, RecordingState... state) {
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmRecording, Integer> qb = getSrmRecordingsByTypeAndStatesQb(sessionId, null, state, true);
				if(qb==null){
					return 0;
				}
				return qb.countOf();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * With no type filter, recordings of every type in the given states are returned, oldest
	 * first.
	 */
	public ArrayList<SrmRecording> getSrmRecordingsByStates(int sessionId, RecordingState... state) {
		return getSrmRecordingsByTypeAndStates(sessionId, null, state, true);
	}

	/**
	 * Same as above, but also restricted to one recording type.
	 */
	public ArrayList<SrmRecording> getSrmRecordingsByStates(int sessionId, RecordingType recordingType, RecordingState... state) {
		return getSrmRecordingsByTypeAndStates(sessionId, recordingType, state, true);
	}		

	/**
	 * Runs the shared builder and loads the full rows. It returns null on failure, as opposed to
	 * an empty list.
	 */
	public ArrayList<SrmRecording> getSrmRecordingsByTypeAndStates(int sessionId, RecordingType recordingType, RecordingState[] state, boolean ascending) {
		ArrayList<SrmRecording> srmRecordings = null;
		synchronized (dbLock) {
			try {
				QueryBuilder<SrmRecording, Integer> qb =getSrmRecordingsByTypeAndStatesQb(sessionId, recordingType, state, ascending);
				if(qb==null){
					return null;
				}

				srmRecordings = (ArrayList<SrmRecording>) qb.query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return srmRecordings;
	}

	/**
	 * Like the session builder, it does not lock, and it relies on callers holding dbLock.
	 */
	private QueryBuilder<SrmRecording, Integer> getSrmRecordingsByTypeAndStatesQb(int sessionId, RecordingType recordingType,RecordingState[] state, boolean ascending) throws SQLException {

		QueryBuilder<SrmRecording, Integer> qb = getHelper().getSrmRecordingDao().queryBuilder().orderBy("date_added", ascending);
		Where<SrmRecording, Integer> w = qb.where();

		if(state.length>=1){
			w.eq("state", state[0].mState);
		}
		for(int i=1; i<state.length; i++){
			w.or();
			w.eq("state", state[i].mState);
		}
		// The session filter is appended after the chained state terms.
		w.and().eq("session_id", sessionId);

		// A null type leaves recordings of all types in the result.
		if(recordingType!=null){
			w.and().eq("recording_ty[e", recordingType.mType);
		}
		qb.setWhere(w);
		return qb;
	}
	
	/**
	 * Counts every recording in the session, whatever its state or type. The ordering does not
	 * change the count.
	 */
	public long getNumSrmRecordings(int sessionId) {
		long numRecordings = 0;
		synchronized (dbLock) {
			try {
				numRecordings = getHelper().getSrmRecordingDao().queryBuilder().orderBy("date_added", true).
						where().eq("session_id", sessionId).countOf();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return numRecordings;
	}

	/**
	 * Returns true only when exactly one row was removed.
	 */
	public boolean deleteSrmRecording(int id){
		boolean deleted = false;
		try {

			synchronized (dbLock) {
				DeleteBuilder<SrmRecording, Integer> deleteBuilder = getHelper().getSrmRecordingDao().deleteBuilder();
				deleteBuilder.where().eq("id", id);
				int numRemoved = deleteBuilder.delete();

				if(numRemoved==1){
					deleted = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Wipes every key in the app's default shared preferences. The database is not touched,
	 * although the call still runs under dbLock.
	 */
	public void clearUserPreferences(){
		synchronized (dbLock) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();

			editor.clear();

			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so it returns without reporting whether the write succeeded.
			editor.apply();
		}
	}
}
