/*
 * Fans out device callbacks to registered listeners: an instance implements every BLE listener
 * interface, so the code that talks to the device can report each event to this one object. Each
 * callback captures its arguments, posts a task to the shared main-thread handler and returns at
 * once. When that task runs, it walks the list for the event's category and calls the same method
 * on each listener. The register and unregister pairs edit those lists and may be called from any
 * thread, while listeners always run on the main thread, after the reporting call has returned.
 */
package com.brimelin.srmapp.ble;

import android.os.Handler;
import android.os.Looper;

import com.brimelin.srmapp.ble.listener.BleConnectionStateListener;
import com.brimelin.srmapp.ble.listener.BleFirmwareListener;
import com.brimelin.srmapp.ble.listener.BlePropertyListener;
import com.brimelin.srmapp.ble.listener.BleSegmentListener;
import com.brimelin.srmapp.ble.listener.BleSessionListener;
import com.brimelin.srmapp.ble.listener.BleStateListener;
import com.brimelin.srmapp.ble.listener.BleTestCommandListener;
import com.brimelin.srmapp.ble.types.BleBuildType;
import com.brimelin.srmapp.ble.types.BleConnectionState;
import com.brimelin.srmapp.ble.types.BleDeviceState;
import com.brimelin.srmapp.ble.types.BleError;
import com.brimelin.srmapp.ble.types.BlePropertyListType;
import com.brimelin.srmapp.ble.types.BleStateCommand;
import com.brimelin.srmapp.ble.types.BleTimeSyncType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements all seven listener interfaces, so the reporting side needs a single reference. Each
 * method walks exactly one listener list, and a listener hears only the categories it registered
 * for.
 */
