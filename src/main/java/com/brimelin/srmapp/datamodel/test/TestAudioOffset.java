/*
 * ORMLite entity for the test_audio_offset table, holding one audio offset linked to a calibration
 * row through its id; TestDatabaseManager saves these rows and queries them by calibration id.
 */
package com.brimelin.srmapp.datamodel.test;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "test_audio_offset")
public class TestAudioOffset {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CALIBRATION_ID = "calibration_id";
    public static final String COLUMN_AUDIO_OFFSET = "audio_offset";

    /**
     * Assigned by the database on insert and 0 until then, which TestDatabaseManager treats as
     * unsaved.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;
    @DatabaseField(columnName = COLUMN_CALIBRATION_ID)
    private int calibrationId;
    /**
     * Boxed so the column can hold null when no offset was set.
     */
    @DatabaseField(columnName = COLUMN_AUDIO_OFFSET)
    private Double audioOffset;

    public TestAudioOffset() {
    }

    public int getId() {
        return id;
    }

    public int getCalibrationId() {
        return calibrationId;
    }

    public void setCalibrationId(int calibrationId) {
        this.calibrationId = calibrationId;
    }

    public Double getAudioOffset() {
        return audioOffset;
    }

    public void setAudioOffset(Double audioOffset) {
        this.audioOffset = audioOffset;
    }
}
