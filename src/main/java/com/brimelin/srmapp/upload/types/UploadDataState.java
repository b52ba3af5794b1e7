/*
 * Enumerates six states: not started, success, completed and three error kinds.
 */
package com.brimelin.srmapp.upload.types;

public enum UploadDataState {
    NOT_STARTED,
    SUCCESS,
    COMPLETED,
    IO_FILE_ERROR,
    OUT_OF_BOUNDS_ERROR,
    UNSPECIFIED_ERROR;
}
