package com.brimelin.srmapp.download.types;

/**
 * This enum is used to indicate what type of errors are thrown.
 */
public enum DownloadErrorType {
    /** No data has been found. */
    NO_DATA,
    /** The download has not been completed. */
    DATA_INCOMPLETE,
    /** Connection cannot initialize or connection is lost. */
    CONNECTION_ERROR,
    /** Error while writing to file system. */
    IO_FILE_ERROR,
    /** Unexpected error happened while downloading. */
    IO_DOWNLOAD_ERROR,
    /** Unspecified socket error. */
    SOCKET_ERROR,
    /** Failed to close input or output stream. */
    CLOSING_ERROR
}
