package com.brimelin.srmapp.wifi;

/**
 * The SRM's address on its own Wi-Fi network. The host and port come from the system properties
 * srm.host and srm.port when set (runs and tests point them at 127.0.0.1), else the SRM's own.
 */
public class WifiConfig {

	public static final String SRM_IP = System.getProperty("srm.host", "192.168.1.1");
	public static final int SRM_PORT = Integer.getInteger("srm.port", 8888);
	public static final int READ_BUFFER_SIZE = 22400;

}
