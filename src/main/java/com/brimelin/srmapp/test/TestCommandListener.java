package com.brimelin.srmapp.test;

public interface TestCommandListener
{
	/**
	 * Returns true if the test command was successfully handled
	 */
	boolean onTestCommandReceivedSuccess(BleTestCommand command, String[] parameters);
}
