/*
 * Checks that a command string broadcast inside the app package reaches TestController. broadcast
 * puts the command in the "cmd" extra and drains the main looper, so the receiver has run before
 * anything is asserted. The controller is activated first. One command changes a stored preference
 * directly. The other reaches a registered listener, along with the text after the slash as its
 * parameters.
 */
package com.brimelin.srmapp.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A test command broadcast to TestCommandReceiver reaches TestController, which runs it or hands
 * it to the screen that listens.
 */
@RunWith(RobolectricTestRunner.class)
public class TestCommandReceiverTest {

    private static void broadcast(Context context, String cmd) {
        context.sendBroadcast(new Intent("com.brimelin.srmapp.TEST_COMMAND")
                .setPackage(context.getPackageName()).putExtra("cmd", cmd));
        // Robolectric queues the broadcast on the paused main looper; without idling, the receiver
        // would not yet have run when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastCommandsReachTestController() {
        Context context = RuntimeEnvironment.getApplication();
        TestController controller = TestController.getInstance(context);
        controller.activate();

        // Run by the controller: the calibration offset is set
        broadcast(context, "cal.offset/42");
        assertEquals(Integer.valueOf(42), PrefUtils.getAudioOffsetInMs(context, CameraType.BACK_CAMERA, null));

        // Handed to the listening screen, with its parameters
        final List<BleTestCommand> received = new ArrayList<>();
        final List<String[]> parameters = new ArrayList<>();
        // Records every command and parameter array it is given, so the test can check that
        // exactly one call arrived.
        TestCommandListener listener = (command, params) -> {
            received.add(command);
            parameters.add(params);
            return true;
        };
        controller.registerTestCommandListener(listener);
        broadcast(context, "rec.start/now");
        controller.unregisterTestCommandListener(listener);

        assertEquals(1, received.size());
        assertEquals(BleTestCommand.START_RECORDING, received.get(0));
        // "rec.start/now" is split at the slash: "rec.start" selects START_RECORDING and "now"
        // becomes the single parameter.
        assertArrayEquals(new String[]{"now"}, parameters.get(0));
        controller.deactivate();
    }
}
