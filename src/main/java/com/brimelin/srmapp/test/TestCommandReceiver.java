/*
 * Turns a broadcast's "cmd" extra of the form "name/param/param" into a test command for
 * TestController. Example: "audio.offset/12/1000/2000" becomes AUDIO_OFFSET with
 * ["12","1000","2000"], and "rec.start" becomes START_RECORDING with an empty array.
 */
package com.brimelin.srmapp.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public class TestCommandReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			final String cmd = intent.getStringExtra("cmd");
			TestController controller = TestController.getInstance(context);
			if (cmd != null && controller != null)
			{
				// split drops trailing empty strings, so "/" alone yields an empty array. The
				// length check covers that case.
				String[] parts = cmd.split("/");
				if (parts.length > 0)
				{
					String command = parts[0];
					String[] parameters = new String[0];
					if (parts.length > 1)
					{
						parameters = Arrays.copyOfRange(parts, 1, parts.length);
					}

					final BleTestCommand type = BleTestCommand.getType(command);

					// Unknown names map to NONE and are dropped silently.
					if (type != BleTestCommand.NONE)
					{
						controller.receivedTestCommand(type, parameters);
					}
				}
			}
		}
	}
}
