/*
 * Process-wide access point to the test database: one shared instance wraps a TestDatabaseHelper
 * built from the application context, and every read, write and clear runs in a block synchronized
 * on the static dbLock. Saves insert or update a row depending on whether its id has been
 * assigned, and queries return ArrayLists, or null when the query throws.
 */
package com.brimelin.srmapp.datamodel.test;

import android.content.Context;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;

public class TestDatabaseManager {
    public static final String TAG = TestDatabaseManager.class.getSimpleName();
    /**
     * Static lock shared by all callers; an empty array is enough because only its monitor is
     * used.
     */
    public static final Object[] dbLock = new Object[0];

    private static TestDatabaseManager instance = null;
    private final Context context;
    private final TestDatabaseHelper helper;

    public static synchronized TestDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new TestDatabaseManager(context);
        }
        return instance;
    }

    private TestDatabaseManager(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // holding on to an activity.
        this.context = context.getApplicationContext();
        this.helper = new TestDatabaseHelper(this.context);
    }

    private TestDatabaseHelper getHelper() {
        return this.helper;
    }

    public void clearAllData() {
        synchronized (dbLock) {
            getHelper().clearAllData();
        }
    }

    /**
     * Returns true only when exactly one row was created or updated; a null argument or an
     * SQLException gives false. Example: a new TestCalibration has id 0, so create runs and the
     * database assigns its id.
     */
    public boolean saveCalibrationTest(TestCalibration calibration) {
        boolean result = false;
        if (calibration != null) {
            synchronized (dbLock) {
                try {
                    if (calibration.getId() <= 0) {
                        result = getHelper().getTestCalibrationDao().create(calibration) == 1;
                    } else {
                        result = getHelper().getTestCalibrationDao().update(calibration) == 1;
                    }
                    Log.d(TAG, "Saved calibration test: " + calibration.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public ArrayList<TestCalibration> getCalibrationTests() {
        synchronized (dbLock) {
            try {
                // Reads every calibration row, with no filter or ordering.
                ArrayList<TestCalibration> tests = (ArrayList<TestCalibration>) getHelper().getTestCalibrationDao().queryBuilder().query();
                return tests;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean saveAudioOffsetTest(TestAudioOffset audioOffsetTest) {
        boolean result = false;
        if (audioOffsetTest != null) {
            synchronized (dbLock) {
                try {
                    if (audioOffsetTest.getId() <= 0) {
                        result = getHelper().getTestAudioOffsetDao().create(audioOffsetTest) == 1;
                    } else {
                        result = getHelper().getTestAudioOffsetDao().update(audioOffsetTest) == 1;
                    }
                    Log.d(TAG, "Saved audio offset test: " + audioOffsetTest.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public ArrayList<TestAudioOffset> getAudioOffsetTests(int calibrationId) {
        synchronized (dbLock) {
            try {
                // Only rows whose calibration_id equals the argument are returned; an id with no
                // rows gives an empty list, not null.
                ArrayList<TestAudioOffset> tests = (ArrayList<TestAudioOffset>) getHelper().getTestAudioOffsetDao().queryBuilder().where().eq(TestAudioOffset.COLUMN_CALIBRATION_ID, calibrationId).query();
                return tests;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
