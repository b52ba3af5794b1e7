/*
 * Decides whether a connected device's firmware lets the app continue, and otherwise prompts the
 * user. The compat version is compared with 6: a lower value asks for a major firmware update, a
 * higher one asks for an app update, and either case finishes the active session at once.
 * Otherwise the device build is compared with the build in the bundled image, unless the user
 * already declined a minor update for that device build. Dialog buttons lead to
 * FirmwareInstallActivity (after sessions are closed), the store, or listener callbacks. The
 * boolean result is returned before the user answers any dialog.
 */
package com.brimelin.srmapp.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmDevice;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.firmware.FirmwareInstallActivity;
import com.brimelin.srmapp.srm.SRMManager;

import java.util.ArrayList;

public class FirmwareUtils {

    /**
     * Called only from the cancel buttons; accepting an update does not notify the listener.
     */
    public interface FirmwareListener {
        void onAppUpdateCancelled();
        void onMajorVersionCancelled();
        void onMinorVersionCancelled();
    }

    public static boolean checkFirmwareVersion(BaseActivity activity, SrmDevice srmDevice, FirmwareListener listener) {
        return checkFirmwareVersion(activity, srmDevice, false, listener);
    }

    public static boolean checkFirmwareVersion(BaseActivity activity, SrmDevice srmDevice, boolean ignoreMinorCancelled, FirmwareListener listener) {
        // Without an activity or device nothing is checked, and the caller is told to continue.
        if (activity == null || srmDevice == null) {
            return true;
        }

        // A negative value from BuildUtils skips the matching check below.
        int compatVersion = BuildUtils.getCompatVersion(srmDevice.getCompatVersion());
        int srmFirmwareVersion = BuildUtils.getBuildVersion(srmDevice.getBuildVersion());
        int availableFirmwareVersion = BuildUtils.getBuildVersionInImg(activity);
        int minorCancelledVersion = PrefUtils.getFirmwareMinorCancelled(activity);

        boolean allowContinue = true;
        // The declined version stored in prefs is the device's own build at the time it was
        // declined. Example: a device on 40 with image 42 is declined, 40 is stored, and later
        // checks skip the prompt until the device reports another build. ignoreMinorCancelled
        // forces the prompt anyway.
        boolean showMinorUpdate = ignoreMinorCancelled || srmFirmwareVersion != minorCancelledVersion;

        // Check for compatVersion
        if (compatVersion >= 0) {
            // Exactly 6 passes through to the build check. Either mismatch also clears
            // showMinorUpdate, so at most one dialog is shown per call.
            if (compatVersion < 6) {
                allowContinue = false;
                showMinorUpdate = false;
                showMajorFirmwareUpdate(activity, srmDevice.getId(), listener);
            } else if (compatVersion > 6) {
                allowContinue = false;
                showMinorUpdate = false;
                showAppUpdate(activity, listener);
            }

            // The session is finished as soon as the dialog appears, whichever button the user
            // later picks.
            if (!allowContinue) {
                SRMManager srmManager = SRMManager.getInstance(activity);
                srmManager.finishActiveSession();
            }
        }

        // Check for srmFirmwareVersion
        if (showMinorUpdate && srmFirmwareVersion >= 0 && srmFirmwareVersion < availableFirmwareVersion) {
            // Reaching here means the compat check passed or was skipped, and the device build is
            // older than the bundled image.
            showMinorFirmwareUpdate(activity, srmFirmwareVersion, srmDevice.getId(), listener);
            allowContinue = false;
        }

        return allowContinue;
    }

