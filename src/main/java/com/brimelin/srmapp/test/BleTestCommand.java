/*
 * Maps text commands to test command constants, each carrying a description for help output.
 * getType compares the input exactly and case-sensitively against each constant's command string
 * in declaration order, and returns the first match or NONE when nothing matches. NONE and
 * SEND_SPIKE_DIFF both use an empty string, so getType("") always returns NONE because it is
 * declared first. A null input matches nothing, since String.equals(null) is false, and also gives
 * NONE.
 */
package com.brimelin.srmapp.test;

public enum BleTestCommand
{
	/**
	 * Entries down to IDLE have empty descriptions. Entries from HELP onward pair a command string
	 * with a description.
	 */
	NONE								("", ""),
	INVALID_COMMAND                     ("Invalid command", ""),
    SEND_PROMPT							("srm:>", ""),
	SEND_OK                             ("ok", ""),
	SEND_ERROR              	    	("error", ""),
	SEND_SPIKE_DIFF                     ("", ""),
	IDLE								("idle", ""),

	HELP								("help", "This help"),

	GET_VERSION							("sys.version", "App version"),
	GET_BUILD							("sys.build", "App build"),
	GET_TARGET							("sys.target", "App OS"),

	/**
	 * EXIT and DISCONNECT_MDI share a description but have different command strings, so each is
	 * matched on its own.
	 */
	EXIT								("exit", "Disconnect MDI"),
	DISCONNECT_MDI						("mdi.dc", "Disconnect MDI"),

	SYS_RESET							("sys.reset", "Reset App"),
	SYS_RESTART							("sys.restart", "Restart App"),

	BLE_LIST							("ble.list", "List BLE devices"),
	BLE_SCAN							("ble.scan", "Start/Stop BLE scanning"),
	BLE_CONNECTED						("ble.connected", "Is BLE connected"),

	COMMAND_TO_SRM						("srm.cmd", "Pass command to SRM"),
	SRM_NAME							("srm.name", "Connect to SRM"),
	SRM_CONNECT							("srm.connect", "Connect and sync with SRM"),
	SRM_SESSION							("srm.session", "Set session"),
	DISCONNECT_SRM						("srm.dc", "Disconnect SRM"),

	OPEN_RECORD_SCREEN					("scr.rec", "Open record screen"),
	OPEN_CONNECTION_SCREEN				("scr.con", "Open connection screen"),
	OPEN_GALLERY_SCREEN					("scr.gal", "Open gallery"),

	START_RECORDING						("rec.start", "Start recording"),
	RECORD_ID							("rec.id", "Get recording ID"),
	STOP_RECORDING						("rec.stop", "Stop recording"),

	CONNECT_SYNC						("sync.connect", "Connect BLE to sync"),
    CONNECT_WIFI						("sync.connectwifi", "Connect WiFi to sync"),
    SYNC_AUDIO							("sync.start", "Start syncing"),
	AUDIO_OFFSET						("audio.offset", "Get audio offset"),
	AUDIO_OFFSET_Q						("audio.offset.q", "Get audio offset with quality"),

	CALIBRATION_OFFSET					("cal.offset", "Get/Set calibration offset");

	public String mCommand;
	public String mDescription;

	BleTestCommand(String command, String description)
	{
		mCommand = command;
		mDescription = description;
	}

	/**
	 * Example: getType("sys.build") returns GET_BUILD, while "SYS.BUILD", "sys.build " and null
	 * all return NONE.
	 */
	public static BleTestCommand getType(String type)
	{
		BleTestCommand cmd = NONE;
		for(BleTestCommand command : values())
		{
			if (command.mCommand.equals(type))
			{
				cmd = command;
				break;
			}
		}
		return cmd;
	}
}
