/*
 * OrmLite open helper for the app database, created at DatabaseConfig.DATABASE_VERSION_LATEST
 * (19). On first creation it builds the device, session and recording tables from their ORM
 * classes. On upgrade it runs ALTER TABLE blocks in ascending version order, one block for each
 * version above oldVersion. Each block logs its own failure and lets later blocks run. The DAO
 * getters create each DAO on first request and cache it, and the upgrade code uses those same
 * getters.
 */
package com.brimelin.srmapp.datamodel.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionType;

@SuppressWarnings({"unchecked", "unused"})
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	public static final String TAG = DatabaseHelper.class.getSimpleName();
	
	// Null until the matching getter first succeeds; if getDao throws, the field stays null and
	// the next call tries again.
	private Dao<SrmDevice, Integer> srmDeviceDao = null;
	private Dao<SrmSession, Integer> srmSessionDao = null;
	private Dao<SrmRecording, Integer> srmRecordingDao = null;
	
	public DatabaseHelper(final Context context) {
		// This name must match the file name DatabaseExporter copies. Raising the version constant
		// makes SQLite call onUpgrade with the stored version.
		super(context, "com.brimelin.srmapp.database", null, DatabaseConfig.DATABASE_VERSION_LATEST);
	}

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
		// createTableIfNotExists leaves existing tables and their rows untouched.
		createTables();
	}

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
		// Each block runs only if oldVersion is below its version. For example, an upgrade from 15
		// to 19 runs the blocks for 16, 17, 18 and 19 and skips 14 and 15.
		if (oldVersion < DatabaseConfig.DATABASE_VERSION_14) {
			Dao<SrmDevice, Integer> deviceDao = getSrmDeviceDao();

			try {
				// If any statement throws, for instance because the column already exists, the
				// rest of this block is skipped while later blocks still run.
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN compat_version TEXT DEFAULT NULL");
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN bootloader_version TEXT DEFAULT NULL");
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN is_recording INTEGER DEFAULT 0");
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_SESSION + " ADD COLUMN is_name_changed INTEGER DEFAULT 1");
				// The default is taken from SessionType.DEFAULT.mType when this statement runs.
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_SESSION + " ADD COLUMN session_type INTEGER DEFAULT " + SessionType.DEFAULT.mType);
			} catch(Exception e) {
				// The error is only logged; onUpgrade returns normally, so the helper still
				// records the new version.
				Log.e(TAG, "Error while running database upgrade for version 14");
			}
		}
        if (oldVersion < DatabaseConfig.DATABASE_VERSION_15) {
            Dao<SrmSession, Integer> sessionDao = getSrmSessionDao();

            try {
                sessionDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_SESSION + " ADD COLUMN latitude DOUBLE DEFAULT 0");
                sessionDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_SESSION + " ADD COLUMN longitude DOUBLE DEFAULT 0");
                sessionDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_SESSION + " ADD COLUMN location TEXT DEFAULT NULL");
            } catch (Exception e) {
                Log.e(TAG, "Error while running database upgrade for version 15");
            }
        }
		if (oldVersion < DatabaseConfig.DATABASE_VERSION_16){
			Dao<SrmRecording, Integer> recordingDao = getSrmRecordingDao();

			try {
				recordingDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_RECORDING + " ADD COLUMN camera_type INTEGER DEFAULT 0");
			} catch (Exception e) {
				Log.e(TAG, "Error while running database upgrade for version 16");
			}
		}
		if (oldVersion < DatabaseConfig.DATABASE_VERSION_17){
			Dao<SrmDevice, Integer> deviceDao = getSrmDeviceDao();

			try {
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN remaining_rec_time LONG DEFAULT 0");
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN remaining_rec_time_unix LONG DEFAULT 0");
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN remaining_bat_time INTEGER DEFAULT 0");
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN remaining_bat_time_unix LONG DEFAULT 0");
			} catch (Exception e) {
				Log.e(TAG, "Error while running database upgrade for version 17");
			}
		}
		if (oldVersion < DatabaseConfig.DATABASE_VERSION_18){
			// executeRaw runs the SQL text as given, so the device DAO can alter the session
			// table.
			Dao<SrmDevice, Integer> deviceDao = getSrmDeviceDao();
			try {
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_SESSION + " ADD COLUMN is_master INTEGER DEFAULT 0");
			} catch (Exception e) {
				Log.e(TAG, "Error while running database upgrade for version 18");
			}
		}
		if (oldVersion < DatabaseConfig.DATABASE_VERSION_19){
			Dao<SrmDevice, Integer> deviceDao = getSrmDeviceDao();
			try {
				deviceDao.executeRaw("ALTER TABLE " + DatabaseConfig.TABLE_SRM_DEVICE + " ADD COLUMN is_multi_user INTEGER DEFAULT 0");
			} catch (Exception e) {
				Log.e(TAG, "Error while running database upgrade for version 19");
			}
		}
    }
	
	// Drops are called with ignoreErrors set to true. An Android SQLException is rethrown as a
	// RuntimeException, while a java.sql.SQLException is only logged.
	private void dropTables() {
		try
		{
			//Drop all tables
			TableUtils.dropTable(connectionSource, SrmDevice.class, true);
			TableUtils.dropTable(connectionSource, SrmSession.class, true);
			TableUtils.dropTable(connectionSource, SrmRecording.class, true);
		}
		catch (SQLException e)
		{
			Log.e(TAG, "Error while creating table.", e);
			throw new RuntimeException(e);
		}
		catch (java.sql.SQLException e)
		{
			Log.e(TAG, "Error while creating table.", e);
			e.printStackTrace();
		}
	}
	
	private void createTables() {
		try
		{
			// Tables are created in the order device, session, recording. An Android SQLException
			// aborts with a RuntimeException; a java.sql.SQLException is only logged.
			TableUtils.createTableIfNotExists(connectionSource, SrmDevice.class);
			TableUtils.createTableIfNotExists(connectionSource, SrmSession.class);
			TableUtils.createTableIfNotExists(connectionSource, SrmRecording.class);
		}
		catch (SQLException e)
		{
			Log.e(TAG, "Error while creating table.", e);
			throw new RuntimeException(e);
		}
		catch (java.sql.SQLException e)
		{
			Log.e(TAG, "Error while creating table.", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears all data from database tables. Does not drop the tables.
	 */
	public void clearAllData() {
		// Any failure is rethrown as a RuntimeException; tables cleared before the failure stay
		// empty.
		try
		{
			TableUtils.clearTable(connectionSource, SrmDevice.class);
			TableUtils.clearTable(connectionSource, SrmSession.class);
			TableUtils.clearTable(connectionSource, SrmRecording.class);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * DAO getters
	 */
	public Dao<SrmDevice, Integer> getSrmDeviceDao() {
		// May return null if getDao failed, so callers such as onUpgrade can get a
		// NullPointerException.
		if (this.srmDeviceDao == null)
		{
			try
			{
				this.srmDeviceDao = getDao(SrmDevice.class);
			}
			catch (java.sql.SQLException e)
			{
				e.printStackTrace();
			}
		}
		return this.srmDeviceDao;
	}
	
	public Dao<SrmSession, Integer> getSrmSessionDao() {
		if (this.srmSessionDao == null)
		{
			try
			{
				this.srmSessionDao = getDao(SrmSession.class);
			}
			catch (java.sql.SQLException e)
			{
				e.printStackTrace();
			}
		}
		return this.srmSessionDao;
	}
	
	public Dao<SrmRecording, Integer> getSrmRecordingDao() {
		if (this.srmRecordingDao == null)
		{
			try
			{
				this.srmRecordingDao = getDao(SrmRecording.class);
			}
			catch (java.sql.SQLException e)
			{
				e.printStackTrace();
			}
		}
		return this.srmRecordingDao;
	}
}
