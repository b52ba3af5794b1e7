package com.brimelin.srmapp.datamodel.database;

public class DatabaseConfig {
	
	public static final int DATABASE_VERSION_LATEST = 19;
	public static final int DATABASE_VERSION_19 = 19; //Added SRM multi user field to database
	public static final int DATABASE_VERSION_18 = 18; //Added session master field to database
	public static final int DATABASE_VERSION_17 = 17; //Added SRM remaining time to database
	public static final int DATABASE_VERSION_16 = 16; //Added recording camera type to database
	public static final int DATABASE_VERSION_15 = 15; //Added session location
	public static final int DATABASE_VERSION_14 = 14;
	public static final int DATABASE_VERSION_13 = 13;
	public static final int DATABASE_VERSION_12 = 12;
	public static final int DATABASE_VERSION_11 = 11;
	public static final int DATABASE_VERSION_10 = 10;
	public static final int DATABASE_VERSION_9 = 9;
	public static final int DATABASE_VERSION_8 = 8;
	public static final int DATABASE_VERSION_7 = 7;
	public static final int DATABASE_VERSION_6 = 6;
	public static final int DATABASE_VERSION_5 = 5;
	public static final int DATABASE_VERSION_4 = 4;
	public static final int DATABASE_VERSION_3 = 3;
	public static final int DATABASE_VERSION_2 = 2;
	public static final int DATABASE_VERSION_1 = 1;
	
	
	
	/**
	 * Table names.
	 */
	public static final String TABLE_SRM_DEVICE = "srm_device";
	public static final String TABLE_SRM_SESSION = "srm_session";
	public static final String TABLE_SRM_RECORDING = "srm_recording";
}
