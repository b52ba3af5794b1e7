package com.brimelin.srmapp.download.types;

/**
 * Outcome of receiving and writing download data, from not started through completion with or
 * without lost packets to errors.
 */
public enum WriteDataState {
	/** Data has not been received yet. */
	NOT_STARTED,
	/** Data has successfully been received and written. */
	SUCCESS,
	/** Data has been completely received. */
	COMPLETED,
	/** Data has successfully been received, but some packets have been lost and no longer correct */
	COMPLETED_WITH_LOST_PACKETS,
	/** An IO error occurred at the SRM side while writing the file. */
	IO_FILE_ERROR,
	/** Request has gone out of bounds. */
	OUT_OF_BOUNDS_ERROR,
	/** Request was corrupted or unable to be parsed. */
	UNSPECIFIED_ERROR
}
