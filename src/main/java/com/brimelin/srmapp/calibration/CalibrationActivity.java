/*
 * Hosts the calibration steps in a paged view and guards how the user leaves them. Pressing back
 * before setCompleted(true) opens a dialog with three choices: continue, restart from the first
 * page, or close. Closing stores a zero audio offset for each camera that has none. Unless the
 * activity is only being recreated, onDestroy marks every calibration session that still holds
 * data as discarded and deletes its recordings. It then clears the manager's ready state and
 * active session and restores the volume read in onCreate.
 */
package com.brimelin.srmapp.calibration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brimelin.srmapp.BaseActivity;
import com.brimelin.srmapp.BaseActivitySteps;
import com.brimelin.srmapp.BaseFragmentStep;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.datamodel.database.DatabaseManager;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.test.TestCalibration;
import com.brimelin.srmapp.datamodel.types.CameraType;
import com.brimelin.srmapp.datamodel.types.SessionState;
import com.brimelin.srmapp.gallery.GalleryHelper;
import com.brimelin.srmapp.utils.AudioUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.DialogUtils;
import com.brimelin.srmapp.utils.PrefUtils;

import java.util.ArrayList;

public class CalibrationActivity extends BaseActivitySteps {
    public static final String ARG_AUTO_CONTINUE = "auto_continue";
    public static final String ARG_IS_COMPLETED = "is_completed";
    /**
     * Handed to the fragment adapter; comes from the launch intent's ARG_AUTO_CONTINUE extra.
     */
    private boolean mAutoContinue = false;
    private boolean mIsCompleted = false;
    /**
     * Set by the dialog's close button, so the repeated onBackPressed call skips the dialog.
     */
    private boolean mCloseConfirmed = false;
    /**
     * Volume that onDestroy restores; -1 means none has been recorded yet, and
     * setVolumeBeforeCalibration relies on that.
     */
    private float mVolumeBeforeCalibration = -1.0f;

    /**
     * Read by the steps; the dialog's restart button sets it before jumping to page 0.
     */
    private boolean mRestartPlayingAudio = false;

    public static final int NUM_STEPS = 5;
    /**
     * Null until createCalibrationTest is called.
     */
    private TestCalibration mCalibrationTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(DeviceUtils.getDesiredOrientation(this));

        // Restores both flags after recreation; the intent check below then overwrites
        // mAutoContinue, so a present intent's extra (default false) wins.
        if (savedInstanceState != null) {
            mAutoContinue = savedInstanceState.getBoolean(ARG_AUTO_CONTINUE, false);
            mIsCompleted = savedInstanceState.getBoolean(ARG_IS_COMPLETED, false);
        }

        //Check arguments
        Intent i = getIntent();
        if (i != null) {
            mAutoContinue = i.getBooleanExtra(ARG_AUTO_CONTINUE, false);
        }

        //Continue init
        mAdapter = new CalibrationFragmentAdapter(getFragmentManager(), mAutoContinue, mListener);
        mViewPagerFragments.setAdapter(mAdapter);
        setSlideOutTransition(BaseActivity.SlideTransition.SLIDE_BOTTOM);

        setActivityTitle(getString(R.string.calibration_screen_title));
        showBackAsCross();

