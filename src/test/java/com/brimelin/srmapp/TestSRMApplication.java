package com.brimelin.srmapp;

import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.ble.BleManager;
import com.brimelin.srmapp.ble.BleScanner;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.test.TestDatabaseManager;
import com.brimelin.srmapp.download.DownloadAudioManager;
import com.brimelin.srmapp.recording.ThumbnailManager;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.test.BleTestController;
import com.brimelin.srmapp.test.TestAutomation;
import com.brimelin.srmapp.test.TestController;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application of the tests (robolectric.properties). Every test gets a new application, data
 * folder and Bluetooth adapter, while the app's singletons would keep an earlier test's: they start
 * anew, then the app starts as it does on a phone.
 */
public class TestSRMApplication extends SRMApplication {

    @Override
    public void onCreate() {
        for (Class<?> c : new Class<?>[] {SRMManager.class, BleManager.class, BleScanner.class, BleTestController.class,
                TestController.class, TestAutomation.class, DownloadAudioManager.class, AudioMixerManager.class,
                ThumbnailManager.class}) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TestDatabaseManager.class, "instance", null);
        super.onCreate();
    }
}