    /**
     * Performs the same comparisons without dialogs or side effects. A compat version above 6 is
     * not treated as out of date here; a compat version below 6 skips the build comparison.
     */
    public static boolean isFirmwareUpToDate(Context context, SrmDevice srmDevice) {
        if (srmDevice == null) {
            return true;
        }

        boolean compatUpToDate = true;
        boolean firmwareUpToDate = true;
        int compatVersion = BuildUtils.getCompatVersion(srmDevice.getCompatVersion());
        int srmFirmwareVersion = BuildUtils.getBuildVersion(srmDevice.getBuildVersion());
        int availableFirmwareVersion = BuildUtils.getBuildVersionInImg(context);

        // Check for compatVersion
        if (compatVersion >= 0 && compatVersion < 6) {
            compatUpToDate = false;
            firmwareUpToDate = false;
        }

        if (compatUpToDate && srmFirmwareVersion >= 0 && srmFirmwareVersion < availableFirmwareVersion) {
            firmwareUpToDate = false;
        }

        return firmwareUpToDate;
    }

    /* DIALOGS */

    private static void showMajorFirmwareUpdate(final BaseActivity activity, final int srmDeviceId, final FirmwareListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A non-cancelable dialog cannot be dismissed with back or an outside touch, so one of the
        // two buttons decides.
        builder.setTitle(R.string.firmware_update_major_version_title)
                .setMessage(R.string.firmware_update_major_version_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFirmwareUpdate(activity, srmDeviceId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onMajorVersionCancelled();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void showMinorFirmwareUpdate(final BaseActivity activity, final int buildVersionNr, final int srmDeviceId, final FirmwareListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.firmware_update_minor_version_title)
                .setMessage(R.string.firmware_update_minor_version_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFirmwareUpdate(activity, srmDeviceId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Records the device's current build, not the available one, which is the
                        // value checkFirmwareVersion compares against.
                        PrefUtils.setFirmwareMinorCancelled(activity, buildVersionNr);
                        if (listener != null) {
                            listener.onMinorVersionCancelled();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void showAppUpdate(final BaseActivity activity, final FirmwareListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Has an empty title; only the message is shown.
        builder.setTitle("")
                .setMessage(R.string.firmware_app_update_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.firmware_app_update_open_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPlayStore(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onAppUpdateCancelled();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /* ACTIONS */

    private static void openFirmwareUpdate(BaseActivity activity, int srmDeviceId) {
        // Sessions are closed before the installer starts, so no recording session stays active
        // during the update.
        closeActiveSessions(activity, srmDeviceId);

        Intent intent = new Intent(activity, FirmwareInstallActivity.class);
        intent.putExtra("srm_device_id", srmDeviceId);
        // The result comes back to the calling activity under REQUEST_FIRMWARE_UPDATE; the
        // installer reads the device under the "srm_device_id" extra.
        activity.startActivityForResult(intent, BaseActivity.REQUEST_FIRMWARE_UPDATE);
        activity.setSlideInTransition(BaseActivity.SlideTransition.SLIDE_RIGHT);
    }

    /**
     * Marks the device's INITIALIZED or TIME_SYNCED sessions FINISHED in the database, then clears
     * SRMManager's active session state.
     */
    private static void closeActiveSessions(BaseActivity activity, int srmId) {
        DatabaseManager dbMngr = DatabaseManager.getInstance(activity);
        SRMManager srmMngr = SRMManager.getInstance(activity);

        // Close any active sessions
        if (srmId >= 0) {
            // Each matching session is set to FINISHED and saved individually. A negative srmId
            // skips the database step.
            ArrayList<SrmSession> activeSessions = dbMngr.getSrmSessionsByStatesAndSrmId(
                    new SessionState[]{SessionState.INITIALIZED, SessionState.TIME_SYNCED}, srmId);

            if (activeSessions != null) {
                for (SrmSession session : activeSessions) {
                    session.setStateEnum(SessionState.FINISHED);
                    dbMngr.saveSrmSession(session);
                }
            }
        }

        // Reset current active session
        srmMngr.setReadyToRecord(false);
        // Runs for any srmId, so the manager is reset even when no sessions were updated.
        srmMngr.setActiveSession(null);
    }

    private static void openPlayStore(BaseActivity activity) {
        try {
            // The market: URI opens the store app. If no app handles it, the https store page is
            // tried; an ActivityNotFoundException from that second attempt propagates to the
            // caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brimelin.srmapp")));
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brimelin.srmapp")));
        }
    }
}
