/*
 * Enumerates seven error kinds, from missing or incomplete data to closing failures.
 */
package com.brimelin.srmapp.upload.types;

public enum UploadErrorType {
    NO_DATA,
    DATA_INCOMPLETE,
    CONNECTION_ERROR,
    IO_FILE_ERROR,
    IO_UPLOAD_ERROR,
    SOCKET_ERROR,
    CLOSING_ERROR;
}
