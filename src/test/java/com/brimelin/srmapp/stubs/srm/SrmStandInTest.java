package com.brimelin.srmapp.stubs.srm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.brimelin.srmapp.audio.encoder.OpusToWav;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.ble.BleDevice;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.ble.adapter.BlePropertyListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSegmentListenerAdapter;
import com.brimelin.srmapp.ble.adapter.BleSessionListenerAdapter;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.download.AudioSegment;
import com.brimelin.srmapp.download.DownloadAudioClient;
import com.brimelin.srmapp.download.DownloadAudioListener;
import com.brimelin.srmapp.download.types.DownloadErrorType;
import com.brimelin.srmapp.download.types.WriteDataState;
import com.brimelin.srmapp.utils.BatteryUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's BLE controller connects to the SRM stand-in, reads the properties the settings show,
 * records a session and downloads one segment of it over the stand-in's TCP server, and OpusToWav
 * turns the segment into a WAV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SrmStandInTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        SrmStandIn.uninstall();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void connectReadPropertiesRecordAndDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SrmStandIn srm = SrmStandIn.install(app);

        // Scan: BleScanner finds the SRM with its device id and battery level
        BleScanner scanner = BleScanner.getInstance(app);
        scanner.startScan(true, 0, false, false);
        idle(1000);
        assertEquals(1, scanner.getAllDevices().size());
        BleDevice device = scanner.getAllDevices().get(0);
        assertEquals(srm.getDeviceId(), device.getDeviceId());
        assertEquals("SRM 4711", device.getName());

        // Connect BleController
        BleManager ble = BleManager.getInstance(app);
        Map<String, Object> seen = new HashMap<>();
        ble.registerPropertyListener(new BlePropertyListenerAdapter() {
            @Override public void onBleGetDeviceNameSuccess(String name) { seen.put("name", name); }
            @Override public void onBleGetSerialNumberSuccess(String serial) { seen.put("serial", serial); }
            @Override public void onBleGetFirmwareVersionSuccess(String firmware) { seen.put("firmware", firmware); }
            @Override public void onGetRemainingBatTime(int minutes) { seen.put("batteryMinutes", minutes); }
            @Override public void onGetMultiUserMode(boolean multiUser) { seen.put("multiUser", multiUser); }
        });
        assertTrue(ble.connectGattUI(device));
        idle(3000);
        assertEquals(BleConnectionState.CONNECTED, ble.getBleState());

        ble.requestStateAndProperties(1320);
        idle(1000);
        assertTrue(ble.wasRetrievingPropertiesSuccessful());
        assertEquals("SRM 4711", seen.get("name"));
        assertEquals("SRM00471100", seen.get("serial"));
        assertEquals("1.4-1320", seen.get("firmware"));
        assertEquals(80 * 144000 / 60000, seen.get("batteryMinutes"));
        assertEquals(Boolean.FALSE, seen.get("multiUser"));
        assertEquals(BleDeviceState.IDLE, ble.getBleDeviceState());
        String batteryText = BatteryUtils.getRemainingBatteryText(app, device.getBatteryLevel());
        assertNotNull(batteryText);

        // Renaming changes what later reads show
        ble.requestSetName("Studio");
        ble.requestDeviceName();
        idle(500);
        assertEquals("Studio", seen.get("name"));
        assertEquals("Studio", srm.getName());

        // Record: start recording, open a session, 2 s of sound, close it
        int[] handle = {0};
        ble.registerSessionListener(new BleSessionListenerAdapter() {
            @Override public void onBleOpenSessionSuccess(int numSessions, int sessionHandle, int code) { handle[0] = sessionHandle; }
        });
        ble.requestStartRecording();
        idle(200);
        long openMs = SystemClock.elapsedRealtime();
        ble.requestOpenSession();
        idle(2000);
        assertTrue(handle[0] > 0);
        assertEquals(BleDeviceState.RECORDING, srm.getState());
        long closeMs = SystemClock.elapsedRealtime();
        ble.requestCloseSession(handle[0], -1);
        ble.requestStopRecording();
        idle(200);

        // Segment time and offset over BLE, then the download over TCP
        long[] segment = new long[4];
        CountDownLatch offsetSet = new CountDownLatch(1);
        ble.registerSegmentListener(new BleSegmentListenerAdapter() {
            @Override public void onBleSetSegmentTimeSuccess(long start, long end, long offset, long size) {
                segment[0] = start; segment[1] = end; segment[2] = offset; segment[3] = size;
            }
            @Override public void onBleSetSegmentOffsetSuccess() { offsetSet.countDown(); }
        });
        ble.requestSetSegmentTime(handle[0], openMs + 500, closeMs - 500);
        idle(200);
        assertTrue(segment[3] > 0);

        File opus = mFolder.newFile("segment.opus");
        CountDownLatch done = new CountDownLatch(1);
        WriteDataState[] result = new WriteDataState[1];
        DownloadAudioClient client = new DownloadAudioClient(null, new DownloadAudioListener() {
            @Override public void onDataReceived(long bytes, WriteDataState state) {
                if (state != WriteDataState.SUCCESS) { result[0] = state; done.countDown(); }
            }
            @Override public void onDownloadAudioError(DownloadErrorType type, String message) {
                result[0] = null; done.countDown();
            }
        });
        client.addSegment(new AudioSegment(null, segment[0], segment[1], segment[2], segment[3], opus));
        client.setBytesToDownload(segment[3]);
        ble.requestSetSegmentOffset(segment[2], segment[3]);
        idle(200);
        assertTrue(offsetSet.await(1, TimeUnit.SECONDS));
        assertTrue(client.start());
        assertTrue("download did not finish", done.await(20, TimeUnit.SECONDS));
        assertEquals(WriteDataState.COMPLETED, result[0]);

        byte[] stored = srm.getSessionAudio(handle[0]);
        byte[] downloaded = Files.readAllBytes(opus.toPath());
        assertArrayEquals(Arrays.copyOf(stored, (int) segment[3]), downloaded);

        // OpusToWav decodes the segment into a WAV holding the tone
        File wav = mFolder.newFile("segment.wav");
        OpusToWav.DecoderType type = srm.storesBarePackets() ? OpusToWav.DecoderType.CUSTOM : OpusToWav.DecoderType.DEFAULT;
        assertTrue(new OpusToWav(null, type, EncodingType.OPUS_TO_WAV, null).execute(opus, wav));
        byte[] pcm = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(pcm, 0, 4, "US-ASCII"));
        assertTrue("WAV too short: " + pcm.length, pcm.length > 44 + 2 * 48000);
        int peak = 0;
        for (int i = 44; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        assertTrue("decoded audio is silent", peak > 1000);
    }
}