public class BleListenerHelper implements BleConnectionStateListener, BleStateListener, BlePropertyListener,
        BleFirmwareListener, BleSessionListener, BleSegmentListener, BleTestCommandListener {
    public static final String TAG = "BleListenerHelper";
    /**
     * Shared by every instance and bound to the main looper when the class loads, so all dispatch
     * runs on the main thread. Tasks posted from one thread run in posting order: if
     * onBleStartTransferSuccess is reported before onBleStopTransferSuccess, every segment
     * listener sees start first. Because it is public, other code can also post to it, and those
     * tasks queue between these dispatches.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * One list per category; an event reaches only the list for its own interface. The lists are
     * copied on every write, so each dispatch loop walks a snapshot and a listener may register or
     * unregister from inside a callback. Listeners are called in registration order.
     */
    private final List<BleConnectionStateListener> mBleConnStateListeners = new CopyOnWriteArrayList<>();
    private final List<BleStateListener> mBleStateListeners = new CopyOnWriteArrayList<>();
    private final List<BlePropertyListener> mBlePropertyListeners = new CopyOnWriteArrayList<>();
    private final List<BleFirmwareListener> mBleFirmwareListeners = new CopyOnWriteArrayList<>();
    private final List<BleSessionListener> mBleSessionListeners = new CopyOnWriteArrayList<>();
    private final List<BleSegmentListener> mBleSegmentListeners = new CopyOnWriteArrayList<>();
    private final List<BleTestCommandListener> mBleTestCommandListeners = new CopyOnWriteArrayList<>();

    /**
     * The four longs are captured unchanged and unchecked. A segment listener sees exactly the
     * totals, times and size that the reporting side gave, even if endTime precedes startTime.
     */
    @Override
    public void onBleGetSegmentsSuccess(final long totalSizeInBytes, final long startTime, final long endTime, final long sizeInBytes) {
        // post only queues the task, so this method returns before any listener runs and the
        // reporting thread never waits on listener work. Every callback below follows this same
        // post-then-loop pattern.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the task runs, not when the event was reported. A segment
                // listener registered in that gap still gets this event, and one unregistered in
                // the gap does not.
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    // If a listener throws, the exception leaves run() on the main thread, and
                    // listeners after it in the list miss this event.
                    listener.onBleGetSegmentsSuccess(totalSizeInBytes, startTime, endTime, sizeInBytes);
                }
            }
        });
    }

    /**
     * No error detail travels with this failure, unlike onBleSetSegmentTimeFailed and
     * onBleSetSegmentOffsetFailed, which each pass a BleError.
     */
    @Override
    public void onBleGetSegmentsFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleGetSegmentsFailed();
                }
            }
        });
    }

    /**
     * All four arguments are long, so the order startTime, endTime, offset, sizeInBytes must match
     * the listener method's parameters by position alone. A swap here would still compile and
     * would hand listeners the wrong values.
     */
    @Override
    public void onBleSetSegmentTimeSuccess(final long startTime, final long endTime, final long offset, final long sizeInBytes) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleSetSegmentTimeSuccess(startTime, endTime, offset, sizeInBytes);
                }
            }
        });
    }

    /**
     * The same BleError instance reaches each segment listener in turn, in registration order.
     */
    @Override
    public void onBleSetSegmentTimeFailed(final BleError bleError) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleSetSegmentTimeFailed(bleError);
                }
            }
        });
    }

    /**
     * Success carries no values, so the offset that was applied is not repeated to listeners.
     */
    @Override
    public void onBleSetSegmentOffsetSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleSetSegmentOffsetSuccess();
                }
            }
        });
    }

    @Override
    public void onBleSetSegmentOffsetFailed(final BleError bleError) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleSetSegmentOffsetFailed(bleError);
                }
            }
        });
    }

    /**
     * totalSizeInBytes is the only value this completion event hands to listeners, and it is
     * forwarded without a check against any earlier segment sizes.
     */
    @Override
    public void onBleAllSegmentsAdded(final long totalSizeInBytes) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleAllSegmentsAdded(totalSizeInBytes);
                }
            }
        });
    }

    /**
     * Transfer start and stop results share the segment list with the segment and recording
     * results, so one segment registration covers all of them.
     */
    @Override
    public void onBleStartTransferSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleStartTransferSuccess();
                }
            }
        });
    }

    @Override
    public void onBleStartTransferFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleStartTransferFailed();
                }
            }
        });
    }

    @Override
    public void onBleStopTransferSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleStopTransferSuccess();
                }
            }
        });
    }

    @Override
    public void onBleStopTransferFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleStopTransferFailed();
                }
            }
        });
    }

    /**
     * This uses the same four-long layout as onBleSetSegmentTimeSuccess, so the positional order
     * must be kept for the same reason.
     */
    @Override
    public void onBleGetRecordingSuccess(final long startTime, final long endTime, final long offset, final long sizeInBytes) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleGetRecordingSuccess(startTime, endTime, offset, sizeInBytes);
                }
            }
        });
    }

    /**
     * Recording get and set failures pass a BleError, while the transfer start and stop failures
     * above pass nothing.
     */
    @Override
    public void onBleGetRecordingFailed(final BleError bleError) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleGetRecordingFailed(bleError);
                }
            }
        });
    }

    /**
     * Success carries no values, so listeners are not told what recording settings were applied.
     */
    @Override
    public void onBleSetRecordingSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleSetRecordingSuccess();
                }
            }
        });
    }

    @Override
    public void onBleSetRecordingFailed(final BleError bleError) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSegmentListener listener : mBleSegmentListeners) {
                    listener.onBleSetRecordingFailed(bleError);
                }
            }
        });
    }

    /**
     * Firmware results go only to firmware listeners. The firmware version string arrives through
     * onBleGetFirmwareVersionSuccess on the property list, so a listener that wants both must
     * register in both categories.
     */
    @Override
    public void onBleSendFirmwareSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleSendFirmwareSuccess();
                }
            }
        });
    }

    @Override
    public void onBleSendFirmwareFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleSendFirmwareFailed();
                }
            }
        });
    }

    @Override
    public void onBleUpdateFirmwareSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleUpdateFirmwareSuccess();
                }
            }
        });
    }

    @Override
    public void onBleUpdateFirmwareFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleUpdateFirmwareFailed();
                }
            }
        });
    }

    @Override
    public void onBleAcceptFirmwareSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleAcceptFirmwareSuccess();
                }
            }
        });
    }

    @Override
    public void onBleAcceptFirmwareFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleAcceptFirmwareFailed();
                }
            }
        });
    }

    @Override
    public void onBleStopFirmwareSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleStopFirmwareSuccess();
                }
            }
        });
    }

    @Override
    public void onBleStopFirmwareFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleStopFirmwareFailed();
                }
            }
        });
    }

    @Override
    public void onBleSendFirmwareCompleteSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleSendFirmwareCompleteSuccess();
                }
            }
        });
    }

    /**
     * Of the firmware failures, only this one passes a BleError; the others give listeners no
     * cause.
     */
    @Override
    public void onBleSendFirmwareCompleteFailed(final BleError bleError) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleFirmwareListener listener : mBleFirmwareListeners) {
                    listener.onBleSendFirmwareCompleteFailed(bleError);
                }
            }
        });
    }

    /**
     * handle and requestCode are forwarded untouched. Every session listener receives every
     * result, including results of requests it did not make, so matching a reply to its request by
     * requestCode is left to each listener.
     */
    @Override
    public void onBleGetSessionsSuccess(final int numberOfSessions, final int handle, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleGetSessionsSuccess(numberOfSessions, handle, requestCode);
                }
            }
        });
    }

    /**
     * No request code accompanies this failure. With two get-sessions requests pending, a listener
     * cannot tell from this call which one failed.
     */
    @Override
    public void onBleGetSessionsFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleGetSessionsFailed();
                }
            }
        });
    }

    /**
     * This passes the same three ints as the get-sessions result, in the same positional order.
     */
    @Override
    public void onBleOpenSessionSuccess(final int numberOfSessions, final int handle, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleOpenSessionSuccess(numberOfSessions, handle, requestCode);
                }
            }
        });
    }

    @Override
    public void onBleOpenSessionFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleOpenSessionFailed();
                }
            }
        });
    }

    /**
     * The close result omits numberOfSessions and passes only the handle and the request code.
     */
    @Override
    public void onBleCloseSessionSuccess(final int handle, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleCloseSessionSuccess(handle, requestCode);
                }
            }
        });
    }

    /**
     * Close and set failures carry the error, handle and request code together, unlike the get and
     * open failures, which carry none of these.
     */
    @Override
    public void onBleCloseSessionFailed(final BleError bleError, final int handle, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleCloseSessionFailed(bleError, handle, requestCode);
                }
            }
        });
    }

    /**
     * Time-sync progress is routed through the session list rather than a category of its own.
     * Started, completed and failed each pass the BleTimeSyncType, so a listener can pair the end
     * of a sync with its start.
     */
    @Override
    public void onBleTimeSyncStarted(final BleTimeSyncType syncType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleTimeSyncStarted(syncType);
                }
            }
        });
    }

    @Override
    public void onBleTimeSyncCompleted(final BleTimeSyncType syncType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleTimeSyncCompleted(syncType);
                }
            }
        });
    }

    @Override
    public void onBleTimeSyncFailed(final BleTimeSyncType syncType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleTimeSyncFailed(syncType);
                }
            }
        });
    }

    @Override
    public void onBleSetSessionSuccess(final int handle, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleSetSessionSuccess(handle, requestCode);
                }
            }
        });
    }

    @Override
    public void onBleSetSessionFailed(final BleError bleError, final int handle, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleSessionListener listener : mBleSessionListeners) {
                    listener.onBleSetSessionFailed(bleError, handle, requestCode);
                }
            }
        });
    }

    /**
     * Recording state changes go to property listeners, while recording get and set results go to
     * the segment list. A listener that tracks both must register in both categories.
     */
    @Override
    public void onBleRecordingStateChanged(final boolean isRecording) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleRecordingStateChanged(isRecording);
                }
            }
        });
    }

    /**
     * batteryLevel is a short and is forwarded unscaled and unchecked, together with the charging
     * flag.
     */
    @Override
    public void onBleBatteryLevelSuccess(final short batteryLevel, final boolean isCharging) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleBatteryLevelSuccess(batteryLevel, isCharging);
                }
            }
        });
    }

    /**
     * Timeouts pass the device object rather than a value, so the listener learns which device did
     * not answer.
     */
    @Override
    public void onBleBatteryLevelTimeOut(final BleDevice device) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleBatteryLevelTimeOut(device);
                }
            }
        });
    }

    @Override
    public void onBleGetDeviceNameSuccess(final String name) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetDeviceNameSuccess(name);
                }
            }
        });
    }

    @Override
    public void onBleSetDeviceNameSuccess(final String name) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleSetDeviceNameSuccess(name);
                }
            }
        });
    }

    /**
     * type is not declared final, but the anonymous class may still capture it because it is
     * effectively final. That stays true only while this method never assigns to it. The same
     * holds for buildVersion below and for the parameters captured by the lambda forms.
     */
    @Override
    public void onSetBuildVersionSuccess(BleBuildType type) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onSetBuildVersionSuccess(type);
                }
            }
        });
    }

    @Override
    public void onGetBuildVersionSuccess(BleBuildType type, String buildVersion) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onGetBuildVersionSuccess(type, buildVersion);
                }
            }
        });
    }

    @Override
    public void onSetHardwareRevisionSuccess() {
        // This is the lambda form of the same post-then-loop pattern. It behaves like the
        // anonymous Runnable versions in thread, ordering and snapshot use.
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onSetHardwareRevisionSuccess();
            }
        });

    }

    @Override
    public void onGetHardwareRevisionSuccess(String hardwareRevision) {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onGetHardwareRevisionSuccess(hardwareRevision);
            }
        });
    }

    @Override
    public void onSetDeviceId() {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onSetDeviceId();
            }
        });
    }

    /**
     * The long deviceId is forwarded as is; no range or zero check is made here.
     */
    @Override
    public void onGetDeviceId(long deviceId) {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onGetDeviceId(deviceId);
            }
        });
    }

    @Override
    public void onSetRemainingBatTime() {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onSetRemainingBatTime();
            }
        });
    }

    /**
     * Remaining recording time arrives as a long, and the remaining battery time below arrives as
     * an int. Each is forwarded in its own type without conversion.
     */
    @Override
    public void onGetRemainingRecTime(long remainingRecTime) {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onGetRemainingRecTime(remainingRecTime);
            }
        });
    }

    @Override
    public void onSetRemainingRecTime() {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onSetRemainingRecTime();
            }
        });
    }

    @Override
    public void onGetRemainingBatTime(int remainingBatTime) {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onGetRemainingBatTime(remainingBatTime);
            }
        });
    }

    @Override
    public void onGetMultiUserMode(boolean multiUserMode) {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onGetMultiUserMode(multiUserMode);
            }
        });
    }

    /**
     * multiUserMode is a boxed Boolean and may be null. It is forwarded as is, and a listener that
     * unboxes a null gets a NullPointerException on the main thread. The getter above uses a
     * primitive boolean, so it cannot pass null.
     */
    @Override
    public void onSetMultiUserModeSuccess(Boolean multiUserMode) {
        HANDLER.post(()-> {
            for(BlePropertyListener listener : mBlePropertyListeners) {
                listener.onSetMultiUserModeSuccess(multiUserMode);
            }
        });
    }

    @Override
    public void onBleGetSerialNumberSuccess(final String serialNumber) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetSerialNumberSuccess(serialNumber);
                }
            }
        });
    }

    /**
     * values is passed by reference, not copied, and its contents are read only when the task
     * runs. Changes to it made by the reporting side after this call, or by one listener during
     * dispatch, are seen by the listeners that run later.
     */
    @Override
    public void onBlePeakLevelSuccess(final short[] values, final float volume) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBlePeakLevelSuccess(values, volume);
                }
            }
        });
    }

    @Override
    public void onBlePeakLevelTimeOut(final BleDevice device) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBlePeakLevelTimeOut(device);
                }
            }
        });
    }

    /**
     * The SSID string is forwarded without any check, so an empty or null value reaches listeners
     * unchanged.
     */
    @Override
    public void onBleGetSSIDSuccess(final String ssid) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetSSIDSuccess(ssid);
                }
            }
        });
    }

    @Override
    public void onBleSetSSIDSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleSetSSIDSuccess();
                }
            }
        });
    }

    /**
     * Audio gain get and set results both pass an int, forwarded unchanged, and the set result
     * echoes the gain back to listeners.
     */
    @Override
    public void onBleGetAudioGainSuccess(final int audioGain) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetAudioGainSuccess(audioGain);
                }
            }
        });
    }

    @Override
    public void onBleSetAudioGainSuccess(final int audioGain) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleSetAudioGainSuccess(audioGain);
                }
            }
        });
    }

    @Override
    public void onBleGetFirmwareVersionSuccess(final String firmwareVersion) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetFirmwareVersionSuccess(firmwareVersion);
                }
            }
        });
    }

    /**
     * All property read failures share this one callback, and commandType tells listeners which
     * read failed. Failed writes use onBleSetPropertyFailed in the same way.
     */
    @Override
    public void onBleGetPropertyFailed(final BleConfig.BleCommandType commandType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetPropertyFailed(commandType);
                }
            }
        });
    }

    @Override
    public void onBleSetPropertyFailed(final BleConfig.BleCommandType commandType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleSetPropertyFailed(commandType);
                }
            }
        });
    }

    /**
     * A batch properties result names only its list type, so listeners learn which list finished,
     * not the values it produced.
     */
    @Override
    public void onBleGetPropertiesSuccess(final BlePropertyListType type) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetPropertiesSuccess(type);
                }
            }
        });
    }

    @Override
    public void onBleGetPropertiesFailed(final BlePropertyListType type) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BlePropertyListener listener : mBlePropertyListeners) {
                    listener.onBleGetPropertiesFailed(type);
                }
            }
        });
    }

    /**
     * gattStatus is forwarded as the raw int next to the state, with no mapping applied.
     */
    @Override
    public void onBleConnectionStateChanged(final BleConnectionState state, final int gattStatus) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectionStateListener listener : mBleConnStateListeners) {
                    listener.onBleConnectionStateChanged(state, gattStatus);
                }
            }
        });
    }

    @Override
    public void onBleServicesDiscovered() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectionStateListener listener : mBleConnStateListeners) {
                    listener.onBleServicesDiscovered();
                }
            }
        });
    }

    /**
     * isUnexpected is passed through, so each listener decides for itself how to treat an
     * unexpected service failure.
     */
    @Override
    public void onBleServicesFailed(final boolean isUnexpected) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectionStateListener listener : mBleConnStateListeners) {
                    listener.onBleServicesFailed(isUnexpected);
                }
            }
        });
    }

    /**
     * Notification results name the characteristic, so a listener waiting on several
     * characteristics can tell which one finished.
     */
    @Override
    public void onBleEnableNotificationSuccess(final BleConfig.BleCharacteristicType bleCharType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectionStateListener listener : mBleConnStateListeners) {
                    listener.onBleEnableNotificationSuccess(bleCharType);
                }
            }
        });
    }

    @Override
    public void onBleEnableNotificationFailed(final BleConfig.BleCharacteristicType bleCharType) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectionStateListener listener : mBleConnStateListeners) {
                    listener.onBleEnableNotificationFailed(bleCharType);
                }
            }
        });
    }

    /**
     * requestCode is handed back with the state so a listener can match the read to the request it
     * issued. Every state listener receives every result.
     */
    @Override
    public void onBleStateReadSuccess(final BleDeviceState state, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleStateListener listener : mBleStateListeners) {
                    listener.onBleStateReadSuccess(state, requestCode);
                }
            }
        });
    }

    @Override
    public void onBleStateReadFailed(final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleStateListener listener : mBleStateListeners) {
                    listener.onBleStateReadFailed(requestCode);
                }
            }
        });
    }

    @Override
    public void onBleStateWriteSuccess(final BleStateCommand command, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleStateListener listener : mBleStateListeners) {
                    listener.onBleStateWriteSuccess(command, requestCode);
                }
            }
        });
    }

    /**
     * A failed write passes both the BleError and the request code, while a failed read passes
     * only the code.
     */
    @Override
    public void onBleStateWriteFailed(final BleError bleError, final int requestCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleStateListener listener : mBleStateListeners) {
                    listener.onBleStateWriteFailed(bleError, requestCode);
                }
            }
        });
    }

    /**
     * Test command send results carry no values, while received-character results below carry the
     * string.
     */
    @Override
    public void onBleSendTestCommandSuccess() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleTestCommandListener listener : mBleTestCommandListeners) {
                    listener.onBleSendTestCommandSuccess();
                }
            }
        });
    }

    @Override
    public void onBleSendTestCommandFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleTestCommandListener listener : mBleTestCommandListeners) {
                    listener.onBleSendTestCommandFailed();
                }
            }
        });
    }

    @Override
    public void onBleTestCommandCharReceivedSuccess(final String charValue) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleTestCommandListener listener : mBleTestCommandListeners) {
                    listener.onBleTestCommandCharReceivedSuccess(charValue);
                }
            }
        });
    }

    @Override
    public void onBleTestCommandCharReceivedFailed() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleTestCommandListener listener : mBleTestCommandListeners) {
                    listener.onBleTestCommandCharReceivedFailed();
                }
            }
        });
    }

    /**
     * The beat event has no payload; listeners learn only that a beat arrived.
     */
    @Override
    public void onBleTestBeatReceived() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (BleTestCommandListener listener : mBleTestCommandListeners) {
                    listener.onBleTestBeatReceived();
                }
            }
        });
    }

    // ==========================================================
    //
    // Register BLE connection listeners
    //
    // ==========================================================

    public void registerBleConnStateListener(BleConnectionStateListener listener) {
        // contains compares with equals, so a listener equal to one already present is not added
        // again. Registering the same object twice still gives one call per event. A registration
        // made inside a callback applies from the next dispatch, because the running loop walks
        // its snapshot.
        if (!mBleConnStateListeners.contains(listener)) {
            mBleConnStateListeners.add(listener);
        }
    }

    /**
     * A listener not in the list is ignored, and remove drops the first equal entry. If this is
     * called from a callback, a listener later in the running snapshot still gets that event. The
     * list holds a strong reference until this is called.
     */
    public void unregisterBleConnStateListener(BleConnectionStateListener listener) {
        if (mBleConnStateListeners.contains(listener)) {
            mBleConnStateListeners.remove(listener);
        }
    }

    // ==========================================================
    //
    // Register BLE state listeners
    //
    // ==========================================================

    public void registerStateListener(BleStateListener listener) {
        // State listeners receive device state read and write results, each with its request code.
        if (!mBleStateListeners.contains(listener)) {
            mBleStateListeners.add(listener);
        }
    }

    /**
     * Removal affects only this category; a listener registered in other categories keeps
     * receiving their events.
     */
    public void unregisterStateListener(BleStateListener listener) {
        if (mBleStateListeners.contains(listener)) {
            mBleStateListeners.remove(listener);
        }
    }

    // ==========================================================
    //
    // Register BLE property listeners
    //
    // ==========================================================

    public void registerPropertyListener(BlePropertyListener listener) {
        // Property listeners also receive recording state changes, battery and peak level
        // timeouts, and the firmware version string.
        if (!mBlePropertyListeners.contains(listener)) {
            mBlePropertyListeners.add(listener);
        }
    }

    /**
     * The same rules as the other unregister methods apply: an unknown listener is ignored.
     */
    public void unregisterPropertyListener(BlePropertyListener listener) {
        if (mBlePropertyListeners.contains(listener)) {
            mBlePropertyListeners.remove(listener);
        }
    }

    // ==========================================================
    //
    // Register BLE Firmware listeners
    //
    // ==========================================================

    public void registerFirmwareListener(BleFirmwareListener listener) {
        // Firmware listeners receive send, update, accept, stop and send-complete results.
        if (!mBleFirmwareListeners.contains(listener)) {
            mBleFirmwareListeners.add(listener);
        }
    }

    public void unregisterFirmwareListener(BleFirmwareListener listener) {
        if (mBleFirmwareListeners.contains(listener)) {
            mBleFirmwareListeners.remove(listener);
        }
    }

    // ==========================================================
    //
    // Register BLE session listeners
    //
    // ==========================================================

    public void registerSessionListener(BleSessionListener listener) {
        // Session listeners receive session get, open, close and set results, and the time-sync
        // started, completed and failed events.
        if (!mBleSessionListeners.contains(listener)) {
            mBleSessionListeners.add(listener);
        }
    }

    public void unregisterSessionListener(BleSessionListener listener) {
        if (mBleSessionListeners.contains(listener)) {
            mBleSessionListeners.remove(listener);
        }
    }

    // ==========================================================
    //
    // Register BLE segment listeners
    //
    // ==========================================================

    public void registerSegmentListener(BleSegmentListener listener) {
        // Segment listeners receive segment, recording and transfer start and stop results.
        if (!mBleSegmentListeners.contains(listener)) {
            mBleSegmentListeners.add(listener);
        }
    }

    public void unregisterSegmentListener(BleSegmentListener listener) {
        if (mBleSegmentListeners.contains(listener)) {
            mBleSegmentListeners.remove(listener);
        }
    }

    // ==========================================================
    //
    // Register BLE Test Command listeners
    //
    // ==========================================================

    public void registerTestCommandListener(BleTestCommandListener listener) {
        // Test command listeners receive the send results, the received-character results and beat
        // events.
        if (!mBleTestCommandListeners.contains(listener)) {
            mBleTestCommandListeners.add(listener);
        }
    }

    /**
     * After this returns, tasks already queued but not yet run skip the listener, since each loop
     * reads the list when it starts.
     */
    public void unregisterTestCommandListener(BleTestCommandListener listener) {
        if (mBleTestCommandListeners.contains(listener)) {
            mBleTestCommandListeners.remove(listener);
        }
    }

}
