/*
 * ORMLite entity for the test_calibration table, holding a minimum, maximum, count and threshold
 * of RSSI readings as integer columns. TestDatabaseManager inserts a row when its id is 0 or less
 * and updates it otherwise, and TestAudioOffset rows refer back to it through their calibration
 * id.
 */
package com.brimelin.srmapp.datamodel.test;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "test_calibration")
public class TestCalibration {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MIN_RSSI = "min_rssi";
    public static final String COLUMN_MAX_RSSI = "max_rssi";
    public static final String COLUMN_RSSI_COUNT = "rssi_count";
    public static final String COLUMN_RSSI_THRESHOLD = "rssi_threshold";
    public static final String COLUMN_AUDIO_OFFSET = "audio_offset";

    /**
     * Generated on insert; a new object reads 0 here, so its next save goes to create rather than
     * update.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;
    /**
     * Primitive int columns, so an unset value is stored as 0 rather than null.
     */
    @DatabaseField(columnName = COLUMN_MIN_RSSI)
    private int minRssi;
    @DatabaseField(columnName = COLUMN_MAX_RSSI)
    private int maxRssi;
    @DatabaseField(columnName = COLUMN_RSSI_COUNT)
    private int rssiCount;
    @DatabaseField(columnName = COLUMN_RSSI_THRESHOLD)
    private int rssiThreshold;

    public TestCalibration() {
    }

    public int getId() {
        return id;
    }

    public int getMinRssi() {
        return minRssi;
    }

    public void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    public int getMaxRssi() {
        return maxRssi;
    }

    public void setMaxRssi(int maxRssi) {
        this.maxRssi = maxRssi;
    }

    public int getRssiCount() {
        return rssiCount;
    }

    public void setRssiCount(int rssiCount) {
        this.rssiCount = rssiCount;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    public void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }
}
