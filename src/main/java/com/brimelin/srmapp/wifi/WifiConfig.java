package com.brimelin.srmapp.wifi;

/**
 * Compile-time constants are inlined into their callers, so changing one means recompiling every
 * user.
 */
public class WifiConfig {

	public static final String SRM_IP = "192.168.1.1";
	public static final int SRM_PORT = 8888;
	public static final int READ_BUFFER_SIZE = 22400;

}
