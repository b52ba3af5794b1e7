/*
 * Shows one stored recording, plays it with ExoPlayer, and lets the user set a mix level between
 * two stereo channels with a seekbar before sharing the result. onCreate loads the recording by
 * id. onCreateView then builds the toolbar, player view, controls, audio-only view and mixer, in
 * that order, before creating the player, because later steps read views set by earlier ones.
 * mMixerLevel holds the committed level. The seekbar and the ChannelMixingAudioProcessor follow it
 * through setMixerValue and setAudioLevel until the user saves or cancels. Sharing either hands an
 * existing file to ShareUtils or runs a VideoExportTask through AudioMixerManager, and the task's
 * callbacks are posted to HANDLER to drive a progress dialog.
 */
package com.brimelin.srmapp.video;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.view.ViewCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.brimelin.srmapp.BaseFragment;
import com.brimelin.srmapp.FileConfig;
import com.brimelin.srmapp.R;
import com.brimelin.srmapp.audio.mixer.AudioMixError;
import com.brimelin.srmapp.audio.mixer.AudioMixerManager;
import com.brimelin.srmapp.audio.mixer.listener.AudioEncodeListener;
import com.brimelin.srmapp.audio.mixer.listener.AudioMixerListener;
import com.brimelin.srmapp.audio.mixer.tasks.VideoExportTask;
import com.brimelin.srmapp.audio.mixer.types.EncodingType;
import com.brimelin.srmapp.audio.mixer.types.EncodingWarningType;
import com.brimelin.srmapp.datamodel.orm.SrmRecording;
import com.brimelin.srmapp.datamodel.orm.SrmSession;
import com.brimelin.srmapp.datamodel.types.RecordingState;
import com.brimelin.srmapp.datamodel.types.RecordingType;
import com.brimelin.srmapp.gallery.GalleryHelper;
import com.brimelin.srmapp.srm.SRMManager;
import com.brimelin.srmapp.utils.AnimUtils;
import com.brimelin.srmapp.utils.DeviceUtils;
import com.brimelin.srmapp.utils.FileUtils;
import com.brimelin.srmapp.utils.ShareUtils;
import com.brimelin.srmapp.utils.StorageUtils;
import com.brimelin.srmapp.utils.StringUtils;
import com.brimelin.srmapp.video.player.ChannelMixingAudioProcessor;
import com.brimelin.srmapp.video.player.CustomExtractorsFactory;
import com.brimelin.srmapp.video.player.CustomRenderersFactory;
import com.brimelin.srmapp.video.player.PlayerControlView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoMixFragment extends BaseFragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView, so playback
     * position, play state and control visibility survive recreation.
     */
    public static final String ARG_VIDEO_POSITION = "video_position";
    public static final String ARG_PLAY_VIDEO = "play_video";
    public static final String ARG_SHOW_CONTROLS = "show_controls";

    /**
     * Seekbar range. Progress 0..1000 maps to mix level 0.0..1.0 through the factor 0.001, so
     * progress 250 is level 0.25.
     */
    private final int MAX_MIXER_VALUE = 1000;

    /**
     * Loaded in onCreate from the "recording_id" argument. It stays null when there is no argument
     * or no matching row, which is why most methods check it first.
     */
    private SrmRecording mRecording;
    /**
     * Set only together with a non-null mRecording. Code that runs only for VIDEO or AUDIO can
     * therefore dereference mRecording without a check.
     */
    private RecordingType mRecordingType;
    private SimpleExoPlayer mPlayer;
    private SimpleExoPlayerView mPlayerView;
    private PlayerControlView mViewPlayerControl;
    private Toolbar mToolbar;
    private RelativeLayout mLayoutVideoMixer;
    private SeekBar mSeekbarMixer;
    private RelativeLayout mLayoutAudioOnly;
    private ImageView mImgAudioOnly;
    private SeekBar.OnSeekBarChangeListener mSeekBarListener;
    /**
     * Obtained from mRenderersFactory in initMediaPlayer. It is null until then, and stays null
     * when initMediaPlayer returns early, so setAudioLevel has no effect before the player exists.
     */
    private ChannelMixingAudioProcessor mAudioProcessor;
    private TextView mViewVideoDate;
    private TextView mViewVideoTime;
    private ImageView mViewBack;
    private ImageView mViewMixSrm;
    private ImageView mViewMixPhone;
    private LinearLayout mLayoutVideoOptions;
    private LinearLayout mLayoutVideoDateTime;
    private RelativeLayout mLayoutMixSrm;
    private RelativeLayout mLayoutMixPhone;
    private TextView mViewTitleMixAudio;
    private TextView mViewSave;
    private ImageView mViewCancelEdit;
    private ImageView mViewShare;
    private ImageView mViewDelete;
    private SRMManager mSRMManager;
    private CustomRenderersFactory mRenderersFactory;
    private DefaultTrackSelector mTrackSelector;

    /**
     * The committed mix level, with 1 as the default. initAudioMixer replaces it with the stored
     * level, the Save button writes it, and cancel and export failure restore the seekbar to it.
     * Dragging the seekbar does not change this field.
     */
    private double mMixerLevel = 1;
    /**
     * True while the toolbar shows Save/Cancel. canGoBack turns a back press into a cancel while
     * this is set.
     */
    private boolean mInEditMode = false;
    /**
     * Makes selectTwoChannelTrack run only on the first onTracksChanged. Later track changes keep
     * whatever override was set then.
     */
    private boolean mIsInitialTrackSelection = true;
    /**
     * Whether the player controls were visible at the last visibility change. The control
     * visibility listener uses it to animate only on a real change and to set alpha directly
     * otherwise.
     */
    private boolean mShowControls = true;
    private AudioMixerManager mMixerManager;
    /**
     * The most recent export task. The cancel button of the export dialog reads its
     * mIsVideoIncomplete flag.
     */
    private VideoExportTask mVideoExportTask;
    private TextView mViewRecordingState;
    protected View mViewSoftNavBar;

    public VideoMixFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSRMManager = SRMManager.getInstance(getActivity());
        mMixerManager = AudioMixerManager.getInstance(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            // -1 is the default for a missing key. Negative ids skip the lookup, which leaves both
            // mRecording and mRecordingType null.
            int recordingId = bundle.getInt("recording_id", -1);
            if (recordingId >= 0) {
                mRecording = mDbManager.getSrmRecording(recordingId);
                if (mRecording != null) {
                    mRecordingType = mRecording.getRecordingTypeEnum();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mRootView must be inflated before any init method runs, because each of them looks up
        // its views in it.
        mRootView = inflater.inflate(R.layout.fragment_video_mix, container, false);
        // Runs first because initAudioMixer pads mToolbar and initToolbar refreshes the recording
        // state before it is displayed.
        initToolbar();
        initPlayerView();

        mViewSoftNavBar = mRootView.findViewById(R.id.view_navbar_bottom);
        // The spacer view is given the soft navigation bar height so bottom content is not hidden
        // behind it.
        updateSoftNavBarHeight();

        long position = 0;
        boolean playVideo = false;

        // On a fresh start the video begins at position 0, paused, with controls shown.
        if (savedInstanceState != null) {
            position = savedInstanceState.getLong(ARG_VIDEO_POSITION, 0);
            playVideo = savedInstanceState.getBoolean(ARG_PLAY_VIDEO, false);
            mShowControls = savedInstanceState.getBoolean(ARG_SHOW_CONTROLS, true);
        }

        // initPlayerControl must run before initAudioOnly and initAudioMixer, which call methods
        // on mViewPlayerControl.
        initPlayerControl(mShowControls);
        initAudioOnly();
        initAudioMixer();
        // The player is created after the mixer views exist. That way the audio processor it
        // provides can be driven from the seekbar.
        initMediaPlayer(mRecording, position, playVideo);

        // Reapplies the committed level now that mAudioProcessor exists. The earlier call inside
        // initAudioMixer ran while the processor was still null and so only moved the seekbar.
        setMixerValue(mMixerLevel, false, false);

        return mRootView;
    }

    private void initToolbar() {
        mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar_video_mix);
        // Pushes the toolbar down by the top system inset, such as the status bar, and consumes
        // the insets so they are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(mToolbar, (v, insets) -> {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.getSystemWindowInsetTop();
            return insets.consumeSystemWindowInsets();
        });


        mViewBack = (ImageView) mRootView.findViewById(R.id.img_video_back);
        mViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mLayoutVideoOptions = (LinearLayout) mRootView.findViewById(R.id.layout_video_options);

        // icons
        mViewDelete = (ImageView) mRootView.findViewById(R.id.img_delete_video);
        mViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDeleteRecording();
            }
        });

        mViewShare = (ImageView) mRootView.findViewById(R.id.img_share_video);
        mViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportAndShare();
            }
        });

        //Cancel mixing srm audio into video
        mViewCancelEdit = (ImageView) mRootView.findViewById(R.id.img_cancel_edit_video);
        mViewCancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEditMode();
            }
        });

        mViewTitleMixAudio = (TextView) mRootView.findViewById(R.id.text_mix_audio);

        mViewSave = (TextView) mRootView.findViewById(R.id.text_save_video);
        mViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecording != null) {
                    // Reads the seekbar rather than mMixerLevel, because dragging only moves the
                    // seekbar. For example, progress 730 is stored as 0.73. With no recording,
                    // Save only leaves edit mode.
                    mMixerLevel = mSeekbarMixer.getProgress() * 0.001;
                    mRecording.setAudioMixerLevel(mMixerLevel);
                    mDbManager.saveSrmRecording(mRecording);
                }
                setEditMode(false);
            }
        });

        mLayoutVideoDateTime = (LinearLayout) mRootView.findViewById(R.id.layout_video_datetime);
        // date time
        if (mRecording != null) {
            Date date = mRecording.getDateAdded();

            // Date and time are formatted separately for the current default locale: a
            // medium-length date and a short time.
            DateFormat dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            String dateFormatted = StringUtils.capitalize(dfDate.format(date));


            mViewVideoDate = (TextView) mRootView.findViewById(R.id.text_video_date);
            mViewVideoDate.setText(dateFormatted);

            mViewVideoTime = (TextView) mRootView.findViewById(R.id.text_video_time);
            mViewVideoTime.setText(dfTime.format(date));
        }

        mViewRecordingState = (TextView) mRootView.findViewById(R.id.text_recording_state);

        // Refreshes the stored state from the files on disk before the label below reads it.
        checkIfFilesArePresent();

        if (mRecording != null) {
            RecordingState state = mRecording.getStateEnum();
            // The label is hidden only for SYNCED. For VIDEO, any other non-INCOMPLETE state shows
            // the "no SRM audio" text. For AUDIO, DATA_UNAVAILABLE gets its own text. Other
            // combinations leave the layout's text unchanged.
            mViewRecordingState.setVisibility((state == RecordingState.SYNCED) ? View.GONE : View.VISIBLE);
            if (state != RecordingState.SYNCED) {
                if (state == RecordingState.INCOMPLETE) {
                    mViewRecordingState.setText(getString(R.string.srm_audio_incomplete_header));
                }
                else if (mRecordingType == RecordingType.VIDEO) {
                    mViewRecordingState.setText(getString(R.string.video_does_not_contain_srm_audio));
                }
                else if (mRecordingType == RecordingType.AUDIO) {
                    if (state == RecordingState.DATA_UNAVAILABLE) {
                        mViewRecordingState.setText(getString(R.string.srm_audio_not_available_anymore));
                    } else {
                        mViewRecordingState.setText(getString(R.string.srm_audio_unavailable));
                    }
                }
            }
        }
    }

    private void checkIfFilesArePresent() {
        // Nothing can be checked without a recording and its type. The state is then left as
        // stored.
        if (mRecording == null) return;
        if (mRecordingType == null) return;

        // Check if the data of a synced recording is still present
        RecordingState state = mRecording.getStateEnum();
        // Only a recording already marked SYNCED is rechecked. Recordings in every other state
        // keep their stored state.
        if (state == RecordingState.SYNCED) {
            state = RecordingState.DATA_UNAVAILABLE; // Start assuming data is unavailable

            String filePathOpus = mRecording.getFilePathOpus();
            // An empty opus path counts as no opus file at all, so neither the AUDIO branch nor
            // the VIDEO fallback can succeed.
            File opusFile = !TextUtils.isEmpty(filePathOpus) ? new File(filePathOpus) : null;
            // For VIDEO, a mix wav beside the video means SYNCED. Otherwise an opus file plus a
            // mobile wav means TO_BE_SYNCED. Anything else stays DATA_UNAVAILABLE.
            if (mRecordingType == RecordingType.VIDEO) {
                String videoPath = mRecording.getVideoPath();
                if (!TextUtils.isEmpty(videoPath)) {
                    File videoFile = new File(videoPath);
                    File mixWavFile = FileUtils.getFileWithExtension(videoFile, FileConfig.MIX_WAV_EXT);
                    File mobileWavFile = FileUtils.getFileWithExtension(videoFile, FileConfig.MOBILE_WAV_EXT);

                    if (mixWavFile.exists()) {
                        // Mix wav exists, so use it
                        state = RecordingState.SYNCED;
                    }
                    else if (opusFile != null && opusFile.exists()) {
                        // We have an opus file and a mobile audio file
                        if (mobileWavFile.exists()) {
                            state = RecordingState.TO_BE_SYNCED;
                        }
                    }
                }
            } else if (mRecordingType == RecordingType.AUDIO && opusFile != null) {
                File wavFile = FileUtils.getFileWithExtension(opusFile, FileConfig.SRM_WAV_EXT);
                if (wavFile.exists()) {
                    state = RecordingState.SYNCED;
                } else if (opusFile.exists()) {
                    state = RecordingState.TO_BE_SYNCED;
                }
            }
            // A recording whose files are present is still downgraded to INCOMPLETE when the
            // recording itself is not complete.
            if (state == RecordingState.SYNCED && !mRecording.isRecordingComplete()) {
                state = RecordingState.INCOMPLETE;
            }

            // Save updates to database
            if (mRecording.getStateEnum() != state) {
                mRecording.setStateEnum(state);
                mDbManager.saveSrmRecording(mRecording);
            }
        }
    }

    private void cancelEditMode() {
        // Animates the seekbar back to the committed level. The animated path detaches the seekbar
        // listener, so the update cannot switch edit mode back on.
        setMixerValue(mMixerLevel, false, true);
        setEditMode(false);
    }

    private void exportAndShare() {
        // Playback is paused before any share flow or export dialog starts.
        if (mPlayer != null) mPlayer.setPlayWhenReady(false);

        if (mRecording != null) {
            // Any type other than VIDEO takes the audio share path.
            if (mRecordingType == RecordingType.VIDEO) {
                exportAndShareVideo();
            } else {
                exportAndShareAudio();
            }
        }
    }

    private void exportAndShareVideo() {
        if (mRecording == null) return;

        String videoUrl = mRecording.getVideoPath();
        // Without a video path there is nothing to share, so the user is told why based on the
        // recording state.
        if (TextUtils.isEmpty(videoUrl)) {
            showRecordingStateDialog();
            return;
        }

        File inputVideoFile = new File(videoUrl);
        File mixWavFile = FileUtils.getFileWithExtension(inputVideoFile, FileConfig.MIX_WAV_EXT);
        if (mixWavFile.exists()) {
            // Compares the level used for the last merged mp4 with the committed level, not the
            // seekbar, so unsaved drags do not trigger a re-export. A difference forces a new
            // export with mixing.
            if (mRecording.getMergedAudioMixerLevel() != mMixerLevel) {
                // When the mixer level is changed, we always need to regenerate the mp4
                exportMp4(mRecording, mMixerLevel, true);
            }
            else {
                // When the levels match, the existing merged mp4 is reused if its file is still on
                // disk. If it is missing, it is rebuilt with mixAudio false.
                boolean outputVideoSuccess = false;

                String outputVideoPath = mRecording.getVideoPathMerged();
                if (!TextUtils.isEmpty(outputVideoPath)) {
                    File outputVideoFile = new File(outputVideoPath);
                    if (outputVideoFile.exists()) {
                        ShareUtils.shareVideoFile(getActivity(), outputVideoPath);
                        outputVideoSuccess = true;
                    }
                }

                if (!outputVideoSuccess) {
                    exportMp4(mRecording, mMixerLevel, false);
                }
            }
        }
        else {
            // With no mix wav the video has no SRM audio, so the user is offered the raw video
            // file instead.
            showShareUnsyncedVideo(getActivity(), videoUrl);
        }
    }

    private void exportAndShareAudio() {
        if (mRecording == null) return;

        boolean outputAudioSuccess = false;

        String opusAudioFilePath = mRecording.getFilePathOpus();
        if (!TextUtils.isEmpty(opusAudioFilePath)) {
            File opusAudioFile = new File(opusAudioFilePath);
            // The SRM wav is looked for beside the opus file only when the opus file itself
            // exists. Otherwise sharing falls through to the state dialog.
            File audioFile = opusAudioFile.exists() ? FileUtils.getFileWithExtension(opusAudioFile, FileConfig.SRM_WAV_EXT) : null;

            if (audioFile != null && audioFile.exists()) {
                ShareUtils.shareAudioFile(getActivity(), audioFile.getPath());
                outputAudioSuccess = true;
            }
        }

        if (!outputAudioSuccess) {
            showRecordingStateDialog();
        }
    }

    private void showRecordingStateDialog() {
        if (mRecording == null) return;

        String msg = null;

        RecordingState state = mRecording.getStateEnum();
        // Only the download, sync and data-unavailable states have a message. For any other state,
        // such as SYNCED or INCOMPLETE, no dialog appears.
        switch (state) {
            case TO_BE_DOWNLOADED:
            case DOWNLOAD_IN_PROGRESS:
                msg = getString(R.string.share_recording_not_yet_downloaded);
                break;
            case TO_BE_SYNCED:
                msg = getString(R.string.share_recording_not_yet_synced);
                break;
            case DATA_UNAVAILABLE:
                msg = getString(R.string.share_recording_data_unavailable);
                break;
        }

        if (msg != null) {
            String title = "";
            showExportStatusDialog(title, msg);
        }
    }

    private void exportMp4(final SrmRecording recording, final double audioMixerLevel, final boolean mixAudio) {
        // A non-cancelable horizontal dialog with a 0..100 range. Progress from both encoding
        // stages and the final export is scaled into this range.
        final ProgressDialog exportMp4dialog = new ProgressDialog(getActivity());
        exportMp4dialog.setCancelable(false);
        exportMp4dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        exportMp4dialog.setMax(100);
        exportMp4dialog.setMessage("");
        exportMp4dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked the Cancel button
                mMixerManager.cancelTasks();

                boolean videoDataUnavailable = mVideoExportTask != null && mVideoExportTask.mIsVideoIncomplete;
                if (videoDataUnavailable) {
                    File mixWavFile = FileUtils.createFileWithExtension(new File(recording.getVideoPath()), FileConfig.MERGED_MP4_EXT);
                    if (mixWavFile.exists()) mixWavFile.delete();
                }
            }
        });

        File videoFile = new File(recording.getVideoPath());
        // A missing video counts as 0 bytes in the space check below.
        long numVideoBytesToEncode = videoFile.exists() ? videoFile.length() : 0;

        // srmAudioExists is true when an SRM m4a is already present beside the video. In that case
        // no SRM encoding stage is expected.
        File opusFile = FileUtils.getFileWithExtension(videoFile, FileConfig.SRM_M4A_EXT);
        boolean srmAudioExists = opusFile != null && opusFile.exists();

        // Extra bytes still to be encoded: the SRM wav size when no SRM m4a exists yet, otherwise
        // 0.
        long numBytesToEncode = getNumBytesToEncode(recording);
        long startTime = System.currentTimeMillis();

        // Make sure we have enough space
        long availableSpace = StorageUtils.getAvailableExternalMemorySize();
        long itemsSpace = numVideoBytesToEncode + numBytesToEncode;
        long minimalSpace = 100*1024*1024; // 100 MB
        if (availableSpace < (itemsSpace + minimalSpace)) {
            showInsufficientStorage();
            return;
        }

        AudioEncodeListener encodeListener = new AudioEncodeListener() {
            @Override
            public void onProgress(final float progress, final long timeRemaining, final float millisPerByte, final boolean currentEncodingComplete, final EncodingType type) {
                // Every encoder callback is re-posted to HANDLER before it touches the dialog,
                // rather than updating views from the caller.
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        long currentTime = System.currentTimeMillis();
                        switch (type) {
                            case MIX_WAV_TO_M4A: {
                                // With an SRM m4a present, the mix stage fills the whole bar.
                                // Otherwise it fills the first half and SRM_WAV_TO_M4A fills the
                                // second half. For example, progress 0.4 shows 40 or 20.
                                float scaleFactor = srmAudioExists ? 100.0f : 50.0f;
                                int percentage = (int) (progress * scaleFactor);
                                exportMp4dialog.setProgress(percentage);

                                // The message switches to "exporting" only when the mix stage
                                // finishes with no SRM stage to follow. Without an SRM m4a, the
                                // mixing text stays up until the next stage reports.
                                if (currentEncodingComplete && srmAudioExists) {
                                    exportMp4dialog.setMessage(getString(R.string.exporting_video));
                                } else {
                                    String titleText = getString(R.string.export_mixing_audio_into_video);
                                    String timeText;
                                    // For the first 3 seconds the time is shown as "calculating".
                                    // After that, when an SRM stage still follows, its estimate of
                                    // millisPerByte times its byte count is added. For example,
                                    // 60,000 ms plus 0.002 ms per byte times 30,000,000 bytes
                                    // gives 120,000 ms, shown as 3 minutes.
                                    if (currentTime - startTime > 3000) {
                                        long timeToShow = srmAudioExists ? timeRemaining : (long) (timeRemaining + (millisPerByte * numBytesToEncode));
                                        timeText = getRemainingTimeText(timeToShow);
                                    } else {
                                        timeText = " " + getString(R.string.export_progress_calculating_time_remaining);
                                    }
                                    exportMp4dialog.setMessage(titleText + timeText);
                                }
                                break;
                            }
                            case SRM_WAV_TO_M4A: {
                                // The second stage maps its progress onto 50..100, so progress 0.5
                                // shows 75.
                                int percentage = 50 + (int) (progress * 50);
                                exportMp4dialog.setProgress(percentage);

                                if (currentEncodingComplete) {
                                    exportMp4dialog.setMessage(getString(R.string.exporting_video));
                                } else {
                                    String titleText = getString(R.string.export_mixing_srm_audio_into_video);
                                    String timeText;
                                    if (currentTime - startTime > 3000) {
                                        long timeToShow = timeRemaining;
                                        timeText = getRemainingTimeText(timeToShow);
                                    } else {
                                        timeText = " " + getString(R.string.export_progress_calculating_time_remaining);
                                    }
                                    exportMp4dialog.setMessage(titleText + timeText);
                                }
                                break;
                            }
                        }
                    }
                });

            }

            @Override
            public void onWarning(EncodingWarningType warningType) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onFailed() {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        };

        AudioMixerListener mixerListener = new AudioMixerListener() {
            @Override
            public void onExporting(final float progress) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // The final export stage reuses the full 0..100 range, so the bar restarts
                        // from its own progress.
                        int percentage = (int) (progress * 100.0f);
                        exportMp4dialog.setProgress(percentage);
                        exportMp4dialog.setMessage(getString(R.string.exporting_video));
                    }
                });
            }

            @Override
            public void onSuccess(SrmRecording recording) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        exportMp4dialog.dismiss();

                        // Records the level this merged mp4 was built with. A later share with the
                        // same committed level can then reuse the file instead of exporting again.
                        mRecording.setMergedAudioMixerLevel(audioMixerLevel);
                        mDbManager.saveSrmRecording(mRecording);

                        ShareUtils.shareVideoFile(getActivity(), mRecording.getVideoPathMerged());
                    }
                });
            }

            @Override
            public void onFailed(final AudioMixError error) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        exportMp4dialog.dismiss();

                        // After a failure or cancel, the committed level is reloaded from the
                        // recording and the seekbar is animated back to it.
                        mMixerLevel = mRecording.getAudioMixerLevel();
                        setMixerValue(mMixerLevel, false, true);

                        // A cancel is user-initiated, so it closes the dialog without an error
                        // message.
                        if (error != AudioMixError.CANCELLED) {
                            String errorMessage = getString(R.string.merge_video_failed_msg);
                            showExportStatusDialog(getString(R.string.merge_video_failed_title), errorMessage);
                        }
                    }
                });
            }
        };

        // The task is handed to the manager before the dialog is shown. The cancel button relies
        // on mVideoExportTask being set at that point.
        mVideoExportTask = new VideoExportTask(null, recording, audioMixerLevel, mixAudio, encodeListener, mixerListener);
        mMixerManager.runVideoExporter(mVideoExportTask);

        exportMp4dialog.show();
    }

    private long getNumBytesToEncode(SrmRecording recording) {
        long srmAudioBytes = 0;

        // Uses the same file naming as exportMp4. The SRM wav size counts only when no SRM m4a
        // exists beside the video yet.
        File videoFile = new File(recording.getVideoPath());
        File opusFile = FileUtils.getFileWithExtension(videoFile, FileConfig.SRM_M4A_EXT);
        boolean srmAudioExists = (opusFile != null && opusFile.exists());

        if (opusFile != null && !srmAudioExists) {
            File wavFile = FileUtils.getFileWithExtension(videoFile, FileConfig.SRM_WAV_EXT);
            if (wavFile != null && wavFile.exists()) {
                srmAudioBytes = wavFile.length();
            }
        }
        return srmAudioBytes;
    }

    private void showInsufficientStorage() {
        // Skipped when the fragment is not visible, so no dialog is built without a visible
        // screen.
        if (!isVisible()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.export_storage_issue_title)
                .setMessage(R.string.export_storage_issue_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private String getErrorMessage(AudioMixError error, SrmRecording recording) {
        // The error's base text gets the video path or the mix wav path appended for the two
        // not-found errors. CANCELLED keeps the base text, and every other error is replaced by
        // the generic merge-failed string.
        String message = error.mMsg;
        switch (error) {
            case VIDEO_NOT_FOUND:
                message += recording.getVideoPath();
                break;
            case WAV_MIX_NOT_FOUND: {
                File mixWavFile = FileUtils.getFileWithExtension(recording.getVideoPath(), FileConfig.MIX_WAV_EXT);
                message += (mixWavFile != null) ? mixWavFile.getPath() : "";
                break;
            }
            case CANCELLED:
                break;
            default: {
                message = getString(R.string.merge_video_failed_msg);
                break;
            }
        }
        return message;
    }

    private String getRemainingTimeText(long milliseconds) {
        // Minutes are truncated and then shown plus one. For example, 150,000 ms is 2.5 minutes,
        // truncated to 2 and shown as 3. Anything under 60,000 ms shows the "less than a minute"
        // text. The leading space lets the result be appended to a title.
        float minutesRemaining = (milliseconds / (1000 * 60f));
        int wholeMinutesRemaining = (int) minutesRemaining;

        return wholeMinutesRemaining == 0 ? " " + getString(R.string.export_progress_less_than_a_minute_remaining) : " " + getString(R.string.export_progress_minutes_remaining, String.valueOf(wholeMinutesRemaining + 1));
    }

    private void showExportStatusDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static and given a context explicitly. The Share button sends the unmixed video at filePath.
     */
    private static void showShareUnsyncedVideo(final Context context, final String filePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.unsynced_video_recording_title).setMessage(R.string.unsynced_video_recording_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShareUtils.shareVideoFile(context, filePath);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void initPlayerView() {
        mPlayerView = (SimpleExoPlayerView) mRootView.findViewById(R.id.player_view);
        // The built-in ExoPlayer controller is turned off, because PlayerControlView drives
        // playback instead.
        mPlayerView.setUseController(false); // We use our own custom controllers

        if (mRecordingType == RecordingType.VIDEO) {
            mPlayerView.setVisibility(View.VISIBLE);
            // Each touch on the video toggles the custom controls. Returning false leaves the
            // event unconsumed. mViewPlayerControl is assigned later in initPlayerControl, before
            // any touch can arrive.
            mPlayerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mViewPlayerControl.getVisibility() == View.VISIBLE) {
                        mViewPlayerControl.hide();
                    } else {
                        mViewPlayerControl.show();
                    }
                    return false;
                }
            });
        }
    }

    protected void updateSoftNavBarHeight() {
        // The view is null before onCreateView assigns it, for example when a configuration change
        // arrives early.
        if (mViewSoftNavBar == null) return;

        ViewGroup.LayoutParams params = mViewSoftNavBar.getLayoutParams();
        params.height = (int) DeviceUtils.getSoftNavBarHeight(getActivity());
        mViewSoftNavBar.setLayoutParams(params);
    }

    private void initPlayerControl(boolean showControls) {
        mViewPlayerControl = (PlayerControlView) mRootView.findViewById(R.id.player_controls);
        // Insets are applied before the margin is set, so the controls clear the system bars as
        // well as the mixer.
        applyWindowInsets(mViewPlayerControl);
        updatePlayerControlBottomMargin();

        if (mRecordingType == RecordingType.VIDEO) {
            // Only VIDEO recordings hide and show the surrounding chrome with the controls. For
            // AUDIO the controls are shown without this listener.
            mViewPlayerControl.setVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int visibility) {

                    // When the controls appear, the background turns light gray and the system
                    // bars return. Mixer, toolbar and state label fade in only if the controls
                    // were hidden before. Otherwise their alpha is just set to 1, which covers the
                    // first show() during setup.
                    if (visibility == View.VISIBLE) {
                        mRootView.setBackgroundColor(mRes.getColor(R.color.srm_light_gray));

                        showStatusBar(true);
                        showNavBar(true);

                        if (!mShowControls) {

                            // The mixer layout is visible only for playable video (see
                            // initAudioMixer), so it is faded only then.
                            if (mRecording.isPlayable()) {
                                Animation animFadein = AnimUtils.getAnimUsingAlpha(mLayoutVideoMixer, true);
                                AnimUtils.startAnimation(mLayoutVideoMixer, animFadein, 200);
                            }

                            Animation animFadein = AnimUtils.getAnimUsingAlpha(mToolbar, true);
                            AnimUtils.startAnimation(mToolbar, animFadein, 200);

                            if (mViewRecordingState.getVisibility() == View.VISIBLE) {
                                Animation animTextFadein = AnimUtils.getAnimUsingAlpha(mViewRecordingState, true);
                                AnimUtils.startAnimation(mViewRecordingState, animTextFadein, 200);
                            }
                        } else {
                            mLayoutVideoMixer.setAlpha(1.0f);
                            mToolbar.setAlpha(1.0f);
                        }

                        mShowControls = true;
                    } else {
                        mRootView.setBackgroundColor(mRes.getColor(R.color.srm_black));

                        showStatusBar(false);
                        showNavBar(false);

                        // Animate
                        if (mShowControls) {
                            if (mRecording.isPlayable()) {
                                Animation animFadeout = AnimUtils.getAnimUsingAlpha(mLayoutVideoMixer, false);
                                AnimUtils.startAnimation(mLayoutVideoMixer, animFadeout, 200);
                            }

                            Animation animFadeout = AnimUtils.getAnimUsingAlpha(mToolbar, false);
                            AnimUtils.startAnimation(mToolbar, animFadeout, 200);

                            if (mViewRecordingState.getVisibility() == View.VISIBLE) {
                                Animation animFadeout2 = AnimUtils.getAnimUsingAlpha(mViewRecordingState, false);
                                AnimUtils.startAnimation(mViewRecordingState, animFadeout2, 200);
                            }
                        } else {
                            mLayoutVideoMixer.setAlpha(0.0f);
                            mToolbar.setAlpha(0.0f);
                        }

                        mShowControls = false;
                    }
                }
            });
        }

        // Restores visible controls on start, or after recreation when they were showing when
        // state was saved.
        if (showControls) {
            mViewPlayerControl.show();
        }
    }

    private void initAudioOnly() {
        // Initialize audio-only view
        mLayoutAudioOnly = (RelativeLayout) mRootView.findViewById(R.id.layout_audio_only);
        mImgAudioOnly = (ImageView) mRootView.findViewById(R.id.img_audio_only_icon);

        // Audio-only recordings get a microphone icon instead of video. The icon shows whether the
        // audio is playable, and the play button is hidden when it is not.
        if (mRecordingType == RecordingType.AUDIO) {

            if (mRecording != null) {
                if (mRecording.isPlayable()) {
                    mImgAudioOnly.setImageResource(R.drawable.ic_mic_player_available);
                } else {
                    mImgAudioOnly.setImageResource(R.drawable.ic_mic_player_unavailable);
                    if (mViewPlayerControl != null) mViewPlayerControl.showPlayButton(false);
                }
            }

            mLayoutAudioOnly.setVisibility(View.VISIBLE);
            mViewPlayerControl.useAudioOnlyMode(true);
        }
    }

    private void updatePlayerControlBottomMargin() {
        if (mRecording == null || mViewPlayerControl == null) return;

        // The controls are lifted by the mixer height only for playable video, which is the only
        // case where initAudioMixer makes the mixer visible.
        if (mRecordingType == RecordingType.VIDEO) {
            if (mRecording.isPlayable()) {
                mViewPlayerControl.setBottomMargin(getResources().getDimension(R.dimen.video_mixer_height));
            } else {
                mViewPlayerControl.setBottomMargin(0);
            }
        } else {
            mViewPlayerControl.setBottomMargin(0);
        }
    }

    private void initAudioMixer() {
        mLayoutVideoMixer = (RelativeLayout) mRootView.findViewById(R.id.layout_video_mixer);

        DeviceUtils.DeviceOrientation orientation = DeviceUtils.getCurrentOrientation(mRes);
        // The mixer appears only for a playable VIDEO recording. In landscape, the toolbar,
        // controls and mixer are inset on the right by the soft nav bar width so they do not sit
        // under it.
        if (mRecording != null && mRecordingType == RecordingType.VIDEO && mRecording.isPlayable()) {
            mLayoutVideoMixer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutVideoMixer.getLayoutParams();
            if (orientation == DeviceUtils.DeviceOrientation.LANDSCAPE) {
                int width = (int) DeviceUtils.getSoftNavBarWidth(getActivity());
                mToolbar.setPadding(0,0,width,0);
                mViewPlayerControl.setPadding(0,0, width,0);
                params.rightMargin = width;
            } else {
                mToolbar.setPadding(0,0,0,0);
                mViewPlayerControl.setPadding(0,0, 0,0);
                params.rightMargin = 0;
            }
            mLayoutVideoMixer.setLayoutParams(params);
        }

        mLayoutMixSrm = (RelativeLayout) mRootView.findViewById(R.id.layout_mix_srm);
        mLayoutMixSrm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the mix to level 0.0, which gives stereo volumes (0, 1) in setAudioLevel.
                // The jump is animated, and the button enters edit mode so the user can save or
                // cancel.
                setMixerValue(0.0, false, true);
                setEditMode(true);
            }
        });
        mViewMixSrm = (ImageView) mRootView.findViewById(R.id.img_mix_srm);

        mLayoutMixPhone = (RelativeLayout) mRootView.findViewById(R.id.layout_mix_phone);
        mLayoutMixPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the mix to level 1.0, which gives stereo volumes (1, 0), animated, and
                // enters edit mode.
                setMixerValue(1.0, false, true);
                setEditMode(true);
            }
        });
        mViewMixPhone = (ImageView) mRootView.findViewById(R.id.img_mix_phone);

        mSeekbarMixer = (SeekBar) mRootView.findViewById(R.id.seekbar_mixer);
        // Must be set before any setMixerValue call, so that progress values up to 1000 are not
        // clamped.
        mSeekbarMixer.setMax(MAX_MIXER_VALUE);

        if (mRecording != null) {
            // Applied before the listener is attached, so loading the stored level does not enter
            // edit mode. mAudioProcessor is still null at this point.
            mMixerLevel = mRecording.getAudioMixerLevel();
            setMixerValue(mMixerLevel, false, false);
        }

        mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The listener fires for any progress change while it is attached, not only for
                // user drags. Animated updates detach it for that reason. Each change it does see
                // enters edit mode.
                double mixerLevel = (double) progress * 0.001;
                setMixerValue(mixerLevel, fromUser, false);
                setEditMode(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };

        mSeekbarMixer.setOnSeekBarChangeListener(mSeekBarListener);
    }

    private void setMixerValue(double mixerLevel, boolean isChanged, boolean animate) {
        int fromProgress = mSeekbarMixer.getProgress();
        // Converts the level to seekbar progress by truncation, so 0.5 becomes 500.
        int toProgress = (int) (mixerLevel * 1000);

        if (!isChanged) {
            // Programmatic changes animate over 200 ms from the current progress. The listener is
            // detached around each frame's setProgress, so animation frames neither re-enter
            // setMixerValue nor switch on edit mode. Audio follows each frame.
            if (animate) {
                // Show the mixer progress change animation
                ValueAnimator animator = ValueAnimator.ofInt(fromProgress, toProgress);
                animator.setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        mSeekbarMixer.setOnSeekBarChangeListener(null);
                        mSeekbarMixer.setProgress(value);
                        mSeekbarMixer.setOnSeekBarChangeListener(mSeekBarListener);
                        setAudioLevel(value);
                    }
                });
                animator.start();
            } else {
                mSeekbarMixer.setProgress(toProgress);
                setAudioLevel(toProgress);
            }
        }
        else {
            mSeekbarMixer.setProgress(toProgress);
            setAudioLevel(toProgress);
        }

        // Color icons
        mViewMixSrm.setColorFilter(mRes.getColor(R.color.srm_white));
        mViewMixPhone.setColorFilter(mRes.getColor(R.color.srm_white));

        if (mixerLevel == 0.0) {
            mViewMixSrm.setColorFilter(mRes.getColor(R.color.srm_blue));
        } else if (mixerLevel == 1.0) {
            mViewMixPhone.setColorFilter(mRes.getColor(R.color.srm_blue));
        }
    }

    private void setAudioLevel(int progressValue) {
        if (mAudioProcessor != null) {
            // Splits progress into complementary channel volumes. For example, 250 becomes (0.25,
            // 0.75) and 1000 becomes (1.0, 0.0).
            double volume = (double) progressValue / 1000.0;
            mAudioProcessor.setStereoVolume(volume, 1.0 - volume);
        }
    }

    private void initMediaPlayer(SrmRecording recording, long position, boolean playVideo) {
        // Without a recording or the needed path, no player is created. mPlayer and
        // mAudioProcessor then stay null, which the other methods check for.
        if (recording == null) return;

        String videoPath = recording.getVideoPath();
        String audioPath = recording.getFilePathOpus();

        if (mRecordingType == RecordingType.VIDEO && TextUtils.isEmpty(videoPath)) return;
        if (mRecordingType == RecordingType.AUDIO && TextUtils.isEmpty(audioPath)) return;

        // The custom renderers factory is kept so its channel-mixing audio processor can be read
        // after the player is built.
        mRenderersFactory = new CustomRenderersFactory(getActivity());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        mPlayer = ExoPlayerFactory.newSimpleInstance(mRenderersFactory, mTrackSelector, loadControl);
        // The listener is attached before prepare, so the first onTracksChanged can trigger the
        // two-channel track selection.
        initPlayerListener(mPlayer);
        mAudioProcessor = mRenderersFactory.getChannelMixingAudioProcessor();

        mPlayerView.setPlayer(mPlayer);
        mViewPlayerControl.setPlayer(mPlayer);

        // Produces DataSource instances through which media data is loaded.
        String userAgent = Util.getUserAgent(getActivity(), "SRMApplication");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(), userAgent);

        CustomExtractorsFactory extractorsFactory = new CustomExtractorsFactory();

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = null;

        if (mRecordingType == RecordingType.VIDEO) {
            File inputVideoFile = new File(videoPath); // input
            if (inputVideoFile.exists()) {
                Uri videoUri = Uri.fromFile(inputVideoFile);

                Uri srmAudioUri = null;

                // First check if srm audio is present
                File mixWavFile = FileUtils.getFileWithExtension(inputVideoFile, FileConfig.MIX_WAV_EXT);
                if (mixWavFile.exists()) {
                    srmAudioUri = Uri.fromFile(mixWavFile);
                } else {
                    // Fallback: try to get mobile audio
                    File phoneWavFile = FileUtils.getFileWithExtension(inputVideoFile, FileConfig.MOBILE_WAV_EXT);
                    if (phoneWavFile.exists()) {
                        srmAudioUri = Uri.fromFile(phoneWavFile);
                    }
                }

                if (videoUri != null) {
                    MediaSource mediaSource1 = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);
                    videoSource = mediaSource1;

                    if (srmAudioUri != null) {
                        MediaSource mediaSource2 = new ExtractorMediaSource(srmAudioUri, dataSourceFactory, extractorsFactory, null, null);
                        // MergingMediaSource plays the video and the wav together on one timeline.
                        // Their audio tracks then compete in the audio renderer, which
                        // selectTwoChannelTrack resolves.
                        videoSource = new MergingMediaSource(mediaSource1, mediaSource2);
                    }
                }
            }
        } else if (mRecordingType == RecordingType.AUDIO) {
            // Reads mRecording, the same object onCreateView passes in as recording. Only the SRM
            // wav is played. An opus file without one leaves nothing to prepare.
            File opusFile = new File(mRecording.getFilePathOpus());
            if (opusFile.exists()) {
                File srmAudioFile = FileUtils.getFileWithExtension(opusFile, FileConfig.SRM_WAV_EXT);
                if (srmAudioFile.exists()) {
                    Uri srmAudioUri = Uri.fromFile(srmAudioFile);

                    videoSource =
                            new ExtractorMediaSource(srmAudioUri,
                                    dataSourceFactory, extractorsFactory, null, null);
                }
            }
        }

        // With no source, the player exists but is never prepared, so nothing plays.
        if (videoSource != null) {
            // Prepare the player with the source.
            mPlayer.prepare(videoSource);

            // Restores the saved position and play state. These are 0 and paused on a fresh start.
            mPlayer.seekTo(position);
            mPlayer.setPlayWhenReady(playVideo);
        }
    }

    private void initPlayerListener(SimpleExoPlayer player) {
        if (player != null) {
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object o) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                    // Only the first track change after preparing runs the selection. Without the
                    // flag, each later track change would run it again.
                    if (mIsInitialTrackSelection) {
                        mIsInitialTrackSelection = false;
                        selectTwoChannelTrack();
                    }
                }

                @Override
                public void onLoadingChanged(boolean b) {
                }

                @Override
                public void onPlayerStateChanged(boolean b, int i) {
                }

                @Override
                public void onRepeatModeChanged(int i) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {

                }

                @Override
                public void onPositionDiscontinuity() {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });
        }
    }

    private void selectTwoChannelTrack() {
        if (mTrackSelector == null) return;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return;

        int rendererIndex = -1;

        // Loop through total # of trackrenderers
        for (int i = 0; i < mappedTrackInfo.length; i++) {
            // To get the trackgroups for each render
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);

            // Skip empty track renderers
            if (trackGroupArray.length == 0) continue;

            int trackType = mPlayer.getRendererType(i);
            if (trackType == C.TRACK_TYPE_AUDIO) {
                // Audio Render found
                rendererIndex = i;
            }
        }

        // Handle case of no audio renderer found
        if (rendererIndex < 0) return;

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        int groupIndex = -1;
        int trackIndex = -1;

        // To get the trackgroup & track
        for (int i = 0; i < trackGroups.length; i++) {
            // To get the trackgroup from the groups
            TrackGroup tg = trackGroups.get(i);

            for (int j = 0; j < tg.length; j++) {
                Format format = tg.getFormat(j);

                if (format.channelCount == 2) {
                    // Now check if the renderer supports this 2 channel track
                    int trackRendererSupport = mappedTrackInfo.getTrackFormatSupport(rendererIndex, i, j);
                    if (trackRendererSupport == RendererCapabilities.FORMAT_HANDLED) {
                        groupIndex = i;
                        trackIndex = j;
                        break;
                    }
                }
            }
            if (groupIndex >= 0) {
                break;
            }
        }

        // Nothing is overridden when no such track exists, so the default selection stays. Setting
        // the renderer's disabled flag to its current value leaves it unchanged.
        if (groupIndex >= 0 && trackIndex >= 0) {
            boolean isRendererDisabled = mTrackSelector.getRendererDisabled(rendererIndex);
            mTrackSelector.setRendererDisabled(rendererIndex, isRendererDisabled);
            FixedTrackSelection.Factory videoTrackSelectionFactory = new FixedTrackSelection.Factory();
            MappingTrackSelector.SelectionOverride selectionOverride =
                    new MappingTrackSelector.SelectionOverride(videoTrackSelectionFactory, groupIndex, trackIndex);
            mTrackSelector.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        }
    }

    private void setEditMode(boolean inEditMode) {
        // Edit mode swaps the toolbar between Cancel/title/Save and Back/date/options. The two
        // sets are never visible together.
        mInEditMode = inEditMode;
        if (mInEditMode) {
            mViewCancelEdit.setVisibility(View.VISIBLE);
            mViewTitleMixAudio.setVisibility(View.VISIBLE);
            mViewSave.setVisibility(View.VISIBLE);
            mViewBack.setVisibility(View.GONE);
            mLayoutVideoDateTime.setVisibility(View.GONE);
            mLayoutVideoOptions.setVisibility(View.GONE);
        } else {
            mViewCancelEdit.setVisibility(View.GONE);
            mViewTitleMixAudio.setVisibility(View.GONE);
            mViewSave.setVisibility(View.GONE);
            mViewBack.setVisibility(View.VISIBLE);
            mLayoutVideoDateTime.setVisibility(View.VISIBLE);
            mLayoutVideoOptions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only when a player exists. Otherwise the defaults apply on recreation.
        // Playback is paused after its state is captured.
        if (outState != null && mPlayer != null) {
            outState.putLong(ARG_VIDEO_POSITION, mPlayer.getCurrentPosition());
            outState.putBoolean(ARG_PLAY_VIDEO, mPlayer.getPlayWhenReady());
            outState.putBoolean(ARG_SHOW_CONTROLS, mShowControls);

            // Stop video
            mPlayer.setPlayWhenReady(false);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released on destroy. Across recreation, the saved position and play state
        // carry playback over instead.
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private void showConfirmDeleteRecording() {
        // Audio-only recordings get their own confirmation text.
        int msgId = (mRecordingType == RecordingType.AUDIO) ? R.string.delete_recording_audio_only_msg : R.string.delete_recording_msg;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_recording).setMessage(msgId).setCancelable(false)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteRecording();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteRecording() {
        if (mRecording == null) return;

        boolean success = GalleryHelper.deleteRecording(getActivity(), mDbManager, mRecording);
        // After a successful delete, a finished session that has no recordings left is deleted
        // too. The screen is then closed with a back press.
        if (success) {
            int sessionId = mRecording.getSessionId();
            SrmSession session = mDbManager.getSrmSession(sessionId);
            long numRecordings = mDbManager.getNumSrmRecordings(sessionId);
            if (session.isFinished() && numRecordings == 0) {
                // Delete the session, because this is the last recording in the session
                mDbManager.deleteSrmSession(sessionId);
            }

            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean canGoBack() {
        boolean shouldBack = true;
        // While editing, back cancels the edit and restores the committed level instead of leaving
        // the screen.
        if (mInEditMode) {
            cancelEditMode();
            shouldBack = false;
        }
        return shouldBack;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the controls' bottom margin and the nav bar spacer, both of which depend on
        // the configuration.
        updatePlayerControlBottomMargin();
        updateSoftNavBarHeight();
    }

    public static VideoMixFragment newInstance(int recordingId) {
        Bundle args = new Bundle();
        // Uses the same "recording_id" key that onCreate reads.
        args.putInt("recording_id", recordingId);

        VideoMixFragment fragment = new VideoMixFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