        // Captured on each creation so that onDestroy can put this volume back.
        mVolumeBeforeCalibration = AudioUtils.getVolume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(ARG_AUTO_CONTINUE, mAutoContinue);
            outState.putBoolean(ARG_IS_COMPLETED, mIsCompleted);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on during calibration; onPause turns this off again only outside test
        // mode.
        keepScreenOn(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is stopped whenever the activity leaves the foreground.
        mSRMManager.bleStopScanning();

        if (!mTestController.isTestModeEnabled()) {
            keepScreenOn(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes only once calibration is completed or the user has confirmed closing in the
        // dialog.
        if (!mIsCompleted && !mCloseConfirmed) {
            showCalibrationNotCompletedDialog();
        } else {
            super.onBackPressed();
        }
    }

    public void setCompleted(boolean isCompleted) {
        mIsCompleted = isCompleted;
    }

    private void showCalibrationNotCompletedDialog() {
        // Stops a second dialog from stacking when back is pressed while one is already showing.
        if (mVisibleDialog != null && mVisibleDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, DialogUtils.getStackedDialogTheme());
        builder.setTitle(R.string.calibration_not_completed_title)
                .setMessage(R.string.calibration_not_completed_msg)
                .setCancelable(false).setPositiveButton(
                R.string.calibration_not_completed_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //Continue calibration, keep the activity open
                        mCloseConfirmed = false;
                    }
                }).setNegativeButton(R.string.calibration_not_completed_close,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        //Close calibration, use default offset if not calibrated
                        if (PrefUtils.getAudioOffsetInMs(CalibrationActivity.this,
                                CameraType.BACK_CAMERA, null) == null) {
                            PrefUtils.setAudioOffsetInMs(CalibrationActivity.this, CameraType.BACK_CAMERA, 0);
                        }
                        if (PrefUtils.getAudioOffsetInMs(CalibrationActivity.this,
                                CameraType.FRONT_CAMERA, null) == null) {
                            PrefUtils.setAudioOffsetInMs(CalibrationActivity.this, CameraType.FRONT_CAMERA, 0);
                        }
                        // Setting the flag first lets the repeated onBackPressed call fall through
                        // to the normal back handling, which closes the activity.
                        mCloseConfirmed = true;
                        onBackPressed();
                    }
                });

        // Restart is offered only past the first page; on page 0 there is nothing to go back to.
        if (mViewPagerFragments.getCurrentItem() > 0) {
            builder.setNeutralButton(R.string.restart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Restart calibration process
                    CalibrationActivity.this.setRestartPlayingAudio(true);
                    // The flag is already true by the time page 0 is shown.
                    if (mListener != null) {
                        mListener.onToPage(0);
                    }
                }
            });
        }

        mVisibleDialog = builder.create();
        mVisibleDialog.show();
        // Stacking is applied after show(), once the dialog's buttons exist.
        DialogUtils.setDialogButtonsStacked(mVisibleDialog);
    }

    public void createCalibrationTest() {
        mCalibrationTest = new TestCalibration();
    }

    public TestCalibration getCalibrationTest() {
        return mCalibrationTest;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Every calibration session still holding data is discarded here, together with its
        // recordings, unless the activity is only recreated for a configuration change.
        if (!isChangingConfigurations()) {
            discardCalibrationSessions();
        }

        // Runs on every destroy, including recreation, resetting the volume to the one read when
        // this instance was created.
        AudioUtils.setVolume(this, mVolumeBeforeCalibration);
    }

    /**
     * A null or empty session list skips the loop. Each session is saved as DATA_DISCARDED before
     * its recordings are deleted. In every case the manager is then set not ready with no active
     * session.
     */
    private void discardCalibrationSessions() {
        DatabaseManager dbManager = DatabaseManager.getInstance(this);
        ArrayList<SrmSession> session4Calibrations = dbManager.getSrmSessionsForCalibration();
        if (session4Calibrations != null && session4Calibrations.size() > 0) {
            for (SrmSession session : session4Calibrations) {
                // Skip sessions whose data has already been discarded
                if (session.getStateEnum() != SessionState.DATA_DISCARDED) {
                    session.setStateEnum(SessionState.DATA_DISCARDED);
                    dbManager.saveSrmSession(session);
                    ArrayList<SrmRecording> recordings = dbManager.getSrmRecordings(session.getId());
                    GalleryHelper.deleteRecordings(getApplicationContext(), dbManager, recordings);
                }
            }

        }

        mSRMManager.setReadyToRecord(false);
        mSRMManager.setActiveSession(null);
    }

    public float getVolumeBeforeCalibration() {
        return mVolumeBeforeCalibration;
    }

    public void setVolumeBeforeCalibration(float volume) {
        // Stores a value only while none is recorded (still below zero), so later calls cannot
        // replace the first volume.
        if (mVolumeBeforeCalibration < 0f) {
            mVolumeBeforeCalibration = volume;
        }
    }

    public boolean getRestartPlayingAudio() {
        return mRestartPlayingAudio;
    }

    public void setRestartPlayingAudio(boolean restartPlaying) {
        mRestartPlayingAudio = restartPlaying;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Forward key events to the active step
        BaseFragmentStep activeFragment = mAdapter.getActiveFragment();
        // The step's own result is ignored; super.onKeyDown always decides the return value, so a
        // step cannot consume the key.
        if (activeFragment != null) {
            activeFragment.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }
}
