/*
 * SQLite open helper for a separate test database with the calibration and audio offset tables. On
 * first open it creates both tables, and on any version change it drops and recreates them, which
 * discards all rows. It also clears both tables on demand, and it builds one DAO per entity on
 * first use and caches it for TestDatabaseManager.
 */
package com.brimelin.srmapp.datamodel.test;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class TestDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String TAG = TestDatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "com.brimelin.srmapp.database.test";
    /**
     * Changing this number makes onUpgrade run, which empties both tables on existing installs.
     */
    private static final int DATABASE_VERSION = 4;

    private Dao<TestCalibration, Integer> testCalibrationDao = null;
    private Dao<TestAudioOffset, Integer> testAudioOffsetDao = null;

    public TestDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The tables are dropped first so they are rebuilt from the current entity fields;
        // createTableIfNotExists on its own would keep the old schema.
        dropTables();
        createTables();
    }

    private void dropTables() {
        try {
            // The true flag ignores errors, so a table that does not exist does not stop the
            // second drop.
            TableUtils.dropTable(connectionSource, TestCalibration.class, true);
            TableUtils.dropTable(connectionSource, TestAudioOffset.class, true);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating table.", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Error while creating table.", e);
            e.printStackTrace();
        }
    }

    private void createTables() {
        try {
            TableUtils.createTableIfNotExists(connectionSource, TestCalibration.class);
            TableUtils.createTableIfNotExists(connectionSource, TestAudioOffset.class);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating table.", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Error while creating table.", e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row from both tables but keeps the tables and their schema; any failure is
     * rethrown unchecked.
     */
    public void clearAllData() {
        try {
            TableUtils.clearTable(connectionSource, TestCalibration.class);
            TableUtils.clearTable(connectionSource, TestAudioOffset.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Built once and cached; if getDao throws, the field stays null, null is returned, and the
     * next call tries again.
     */
    public Dao<TestCalibration, Integer> getTestCalibrationDao() {
        if (testCalibrationDao == null) {
            try {
                testCalibrationDao = getDao(TestCalibration.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return testCalibrationDao;
    }

    public Dao<TestAudioOffset, Integer> getTestAudioOffsetDao() {
        if (testAudioOffsetDao == null) {
            try {
                testAudioOffsetDao = getDao(TestAudioOffset.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return testAudioOffsetDao;
    }
}
